/*
 * Groups the rows of a process table into clusters by the values of columns the user ticks, then
 * shows cluster sizes as a column chart and cluster members as a tree. The table constructor
 * flattens each row into string maps, expanding semicolon-separated cells into every combination,
 * and keeps a list of the process behind each map at the same index. The other constructor takes
 * such lists ready-made. show() must run before clustering, since it builds the checkboxes, the
 * tree and the button. Ticked checkboxes fill classifierList, which EqualityWrapper, getTag and
 * convertValue all read when the button regroups elementList.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataLabels;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.ListSeries;
import com.vaadin.addon.charts.model.PlotOptionsColumn;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

public class HistogrammComponent extends Panel {

    /**
     * Column ids: the table constructor reads each of them from every row, and show() gives each
     * non-empty one a checkbox.
     */
    private final Object[] columns;
    private final Table mainTable;
    /**
     * Holds the process of each map in elementList at the same index. Entries are null where the
     * row id was not a Long.
     */
    private final List<ProcessInstance> attachedProcesses;
    /**
     * The process selected in the table at construction, or the one passed in. It and its cluster
     * get the "urgent" tree style.
     */
    private final ProcessInstance targetProcessInstance;
    /**
     * Tag of the cluster holding targetProcessInstance, set by generateHighLightTag. It starts
     * empty.
     */
    private String targetTagName = "";
    /**
     * One map per table row, or per combination of semicolon parts, from column name to cell text.
     */
    private List<Map<String, String>> elementList = new ArrayList<>();

    /**
     * Columns whose checkboxes are ticked, in the order they were ticked. It is shared state
     * between the checkboxes and the grouping, chart labels and tree tags.
     */
    private final List<Object> classifierList = new ArrayList<>();

    private final HorizontalLayout content;
    private Grid grid;
    private Chart chart;
    private Tree tree;

    /**
     * Wraps a row map as a HashMap key so that maps agreeing on every ticked column share one key.
     */
    private class EqualityWrapper {

        private final Map<String, String> value;

        private EqualityWrapper(Map<String, String> value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final EqualityWrapper that = (EqualityWrapper) o;
            // Only ticked columns are compared. With none ticked every pair is equal, and all rows
            // form one cluster.
            for (final Object o1 : classifierList) {
                if (!value.get(o1).equals(that.value.get(o1))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Joins the ticked columns' values in key-name order, each followed by ";". For example,
         * ticking B then A with {A=x, B=y} gives "x;y;". This tree label ignores tick order,
         * unlike convertValue.
         */
        public String getTag() {
            final StringBuilder stringBuilder = new StringBuilder();
            value.keySet().stream()
                    .sorted(String::compareTo)
                    .filter(classifierList::contains)
                    .forEach(k -> {
                        stringBuilder.append(value.get(k));
                        stringBuilder.append(";");
                    });
            return stringBuilder.toString();
        }

        /**
         * A constant hash puts every key in one bucket, so HashMap groups by equals alone, whose
         * result changes with classifierList. Each lookup then scans all clusters.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    @Override
    public void attach() {
        super.attach();
    }

    /**
     * Builds elementList and attachedProcesses from every row of mainTable, treating the table's
     * current value as the selected process id.
     */
    public HistogrammComponent(final Object[] columns, final Table mainTable) {
        setSizeFull();
        content = new HorizontalLayout();
        content.setSizeFull();
        setContent(content);
        this.columns = columns;
        this.mainTable = mainTable;
        attachedProcesses = new ArrayList<>();
        // The table value must be a Long or null here; null leaves targetProcessInstance null, so
        // no process is highlighted.
        final Long processInstanceId = (Long) mainTable.getValue();
        ProcessInstance selectedProcessInstance = null;
        if (processInstanceId != null) {
            selectedProcessInstance = DefaultService.getProcessManagementService().getById(processInstanceId);
        }
        targetProcessInstance = selectedProcessInstance;
        // Each row starts as one map, and each cell with semicolons multiplies the row's maps. For
        // example, X="a;b" then Y="c;d" gives {a,c}, {b,c}, {a,d}, {b,d}.
        mainTable.getItemIds().forEach(item -> {
            ProcessInstance byId = null;
            // Only Long item ids yield a process. Other ids get a null entry, so rows and
            // processes stay index aligned.
            if (item instanceof Long) {
                byId = DefaultService.getProcessManagementService().getById((Long) item);
            }
            attachedProcesses.add(byId);
            final HashMap<String, String> e = new HashMap<>();

            //Массив объектов, который будет содержать в данной итераии
            final List<HashMap<String, String>> currentIterationList = new ArrayList<>();
            elementList.add(e);
            currentIterationList.add(e);
            final Item itemElement = mainTable.getItem(item);
            for (Object column : columns) {
                final Object value = itemElement.getItemProperty(column).getValue();

                // A value without ";" goes to every map of the row unchanged. String.split drops
                // trailing empty parts, so "a;" yields only "a".
                if (value != null && value.toString().contains(";")) {
                    final String[] objects = value.toString().trim().split(";");
                    int i = 0;
                    final ArrayList<HashMap<String, String>> internalLoopIterationList = new ArrayList<>();

                    // These copies are taken before this column is written, so every later part
                    // starts from the row's maps as they stood before this column.
                    for (final Map<String, String> element : currentIterationList) {
                        //Пересоздаем вложенный массив
                        internalLoopIterationList.add(new HashMap<>(element));
                    }

                    for (final String object : objects) {
                        // The first part is written into the existing maps, and each later part
                        // into fresh copies of the snapshot.
                        if (i == 0) {
                            addToElements(currentIterationList, column, object);
                        } else {
                            for (int k = 0; k < internalLoopIterationList.size(); k++) {
                                // Adds one process reference per clone, keeping
                                // attachedProcesses parallel to elementList.
                                attachedProcesses.add(byId);
                            }
                            final ArrayList<HashMap<String, String>> newElements = new ArrayList<>();
                            for (final HashMap<String, String> element : internalLoopIterationList) {
                                newElements.add(new HashMap<>(element));
                            }
                            // New copies join both elementList and the row's current list, so
                            // later columns are written into them as well.
                            elementList.addAll(newElements);
                            currentIterationList.addAll(newElements);
                            addToElements(newElements, column, object);
                        }
                        i++;
                    }
                } else {
                    // A null cell is stored as "-" by addToElements.
                    addToElements(currentIterationList, column, value);
                }
            }
        });
    }

    //Добавить значения в определенных ключ
    private void addToElements(final List<HashMap<String, String>> currentIterationList, final Object column, final Object value) {
        for (final HashMap<String, String> element : currentIterationList) {
            element.put(column.toString(), value != null ? value.toString() : "-");
        }
    }

    /**
     * Uses the caller's maps and parallel process list directly as elementList and
     * attachedProcesses; mainTable stays null.
     */
    public HistogrammComponent(final Object[] columns, final List<Map<String, String>> values,
                               final List<ProcessInstance> attachedProcesses,
                               final ProcessInstance processInstance) {
        setSizeFull();
        content = new HorizontalLayout();
        content.setSizeFull();
        setContent(content);
        this.columns = columns;
        this.elementList = values;
        this.attachedProcesses = attachedProcesses;
        this.targetProcessInstance = processInstance;
        this.mainTable = null;
    }

    /**
     * Places a split panel with the checkboxes, the cluster button and the tree at the front of
     * the content, before a placeholder chart that the button later replaces.
     */
    public void show() {
        final VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        content.setSpacing(true);
        content.setMargin(true);
        tree = new Tree();
        // Gives the "urgent" style to the item equal to the highlighted tag or the target process,
        // and "clear" to every other item.
        tree.setItemStyleGenerator((Tree.ItemStyleGenerator & Serializable) (source, itemId) -> {
            if (targetTagName != null && itemId.equals(targetTagName)) {
                return "urgent";
            }
            if (targetProcessInstance != null && (targetProcessInstance).equals(itemId)) {
                return "urgent";
            }
            return "clear";
        });
        // Drops the chart left by an earlier call before adding the new placeholder.
        if (chart != null) {
            content.setExpandRatio(chart, 0);
            content.removeComponent(chart);
        }
        chart = new Chart(ChartType.COLUMN);
        chart.getConfiguration().setTitle("Нажмите кластеризовать для получения графика");
        content.addComponent(chart);
        chart.setSizeFull();
        // Placeholder item; clusterButtonClick removes it with all other items.
        tree.addItem("Нет данных для отображения");
        verticalLayout.setWidth("250px");
        tree.setWidth("250px");
        content.setExpandRatio(chart, 1);
        for (final Object column : columns) {
            addColumnCheckBox(verticalLayout, column);
        }
        final Button cluster = new Button("Кластеризировать");
        verticalLayout.addComponent(cluster);
        cluster.addClickListener((Button.ClickListener & Serializable) clickEvent -> clusterButtonClick());
        final HorizontalSplitPanel horizontalSplitPanel = new HorizontalSplitPanel(verticalLayout, tree);
        horizontalSplitPanel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        horizontalSplitPanel.setSizeFull();
        horizontalSplitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE);
        content.addComponent(horizontalSplitPanel, 0);
        content.setExpandRatio(horizontalSplitPanel, 1);
    }

    //Добавление чекбоксов
    private void addColumnCheckBox(final VerticalLayout verticalLayout, final Object column) {
        // A column with an empty name gets no checkbox, so it can never be used for grouping.
        if (column.toString().isEmpty()) {
            return;
        }
        final CheckBox checkBox = new CheckBox(column.toString());
        verticalLayout.addComponent(checkBox);
        checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // True adds the column, and false removes one occurrence of it.
            if (Boolean.valueOf(valueChangeEvent.getProperty().getValue().toString())) {
                classifierList.add(column);
            } else {
                classifierList.remove(column);
            }
        });
    }


    //Нажатие на кнопку
    private void clusterButtonClick() {
        // Order matters here. Grouping comes first, the new chart replaces the old one, and the
        // highlight tag is set before the tree is filled and styled.
        tree.clear();
        tree.removeAllItems();
        final Map<EqualityWrapper, List<Map<String, String>>> equalityWrapperMapMap = new HashMap<>();
        final Map<EqualityWrapper, List<ProcessInstance>> processes = new HashMap<>();
        prepareClusterData(equalityWrapperMapMap, processes);
        content.removeComponent(chart);
        fillChart(equalityWrapperMapMap);
        generateHighLightTag(processes);
        fillTree(processes);
    }

    /**
     * Groups every map of elementList by EqualityWrapper and files the process at the same index
     * under the same key of processes. The first wrapper of a cluster becomes its key, and later
     * equal wrappers find it. When attachedProcesses is shorter, later maps add no process.
     */
    private void prepareClusterData(final Map<EqualityWrapper, List<Map<String, String>>> equalityWrapperMapMap,
                                    final Map<EqualityWrapper, List<ProcessInstance>> processes) {
        for (int i = 0; i < elementList.size(); i++) {
            final Map<String, String> element = elementList.get(i);
            final EqualityWrapper equalityWrapper = new EqualityWrapper(element);
            List<Map<String, String>> list = equalityWrapperMapMap.get(equalityWrapper);
            if (list == null) {
                list = new ArrayList<>();
                equalityWrapperMapMap.put(equalityWrapper, list);
            }
            List<ProcessInstance> processList = processes.get(equalityWrapper);
            if (processList == null) {
                processList = new ArrayList<>();
                processes.put(equalityWrapper, processList);
            }
            if (!attachedProcesses.isEmpty() && attachedProcesses.size() > i) {
                processList.add(attachedProcesses.get(i));
            }
            list.add(element);
        }
    }

    //Заполнить кластетные данные
    private void fillChart(final Map<EqualityWrapper, List<Map<String, String>>> equalityWrapperMapMap) {
        // Builds a new chart with one bar per cluster, largest first, and adds it to the content.
        chart = new Chart();
        chart.setSizeFull();
        content.addComponent(chart);
        content.setExpandRatio(chart, 1);
        final Configuration configuration = chart.getConfiguration();
        configuration.setTitle("Данные кластеризации");
        //Настройка оси X
        final XAxis xAxis = new XAxis();
        // This stream and the series below sort the same HashMap values with the same comparator.
        // The sort is stable, so category i and bar i always describe the same cluster. For
        // example, sizes 2, 5, 3 become 5, 3, 2.
        equalityWrapperMapMap.values()
                .stream().sorted((a, b) -> -a.size() + b.size())
                .forEach(value -> xAxis.addCategory(convertValue(value.get(0))));

        final Labels labels = new Labels();
        labels.setRotation(-45);
        labels.setAlign(HorizontalAlign.RIGHT);
        final Style style = new Style();
        style.setFontSize("13px");
        style.setFontFamily("Verdana, sans-serif");
        labels.setStyle(style);
        xAxis.setLabels(labels);
        configuration.addxAxis(xAxis);
        //Настройка оси Y
        final YAxis yAxis = new YAxis();
        yAxis.setMin(0);
        yAxis.setTitle(new AxisTitle("Количество элементов"));
        configuration.addyAxis(yAxis);
        //Настройка легенды
        final Legend legend = new Legend();
        legend.setEnabled(false);
        configuration.setLegend(legend);
        //Настройка сирии
        final ListSeries serie = new ListSeries("Элементов");
        equalityWrapperMapMap.values().stream()
                .sorted((a,b)->-a.size()+b.size())
                .forEach(v -> serie.addData(v.size()));
        final DataLabels dataLabels = new DataLabels();
        dataLabels.setEnabled(true);
        dataLabels.setRotation(-90);
        dataLabels.setColor(new SolidColor(255, 255, 255));
        dataLabels.setAlign(HorizontalAlign.RIGHT);
        dataLabels.setX(4);
        dataLabels.setY(10);
        // Each bar is labelled with its own count.
        dataLabels.setFormatter("this.y");

        final PlotOptionsColumn plotOptionsColumn = new PlotOptionsColumn();
        plotOptionsColumn.setDataLabels(dataLabels);
        // Column plot options on the series make it draw as columns, though this Chart was created
        // without a type.
        serie.setPlotOptions(plotOptionsColumn);
        configuration.addSeries(serie);
    }

    //заполнить дерево
    private void fillTree(final Map<EqualityWrapper, List<ProcessInstance>> processes) {
        processes.forEach((key, value) -> {
            final String tag = key.getTag();
            tree.addItem(tag);
            value.stream()
                    .filter(v -> v != null)
                    .forEach(v -> {
                        tree.addItem(v);
                        tree.setParent(v, tag);
                        tree.setChildrenAllowed(v, false);
                    });
        });
    }

    /**
     * Stores the tag of a cluster containing targetProcessInstance. The break leaves only the
     * inner loop, so if several clusters hold it, the last one iterated wins. If none holds it,
     * the previous tag stays.
     */
    private void generateHighLightTag(final Map<EqualityWrapper, List<ProcessInstance>> processes) {
        if (targetProcessInstance == null) {
            return;
        }
        for (final EqualityWrapper equalityWrapper : processes.keySet()) {
            for (final ProcessInstance processInstance : processes.get(equalityWrapper)) {
                if (targetProcessInstance.equals(processInstance)) {
                    targetTagName = equalityWrapper.getTag();
                    break;
                }
            }
        }

    }

    /**
     * Chart label in tick order, with "; " after each value. For example, ticking B then A with
     * {A=x, B=y} gives "y; x; ".
     */
    private String convertValue(final Map<String, String> element) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final Object o : classifierList) {
            stringBuilder.append(element.get(o));
            stringBuilder.append("; ");
        }
        return stringBuilder.toString();
    }

    /**
     * Immutable pair of a tag and a count.
     */
    public static class GridInfo {
        private final String tag;
        private final Integer count;

        public GridInfo(String tag, Integer count) {
            this.tag = tag;
            this.count = count;
        }

        public String getTag() {
            return tag;
        }

        public Integer getCount() {
            return count;
        }
    }
}
