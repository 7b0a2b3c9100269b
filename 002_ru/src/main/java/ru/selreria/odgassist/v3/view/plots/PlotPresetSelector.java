/*
 * Edits one plot preset: a list of process templates and a list of plot settings blocks, each
 * shown in its own grid. A block is built in a modal window from picked FLOAT points. The three
 * lists are the backing state, and each prepare method rebuilds its grid's container from a list,
 * so a list change shows only after that method runs. init runs on first attach. It copies an
 * existing preset's templates and blocks and wires every listener. Save either updates the given
 * preset or creates a new one, and an empty template list is saved as all templates.
 */
package ru.selreria.odgassist.v3.view.plots;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.fast_results.PlotSettingsBlock;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.PlotPresetSelectorView;

public class PlotPresetSelector extends PlotPresetSelectorView implements View {

    private Point point;
    private ProcessTemplate processTemplate;
    /**
     * Set by the template grid's selection listener and read by the remove-template button.
     */
    private ProcessTemplate selectedProcessTemplate;
    /**
     * Null when editing a new preset. The first save assigns the new preset here, so later saves
     * take the update branch.
     */
    private PlotPreset plotPreset;
    private List<ProcessTemplate> processTemplates = new ArrayList<>();
    /**
     * Points picked for blocks. The list persists across window openings and is shown in
     * pointsGrid.
     */
    private List<Point> points = new ArrayList<>();
    private List<PlotSettingsBlock> plotSettingsBlocks = new ArrayList<>();
    private GroupedPointSelectorLine processTemplateSelector = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private String name;
    private GroupedPointSelectorLine pointSelectorLine = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.POINT);
    /**
     * One grid instance is reused in every configuration window that gets opened.
     */
    private Grid pointsGrid = new Grid();
    private boolean initialized = false;

    public PlotPresetSelector() {
        this.setVisible(true);
    }

    /**
     * The lists are not filled here. init copies the preset's templates and blocks later, and only
     * when the preset has an id.
     */
    public PlotPresetSelector(PlotPreset plotPresetToEdit) {
        plotPreset = plotPresetToEdit;
    }

    public void init() {
        processTemplateVerticalLayout.addComponent(processTemplateSelector);
        setUpLabelValueForNewOrExistingPlotPreset();
        // Both lists are cleared before copying, so the editor holds exactly the preset's items. A
        // preset with a null id still gets its name in the label, but its lists stay empty.
        if (plotPreset != null && plotPreset.getId() != null) {
            processTemplates.clear();
            plotSettingsBlocks.clear();
            processTemplates.addAll(plotPreset.getProcessTemplates());
            plotSettingsBlocks.addAll(plotPreset.getPlotSettingsBlocks());

        }
        pickProcessTemplateFromGroupPointSelectorLine();
        selectProcessTemplateFromGrid();
        removeSelectedProcessTemplateFromList();
        createPlotSettingsBlock();
        removePlotSettingsBlock();
        // The grids are rendered after the lists are filled, so an existing preset's blocks and
        // templates appear at once.
        preparePlotSettingsBlocksGrid();
        prepareProcessTemplatesGrid();
        assignNameToNewPlotPreset();
        saveNewPlotPreset();

    }

    private void setUpLabelValueForNewOrExistingPlotPreset() {
        plotPresetLabel.setContentMode(ContentMode.HTML);
        // The label is in HTML mode, so the preset name is escaped before it is inserted as
        // markup.
        if (plotPreset != null) {
            plotPresetLabel.setValue("<b>Настройки для:</b> "
                    + escapeHtml(plotPreset.getName()));
        } else {
            plotPresetLabel.setValue("<b>Создание новой преднастройки</b>");
        }
    }

    /**
     * Escapes the five HTML-special characters. For example, Tom's <a&b> becomes Tom&#39;s
     * &lt;a&amp;b&gt;. A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void removePlotSettingsBlock() {
        removeButton.addClickListener((Button.ClickListener & Serializable) e -> {
            if (plotSettingsBlockGrid.getSelectedRow() != null) {
                // The selected row id is the block bean itself, so List.remove drops it by equals.
                // The grid is then rebuilt to reflect the change.
                plotSettingsBlocks.remove(plotSettingsBlockGrid.getSelectedRow());
                preparePlotSettingsBlocksGrid();
            }
        });
    }

    private void createPlotSettingsBlock() {
        // The points grid and the point-pick listener are set up once here. The window and its
        // buttons are built anew on each click of the configure button.
        DefaultService.getTransactionService().wrapWithTransaction(t -> {
            preparePointsGrid();
            pickPoint();
            configurePlotSettingsBlock.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                Window window = new Window("Настройка");


                window.setResizable(false);
                window.setModal(true);
                // The container is rebuilt from points on each opening, so points left from an
                // earlier window are shown again.
                pointsGrid.setContainerDataSource(new BeanItemContainer(Point.class, points));

                Button addNewPlotSettingsBlock = new Button("Создать PlotSettingsBlock");
                Button removePoint = new Button("Удалить точку");
                Label textFieldLabel = new Label("Название");
                TextField nameOfPlotSettingsBlockTextFiled = new TextField();
                removePoint.addClickListener((Button.ClickListener & Serializable) e -> {
                    if (pointsGrid.getSelectedRow() != null) {
                        points.remove(pointsGrid.getSelectedRow());
                        preparePointsGrid();
                    }
                });

                addNewPlotSettingsBlock.addClickListener((Button.ClickListener & Serializable) e1 -> {
                    // Both a non-empty name and at least one point are required before a block is
                    // created.
                    if (!"".equals(nameOfPlotSettingsBlockTextFiled.getValue()) && !points.isEmpty()) {
                        DefaultService.getTransactionService().wrapWithTransaction(e2 -> {
                            PlotSettingsBlock plotSettingsBlock;
                            plotSettingsBlock = new PlotSettingsBlock();
                            plotSettingsBlock.setName(nameOfPlotSettingsBlockTextFiled.getValue());

                            // The block receives a copy of the editor's points list. This list is not
                            // cleared after the block is created.
                            plotSettingsBlock.setPointList(new ArrayList<>(points));
                            // The block is saved and attached to the transaction. It is only added
                            // to the local list here, and it is linked to a preset when the preset
                            // itself is saved.
                            DefaultService.getResultManagementService().save(plotSettingsBlock);
                            DefaultService.getTransactionService().attachObject(plotSettingsBlock);

                            plotSettingsBlocks.add(plotSettingsBlock);
                            preparePlotSettingsBlocksGrid();
                            window.close();
                        });
                        //Сохранить настройку и привязать ее к преднастройке.
                    } else {
                        // The name is checked first. For example, with an empty name and no
                        // points, only the missing-name message is shown.
                        if ("".equals(nameOfPlotSettingsBlockTextFiled.getValue())) {
                            Notification.show("Не введено имя.");
                        } else if (points.isEmpty()) {
                            Notification.show("Список точек пуст.");
                        }

                    }
                });
                HorizontalLayout buttons = new HorizontalLayout(removePoint, addNewPlotSettingsBlock);
                buttons.setComponentAlignment(addNewPlotSettingsBlock, Alignment.BOTTOM_RIGHT);
                buttons.setSpacing(true);
                buttons.setWidth("100%");
                buttons.setVisible(true);
                HorizontalLayout labelAndTextFiled = new HorizontalLayout(textFieldLabel, nameOfPlotSettingsBlockTextFiled);
                labelAndTextFiled.setSpacing(true);
                labelAndTextFiled.setVisible(true);

                // pointSelectorLine and pointsGrid are fields, so each window reuses the same
                // component instances.
                VerticalLayout content = new VerticalLayout(pointSelectorLine, labelAndTextFiled, pointsGrid, buttons);

                content.setVisible(true);
                content.setSpacing(true);
                content.setMargin(true);
                window.setContent(content);
                UI.getCurrent().addWindow(window);
            });
        });
    }


    private void assignNameToNewPlotPreset() {
        if (plotPreset != null) {
            // An existing preset pre-fills the field. For a new preset, the typed text is recorded
            // in name on each text change.
            nameTextField.setValue(plotPreset.getName());
        } else {
            nameTextField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) text -> {
                name = text.getText();
            });
        }
    }

    private void selectProcessTemplateFromGrid() {
        processTemplateGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> {
            selectedProcessTemplate = (ProcessTemplate) processTemplateGrid.getSelectedRow();
        });
    }

    private void removeSelectedProcessTemplateFromList() {
        removeProcessTemplate.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedProcessTemplate != null) {
                processTemplates.remove(selectedProcessTemplate);
                prepareProcessTemplatesGrid();
            }

        });
    }

    private void saveNewPlotPreset() {
        saveButton.addClickListener((Button.ClickListener & Serializable) save -> {
            // Saving needs a non-empty name and at least one block. The template list may be
            // empty.
            if (!"".equals(nameTextField.getValue()) && !plotSettingsBlocks.isEmpty()) {
                DefaultService.getTransactionService().wrapWithTransaction(i -> {
                    if (plotPreset != null) {
                        plotPreset.setName(nameTextField.getValue());

                        // With no templates chosen, the preset gets every template returned by the
                        // service.
                        if (processTemplates.isEmpty()) {
                            plotPreset.setProcessTemplates(DefaultService.getProcessManagementService().getAllProcessTemplates());
                        } else {
                            plotPreset.setProcessTemplates(processTemplates);
                        }

                        plotPreset.setPlotSettingsBlocks(plotSettingsBlocks);
                        DefaultService.getResultManagementService().save(plotPreset);
                        Notification.show("Успешно");
                    } else {
                        // The new preset is kept in the field. For example, a second save click
                        // then goes through the update branch above instead of creating another
                        // preset.
                        plotPreset = new PlotPreset();
                        plotPreset.setName(nameTextField.getValue());
                        if (processTemplates.isEmpty()) {
                            plotPreset.setProcessTemplates(DefaultService.getProcessManagementService().getAllProcessTemplates());
                        } else {
                            plotPreset.setProcessTemplates(processTemplates);
                        }
                        System.out.println("fff" + plotPreset.getProcessTemplates().size());
                        plotPreset.setPlotSettingsBlocks(plotSettingsBlocks);
                        DefaultService.getResultManagementService().save(plotPreset);
                        Notification.show("Успешно");
                    }
                });

            } else {
                Notification.show("Проверьте данные");
            }
        });
    }

    private void pickPoint() {
        pointSelectorLine.
                addPointPickListener(
                        point -> {
                            pickUpPoint(point);
                        }
                );
    }


    /**
     * Adds the object only if the list does not already contain an equal one. Otherwise it shows a
     * notice and leaves the list unchanged.
     */
    private void checkIfDublicateObjectInList (Object object, List list) {
        if (!list.contains(object)) {
            list.add(object);
        } else {
            Notification.show("Уже в списке");
        }
    }

    private void pickUpPoint(Point point) {
        this.point = point;
        // Only FLOAT points are accepted. An accepted point is attached to the transaction before
        // the duplicate check, and the grid is rebuilt afterwards.
        if (point.getPointType() == PointType.FLOAT) {
            DefaultService.getTransactionService().attachObject(this.point);
            checkIfDublicateObjectInList(point, points);
            preparePointsGrid();
        } else {
            Notification.show("Параметр имеет тип, который недоступен для анализа");
        }
    }

    private void pickProcessTemplateFromGroupPointSelectorLine() {
        processTemplateSelector.addProcessTemplatePickListener(
                processTemplate -> {pickUpTemplate(processTemplate);}
        );
    }

    private void pickUpTemplate (ProcessTemplate processTemplate) {
        // The picked template is reloaded by id before the duplicate check, so the list and the
        // comparison use the loaded entity.
        checkIfDublicateObjectInList(DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId()), processTemplates);
        prepareProcessTemplatesGrid();
    }

    private void prepareProcessTemplatesGrid() {
        BeanItemContainer container = new BeanItemContainer(ProcessTemplate.class, processTemplates);
        // Every property but name is dropped, so the grid shows a single column. The id list is
        // copied before removal to avoid changing the collection while iterating it.
        new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
            if (!property.equals("name")) {
                container.removeContainerProperty(property);
            }
        });
        processTemplateGrid.removeAllColumns();
        processTemplateGrid.setContainerDataSource(container);
        (processTemplateGrid.getColumn("name")).setHeaderCaption("Название");
    }


    private void preparePlotSettingsBlocksGrid() {
        // Same scheme as the template grid: only name is kept from the block properties.
        BeanItemContainer container = new BeanItemContainer(PlotSettingsBlock.class, plotSettingsBlocks);
        new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
            if (!property.equals("name")) {
                container.removeContainerProperty(property);
            }
        });
        plotSettingsBlockGrid.removeAllColumns();
        plotSettingsBlockGrid.setContainerDataSource(container);
        (plotSettingsBlockGrid.getColumn("name")).setHeaderCaption("Название");
    }

    private void preparePointsGrid() {
        BeanItemContainer container = new BeanItemContainer(Point.class, points);
        new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
            // The points grid keeps two columns, id and name, and the captions below depend on
            // both.
            if (!property.equals("id") && !property.equals("name")) {
                container.removeContainerProperty(property);
            }
        });
        pointsGrid.removeAllColumns();

        pointsGrid.setContainerDataSource(container);

        pointsGrid.getColumn("id").setHeaderCaption("Номер");
        pointsGrid.getColumn("name").setHeaderCaption("Название");
    }

    /**
     * Left empty; setup happens in attach instead.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    @Override
    public void attach() {
        super.attach();
        // init runs on the first attach only, so the listeners are added once.
        if (!initialized) {
            initialized = true;
            init();
        }
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public PlotPreset getPlotPreset() {
        return plotPreset;
    }

    public void setPlotPreset(PlotPreset plotPreset) {
        this.plotPreset = plotPreset;
    }

    public List<ProcessTemplate> getProcessTemplates() {
        return processTemplates;
    }

    public void setProcessTemplates(List<ProcessTemplate> processTemplates) {
        this.processTemplates = processTemplates;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public List<PlotSettingsBlock> getPlotSettingsBlocks() {
        return plotSettingsBlocks;
    }

    public void setPlotSettingsBlocks(List<PlotSettingsBlock> plotSettingsBlocks) {
        this.plotSettingsBlocks = plotSettingsBlocks;
    }
}
