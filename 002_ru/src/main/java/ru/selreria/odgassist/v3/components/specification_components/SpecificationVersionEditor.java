/*
 * Edits one SpecificationVersion inside a Panel. edit() loads the version, builds one accordion
 * tab per division reference, and binds the form fields to the version. Every button then works on
 * that loaded value. Adding divisions opens a modal picker; each confirmed Division is saved as a
 * new reference, audited and shown as a new tab. save() stores the version and then tells each
 * division editor to save. The sandbox button saves before it starts a test, and the export button
 * turns the current value into a .docx download. edit() must run before any button is used, since
 * every button handler reads value.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static ru.od.I18nSupport.i18n_str;
import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.controller.SpecificationExport;
import ru.selreria.odgassist.controller.SpecificationInitializer;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class SpecificationVersionEditor extends Panel {
    private final Logger logger = LoggerFactory.getLogger(SpecificationVersionEditor.class);
    private final DivisionManagementService service = DefaultService.getDivisionManagementService();

    private Label nameOfEditor = new Label(i18n_str("настройка.версии.спецификации"));

    // Field names match SpecificationVersion properties, BeanFieldGroup binds them by name
    private TextField versionNumber = new TextField(i18n_str("название.версии"));
    private final ComboBox normativeDocument = new ComboBox("НД");

    private DateField validFrom = new DateField(i18n_str("срок.годности.с"));
    private DateField validTo = new DateField(i18n_str("по"));
    private HorizontalLayout dates = new HorizontalLayout(validFrom, validTo);

    private Button addDivisionButton = new Button(i18n_str("добавить.элемент"));

    private final VerticalLayout divisions = new VerticalLayout();
    private Accordion accordion = new Accordion();
    private Panel divisionPanel = new Panel(accordion);
    private Button exportToOdt = new Button(i18n_str("экспорт.в.docx"));
    private Button checkButton = new Button(i18n_str("протестировать.в.песочнице"));
    private TextArea changes = new TextArea("Содержание изменения");

    private final VerticalLayout mainLayout = new VerticalLayout(
            exportToOdt,
            checkButton,
            versionNumber,
            normativeDocument,
            changes,
            dates,
            addDivisionButton,
            divisionPanel
    );

    /**
     * The version being edited. It is null until edit() runs, and edit() replaces it with a fresh
     * load from the service when the input already has an id. Export, adding divisions, testing
     * and save() all read it.
     */
    private SpecificationVersion value;

    public SpecificationVersion getSpecificationVersion() {
        return value;
    }

    /**
     * Holds one editor per accordion tab, in the order they were added. save() walks this list, so
     * an editor that is shown but not listed here would never be saved.
     */
    private List<SpecificationDivisionEditor> divisionEditors = new ArrayList<>();


    public SpecificationVersionEditor() {
        // Day resolution makes both pickers choose whole days only.
        validFrom.setResolution(Resolution.DAY);
        validTo.setResolution(Resolution.DAY);
        divisionPanel.setCaption(i18n_str("список.элементов"));

        // The document is built inside getStream(), from whatever value holds when the download is
        // requested. The file name, though, is the millisecond timestamp taken once when this
        // editor is constructed, so every download from this instance gets the same name.
        FileDownloader fd = new FileDownloader(
                new StreamResource(new StreamResource.StreamSource() {
                    @Override
                    public InputStream getStream() {
                        XWPFDocument doc = new XWPFDocument();
                        SpecificationExport specificationExport = new SpecificationExport(value, doc);
                        specificationExport.run();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // If writing fails, the stack trace is printed and the bytes written so
                        // far, possibly none, are still returned as the download.
                        try {
                            doc.write(byteArrayOutputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    }
                }, (new Date().getTime() + ".docx"))
        );
        fd.extend(exportToOdt);


        // Opens a modal window with a multi-select division picker. Nothing is saved until the
        // approve button is clicked.
        addDivisionButton.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {

                    GroupedPointSelectorLine selectPointsLine =
                            new GroupedPointSelectorLine(
                                    i18n_str("элемент"),
                                    GroupedPointSelectorLine.SelectorType.DIVISION
                            );
                    selectPointsLine.setMultiSelect(true);
                    Button approve = new Button(i18n_str("подтвердить"));
                    final VerticalLayout verticalLayout = new VerticalLayout(selectPointsLine, approve);
                    verticalLayout.setSpacing(true);
                    verticalLayout.setMargin(true);

                    final Window window =
                            new Window(
                                    i18n_str("добавление.элемента"),
                                    new Panel(verticalLayout)
                            );
                    window.setModal(true);
                    getUI().addWindow(window);

                    approve.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> {
                        final Set values = selectPointsLine.getValues();
                        // An empty selection only shows a hint and leaves the window open, so the
                        // user can pick again or close it.
                        if(values.isEmpty()){
                            Notification.show(
                                    i18n_str("выберите.элемент.или.несколько.элементов.или.закроите.окно")
                            );
                        } else {
                            // Selected values that are not Division instances are skipped. Each
                            // Division goes through processDivision() in the set's iteration
                            // order, and the window closes once all are done.
                            values.stream().filter(value -> value instanceof Division)
                                    .forEach(value -> {
                                        processDivision((Division) value);
                                    });
                            window.close();
                        }

                    });
                });

        setContent(mainLayout);
        // Stretches every direct child of the main layout, and both date fields inside the dates
        // row, to full width.
        mainLayout.forEach(el -> {el.setWidth("100%");});
        for(Component component:dates){
            component.setWidth("100%");
        }
        mainLayout.setSpacing(true);
        // A test run goes through a confirmation window. On confirm, the version and all division
        // editors are saved before the test starts for the session's master user, so the test sees
        // the persisted state.
        checkButton.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    final ConfirmWindow confirmWindow = new ConfirmWindow(
                            i18n_str("уверены.что.хотите.протестировать") +
                                    i18n_str("при.подтверждении.произоидет.автоматическое.сохранение"),
                            (Button.ClickListener & Serializable) clickEvent1 -> {
                                save();
                                DefaultService.getProcessManagementService().testSpecificationVersion(
                                        value,
                                        GroupedPointPickUpTree.getMasterUser(getSession())
                                );
                                Notification.show(i18n_str("тест.успешно.запущен"));


                            });
                    getUI().addWindow(confirmWindow);
                }
        );
    }

    /**
     * Turns a picked Division into a used DivisionReferences with the default role and adds it to
     * value. Each ReferenceValue is saved before the reference that holds it, and the reference is
     * saved before it is linked into the version. The version itself is not saved here, only by
     * save(). An audit entry is then written and an editor tab is added.
     */
    private void processDivision(Division division) {
        final DivisionReferences specificationReferences =
                SpecificationInitializer.Companion.divisionReferences(division);
        specificationReferences.setUsed(true);
        setDefaultRoleToDivisionReference(specificationReferences);
        for(ReferenceValue dpv:specificationReferences.getReferenceValue())
            service.save(dpv);
        service.save(specificationReferences);
        value.getDivisionReferences().add(specificationReferences);
        DefaultService.getAuditTrailService().addReferenceToSpecificationVersion(
                specificationReferences,
                value,
                MainView.getMasterUser(this.getSession()).toString()
        );

        SpecificationDivisionEditor divisionEditor =
                new SpecificationDivisionEditor(specificationReferences);

        // Index 0 puts the newest division at the top of the accordion, whereas edit() appends
        // tabs in their stored order.
        final TabSheet.Tab tab =accordion.addTab(divisionEditor, 0);
                tab.setCaption(division.getName());
        divisionEditors.add(divisionEditor);
        divisionEditor.setWidth("100%");
    }

    private void setDefaultRoleToDivisionReference(DivisionReferences divisionReferences) {
        DefaultService.getDivisionManagementService().setDefaultRoleToDivisionReference(
                divisionReferences
        );
    }

    /**
     * Resets the editor for a new version. It clears the old tabs and editors, rebuilds them from
     * the input's division references, refills the normative document choices, and finally binds
     * the fields to value.
     */
    public void edit(SpecificationVersion input) {
        this.value = input;
        // Only a version that has already been persisted is reloaded; a new one with a null id is
        // edited as passed in.
        if(value.getId()!=null) this.value= service.findSpecificationVersionById(input.getId());
        divisions.removeAllComponents();
        accordion.removeAllComponents();
        // Clearing the list keeps save() from reaching editors of a previously edited version.
        if(!divisionEditors.isEmpty()) divisionEditors.clear();

        // Tabs are sorted by getOrderInSpecification, lowest first; Comparator.comparing throws if
        // any reference's order is null. The list comes from input as passed in, not from the
        // reloaded value.
        List<DivisionReferences> divisionReferences =
                input.getDivisionReferences().stream()
                        .sorted(Comparator.comparing(DivisionReferences::getOrderInSpecification))
                        .collect(Collectors.toList());

        String defaultMetadataName = "Требования НД";

        for (DivisionReferences divisionReference : divisionReferences) {
            // Metadata entries with a null parameter name are ignored. The comparison ignores
            // case, so a reference that already holds "требования нд" counts as having it. A
            // reference whose entries all have null names gets the new entry.
            if(divisionReference.getDivisionMetadatas().stream()
                    .filter(s->s.getParameterName()!=null)
                    .noneMatch(
                            s->s.getParameterName().equalsIgnoreCase(defaultMetadataName)
                    )){
                // The added entry is shown in the report and gets order 0. It is saved before the
                // reference so the reference can be stored holding it.
                DivisionMetadata divisionMetadata = new DivisionMetadata();
                divisionMetadata.setShowInReport(true);
                divisionMetadata.setParameterName(defaultMetadataName);
                divisionMetadata.setOrder(0);
                DefaultService.getDivisionManagementService().save(divisionMetadata);
                divisionReference.getDivisionMetadatas().add(divisionMetadata);
                DefaultService.getDivisionManagementService().save(divisionReference);
            }
            SpecificationDivisionEditor divisionEditor = new SpecificationDivisionEditor(divisionReference, input);
            // If building the caption throws, for example because the division is missing, a fixed
            // caption is used so the tab is still added.
            try {
                accordion.addTab(
                        divisionEditor,
                        divisionReference.getDivision().toString()
                );
            } catch (Exception e){
                accordion.addTab(
                        divisionEditor,
                        "Не найдена методика"
                );
            }
           divisionEditors.add(divisionEditor);
           divisionEditor.setWidth("100%");
        }
        // Normative document choices come only from the specification's mixture. With no
        // specification or no mixture, the combo box stays empty.
        normativeDocument.removeAllItems();
        Specification specification = value.getSpecification();
        if(specification!=null){
            final Mixture mixture = specification.getMixture();
            if(mixture!=null) normativeDocument.addItems(mixture.getNormativeDocuments());
        }
        // Unbuffered binding writes each field edit straight into value, matching fields to
        // properties by name. It runs after the choices are loaded, so the combo box already holds
        // its options when it receives its value.
        BeanFieldGroup.bindFieldsUnbuffered(value, this);
    }

    /**
     * Saves the version first, then each division editor in list order. Because the binding is
     * unbuffered, field edits are already in value and need no commit.
     */
    public void save() {
        service.save(value);
        for (SpecificationDivisionEditor divisionEditor : divisionEditors) {
            divisionEditor.save();
        }
    }

}
