/*
 * Edits one specification and a chosen version of it. edit loads the specification, or prepares a
 * new one, picks a version, fills the combo boxes and binds the form fields to the specification.
 * save rejects a setup already used by another specification, then persists the specification and
 * writes an audit entry. The nested SpecificationVersionEditor edits the chosen version and is
 * saved first inside save. The panel stays disabled until edit runs, and controlPanel redraws its
 * tree after every write.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.controller.SpecificationInitializer;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class SpecificationEditor extends Panel {
    private final static Logger logger = LoggerFactory.getLogger(SpecificationEditor.class);
    private final SpecificationControlPanel controlPanel;

        /**
         * bindFieldsUnbuffered in edit matches these fields to Specification properties by field
         * name and writes changes straight into the bean, so renaming a field silently unbinds it.
         */
        private final TextField nameOfSpecification = new TextField(I18nSupport.i18n_str("имя.спецификации"));
        private final TextField specificationNumber = new TextField(I18nSupport.i18n_str("номер.спецификации"));
        /**
         * Filled in edit with the parameters of the specification's selection point, and hidden
         * when there is no such point.
         */
        private final ComboBox parameterToSet = new ComboBox(I18nSupport.i18n_str("значение.параметра.для.выбора.спецификации"));
        private final ComboBox mixture = new ComboBox(I18nSupport.i18n_str("препарат.или.вещество"));
        /**
         * Lists every version of the edited specification, and save makes its selected value the
         * current version.
         */
        private final ComboBox currentSpecification = new ComboBox(I18nSupport.i18n_str("текущая.версия.спецификации"));
        private final Button save = new Button(I18nSupport.i18n_str("сохранить"), (Button.ClickListener & Serializable) event -> save());
        /**
         * This combo box, normativeDocument and producers are cleared and refilled from whichever
         * mixture is selected.
         */
        private final ComboBox techProcessStage = new ComboBox(I18nSupport.i18n_str("стадия.процесса"));
        private final ComboBox normativeDocument = new ComboBox("НД");
        private final ComboBox producers = new ComboBox(I18nSupport.i18n_str("производитель"));

    private final SpecificationVersionEditor specificationVersionEditor = new SpecificationVersionEditor();

    private final Button restoreButton = new Button("Восстановить");
    /**
     * Kept so that a later edit call can detach the old restore listener before adding a new one.
     */
    private Button.ClickListener restoreClickListener;
    private final NativeButton copySpecificationVersion = new NativeButton(
            "<p style=\"text-align: center;\">Создать новую версию <br> спецификации на основе текущей</p>");
    /**
     * Version handed to specificationVersionEditor, chosen in edit.
     */
    private SpecificationVersion specificationVersion;
    private MasterUser masterUser;

    /**
     * Entity being edited; it stays null until edit runs and is the specification saved by save
     * and copied from by the copy button.
     */
    private Specification specification;
    private VerticalLayout mainLayout;

    /**
     * attach later replaces this value with the user read from the session.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    @SuppressWarnings("unchecked")
    public SpecificationEditor(SpecificationControlPanel components) {

            nameOfSpecification.addValueChangeListener(
                    (Property.ValueChangeListener & Serializable) (Property.ValueChangeEvent event) -> {
                        logger.info("Specfication name change {}", event);
                    }
            );
            specificationNumber.addValueChangeListener(
                    (Property.ValueChangeListener & Serializable) (Property.ValueChangeEvent event) -> {
                        logger.info("Specfication name change {}", event);
                    }
            );

        // Shows an empty box instead of the text "null" when the bound property has no value.
        nameOfSpecification.setNullRepresentation("");
        specificationNumber.setNullRepresentation("");
        controlPanel = components;
        Label nameOfSpecVersionEditor = new Label(I18nSupport.i18n_str("настроика.версии.спецификации"));

        HorizontalLayout mixLayout = new HorizontalLayout(mixture);
        Button save = new Button(I18nSupport.i18n_str("сохранить"), (Button.ClickListener & Serializable) event -> save());
        save.setVisible(false);

        copySpecificationVersion.setCaptionAsHtml(true);
        mainLayout = new VerticalLayout(copySpecificationVersion, save, nameOfSpecification, specificationNumber, mixLayout,
                techProcessStage,
                normativeDocument,
                producers, currentSpecification, parameterToSet, nameOfSpecVersionEditor,
                specificationVersionEditor);

        normativeDocument.setVisible(false);

        setContent(mainLayout);
        mainLayout.setSizeUndefined();

        // Both stay hidden until a mixture is picked, and the mixture listener then shows one of
        // them.
        techProcessStage.setVisible(false);
        producers.setVisible(false);
        // Mixtures are loaded once, when the panel is built, and the stream also drops any still
        // flagged hidden, so only searchable mixtures can be picked.
        List<Mixture> allMixtures = DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false);
        mixture.addItems(allMixtures.stream().filter(mixture-> !mixture.getHiddenFromSearch()).collect(Collectors.toList()));
        mixture.setWidth("100%");

        mixLayout.setExpandRatio(mixture, 1f);

        // Clears the three dependent combo boxes before refilling them, so items from a previously
        // selected mixture never remain. When the value becomes null, they stay empty and keep
        // their current visibility.
        mixture.addValueChangeListener((Property.ValueChangeListener & Serializable) (Property.ValueChangeEvent valueChangeEvent) -> {
            techProcessStage.removeAllItems();
            normativeDocument.removeAllItems();
            producers.removeAllItems();
            Mixture mixture = (Mixture) valueChangeEvent.getProperty().getValue();
            if (mixture != null) {
                techProcessStage.addItems(mixture.getTechProcessStageList());
                normativeDocument.addItems(mixture.getNormativeDocuments());
                producers.addItems(mixture.getProducersList());
                // A raw material is tied to producers, so only producers is shown. Any other
                // mixture type shows the process stage instead.
                if(mixture.getMixtureType() == MixtureType.RAW_MATERIAL){
                    techProcessStage.setVisible(false);
                    producers.setVisible(true);
                } else {
                    techProcessStage.setVisible(true);
                    producers.setVisible(false);
                }
            }
        });
        // Disabled until edit supplies a specification, since save and the copy button both read
        // it.
        setEnabled(false);

        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setWidth("100%");
        nameOfSpecification.setWidth("100%");
        parameterToSet.setWidth("100%");

        // Sets width only on the layout's direct children, not on anything nested inside them.
        mainLayout.forEach(component -> component.setWidth("100%"));

        copySpecificationVersion.setId("copySpecificationVersion_id");
        // Copying needs a current version. With one, the user confirms first; without one, the
        // notification tells them to save, which creates the first version.
        copySpecificationVersion.addClickListener( (Button.ClickListener & Serializable)clickEvent -> {
            SpecificationVersion currentSpecification = this.specification.getCurrentSpecification();
            if (currentSpecification != null) {
                ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?",
                        (Button.ClickListener & Serializable) event -> {
                    createSpecificationVersionCopy(currentSpecification);
                });
                this.getUI().addWindow(confirmWindow);
            } else {
                Notification.show("Нет ни одной версии спецификации. \n Нажмите на кнопку сохранить, чтобы создать первую.");
            }
        });

    }

    /**
     * Asks for a version number in a modal window. Only a non-empty number triggers the copy, so
     * an empty entry leaves the window open with a prompt.
     */
    private void createSpecificationVersionCopy(SpecificationVersion specificationVersion) {
        try {
            Window window = new Window("Введите новый номер версии");
            window.setWidth("20%");
            VerticalLayout verticalLayout = new VerticalLayout();
            verticalLayout.setMargin(true);
            verticalLayout.setSpacing(true);
            TextField versionNumber = new TextField();
            versionNumber.setId("versionNumberId");
            versionNumber.setWidth("100%");

            Button accept = new Button("Создать копию");
            accept.setId("createCopy_Id");
            accept.setWidth("100%");
            accept.setStyleName("primary");

            verticalLayout.addComponents(versionNumber, accept);
            window.setContent(verticalLayout);
            accept.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                if (!versionNumber.getValue().isEmpty()) {
                    SpecificationVersion newSpecVersion = new SpecificationVersion();
                    newSpecVersion.setCreator(masterUser);
                    // The service fills newSpecVersion from the old version under the entered
                    // number, and the new version then becomes current before the specification is
                    // saved.
                    DefaultService.getDivisionManagementService().copySpecificationVersion(specificationVersion, newSpecVersion, versionNumber.getValue());
                    specification.setCurrentSpecification(newSpecVersion);

                    DefaultService.getDivisionManagementService().save(specification);
                    // The audit entry receives the old version, the one the copy was made from,
                    // along with the specification.
                    DefaultService.getAuditTrailService().createNewVersionOfSpecification(specification, specificationVersion, masterUser.toString());

                    controlPanel.redrawProcessTemplateTree();

                    window.close();
                } else {
                    logger.debug("не была введа версия");
                    Notification.show("Введите версию");
                }
            });
            window.setModal(true);
            window.center();
            this.getUI().addWindow(window);
        } catch (Exception e) {
        }

    }

    @Override
    public void attach() {
        super.attach();
        // Reads the user from the session each time the panel is attached, replacing any value
        // given through setMasterUser.
        masterUser = GroupedPointPickUpTree.getMasterUser(this.getSession());
    }

    /**
     * Enables the panel, settles which specification and version to show, fills the lists, and
     * binds the fields, in that order.
     */
    public void edit(Specification specification, SpecificationVersion specificationVers) {
        setEnabled(true);

        // A specification with no id has not been stored, so it is used as passed, and the
        // initializer assigns its country selection point.
        if (specification.getId() == null) { //spec is new
            this.specification = specification;
            SpecificationInitializer specificationInitializer =
                    new SpecificationInitializer(specification.getProcessTemplate(), null,DefaultService.getDivisionManagementService(), masterUser);
            Point point = specificationInitializer.findCountrySelectionPoint();
            specification.setPointToSelectSpecification(point);
        } else {
            // A stored specification is reloaded by id, so the form works on the stored state
            // rather than on the passed instance.
            this.specification = DefaultService.getDivisionManagementService().findSpecificationById(specification.getId());
        }
        Specification editedSpecification = this.specification;
        // Sorting by id in descending order makes findFirst return the highest id. For ids 3, 7
        // and 5, version 7 is chosen. A version with a null id throws a NullPointerException.
        SpecificationVersion firstspecificationVersion = editedSpecification.getListOfSpecifications()
                .stream()
                .sorted((a, b) -> Objects.requireNonNull(b.getId()).compareTo(Objects.requireNonNull(a.getId())))
                .findFirst().orElse(null);

        // Version precedence: the explicit argument, then the current version of the passed
        // specification, then the highest-id version, and only when none exists a fresh version
        // built by the initializer.
        if (specificationVers != null) {
            specificationVersion = specificationVers;
        } else if (specification.getCurrentSpecification() != null) {
            specificationVersion = specification.getCurrentSpecification();
        } else if (firstspecificationVersion != null) {
            specificationVersion = firstspecificationVersion;
        } else { //спецификация создаётся впервые
            // run builds the first version from the process template, and the version is then
            // linked back to the specification.
            SpecificationInitializer specificationInitializer = new SpecificationInitializer(specification.getProcessTemplate(), editedSpecification,DefaultService.getDivisionManagementService(), masterUser);
            specificationInitializer.run();
            this.specificationVersion = specificationInitializer.getSpecificationVersion();
            this.specificationVersion.setSpecification(specification);
        }

        // This checks the selection point of the passed specification, which for a stored one may
        // differ from the reloaded instance.
        if (specification.getPointToSelectSpecification() == null) {
            parameterToSet.setVisible(false);
        } else {
            parameterToSet.setVisible(true);
            parameterToSet.removeAllItems();
            Point pointToSelectSpecification = specification.getPointToSelectSpecification();
            parameterToSet.addItems(pointToSelectSpecification.getParameters());
        }
        currentSpecification.removeAllItems();
        currentSpecification.addItems(editedSpecification.getListOfSpecifications());
        specificationVersionEditor.edit(this.specificationVersion);

        // Runs after the combo boxes are refilled. Being unbuffered, every later field change goes
        // directly into editedSpecification without a commit.
        BeanFieldGroup.bindFieldsUnbuffered(editedSpecification, this);

        // A deleted specification gets the restore button as the first component. Clicking it
        // clears the flag and saves, which undeletes it.
        if (editedSpecification.getInternalDeleteFlag()) {
            mainLayout.addComponentAsFirst(restoreButton);
            // Removing the old listener stops repeated edit calls from stacking listeners that
            // would each save a different specification.
            if (restoreClickListener != null) {
                restoreButton.removeClickListener(restoreClickListener);
            }
            restoreClickListener = (Button.ClickListener & Serializable) clickEvent -> {
                editedSpecification.setInternalDeleteFlag(false);
                save();
            };
            restoreButton.addClickListener(restoreClickListener);
        }else{
            mainLayout.removeComponent(restoreButton);
        }
    }



    /**
     * The duplicate check runs before anything is written, and a clash aborts the whole save. A
     * process stage takes priority, and producers are checked only when no stage is selected.
     * Without a mixture nothing is checked.
     */
    public void save() {
        final Mixture mixture = (Mixture) this.mixture.getValue();
        final Producers producers = (Producers) this.producers.getValue();
        final TechProcessStage techProcessStage = (TechProcessStage) this.techProcessStage.getValue();
        if(mixture != null){
            if (techProcessStage != null) {
                if (checkMixtureAndTechProcess(mixture, techProcessStage)) {
                    return;
                }
            } else {
                if(producers != null) {
                    if (checkMixtureAndProducers(mixture, producers)) {
                        return;
                    }
                }
            }
        }
        // The version editor saves its changes before the specification that refers to the version
        // is stored.
        specificationVersionEditor.save();
        if (this.specification != null) {
            // Whatever the combo box holds becomes the current version, including null when
            // nothing is selected.
            SpecificationVersion specificationVersionFromComboBox = (SpecificationVersion) this.currentSpecification.getValue();
            this.specification.setCurrentSpecification(specificationVersionFromComboBox);
        }
        // After storing, an audit entry is written under the current user's name and the tree is
        // redrawn.
        DefaultService.getDivisionManagementService().save(specification);
        DefaultService.getAuditTrailService().changeSpecification(specification, masterUser.toString());
        Notification.show(I18nSupport.i18n_str("успешно.сохранено"));

        controlPanel.redrawProcessTemplateTree();
    }

    /**
     * Only the first specification found for this mixture and producer pair is compared.
     */
    private boolean checkMixtureAndProducers(Mixture mixture, Producers producers) {
        Specification specForCheck = DefaultService.getDivisionManagementService().findSpecifications(mixture, producers)
                .stream()
                .findFirst()
                .orElse(null);
        return checkSpecificationForCheck(specForCheck);
    }

    /**
     * Same lookup as checkMixtureAndProducers, keyed by process stage instead of producer.
     */
    private boolean checkMixtureAndTechProcess(Mixture mixture, TechProcessStage techProcessStage) {
        Specification specForCheck = DefaultService.getDivisionManagementService().findSpecifications(mixture, techProcessStage)
                .stream()
                .findFirst()
                .orElse(null);
        return checkSpecificationForCheck(specForCheck);
    }

    /**
     * Returns true, after showing an error, only when another specification with a different id
     * already uses this setup. A match with the same id is the edited specification itself and
     * passes.
     */
    private boolean checkSpecificationForCheck(Specification specForCheck) {
        if ((specForCheck != null) && (!Objects.equals(specForCheck.getId(), specification.getId()))) {
            // The notification renders HTML, so the text of the clashing specification is escaped
            // before it is inserted.
            Notification notification = new Notification(I18nSupport.i18n_str("p.спецификация.для.такои.настроики.вещества.уже.есть.br") + "" + escapeHtml(String.valueOf(specForCheck)) + "<br></p>", Notification.Type.ERROR_MESSAGE);
            notification.setHtmlContentAllowed(true);
            notification.show(getUI().getPage());
            return true;
        }
        return false;
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        // Covers the five characters that are special in HTML text and quoted attributes.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Returns the specification from the last edit call, or null if edit has not run yet.
     */
    public Specification getSpecification() {
        return specification;
    }

}
