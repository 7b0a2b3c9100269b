/*
 * Builds a step-by-step data picker for a chart controller: the user chooses a data type, and only
 * the controls for that type are shown. Each control's change listener writes its selection
 * straight into the shared PlotControllerPlotPreset, so the controller holds the chosen state. The
 * spec-value path is a chain: an object fills the stage list, a stage picks a specification and
 * fills its elements, and an element fills the value list. The finish button asks the controller
 * whether the selection is valid before closing the attached window.
 */
package ru.selreria.shewhart_chart;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.stream.Collectors;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.shewhart_chart.controller.PlotControllerPlotPreset;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class SelectDataWindow extends VerticalLayout {

    private final PlotControllerPlotPreset plotControllerPlotPreset;

    /**
     * These captions are both the dataType items and the strings changeDataTypeValue compares
     * against, so changing one changes both.
     */
    public static final String presetText = "Пресет";
    public static final String taskTemplate = "Шаблон задачи";
    public static final String specValue = "Показатель спецификации";
    public static final String selectData = "Выбор данных";

    private ComboBox dataType;

    private ComboBox preset;
    private GroupedPointSelectorLine groupedPointSelectorLine;
    private ComboBox object;

    private ComboBox stage;

    private ComboBox specificationElement;

    private ComboBox value;
    private Button finish;


    private ComboBox analyzeType;


    /**
     * Object chosen in the object combo. It is kept so the stage listener can look up
     * specifications for that object and stage.
     */
    private Mixture mixture;

    /**
     * Specification last found by the stage listener. It is replaced only when a TechProcessStage
     * or Producers stage is chosen.
     */
    private Specification specification;

    private VerticalLayout content;

    /**
     * Optional window holding this picker. When it is set, a valid finish closes it; otherwise the
     * picker stays open.
     */
    private Window window;

    public void setWindow(Window window) {
        this.window = window;
    }

    public SelectDataWindow(final PlotControllerPlotPreset plotControllerPlotPreset) {
        this.plotControllerPlotPreset = plotControllerPlotPreset;
        setCaption("Выбор данных");
        // prepareLayout must run first: it creates dataType and the other combos used below, which
        // are null until then.
        prepareLayout();

        dataType.setId("data_type_id");
        dataType.addItems(presetText, taskTemplate, specValue);
        dataType.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // "" + value turns a cleared selection into the text "null", which matches neither
            // constant and so opens the spec-value controls.
            changeDataTypeValue("" + event.getProperty().getValue());
        });

        // Everything but the type choice and the finish button starts hidden. The loop then sets a
        // generic prompt on every combo, which the next two lines override for dataType and
        // analyzeType.
        hideAll();
        content.forEach(component -> {
            component.setWidth("100%");
            if (component instanceof ComboBox) {
                ((ComboBox) component).setInputPrompt("Выберите значение");
            }
        });
        dataType.setInputPrompt("Выберите тип данных");
        analyzeType.setInputPrompt("Значение или время?");
        // Setting values here fires the same listeners as a user choice would. For a stored
        // preset, dataType is set first so its listener shows the preset combo; then the preset
        // value is written back into the controller through the preset listener. For a reference
        // value, only the spec-value controls are shown; the object, stage and element combos are
        // not filled in.
        if (plotControllerPlotPreset != null) {
            analyzeType.setValue(plotControllerPlotPreset.getWorkType());
            if (plotControllerPlotPreset.getPlotPreset() != null) {
                dataType.setValue(presetText);
                preset.setValue(plotControllerPlotPreset.getPlotPreset());
            } else if (plotControllerPlotPreset.getDivision() != null) {
                dataType.setValue(taskTemplate);
                groupedPointSelectorLine.setDivision(plotControllerPlotPreset.getDivision());

            } else if (plotControllerPlotPreset.getReferenceValue() != null) {
                dataType.setValue(specValue);
            }
        }
    }

    /**
     * Calls hideAll first, so switching types hides the previous type's controls before showing
     * the new ones. The task template path forces the analysis type to DURATION through
     * analyzeType's listener but leaves that combo hidden, so the user cannot change it on this
     * path.
     */
    private void changeDataTypeValue(final String s) {
        hideAll();
        if (presetText.equals(s)) {
            analyzeType.setVisible(true);
            preset.setVisible(true);
        } else if (taskTemplate.equals(s)) {
            analyzeType.setValue(PlotControllerPlotPreset.PlotControllerEnum.DURATION);
            groupedPointSelectorLine.setVisible(true);
        } else { //specValue
            object.setVisible(true);
            object.setInputPrompt("Выберите объект контроля");
            analyzeType.setVisible(true);
        }
    }


    private void hideAll() {
        content.forEach(component -> {
            if (component != dataType && component != finish) {
                component.setVisible(false);
            }
        });
    }

    public void prepareLayout() {
        content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);

        dataType = new ComboBox("Тип данных");
        content.addComponent(dataType);

        analyzeType = new ComboBox("Тип анализа");
        // Lists every PlotControllerEnum value. The listener copies each choice into the
        // controller, including values set in code.
        analyzeType.addItems(PlotControllerPlotPreset.PlotControllerEnum.values());
        analyzeType.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            plotControllerPlotPreset.setWorkType((PlotControllerPlotPreset.PlotControllerEnum) event.getProperty().getValue());
        });
        content.addComponent(analyzeType);

        // select_data
        preset = new ComboBox("Пресет");
        preset.setId("preset_combo_id");
        // Presets are loaded once when the layout is built, so presets saved later appear only in
        // a newly created picker.
        preset.setContainerDataSource(new BeanItemContainer(PlotPreset.class, DefaultService.getResultManagementService().getPresets()));
        preset.setNullSelectionAllowed(false);
        preset.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            plotControllerPlotPreset.setPlotPreset((PlotPreset) event.getProperty().getValue());
        });
        content.addComponent(preset);

        //select_data
        groupedPointSelectorLine = new GroupedPointSelectorLine("Шаблон задачи", GroupedPointSelectorLine.SelectorType.DIVISION);
        groupedPointSelectorLine.addDivisionPickListener(plotControllerPlotPreset::setDivision);
        content.addComponent(groupedPointSelectorLine);

        //specification_value
        object = new ComboBox("Объект");
        object.setId("object_combo_id");
        // Only mixtures not hidden from search are offered.
        object.addItems(DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false));
        object.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // Changing the object clears the stage list first. A raw material then offers its
            // producers as stages; any other type offers its tech process stages.
            stage.removeAllItems();
            stage.setValue(null);
            mixture = (Mixture) valueChangeEvent.getProperty().getValue();
            if (mixture != null) {
                stage.setVisible(true);
                if (mixture.getMixtureType() == MixtureType.RAW_MATERIAL) {
                    stage.addItems(mixture.getProducersList());
                } else {
                    stage.addItems(mixture.getTechProcessStageList());
                }
            }
        });
        content.addComponent(object);


        stage = new ComboBox("Стадия");
        stage.setId("stage_combo_id");
        stage.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // The element combo is reset before the new stage is read. If the stage is cleared to
            // null, the combo stays shown but empty.
            specificationElement.setVisible(true);
            specificationElement.setValue(null);
            specificationElement.removeAllItems();
            final Object value = valueChangeEvent.getProperty().getValue();
            if (value != null) {
                if (value instanceof TechProcessStage) {
                    // The comparator reverses the id order, so min returns the specification with
                    // the largest id. For ids 3 and 7, compare(3, 7) is 7 - 3 = 4, so 3 ranks
                    // higher and 7 is chosen. Entries with a null id are dropped first, so the
                    // subtraction never unboxes null.
                    specification = DefaultService.getDivisionManagementService().findSpecifications(mixture, (TechProcessStage) value).stream()
                            .filter(element -> element.getId() != null)
                            .min((o1, o2) -> (int) (o2.getId() - o1.getId()))
                            .orElse(null);
                } else if (value instanceof Producers) {
                    specification = DefaultService.getDivisionManagementService().findSpecifications(mixture, (Producers) value)
                            .stream()
                            .filter(element -> element.getId() != null)
                            .min((o1, o2) -> (int) (o2.getId() - o1.getId()))
                            .orElse(null);
                }
                specificationElement.setVisible(false);
                if (specification == null) {
                    Notification.show("Не найдена спецификация",
                            Notification.Type.WARNING_MESSAGE);
                    plotControllerPlotPreset.setSpecification(null);
                } else {
                    specificationElement.setVisible(true);
                    plotControllerPlotPreset.setSpecification(specification);
                    // Only references marked used with a non-empty list of reference values are
                    // offered as elements. Without a current specification, the element combo
                    // stays empty and a warning is shown.
                    if (specification.getCurrentSpecification() != null) {
                        specificationElement.addItems(specification.getCurrentSpecification().getDivisionReferences().stream()
                                .filter(reference -> reference.getUsed() != null && reference.getUsed() && !reference.getReferenceValue().isEmpty())
                                .collect(Collectors.toList()));
                    } else {
                        Notification.show("У данного элемента не выбрана текущая спецификация",
                                Notification.Type.WARNING_MESSAGE);
                    }

                }
            }
        });
        content.addComponent(stage);

        specificationElement = new ComboBox("Элемент спецификации");
        specificationElement.setId("division_reference_combo_id");
        specificationElement.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // A new element clears the value list and the controller's reference value, so a value
            // from the previous element cannot stay selected.
            value.removeAllItems();
            value.setValue(null);
            DivisionReferences val = (DivisionReferences) valueChangeEvent.getProperty().getValue();
            plotControllerPlotPreset.setReferenceValue(null);
            if (val != null) {
                value.addItems(val.getReferenceValue());
                value.setVisible(true);
            } else {
                value.setVisible(false);
            }
        });
        content.addComponent(specificationElement);

        // select value
        value = new ComboBox("Показатель");
        value.setId("point_combo_id");
        value.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            plotControllerPlotPreset.setReferenceValue((ReferenceValue) event.getProperty().getValue());
        });
        content.addComponent(value);

        finish = new Button("Завершить");
        content.addComponent(finish);
        finish.addClickListener((Button.ClickListener & Serializable) event -> {
            // The controller's isValid decides whether the selection is complete. On failure the
            // window stays open and a warning is shown.
            if (plotControllerPlotPreset.isValid()) {
                Notification.show("Успешно установлено");
                if (window != null)
                    window.close();
            } else {
                Notification.show("Выберите данные для отображения",
                        Notification.Type.WARNING_MESSAGE);
            }
        });
        finish.setId("finish_button_id");
    }

    /**
     * Adds another click listener beside the one from prepareLayout. It repeats the validity check
     * and, when valid, runs function after closing the window. Each call adds one more listener,
     * so calling it twice runs both functions on one click.
     */
    public void runFunction(final Runnable function) {
        finish.addClickListener((Button.ClickListener & Serializable) event -> {
            if (plotControllerPlotPreset.isValid()) {
                Notification.show("Успешно установлено");
                if (window != null)
                    window.close();
                if (function != null)
                    function.run();
            } else {
                Notification.show("Выберите данные для отображения",
                        Notification.Type.WARNING_MESSAGE);
            }
        });
    }

    /**
     * The picker's controls live in this inner layout, which the caller places in the UI.
     */
    public VerticalLayout getContent() {
        return content;
    }
}
