/*
 * Builds a Vaadin panel for editing a Mixture: its name, hidden flag and type, its tech process
 * stages, its normative documents and its producers. editMixture must be called before the buttons
 * are used. It loads the mixture, registers the button listeners, fills the grids and binds the
 * form fields unbuffered. The type combo box decides which sections are visible. Stage and
 * document edits go into working lists that the save button writes back to the mixture, while
 * producer additions and deletions are persisted at once. Saving hides the panel and asks the
 * callback view to refresh its register grid.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class MixtureEditor extends Panel {

    private final Logger logger = LoggerFactory.getLogger(MixtureEditor.class);

    /**
     * Mixture under edit, set by editMixture. The save listener reads its id and every listener
     * from setClickListeners uses it, so editMixture must run before any button is clicked.
     */
    private Mixture mixture;

    /**
     * Field names matter here: bindFieldsUnbuffered in editMixture matches member field names
     * against the mixture's property names, so renaming a field can break its binding.
     */
    private TextField name = new TextField(I18nSupport.i18n_str("str_name"));

    private ComboBox mixtureType = new ComboBox(I18nSupport.i18n_str("тип"));

    private Grid techProcessStageGrid = new Grid(I18nSupport.i18n_str("стадии.процесса"));
    private Button addTechStag = new Button(I18nSupport.i18n_str("добавить"));
    private Button deleteTechStage = new Button(I18nSupport.i18n_str("удалить"));
    private final TextField techStageName = new TextField();
    /**
     * Stage name input plus add and delete buttons, shown and hidden together with the stage grid
     * by the type listener.
     */
    private HorizontalLayout techStageAddition = new HorizontalLayout(techStageName, addTechStag, deleteTechStage);

    private Grid normativeDocumentsGrid = new Grid("НД");
    private final TextField normativeDocumentName = new TextField("Название");
    private Button addNormativeDocument = new Button(I18nSupport.i18n_str("добавить"));
    private Button deleteNormativeDocument = new Button(I18nSupport.i18n_str("удалить"));
    private HorizontalLayout normativeDocumentAddition = new HorizontalLayout(normativeDocumentName,
        addNormativeDocument, deleteNormativeDocument);

    /**
     * Holds Producers objects as item ids; its value is the Set of selected producers that
     * saveChanges copies into the mixture's producer list.
     */
    private TwinColSelect producersForTwin = new TwinColSelect(I18nSupport.i18n_str("производители"));
    private final Button addProducer = new Button(I18nSupport.i18n_str("добавить"));
    private Button deleteProducer = new Button(I18nSupport.i18n_str("удалить.изменить"));
    private final TextField producerName = new TextField();
    private HorizontalLayout producersAddition = new HorizontalLayout(producerName, addProducer, deleteProducer);

    private CheckBox hiddenFromSearch = new CheckBox(I18nSupport.i18n_str("скрыт"));
    private Button save = new Button(I18nSupport.i18n_str("сохранить"));
    private MixtureView callBackView;
    /**
     * Set in editMixture from whether the given mixture already has an id.
     */
    private boolean persisted;

    /**
     * Working lists for stages and documents. They start empty and are replaced in editMixture by
     * the lists the mixture returns. The add and delete listeners change them, and saveChanges
     * assigns them back to the mixture.
     */
    private List<TechProcessStage> techProcessStageListUpdate;
    private List<NormativeDocument> normativeDocumentListUpdate;

    /**
     * Builds the layout and wires the save button and the type visibility listener once; the
     * listeners that depend on the current mixture are attached later by setClickListeners.
     */
    public MixtureEditor() {

        setId("mixture_editor_id");

        // This local button, not the save field, is the one placed in the layout and given the
        // click listener below.
        Button save = new Button(I18nSupport.i18n_str("сохранить"));
        VerticalLayout content = new VerticalLayout(name,
            hiddenFromSearch,
            mixtureType,
            techProcessStageGrid, techStageAddition,
            normativeDocumentsGrid, normativeDocumentAddition,
            producersForTwin,
            producersAddition,
            save
        );
        content.setMargin(true);
        content.setSpacing(true);
        setContent(content);

        // Producer choices are loaded once here; later additions and deletions change the select's
        // items directly instead of reloading.
        producersForTwin.addItems(DefaultService.getDivisionManagementService().findAllProducers());

        techStageAddition.setSpacing(true);
        setWith100Percent(techStageAddition);
        techProcessStageGrid.setColumns("stageName");
        techProcessStageGrid.getColumn("stageName").setHeaderCaption(I18nSupport.i18n_str("название"));

        normativeDocumentAddition.setSpacing(true);
        setWith100Percent(normativeDocumentAddition);
        normativeDocumentsGrid.setColumns("name");
        normativeDocumentsGrid.getColumn("name").setHeaderCaption(I18nSupport.i18n_str("название"));
        // Accepts 0 to 149 characters, and the true flag also allows null. For example, a
        // 150-character name fails and is reported by validationEvent before a document is
        // created.
        normativeDocumentName.addValidator(
            new StringLengthValidator("Длинна строки должна быть меньше 150 символов", 0, 149, true)
        );
        // Bottom alignment lines the buttons up with the input field, which carries a caption
        // while the buttons do not.
        setComponensAlignmentBottom(normativeDocumentAddition);

        techProcessStageListUpdate = new ArrayList<>();
        normativeDocumentListUpdate = new ArrayList<>();

        mixtureType.addItems(MixtureType.values());

        // Rejects a name already used by another mixture, using an exact, case-sensitive
        // comparison. Its own record is left out by id. For example, editing id 5 as "A" while id
        // 7 is named "A" shows a notification for 3000 ms and saves nothing. For a new mixture
        // with a null id, no record is left out.
        save.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            String nameMix = name.getValue();
            Mixture mixtures = DefaultService.getDivisionManagementService().findAllMixtures().stream()
                .filter((Mixture mix) -> nameMix.equals(mix.getName()))
                .filter(e -> !e.getId().equals(mixture.getId()))
                .findFirst()
                .orElse(null);

            if (mixtures != null) {
                Notification mes = new Notification(
                    I18nSupport.i18n_str("препарат.с.таким.названием.уже.существует")
                );
                mes.setDelayMsec(3000);
                mes.show(getUI().getPage());
                return;
            }
            saveChanges();
        });

        // Hides all six sections first, then shows some. RAW_MATERIAL shows producers and
        // documents, any other type shows stages and documents, and null leaves everything hidden.
        mixtureType.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            MixtureType mixtureType = (MixtureType) valueChangeEvent.getProperty().getValue();
            techProcessStageGrid.setVisible(false);
            techStageAddition.setVisible(false);
            normativeDocumentsGrid.setVisible(false);
            normativeDocumentAddition.setVisible(false);
            producersForTwin.setVisible(false);
            producersAddition.setVisible(false);

            if (mixtureType != null) {
                if (mixtureType != MixtureType.RAW_MATERIAL) {
                    techProcessStageGrid.setVisible(true);
                    techStageAddition.setVisible(true);
                } else {
                    producersForTwin.setVisible(true);
                    producersAddition.setVisible(true);
                }
                normativeDocumentsGrid.setVisible(true);
                normativeDocumentAddition.setVisible(true);
            } else {
                techProcessStageGrid.setVisible(false);
                producersForTwin.setVisible(false);
            }
        });

        setSizeFull();
        content.setWidth("100%");

        // Iterating the layout visits only its direct children, so nested rows get their inner
        // widths from setWith100Percent.
        for (Component component : content) {
            component.setWidth("100%");
        }

        producerName.setId("producerTextField_Id");
    }

    /**
     * Gives every direct child of the layout full width.
     */
    private void setWith100Percent(AbstractOrderedLayout layout) {
        for (int i = 0; i < layout.getComponentCount(); i++) {
            layout.getComponent(i).setWidth("100%");
        }
    }

    private void setComponensAlignmentBottom(AbstractOrderedLayout layout) {
        for (int i = 0; i < layout.getComponentCount(); i++) {
            Component component = layout.getComponent(i);
            layout.setComponentAlignment(component, Alignment.BOTTOM_CENTER);
        }
    }

    /**
     * Copies the listener collection before removing, so the removals do not change the collection
     * being iterated. Every click listener on the button is dropped, not only the ones added here.
     */
    private void removeClickListeners(Button button) {
        new ArrayList<Object>(button.getListeners(Button.ClickEvent.class)).forEach(ev ->
            button.removeClickListener((Button.ClickListener) ev));
    }

    /**
     * Called on each editMixture. Clearing first leaves each button with a single listener,
     * instead of stacking one more for every mixture opened.
     */
    private void setClickListeners() {
        removeClickListeners(addTechStag);
        addTechStag.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            TechProcessStage techProcessStage = new TechProcessStage();
            String value = techStageName.getValue();
            if (value == null) {
                return;
            }
            techProcessStage.setStageName(value);

            // The duplicate check relies on TechProcessStage equality against the working list.
            // The stage is saved through the service before it joins the list, but it reaches the
            // mixture only when save is clicked.
            if (techProcessStageListUpdate.contains(techProcessStage)) {
                Notification.show(
                    I18nSupport.i18n_str(
                        "стадия.процесса.с.таким.названием.для.препарата.уже.есть")
                );
                return;
            }
            DefaultService.getDivisionManagementService().save(techProcessStage);
            techProcessStageListUpdate.add(techProcessStage);
            techStageName.clear();
            updateGrid(techProcessStageListUpdate, TechProcessStage.class);
        });
        removeClickListeners(deleteTechStage);
        // Deletes the selected stage from the working list only, and refuses when a specification
        // still uses this mixture with that stage; the stage entity itself is not deleted through
        // the service.
        deleteTechStage.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            TechProcessStage techProcessStage = (TechProcessStage) techProcessStageGrid.getSelectedRow();
            if (techProcessStage == null) {
                Notification.show(
                    I18nSupport.i18n_str("вы.не.выбрали.стадию.процесса.для.удаления"),
                    Notification.Type.ERROR_MESSAGE
                );
                return;
            }

            // True when the service returns at least one specification for this mixture and stage.
            boolean specificationExist =
                DefaultService.getDivisionManagementService().findSpecifications(mixture, techProcessStage)
                    .stream().findFirst()
                    .orElse(null) != null;

            if (specificationExist) {
                Notification.show(
                    I18nSupport.i18n_str("данныи.процесс.используется.в.спецификации"));
                return;
            }

            if (techProcessStageListUpdate.contains(techProcessStage)) {
                techProcessStageListUpdate.remove(techProcessStage);
                updateGrid(techProcessStageListUpdate, TechProcessStage.class);
            }
        });
        removeClickListeners(addNormativeDocument);
        // When the name is invalid, validationEvent shows the error and throws, and the catch
        // below ends the click with nothing added. Failures from the service save are caught here
        // in the same way.
        addNormativeDocument.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                validationEvent();
                NormativeDocument normativeDocument = new NormativeDocument();
                String value = normativeDocumentName.getValue();
                if (value == null) {
                    return;
                }
                normativeDocument.setName(value);

                // The duplicate check relies on NormativeDocument equality against the working
                // list.
                if (normativeDocumentListUpdate.contains(normativeDocument)) {
                    Notification.show(
                        I18nSupport.i18n_str(
                            "нд.с.таким.названием.уже.есть"),
                        Notification.Type.ERROR_MESSAGE
                    );
                    return;
                }
                // The document is persisted now, but it is linked to the mixture only when save is
                // clicked.
                DefaultService.getDivisionManagementService().save(normativeDocument);
                normativeDocumentListUpdate.add(normativeDocument);
                normativeDocumentName.clear();
                updateGrid(normativeDocumentListUpdate, NormativeDocument.class);

            } catch (Exception e) {
            }
        });
        removeClickListeners(deleteNormativeDocument);
        // Removes the selected document from the working list only. There is no specification
        // check and no service delete.
        deleteNormativeDocument.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            NormativeDocument normativeDocument = (NormativeDocument) normativeDocumentsGrid.getSelectedRow();
            if (normativeDocument == null) {
                Notification.show(
                    I18nSupport.i18n_str(
                        "вы.не.выбрали.нд.для.удаления"),
                    Notification.Type.ERROR_MESSAGE);
                return;
            }
            normativeDocumentListUpdate.remove(normativeDocument);
            updateGrid(normativeDocumentListUpdate, NormativeDocument.class);
        });

        removeClickListeners(addProducer);
        // Checks the name against every producer, not only this mixture's, after lowercasing and
        // trimming both sides. For example, an existing "Alpha " matches the input "alpha" and
        // shows a warning. A new producer is saved, added to the mixture, and the mixture is saved
        // at once.
        addProducer.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Producers producers = new Producers();
            String value = producerName.getValue();
            if (value == null) {
                return;
            }
            boolean hasProducer =
                DefaultService.getDivisionManagementService().findAllProducers().stream()
                    .anyMatch(prod -> prod.getName().toLowerCase().trim().equals(value.toLowerCase().trim()));

            if (hasProducer) {
                Notification.show(
                    I18nSupport.i18n_str("производитель.с.таким.названием.уже.существует"),
                    Notification.Type.WARNING_MESSAGE);
                return;
            }

            producers.setName(value);
            DefaultService.getDivisionManagementService().save(producers);
            mixture.getProducersList().add(producers);
            DefaultService.getDivisionManagementService().save(mixture);
            producerName.clear();
            // Adding and selecting the producer in the twin select keeps it in the selection, so
            // the producer sync in saveChanges does not drop it.
            producersForTwin.addItem(producers);
            producersForTwin.select(producers);
        });

        removeClickListeners(deleteProducer);
        // Opens a modal window with a multi-select grid of all producers. Confirming opens a
        // second confirmation window, and only its listener deletes anything.
        deleteProducer.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Button confirm = new Button(I18nSupport.i18n_str("удалить"));
            Grid allProducers = new Grid();
            VerticalLayout content = new VerticalLayout(allProducers, confirm);

            content.setMargin(true);
            content.setSpacing(true);
            confirm.setWidth("100%");
            Window window = new Window(I18nSupport.i18n_str("производители"), new Panel(content));
            window.setModal(true);

            allProducers.setEditorEnabled(false);
            allProducers.setEditorBuffered(false);
            allProducers.setColumns("name");
            allProducers.getColumn("name").setEditable(false);
            List<Producers> allProducers1 = DefaultService.getDivisionManagementService().findAllProducers();
            HibernateBeanItemContainer container = new HibernateBeanItemContainer(Producers.class, allProducers1);
            allProducers.setContainerDataSource(container);
            allProducers.setSelectionMode(Grid.SelectionMode.MULTI);

            confirm.addClickListener((Button.ClickListener & Serializable) cl -> {
                ConfirmWindow confirmWindow = new ConfirmWindow(
                    I18nSupport.i18n_str("вы.уверены.что.хотите.выполнить.операцию"),
                    (Button.ClickListener & Serializable) x -> {
                        // For each selected producer: delete it through the service, drop it from
                        // the local list and from the twin select, and remove it from the mixture.
                        // A failure shows a warning naming the producer and moves on to the next
                        // one.
                        for (Object o : allProducers.getSelectedRows()) {
                            Producers producers = null;
                            try {
                                producers = (Producers) o;
                                DefaultService.getDivisionManagementService().delete(producers);
                                allProducers1.remove(producers);
                                producersForTwin.unselect(producers);
                                producersForTwin.removeItem(producers);
                                mixture.getProducersList().remove(producers);
                            } catch (Exception e) {
                                Notification.show(String.format(
                                    I18nSupport.i18n_str("ошибка.при.удалении.s.невозможно.удалить"), producers),
                                    Notification.Type.WARNING_MESSAGE);
                            }
                        }
                        // Re-saves every producer left in the list after the deletions.
                        for (Producers producers : allProducers1) {
                            DefaultService.getDivisionManagementService().save(producers);
                        }
                    });
                getUI().addWindow(confirmWindow);
            });
            getUI().addWindow(window);
        });
    }

    /**
     * Collects the invalid inputs (only the document name), shows their errors through ErrorUtils
     * and throws so that the caller stops.
     */
    private void validationEvent() {
        List<Component> components = new ArrayList<>();

        if (!normativeDocumentName.isValid()) {
            components.add(normativeDocumentName);
        }

        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    /**
     * Syncs the mixture's producers with the twin select selection in two passes. For example,
     * list {A,B} with selection {B,C} becomes {A,B,C} after the first pass and {B,C} after the
     * second.
     */
    private void saveChanges() {

        Set<Producers> selectedProducers = (Set) producersForTwin.getValue();
        for (Producers selectedProducer : selectedProducers) {
            if (!mixture.getProducersList().contains(selectedProducer)) {
                mixture.getProducersList().add(selectedProducer);
            }
        }

        // Iterates a copy because the loop removes from the list it checks.
        for (Producers producers : new ArrayList<>(mixture.getProducersList())) {
            if (!selectedProducers.contains(producers)) {
                mixture.getProducersList().remove(producers);
            }
        }

        // The working lists are written to the mixture only here, so stage and document edits are
        // lost unless save is clicked.
        mixture.setTechProcessStageList(techProcessStageListUpdate);
        mixture.setNormativeDocuments(normativeDocumentListUpdate);
        DefaultService.getDivisionManagementService().save(mixture);
        // After saving, the panel's contents are disabled and hidden until enableView is called.
        blockView();
        if (callBackView != null) {
            callBackView.updateRegisterGrid();
        }
    }

    /**
     * Disables and hides each child of the panel, which is its content layout; the panel itself
     * stays enabled and visible.
     */
    public void blockView() {
        forEach(component -> component.setEnabled(false));
        forEach(component -> component.setVisible(false));
    }

    /**
     * A mixture with an id is reloaded by matching that id in findAllMixtures, and get() throws if
     * no match is found. A mixture without an id is edited as given.
     */
    public void editMixture(Mixture mix) {
        mixture = mix;
        persisted = mix.getId() != null;
        if (persisted) {
            mixture = DefaultService.getDivisionManagementService().findAllMixtures()
                .stream().filter(mix1 -> mix1.getId().equals(mix.getId())).findFirst().get();
        } else {
            mixture = mix;
        }
        setClickListeners();

        techProcessStageListUpdate = mixture.getTechProcessStageList();
        normativeDocumentListUpdate = mixture.getNormativeDocuments();

        updateGrid(techProcessStageListUpdate, TechProcessStage.class);
        updateGrid(normativeDocumentListUpdate, NormativeDocument.class);
        // Sizes the stage grid to its row count, with a minimum of 1. For example, 0 stages gives
        // 1 row and 4 stages give 4 rows; the document grid height is left unchanged.
        int size = techProcessStageListUpdate.size();
        techProcessStageGrid.setHeightByRows(size == 0 ? 1 : size);

        // Unbuffered binding writes field edits straight into the mixture, so they are on the bean
        // even before save is clicked.
        BeanFieldGroup.bindFieldsUnbuffered(mixture, this);
        // A HashSet copy is used as the select's value, so selection changes do not touch the
        // mixture's list until saveChanges syncs them.
        producersForTwin.setValue(new HashSet<>(mixture.getProducersList()));
    }

    /**
     * Reverses blockView and also re-enables and shows the panel itself.
     */
    protected void enableView() {
        this.setEnabled(true);
        this.forEach(component -> component.setEnabled(true));
        this.setVisible(true);
        this.forEach(component -> component.setVisible(true));
    }

    /**
     * Replaces the matching grid's container with a new one built over the given list. A class
     * other than the two handled here is ignored.
     */
    private void updateGrid(List<?> list, Class<?> entityClass) {
        if (entityClass.equals(TechProcessStage.class)) {
            techProcessStageGrid.setContainerDataSource(
                new HibernateBeanItemContainer(entityClass, list));
        } else if (entityClass.equals(NormativeDocument.class)) {
            normativeDocumentsGrid.setContainerDataSource(
                new HibernateBeanItemContainer(entityClass, list));
        }
    }

    /**
     * The view given here has its register grid refreshed after each successful save; with none
     * set, saving skips the refresh.
     */
    public void setCallBackView(MixtureView callBackView) {
        this.callBackView = callBackView;
    }
}
