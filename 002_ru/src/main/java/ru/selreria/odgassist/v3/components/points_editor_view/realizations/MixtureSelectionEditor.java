/*
 * Edits a point whose result is a choice of mixture. The user picks a mixture, then a producer for
 * raw materials or a technological stage for other mixture types; for specification-selection
 * points, the matching specification's methodics appear in a grid beside a number-of-starts field.
 * The inner MixturePointEditor keeps these choices in a DesktopSweepMixture record tied to the
 * point result. Its combo box, text field and grid listeners update both and report through the
 * outer editor's valueChanged. setupMixture creates an empty record for an unsaved result (id 0)
 * or reloads the stored one into the widgets. Saving stores the mixture record first, links its id
 * into the point result, then runs the base editor's save.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

/**
 * Horizontal point editor whose value component is a MixturePointEditor; the prexecute and execute
 * hooks are left empty and only save is extended.
 */
public class MixtureSelectionEditor extends AbstractPointResultEditor {

    private DesktopSweepPointV2 desktopSweepPointV2;
    private MixturePointEditor components;

    public MixtureSelectionEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        // The view is kept in components so that save() can delegate to it; save() needs this
        // method to have run first.
        components = new MixturePointEditor(point, desktopSweepPointV2, this);

        return components;
    }

    /**
     * Left empty: this editor does its work in the view's listeners and in save.
     */
    @Override
    public void prexecute() {

    }

    @Override
    public void execute() {

    }

    @Override
    public void save() {
        // The mixture is saved first, so the point result already carries the mixture id when the
        // base save runs.
        components.save();
        super.save();
    }

    /**
     * View that owns the widgets and the mixture record for one point result. It translates widget
     * events into changes on mixtureResult and result.
     */
    private class MixturePointEditor extends HorizontalLayout implements PointValueVisualRepresentation {
        private final Point point;
        private DesktopSweepPointV2 result;
        private final AbstractPointResultEditor abstractPointResultEditor;
        private final boolean hasFormula;
        private final ComboBox mixture;
        private final ComboBox producer;
        private final ComboBox techStage;
        /**
         * Mixture record being edited. setupMixture replaces it, the listeners write to it and
         * save persists it; every listener checks it for null before use.
         */
        private DesktopSweepMixture mixtureResult;
        private final Grid divisionReferencesGrid = new Grid("Методики");
        private final TextField numberOfStartsTextField = new TextField("Количество запусков");
        /**
         * Set true once the widgets are built and cleared in attach. While it is true, the
         * producer and stage listeners do nothing and the mixture listener only refreshes the
         * dependent combo boxes, so nothing is written to mixtureResult or reported through
         * valueChanged.
         */
        boolean init;

        private MixturePointEditor(Point point, DesktopSweepPointV2 result, final AbstractPointResultEditor abstractPointResultEditor) {
            this.point = point;
            this.abstractPointResultEditor = abstractPointResultEditor;
            this.result = result;
            setupMixture();
            String name = point.getName();
            // A null formula and an empty formula both count as no formula.
            hasFormula = point.getGroovyFormula() != null && !point.getGroovyFormula().isEmpty();
            mixture = new ComboBox(point.getName());
            mixture.setId("mixtureComboBox");
            producer = new ComboBox("Производитель");
            techStage = new ComboBox("Технологическая стадия");
            techStage.setId("techStageComboBox");
            // The mixture can be filtered by typing; the producer and the stage can only be picked
            // from their lists.
            mixture.setTextInputAllowed(true);
            producer.setTextInputAllowed(false);
            techStage.setTextInputAllowed(false);
            divisionReferencesGrid.setId("divisionReferencesGrid");
            // With multi selection, one selection event can carry several added and several
            // removed rows; the listener below handles both sets.
            divisionReferencesGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            divisionReferencesGrid.setColumns("division", "pseudoname", "referenceValue");
            divisionReferencesGrid.getColumn("division").setHeaderCaption("Название");
            divisionReferencesGrid.getColumn("pseudoname").setHeaderCaption("Псевдоним");
            divisionReferencesGrid.getColumn("referenceValue").setHeaderCaption("Параметры");
            // Only mixtures not hidden from search are offered as items.
            mixture.addItems(DefaultService.getDivisionManagementService()
                    .findMixturesByHiddenFromSearch(false));

            setSpacing(true);

            numberOfStartsTextField.setWidth("100%");
            numberOfStartsTextField.setImmediate(true);
            numberOfStartsTextField.setInputPrompt("Введите число от 1 до 10");
            // This listener is not gated by init, so restoring the field text in setupMixture also
            // runs it.
            numberOfStartsTextField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                int numberOfStarts;
                try {
                    // Empty or non-numeric text such as "abc" throws here and falls back to 0,
                    // which fails the range check below.
                    numberOfStarts = Integer.parseInt((String) valueChangeEvent.getProperty().getValue());
                } catch (NumberFormatException e) {
                    // non-numeric input is reported like an out-of-range value
                    numberOfStarts = 0;
                }
                // The range is inclusive: "1" and "10" are stored, while "0" or "11" only show the
                // error. The field keeps the rejected text and mixtureResult keeps its previous
                // count.
                if (numberOfStarts >= 1 && numberOfStarts <= 10) {
                    mixtureResult.setNumberOfStarts(numberOfStarts);
                } else {
                    Notification.show("Число запусков должно быть в промежутке от 1 до 10", Notification.Type.ERROR_MESSAGE);
                }
            });

            final HorizontalLayout comboBoxHorizontalLayout = new HorizontalLayout();
            comboBoxHorizontalLayout.setSpacing(true);
            comboBoxHorizontalLayout.setWidth("100%");
            comboBoxHorizontalLayout.addComponents(mixture, producer, techStage);
            // Stretches each of the three combo boxes to the row's full width.
            for (int i = 0; i < comboBoxHorizontalLayout.getComponentCount(); i++) {
                comboBoxHorizontalLayout.getComponent(i).setWidth("100%");
            }
            VerticalLayout rootLayout = new VerticalLayout();
            rootLayout.setSpacing(true);
            rootLayout.setSizeFull();
            rootLayout.addComponents(comboBoxHorizontalLayout, numberOfStartsTextField, divisionReferencesGrid);
            rootLayout.setWidth("100%");

            divisionReferencesGrid.setWidth("100%");
            addComponents(rootLayout);


            // The methodics grid, the starts field and both dependent combo boxes stay hidden
            // until a selection makes them relevant.
            divisionReferencesGrid.setVisible(false);
            numberOfStartsTextField.setVisible(false);

            producer.setVisible(false);
            techStage.setVisible(false);
            init = true;

            // The dependent combo box is chosen by mixture type: RAW_MATERIAL shows producers, and
            // every other type shows technological stages. A null mixture hides all four dependent
            // widgets.
            mixture.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                Mixture mix = (Mixture) valueChangeEvent.getProperty().getValue();
                // Both item lists are cleared on every change, so producers or stages of the
                // previous mixture cannot be chosen.
                producer.removeAllItems();
                techStage.removeAllItems();
                if (mix == null) {// выбрали нулл
                    producer.setVisible(false);
                    techStage.setVisible(false);
                    divisionReferencesGrid.setVisible(false);
                    numberOfStartsTextField.setVisible(false);
                } else if (mix.getMixtureType() == MixtureType.RAW_MATERIAL) {
                    producer.setVisible(true);
                    techStage.setVisible(false);
                    producer.addItems(mix.getProducersList());
                } else {
                    producer.setVisible(false);
                    techStage.setVisible(true);
                    techStage.addItems(mix.getTechProcessStageList());
                }
                // Only after attach does a mixture change reach the record and the point result.
                if (!init) {
                    if (mixtureResult != null) {
                        mixtureResult.setMixture(mix);
                        // A new mixture invalidates the earlier producer and stage, so both are
                        // reset in the record.
                        mixtureResult.setProducers(null);
                        mixtureResult.setTechProcessStage(null);
                    }
                    if (result != null) {
                        // Listeners are notified before the text representation below is updated.
                        MixtureSelectionEditor.this.valueChanged(result);
                    }
                    if (result != null) {
                        result.setStringValueRepresentation("" + mix);
                    }
                }
            });

            // Handles a producer choice. For specification-selection points it looks up the
            // specification for the mixture and producer, shows its methodics, and rejects the
            // choice when no specification exists.
            producer.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                if (!init) {
                    Mixture mix = (Mixture) mixture.getValue();
                    Producers producers = (Producers) valueChangeEvent.getProperty().getValue();
                    // Points of other types skip the specification lookup, and the grid and field
                    // visibility stay as they were.
                    if (point.getPointType() == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION) {
                        if (mix != null && producers != null) {
                            // Only the first specification that the service returns for the pair
                            // is used.
                            Specification specification = DefaultService.getDivisionManagementService()
                                    .findSpecifications(mix, producers)
                                    .stream()
                                    .findFirst()
                                    .orElse(null);
                            if (specification == null) {
                                Notification.show("Для данного выбора отсутствует спецификация", Notification.Type.ERROR_MESSAGE);
                                // Setting null fires this listener again with a null producer,
                                // which hides the grid and the field and reports the cleared
                                // value; the return then ends the outer call.
                                producer.setValue(null);
                                if (mixtureResult != null) {
                                    mixtureResult.setProducers(null);
                                }
                                return;
                            } else {
                                // The methodics grid and the starts field appear only when the
                                // point allows selecting methodics.
                                divisionReferencesGrid.setVisible(point.getAllowSelectMethodics());
                                numberOfStartsTextField.setVisible(point.getAllowSelectMethodics());
                            }
                            // Without a current specification version, the grid keeps whatever
                            // rows it held before.
                            if (specification.getCurrentSpecification() != null) {
                                List<DivisionReferences> divisionReferences = specification.getCurrentSpecification().getDivisionReferences();
                                divisionReferencesGrid.setContainerDataSource(new BeanItemContainer(DivisionReferences.class, divisionReferences));
                            }
                        } else {
                            divisionReferencesGrid.setVisible(false);
                            numberOfStartsTextField.setVisible(false);
                        }
                    }
                    // valueChanged runs here even when result is null, and runs again below after
                    // the representation and the record are updated.
                    MixtureSelectionEditor.this.valueChanged(result);

                    if (result != null) {
                        // If the mixture prints as "M1" and the producer as "P2", the text is "M1:
                        // P2"; with no producer it is just "M1".
                        result.setStringValueRepresentation(
                                "" + mixture.getValue() + (producer.getValue() != null ? ": " + producer.getValue() : ""));
                    }
                    if (mixtureResult != null) {
                        mixtureResult.setProducers(producers);
                    }
                    if (result != null) {
                        MixtureSelectionEditor.this.valueChanged(result);
                    }
                }
            });
            // Handles a stage choice the same way the producer listener handles a producer, with
            // the specification looked up by mixture and technological stage.
            techStage.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                if (!init) {
                    Mixture mix = (Mixture) mixture.getValue();
                    TechProcessStage techProcessStage = (TechProcessStage) valueChangeEvent.getProperty().getValue();
                    if (point.getPointType() == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION) {
                        if (mix != null && techProcessStage != null) {
                            Specification specification = DefaultService.getDivisionManagementService()
                                    .findSpecifications(mix, techProcessStage)
                                    .stream()
                                    .findFirst()
                                    .orElse(null);
                            if (specification == null) {
                                Notification.show("Для данного выбора отсутствует спецификация", Notification.Type.ERROR_MESSAGE);
                                // Setting null re-enters this listener with a null stage, which
                                // hides the methodics widgets before the return.
                                techStage.setValue(null);
                                if (mixtureResult != null) {
                                    mixtureResult.setTechProcessStage(null);
                                }
                                return;
                            } else {
                                divisionReferencesGrid.setVisible(point.getAllowSelectMethodics());
                                numberOfStartsTextField.setVisible(point.getAllowSelectMethodics());
                            }
                            if (specification.getCurrentSpecification() != null) {
                                List<DivisionReferences> divisionReferences = specification.getCurrentSpecification().getDivisionReferences();
                                divisionReferencesGrid.setContainerDataSource(new BeanItemContainer(DivisionReferences.class, divisionReferences));
                            }
                        } else {
                            divisionReferencesGrid.setVisible(false);
                            numberOfStartsTextField.setVisible(false);
                        }
                    }
                    MixtureSelectionEditor.this.valueChanged(result);

                    if (result != null) {
                        result.setStringValueRepresentation(
                                "" + mixture.getValue() + (techStage.getValue() != null ? ": " + techStage.getValue() : ""));
                    }
                    if (mixtureResult != null) {
                        mixtureResult.setTechProcessStage(techProcessStage);
                    }
                    if (result != null) {
                        MixtureSelectionEditor.this.valueChanged(result);
                    }
                }
            });

            // Keeps mixtureResult's reference list in step with the grid selection. It expects
            // getDivisionReferences() to return a modifiable list.
            divisionReferencesGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
                if (mixtureResult != null) {
                    Set<Object> selected = selectionEvent.getSelected();
                    for (Object selectedItem : selected) {
                        DivisionReferences o = (DivisionReferences) selectedItem;
                        // The contains check prevents duplicates when a reference that is already
                        // stored is selected again, as in the pre-selection done by setupMixture.
                        if (!mixtureResult.getDivisionReferences().contains(o)) {
                            mixtureResult.getDivisionReferences().add(o);
                        }
                    }
                    Set<Object> removed = selectionEvent.getRemoved();
                    for (Object selectedItem : removed) {
                        DivisionReferences o = (DivisionReferences) selectedItem;
                        // Rows that the event reports as deselected are dropped from the record.
                        mixtureResult.getDivisionReferences().remove(o);
                    }
                }
            });

            // Stretches each direct child of this layout, here only rootLayout, to full width.
            forEach(c -> c.setWidth("100%"));
        }

        @Override
        public void attach() {
            super.attach();

            // From now on, widget changes update the record and the point result.
            init = false;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
            // Swapping the result reloads or recreates the mixture record for it.
            result = desktopSweepPointV2;
            setupMixture();
            // A result that already has an id is shown read-only.
            if (result.getId() != 0) {
                setEnabled(false);
            }
        }

        /**
         * Id 0 means the result is unsaved and gets an empty mixture record. Otherwise the stored
         * record is fetched; when it exists, its mixture, producer, stage, starts count and
         * selected methodics are restored into the widgets.
         */
        public void setupMixture() {
            if (result.getId() == 0) {
                mixtureResult = new DesktopSweepMixture();
            } else {
                mixtureResult = DefaultService.getResultManagementService().findByDesktopSweepPoint(result);
                if (mixtureResult != null) {
                    Mixture mixtureFromResult = mixtureResult.getMixture();
                    // The mixture is set first because its listener refills the producer and stage
                    // item lists that the two following setValue calls rely on.
                    mixture.setValue(mixtureResult.getMixture());
                    producer.setValue(mixtureResult.getProducers());
                    techStage.setValue(mixtureResult.getTechProcessStage());
                    // This expects the stored record to have a non-null number of starts.
                    numberOfStartsTextField.setValue(mixtureResult.getNumberOfStarts().toString());
                    if (mixtureFromResult != null) {
                        Specification specification = null;
                        // The specification is found as in the listeners: by producer for raw
                        // materials, and by technological stage for other types.
                        if (mixtureFromResult.getMixtureType() == MixtureType.RAW_MATERIAL) {
                            specification =
                                    DefaultService.getDivisionManagementService()
                                            .findSpecifications(mixtureFromResult, mixtureResult.getProducers())
                                            .stream().findFirst().orElse(null);
                        } else {
                            specification =
                                    DefaultService.getDivisionManagementService()
                                            .findSpecifications(mixtureFromResult, mixtureResult.getTechProcessStage())
                                            .stream().findFirst().orElse(null);
                        }
                        if (specification != null) {
                            SpecificationVersion currentSpecification = specification.getCurrentSpecification();
                            if (currentSpecification != null) {
                                List<DivisionReferences> divisionReferences = currentSpecification.getDivisionReferences();
                                divisionReferencesGrid.setContainerDataSource(
                                        new BeanItemContainer(DivisionReferences.class, divisionReferences));
                                // Only the grid's visibility is restored here; the starts field
                                // keeps its current visibility.
                                divisionReferencesGrid.setVisible(point.getAllowSelectMethodics());
                                if (mixtureResult.getDivisionReferences() != null) {
                                    for (DivisionReferences references : mixtureResult.getDivisionReferences()) {
                                        // Each stored reference is selected in the grid, which
                                        // also runs the selection listener; the listener's
                                        // contains check keeps the record free of duplicates.
                                        divisionReferencesGrid.select(references);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No stored mixture was found for this result, so editing starts from an empty
                    // record.
                    mixtureResult = new DesktopSweepMixture();
                }
            }
        }

        public void save() {
            DefaultService.getResultManagementService().save(mixtureResult);
            // The mixture id is read only after the save call, and it links the point result to
            // the saved mixture record.
            getResult().setMixtureDataId(mixtureResult.getId());
        }
    }
}
