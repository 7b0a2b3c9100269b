/*
 * Builds a Vaadin panel where the user picks a data preset, a date period and an optional serial,
 * then draws a Shewhart chart of the resulting PlotSequence. The show button is the central step.
 * It copies the period and serial into the shared PlotControllerPlotPreset, generates the
 * sequence, redraws the chart, rebuilds the analyzer grid from every AnalyzerInterface subtype
 * found by reflection, and rebinds a download button to a freshly written report file. The sorting
 * window and the data-settings tab both feed back into that same sequence and trigger a redraw.
 * The analyze button runs the analyzers selected in the grid and writes their findings as labels,
 * which the report button turns into a .docx, while the chart button renders the current chart
 * configuration to SVG.
 */
package ru.selreria.shewhart_chart;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.util.SVGGenerator;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotControllerPlotPreset;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;
import ru.selreria.shewhart_chart.report.PlotSequenceReportGenerator;
import ru.selreria.shewhart_chart.view.PlotElementsGrid;
import ru.selreria.shewhart_chart.view.ShewhartChart;

/**
 * Panel whose whole UI is built lazily on first attach, not in the constructor.
 */
public class StewhartChartUI extends Panel  {

    /**
     * Becomes the panel content in enter(), and drawChart later appends the analyzer grid to it on
     * every redraw.
     */
    private final VerticalLayout root = new VerticalLayout();
    /**
     * Current sequence, null until the show button builds it; the sorting window edits its lists
     * in place, and every analyzer instance is constructed around it.
     */
    PlotSequence plotSequence;

    private PlotPreset plotPreset;
    /**
     * Besides scanning, a non-null value marks that enter() has already run.
     */
    private Reflections reflections;
    /**
     * Analyzer classes found in the analyzers package; drawChart needs each to have a public
     * constructor taking a PlotSequence, because getConstructor only finds public ones.
     */
    private Set<Class<? extends AnalyzerInterface>> elements;
    /**
     * Replaced on each drawChart, so these instances always refer to the sequence as it was at the
     * last redraw.
     */
    private List<? extends AnalyzerInterface> analyzers;
    /**
     * Single grid instance reused across redraws; in multi-select mode its selected rows are the
     * analyzer objects themselves.
     */
    private final Grid analyzersGrid = new Grid();

    private static final Logger logger = LoggerFactory.getLogger(StewhartChartUI.class);

    /**
     * Text from the serial field, null until the user types; it is passed to the controller only
     * when non-null.
     */
    private String serial;
    private ShewhartChart shewhartChart;

    private VerticalLayout resultsVerticalLayout;
    /**
     * Replaced by a new Button on every successful show, so this field always points at the button
     * currently in the layout.
     */
    private Button download = new Button("Скачать");
    private HorizontalLayout dateFieldsAndButtonHorizontalLayout ;

    @Override
    public void attach() {
        super.attach();
        if (reflections == null) {
            enter();
        }
    }


    /**
     * Uses four decimals and the default locale's separator, so 1.23456 becomes "1.2346" (or
     * "1,2346" under a Russian locale); null gives a placeholder text instead of throwing.
     */
    public static String formatDouble(Double doubleValue) {
        if (doubleValue == null) {
            return "н/о";
        }
        return String.format("%.4f", doubleValue);
    }

    private void enter() {
        setContent(root);
        setSizeFull();
        root.setSizeFull();
        root.setSpacing(true);
        root.setMargin(true);
        // Scans the package at runtime, so a new analyzer class is picked up without being
        // registered here.
        reflections = new Reflections("ru.selreria.shewhart_chart.analyzers");
        elements = reflections.getSubTypesOf(AnalyzerInterface.class);

        shewhartChart = new ShewhartChart();

        Calendar calendar = Calendar.getInstance();


        DateField dateFrom = new DateField("Дата с:");
        dateFrom.setResolution(Resolution.DAY);
        dateFrom.setDateFormat(DefaultService.getDateFormat());
        Label labelDateFrom = new Label("Дата с:");
        DateField dateTo = new DateField("Дата до:");
        dateTo.setResolution(Resolution.DAY);
        dateTo.setDateFormat(DefaultService.getDateFormat());
        Label labelDateTo = new Label("Дата до:");
        // Set dateTo before shifting the calendar, because add mutates it; the default period is
        // then today back to the same day twelve months earlier.
        dateTo.setValue(calendar.getTime());
        calendar.add(Calendar.MONTH,-12);
        dateFrom.setValue(calendar.getTime());

        ComboBox plotPresetSelect = new ComboBox();

        // One controller is shared by the show, sorting and select-data listeners and by both
        // SelectDataWindow instances, so a preset chosen in any of them is seen by all.
        PlotControllerPlotPreset plotControllerPlotPreset = new PlotControllerPlotPreset();


        Button showButton = new Button("Отобразить");
        showButton.addClickListener((Button.ClickListener & Serializable) e -> {
            // Checks run in order: data selection first, then both dates; only when both pass is
            // anything changed.
            if (!plotControllerPlotPreset.isValid()) {
                Notification.show("Не выбраны данные", Notification.Type.WARNING_MESSAGE);
            } else if (dateFrom.isEmpty() || dateTo.isEmpty()) {
                Notification.show("Не выбран период", Notification.Type.WARNING_MESSAGE);
            } else {
                plotControllerPlotPreset.setDateFrom(dateFrom.getValue());
                plotControllerPlotPreset.setDateTo(dateTo.getValue());
                if (serial != null) {
                    plotControllerPlotPreset.setSerial(serial);
                }
                // Reassigning discards any order or exclusions previously applied through the
                // sorting window.
                plotSequence = plotControllerPlotPreset.generatePlotSequence();

                ReferenceValue referenceValue = plotControllerPlotPreset.getReferenceValue();

                // The chart is redrawn even when the sequence has no values; only the download
                // button depends on values being present.
                drawChart(shewhartChart, referenceValue);
                if (plotSequence != null &&  !plotSequence.getValues().isEmpty()) {
                    try {
                        // Any failure while removing the old button is ignored so the new one is
                        // still added.
                        dateFieldsAndButtonHorizontalLayout.removeComponent(download);
                    }catch (Exception error){
                    }

                    // A fresh button is used so the previous report's FileDownloader is not kept
                    // on it; the caption is copied from the old one.
                    download = new Button(download.getCaption());
                    download.setWidth("100%");
                    dateFieldsAndButtonHorizontalLayout.addComponent(download);
                    dateFieldsAndButtonHorizontalLayout.setComponentAlignment(download, Alignment.BOTTOM_LEFT);
                    // The report file is written now, at show time, not when the user clicks; an
                    // IOException only leaves the new button without a downloader.
                    PlotSequenceReportGenerator generator =  new PlotSequenceReportGenerator(plotSequence);
                    generator.createBlock();
                    try {
                        File file = generator.createFile();
                        FileDownloader fileDownloader1 = new FileDownloader(new FileResource(file));
                        fileDownloader1.extend(download);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });

        TextField serialField = new TextField("Серия:");
        serialField.addValueChangeListener((Property.ValueChangeListener & Serializable) e-> {
            // The cast assumes the text field's value is a String.
            this.serial = (String) e.getProperty().getValue();
        });

        Button sortingParametersButton = new Button("Сортировка и фильтрация");

        sortingParametersButton.addClickListener((Button.ClickListener & Serializable) e -> {


            // Sorting needs an existing sequence, so the window refuses to open before the first
            // show.
            if (plotSequence == null) {
                Notification.show("Сначала отобразите график", Notification.Type.WARNING_MESSAGE);
                return;
            }
            Window window = new Window("Сортировка и фильтрация");

            // The grid is built from the current sequence, and its rows, with their order and
            // excluded flags, are read back when the window closes.
            PlotElementsGrid grid = new PlotElementsGrid(plotSequence);
            grid.setSizeFull();
            window.setModal(true);
            window.setWidth("650px");
            window.setHeight("550px");
            window.setContent(grid);
            window.center();
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                // Пересобираем последовательность по строкам таблицы, пропуская исключённые точки
                logger.debug("Порядок точек до - {}", plotSequence.getSigns());
                logger.debug("Порядок точек плотЕлемент - {}", plotSequence.getSigns());
                // All five lists are cleared and then appended together so they stay
                // index-aligned, with index i in each describing the same point; with five rows
                // and row 2 excluded, each list ends with four entries and excludedPoints holds
                // only false.
                plotSequence.getSigns().clear();
                plotSequence.getDateList().clear();
                plotSequence.getValues().clear();
                plotSequence.getSwings().clear();
                plotSequence.getExcludedPoints().clear();
                    for (PlotElementsGrid.PlotElement plotElement : grid.getPlotElements()) {
                        if (plotElement.getExcludedPoint()){
                            continue;
                        }
                        plotSequence.getSigns().add(plotElement.getSign());
                        plotSequence.getDateList().add(plotElement.getDateList());
                        plotSequence.getValues().add(plotElement.getValue());
                        plotSequence.getSwings().add(plotElement.getSwing());
                        plotSequence.getExcludedPoints().add(plotElement.getExcludedPoint());
                    }
                logger.debug("Порядок точек после - {}", plotSequence.getSigns());
                // Redrawing also rebuilds the analyzers, so later analysis runs on the edited
                // sequence.
                ReferenceValue referenceValue = plotControllerPlotPreset.getReferenceValue();
                    drawChart(shewhartChart, referenceValue);
            });
            getUI().addWindow(window);
        });

        Button selectData = new Button("Выбрать данные");
        // The button is hidden, but its listener stays wired; the data-settings tab exposes the
        // same controller instead.
        selectData.setVisible(false);
        selectData.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            SelectDataWindow selectDataWindow1 = new SelectDataWindow(plotControllerPlotPreset);

            Window window = new Window();
            window.setModal(true);
            window.setContent(selectDataWindow1.getContent());
            window.center();
            getUI().addWindow(window);

            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                // A valid selection on close triggers showButton.click(), which runs the full show
                // path exactly as a user click would.
                if (plotControllerPlotPreset.isValid()) {
                    showButton.click();
                }
            });
        });
        dateFieldsAndButtonHorizontalLayout = new HorizontalLayout(dateFrom, dateTo, selectData, serialField, showButton, sortingParametersButton, this.download);
        dateFieldsAndButtonHorizontalLayout.setSpacing(true);
        dateFieldsAndButtonHorizontalLayout.setVisible(true);

        // Bottom alignment lines up captioned fields with buttons that have no caption.
        for (Iterator<Component> it = dateFieldsAndButtonHorizontalLayout.iterator(); it.hasNext(); ) {
            Component element = it.next();
            dateFieldsAndButtonHorizontalLayout.setComponentAlignment(element, Alignment.BOTTOM_LEFT);
        }
        root.addComponent(dateFieldsAndButtonHorizontalLayout);

        plotPresetSelect.addValueChangeListener((Property.ValueChangeListener & Serializable) e-> {
            this.plotPreset = (PlotPreset) plotPresetSelect.getValue();
            plotControllerPlotPreset.setPlotPreset(plotPreset);

        });

        shewhartChart.setSizeFull();
        HorizontalLayout chartLayout = new HorizontalLayout(shewhartChart);

        // Ratios 8 here and 2 for the results panel split the chart row roughly 80/20.
        chartLayout.setExpandRatio(shewhartChart, 8);
        root.addComponent(chartLayout);
        chartLayout.setSizeFull();
        // The chart row takes all vertical space left over after the other rows.
        root.setExpandRatio(chartLayout, 1);

        VerticalLayout analyzersLayout = new VerticalLayout();
        analyzersLayout.setSizeUndefined();
        Panel analyzersPanel = new Panel(analyzersLayout);
        analyzersPanel.setSizeFull();
        root.addComponent(analyzersPanel);

        Button analyze = new Button("Анализировать");
        Button downloadReportButton = new Button("Скачать отчет");

        // The document is rebuilt on each download from the labels currently in the results
        // layout, one paragraph per Label; other component types are skipped, and an IOException
        // returns null.
        FileDownloader downloadReport =  new FileDownloader(new StreamResource((StreamResource.StreamSource & Serializable)() -> {
            XWPFDocument xwpfDocument = new XWPFDocument();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                for (Iterator<Component> it = resultsVerticalLayout.iterator(); it.hasNext(); ) {
                    Component element = it.next();
                    if (element instanceof Label) {
                        Label label = (Label) element;
                        XWPFParagraph paragraph = xwpfDocument.createParagraph();
                        XWPFRun run = paragraph.createRun();
                        run.setText(label.getValue());
                    }
                }
                xwpfDocument.write(byteArrayOutputStream);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }, "report" + new Date().getTime() + ".docx"));
        downloadReport.extend(downloadReportButton);

        Button downloadChart = new Button("Скачать график");

        root.addComponent(new HorizontalLayout(analyze, downloadChart, downloadReportButton));

        resultsVerticalLayout = new VerticalLayout();
        TabSheet tabSheet = new TabSheet();
        tabSheet.addTab(resultsVerticalLayout, "Анализ");

        // A second SelectDataWindow is embedded as a tab; the callback given to runFunction clicks
        // the show button, so whenever that window invokes it, the chart is rebuilt.
        SelectDataWindow selectDataWindow =  new SelectDataWindow(plotControllerPlotPreset);

        selectDataWindow.runFunction(()-> {
            showButton.click();
        });

        tabSheet.addTab(selectDataWindow.getContent(), "Настройка данных");
        Panel resultsPanel = new Panel(tabSheet);

        resultsPanel.setSizeFull();
        resultsVerticalLayout.setSizeUndefined();
        // Undefined height with full width lets the labels stack and scroll inside the results
        // panel.
        resultsVerticalLayout.setWidth(100, Unit.PERCENTAGE);

        chartLayout.addComponent(resultsPanel);
        chartLayout.setExpandRatio(resultsPanel, 2);

        // The SVG is generated from the chart configuration at download time; on any exception the
        // user sees a notification and receives an empty file.
        StreamResource.StreamSource streamSource = (StreamResource.StreamSource & Serializable)() -> {
            try {
                Chart chart = shewhartChart.getChart();
                String svg = SVGGenerator.getInstance().generate(chart.getConfiguration());
                InputStream is = new ByteArrayInputStream(svg.getBytes());
                return is;
            }catch (Exception ex) {
                Notification.show("Не настроен PhantomJS. Пожалуйста, обратитесь в техническую поддержку.");
                return new ByteArrayInputStream(new byte[0]);
            }
        };
        // As with the report, the file name is fixed when enter() runs.
        StreamResource resource = new StreamResource(streamSource, "image_" + new Date().getTime() + ".svg");

        FileDownloader fileDownloader = new FileDownloader(resource);

        fileDownloader.extend(downloadChart);

        analyze.addClickListener((Button.ClickListener & Serializable) itemClick -> {

            // Previous results are cleared and shewhartChart.clear() is called before the selected
            // analyzers run, so output never accumulates across clicks.
            resultsVerticalLayout.removeAllComponents();
            List<String> notification = new ArrayList<>();
            shewhartChart.clear();
            // Selected rows come from the BeanItemContainer filled in prepareGridC3, so each row
            // object is an AnalyzerInterface and can be cast directly.
            Collection<Object> interfaceCollection =  analyzersGrid.getSelectedRows();
            interfaceCollection.forEach(ic -> {
                try{
                    AnalyzerInterface analyzerInterface = (AnalyzerInterface) ic;
                    analyzerInterface.calculate();

                    // Only analyzers with non-empty results draw on the chart and get a "structure
                    // found" label; calculated parameters are listed separately, sorted by key,
                    // one "key: value" label each.
                    if (!analyzerInterface.getResults().isEmpty()) {
                        shewhartChart.addAllPlotSequence(analyzerInterface.getResults(), analyzerInterface.getName());
                        resultsVerticalLayout.addComponent(new Label("Обнаружена структура: "+ analyzerInterface.getName()));
                    }

                    Map<String, String> calculatedParameters = analyzerInterface.getCalculatedParameters();
                    if (!calculatedParameters.isEmpty()) {
                        resultsVerticalLayout.addComponent(new Label(analyzerInterface.getName()));
                        calculatedParameters.keySet().stream().sorted().forEach(el -> resultsVerticalLayout.addComponent(new Label(el + ": " + calculatedParameters.get(el))));
                    }
                }catch (UnableToCalculateException e) {
                    // An analyzer that cannot calculate is logged and its name recorded once, so
                    // the other selected analyzers still run.
                    logger.info("Необходимо больше точек для {}", ((AnalyzerInterface)ic).getName());
                    if(!notification.contains(((AnalyzerInterface)ic).getName())) {
                        notification.add(((AnalyzerInterface) ic).getName());
                    }
                }
                if(notification.size()!=0){
                    // A one-element array lets the lambda build the text; names A and B give " A\n
                    // B\n" as the warning's description.
                    final String[] fullMessage = {""};
                    notification.stream().
                            forEach(e -> fullMessage[0] = fullMessage[0] + " " + e + "\n");
                    Notification.show("Невозможно выполнить следующие анализы", fullMessage[0], Notification.Type.WARNING_MESSAGE);
                }
            });

        });
        // Affects only the columns the grid has at this point; prepareGridC3 resets the columns
        // and caption on each redraw.
        analyzersGrid.getColumns().forEach(cl -> {
            if (cl.getPropertyId().equals("name")) {
                cl.setHeaderCaption("Имя");
            } else {
                cl.setHidden(true);
            }
        });
    }

    /**
     * Creates one analyzer per discovered class through its PlotSequence constructor; a class that
     * fails reflection is printed and becomes a null entry in the list. It then rebinds and shows
     * the grid, attaches the reference value, hands the sequence to the chart, and prints the
     * swings and value count to standard output.
     */
    private void drawChart(ShewhartChart shewhartChart, ReferenceValue referenceValue) {
        analyzers = elements.stream().map(analyzerClass -> {
            try {
                return analyzerClass.getConstructor(PlotSequence.class).newInstance(plotSequence);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                e.printStackTrace();
                return null;

            }

        }).collect(Collectors.toList());
        prepareGridC3();
        analyzersGrid.setSizeFull();
        analyzersGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        root.addComponent(analyzersGrid);
        root.setExpandRatio(analyzersGrid, 0.3f);
        // The reference value is set on the sequence before the chart receives it.
        plotSequence.setReferenceValue(referenceValue);
        shewhartChart.setBasePlotSequence(plotSequence);
        for (int i = 0; i < plotSequence.getSwings().size(); i++) {
            System.out.println(i+"Размах"+plotSequence.getSwings().get(i));
        }
        System.out.println("размер массива значений"+plotSequence.getValues().size());
    }

    public void prepareGridC3() {
        // The container is typed to the interface, so the "name" column requires a name bean
        // property, meaning a getName getter; columns are restricted to it before the data source
        // is bound.
        BeanItemContainer<AnalyzerInterface> container = new BeanItemContainer<>(AnalyzerInterface.class, analyzers);
        analyzersGrid.removeAllColumns();
        analyzersGrid.setColumns("name");
        analyzersGrid.setContainerDataSource(container);
        analyzersGrid.getColumn("name").setHeaderCaption("Название");

    }


}
