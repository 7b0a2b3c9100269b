/*
 * A Vaadin form for editing one process template and the BPMN file stored for it. edit() loads the
 * template, fresh from the service when it has an id, then fills the fields and selectors and
 * wires the upload receiver and the BPMN download button. save() copies the form back into the
 * template and saves it, then checkChangesInBpmn either generates the BPMN file or backs up the
 * existing one and rewrites it. Most actions reload the shared processTemplate field by id before
 * changing it, and the changed flag is set by field listeners and cleared by save() and edit(). A
 * JSON dialog exports and imports the division joinings through the nested FullJoiningInformation
 * classes.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.data.Property;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.od.bpmn.BPMNCreator;
import ru.od.bpmn.BpmnChecker;
import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.NotificationLevel;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.designes.ProcessTemplateEditor;

/**
 * Acts as its own Upload receiver and listener: receiveUpload picks the target file and
 * uploadSucceeded records that path on the template. It also reports unsaved edits through
 * isChanged.
 */
public class ProcessTemplateEditorImplementation extends ProcessTemplateEditor implements Upload.StartedListener, Upload.SucceededListener, Upload.Receiver, ChangedListener {
    private static final ResourceBundle messages= ResourceBundle.getBundle("MessagesBundle");
    private final static Logger logger = LoggerFactory.getLogger(ProcessTemplateEditorImplementation.class);
    private final ApplicationContext applicationContext;
    /**
     * Not part of the designed layout: the constructor creates it and inserts it into the
     * divisions grid's parent layout.
     */
    private final CheckBox hascontrolpoints;

    /**
     * Replaced by a reloaded copy in almost every action, so code must read the field again after
     * any service call rather than keep an old reference.
     */
    private ProcessTemplate processTemplate;
    /**
     * Written by receiveUpload and read by uploadSucceeded, so it only holds the path of the
     * latest upload.
     */
    private String uploadFilename;
    private String inBpmPath;
    private final TextField importanteNotes=new TextField();
    private final Button addReportProp=new Button(I18nSupport.i18n_str("своиства.отчета"));
    /**
     * Set by the value listeners wired in the constructor and reset at the end of save() and
     * edit(), so loading a template does not count as an edit.
     */
    private boolean changed=false;


    /**
     * Builds the extra controls that the designed layout lacks and adds them to it, then registers
     * the click and value-change listeners. None of the handlers check processTemplate for null,
     * so edit() must run before the user can press anything.
     */
    public ProcessTemplateEditorImplementation(ApplicationContext applicationContext) {
        defaultRoleSetUp.setVisible(false);

        setId("process_template_editor_id");
        notificationLevel.addItems(NotificationLevel.values());
        this.applicationContext = applicationContext;

        divisionsGrid.setColumns("name");
        pointSelector.setSelectorType(GroupedPointSelectorLine.SelectorType.DIVISION);
        pointSelector.setMultiSelect(true);
        addDivision.addClickListener((Button.ClickListener & Serializable) clickEvent -> addDivisionClick());
        removeDivision.addClickListener((Button.ClickListener & Serializable) clickEvent -> removeDivision());
        saveProcessTemplate.addClickListener((Button.ClickListener & Serializable) clickEvent->save());
        saveProcessTemplate.setId("processTemplateCPSaveId");
        defaultRoleSetUp.addClickListener((Button.ClickListener & Serializable) clickEvent->clickOnDefaultSetUp());
        openEditor.addClickListener((Button.ClickListener & Serializable) clickEvent->clickOnOpenEditor());
        serialize.addClickListener((Button.ClickListener & Serializable) clickEvent->serializeElement());
        // Casts the grid's parent, so the designed layout must place divisionsGrid directly in an
        // ordered layout.
        AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout) divisionsGrid.getParent();
        hascontrolpoints=new CheckBox(I18nSupport.i18n_str("имеет.контрольные.точки"));
        abstractOrderedLayout.addComponent(hascontrolpoints,2);
        // Inserting at count-2 places a component just before the last two children. Each later
        // insert recomputes the count, so the notes field, the report button and the test button
        // end up in that order, all ahead of the original last two. With 6 children this goes in
        // at index 4, and the next insert, with 7 children, goes in at index 5.
        abstractOrderedLayout.addComponent(importanteNotes,abstractOrderedLayout.getComponentCount()-2);
        hascontrolpoints.setId("hasControlPointsProcessTemplateSetup");

        abstractOrderedLayout.addComponent(addReportProp,abstractOrderedLayout.getComponentCount()-2);
        Button templateTest=new Button(I18nSupport.i18n_str("протестировать.шаблон"));
        templateTest.setWidth("100%");
        templateTest.addClickListener((Button.ClickListener & Serializable)clickEvent->{
            // The test action saves the form first, so the sandbox process starts from the stored
            // state, and it runs the process as the session's master user.
            ConfirmWindow confirmWindow=new ConfirmWindow("Вы уверены, что хотите протестировать, шаблон будет сохранен", ((Button.ClickListener & Serializable)i->{
                save();
                DefaultService.getProcessManagementService().startNewProcess(processTemplate, "Sandbox test",GroupedPointPickUpTree.getMasterUser(getSession()),true);
            }));
            getUI().addWindow(confirmWindow);
        });
        abstractOrderedLayout.addComponent(templateTest, abstractOrderedLayout.getComponentCount()-2);
        btnParameters();

        division_buttons_horizontal_layout.addComponent(addDivision);
        division_buttons_horizontal_layout.addComponent(removeDivision);

        // Every one of these listeners only raises the changed flag. None of them saves anything.
        templateName.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        enableToRun.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        enableToPrioritize.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        notificationLevel.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        serialNumberShouldBeUnique.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        validTo.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        // A second listener on the same button, so the flag is raised even when addDivisionClick
        // returns early on an empty selection.
        addDivision.addClickListener((Button.ClickListener & Serializable)i->changed=true);
        removeDivision.addClickListener((Button.ClickListener & Serializable)i->changed=true);
        uploadLine.addFinishedListener((Upload.FinishedListener & Serializable)i->changed=true);
        reportTemplateSelection.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);
        templateJointsSelect.addValueChangeListener((Property.ValueChangeListener & Serializable)i->changed=true);


        // Delegates the reset to the engine singleton for the current template. Nothing here saves
        // or redraws afterwards.
        nextWithNewBpmn.addClickListener((Button.ClickListener & Serializable)clickEvent->BpmnOdgProcessEngine.getInstance().resetProcessTemplateDefinition(processTemplate));

        // Opens a modal editor holding the joining settings as pretty-printed JSON. Saving applies
        // the edited text back to the divisions of the current template.
        joiningsButton.addClickListener((Button.ClickListener & Serializable)clickEvent->{
            Window joningSettings=new Window(I18nSupport.i18n_str("настроики.привязок"));
            joningSettings.setModal(true);
            getUI().addWindow(joningSettings);
            TextArea textArea=new TextArea();

            Button button=new Button(I18nSupport.i18n_str("записать"));
            VerticalLayout content1 = new VerticalLayout(textArea, button);
            Panel content=new Panel(content1);
            joningSettings.setContent(content);

            content.setSizeFull();
            content1.setSizeFull();
            textArea.setSizeFull();
            content1.setSpacing(true);
            content1.setMargin(true);
            joningSettings.setWidth("80%");
            joningSettings.setHeight("80%");
            content1.setExpandRatio(textArea,1);

            ObjectMapper objectMapper=new ObjectMapper();
            try {
                // The export is built from the processTemplate held at the moment the dialog
                // opens. If it fails, the text area stays empty and an error notification is shown
                // instead.
                String testString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(new FullJoiningInformation(processTemplate));
                textArea.setValue(testString);
            } catch (JsonProcessingException e) {
                Notification.show(I18nSupport.i18n_str("невозможно.экспортировать.в.текстовое.поле"), Notification.Type.ERROR_MESSAGE);
            }
            // The button is disabled after one import attempt, so a second apply needs a new
            // dialog. It shows one success label or one label per collected error.
            button.addClickListener((Button.ClickListener & Serializable)clickEvent1->{
                ObjectMapper objectMapperImport=new ObjectMapper();
                try {
                        FullJoiningInformation jsonRegister = objectMapperImport.readValue(textArea.getValue(), FullJoiningInformation.class);
                        jsonRegister.restoreSettings(processTemplate);
                        button.setEnabled(false);
                        if (jsonRegister.errorsDuringUpdate.isEmpty()) {
                            content1.addComponent(new Label(I18nSupport.i18n_str("успешно")));
                        } else {
                            for (String s : jsonRegister.errorsDuringUpdate) {
                                content1.addComponent(new Label(s));
                            }
                        }
                    }catch (Exception e) {
                    logger.error("Ex",e);
                    content1.addComponent(new Label(I18nSupport.i18n_str("ошибка")));
                    content1.addComponent(new Label(e.getMessage()));
                }

            });

        });

        // selectedTags keeps a single tag. Choosing null clears it, choosing a tag already
        // contained in the text keeps the text, and anything else replaces it. For example, with
        // "responsible_engineer_set_up" selected, picking "responsible_engineer_target" leaves
        // only "responsible_engineer_target".
        tags.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            String  result="";
            String  oldValue=selectedTags.getValue();
            if(valueChangeEvent.getProperty().getValue()==null){
                result="";
            }else if(oldValue.contains(valueChangeEvent.getProperty().getValue().toString()))
            {
                result=oldValue;
            }else if(valueChangeEvent.getProperty().getValue()!=null) {
                result=valueChangeEvent.getProperty().getValue().toString();
            }
            selectedTags.setValue(result);
        });


        selectedTags.setId("processTemplateTagsSelectedTags_id");
        tagsHorizontalLayut.setSpacing(true);

        // The combo offers only these two fixed tag values.
        tags.addItem("responsible_engineer_set_up");
        tags.addItem("responsible_engineer_target");
        tags.setId("processTemplateTagsComboBox_Id");
        enableToPrioritize.setId("enableToPrioritizeCheckBox_id");
    }


    /**
     * Sets the upload caption and the report-properties button. That button opens the properties
     * editor for the current template in a full-size modal window.
     */
    private void btnParameters() {
        addReportProp.setWidth(100,Sizeable.Unit.PERCENTAGE);
        uploadLine.setButtonCaption(I18nSupport.i18n_str("загрузить.на.сервер"));

        addReportProp.addClickListener((Button.ClickListener & Serializable)e->{
            Window window=new Window(I18nSupport.i18n_str("своиства.отчета"));
            ProcessTemplateReportPropertiesEditor propertiesEditor=new ProcessTemplateReportPropertiesEditor(processTemplate);
            propertiesEditor.setSizeFull();
            window.setModal(true);
            window.setSizeFull();
            window.setContent(propertiesEditor);
            window.center();
            // Properties are saved when the window closes, whichever way it is closed, not through
            // a separate button.
            window.addCloseListener(((Window.CloseListener & Serializable) (event)->propertiesEditor.saveProperties()));
            getUI().addWindow(window);
        });
    }

    /**
     * Opens the serializer window for the current template and does nothing before a template has
     * been set.
     */
    private void serializeElement() {
        if(processTemplate==null){
            return;
        }
        getUI().addWindow(new ProcessTemplateSerializerWindow(processTemplate,applicationContext));
    }

    /**
     * Clicking the save button in code runs save() first, so the embedded editor page, which is
     * addressed by the template id, sees the stored template and a BPMN file already generated.
     */
    private void clickOnOpenEditor(){
        Notification.show(I18nSupport.i18n_str("настроики.сохранены.автоматически"));
        saveProcessTemplate.click();
        inBpmPath=processTemplate.getBpmPath();
        ExternalResource source = new  ExternalResource ("/html/camunda2/dist/index.html?id="+processTemplate.getId());
        BrowserFrame editor= new BrowserFrame(I18nSupport.i18n_str("редактор"), source);
        editor.setSizeFull();
        Window window=new Window(I18nSupport.i18n_str("редактор.шаблона"),editor);
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("80%");
        getUI().addWindow(window);
    }

    /**
     * Runs only when the template has no BPMN path yet. It reloads the template and generates BPMN
     * from its divisions through BPMNCreator, using a new ProcessInstance that points at the
     * template. It then writes the file, stores its path and saves the template. If the write
     * fails, the path stays null, so the next save tries to generate the file again.
     */
    private void writeBpmToFile(){
        if(processTemplate.getBpmPath()==null){
            ProcessInstance processInstance=new ProcessInstance();
            processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
            processInstance.setTemplate(processTemplate);
            BPMNCreator bpmnCreator = new BPMNCreator(new ArrayList<Division>(processTemplate.getDivisions()),processInstance);
            bpmnCreator.create();
            final String bpmn = bpmnCreator.getResult().toString();

            final String savePath="/srv/assist/bpmn_directrory/";
            File file=new File(savePath);
            if(!file.exists()) {
               file.mkdir();
            }
            // The file is named by template id, so template 42 gets "42.bpmn" inside the fixed
            // directory.
            inBpmPath=savePath+processTemplate.getId()+".bpmn";

            try {
                writeBpmnToFile(bpmn, inBpmPath);
                processTemplate.setBpmPath(inBpmPath);
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            } catch (IOException e1) {
                logger.error("Error during BPMN creation",e1);
            }


        }


    }

    /**
     * The stream source runs only when the user actually downloads. It first clicks save so the
     * file matches the form, and a failed save only produces a warning. A missing file yields a
     * two-byte stream of zero bytes instead of an error.
     */
    private Resource createDownLoadResource() {
        final String filename=""+processTemplate.getId() + ".bpmn";
        return new StreamResource((StreamResource.StreamSource & Serializable) () -> {
            try{
                Notification.show(I18nSupport.i18n_str("данные.будут.автоматически.сохранены"));
                saveProcessTemplate.click();
            }catch (Exception e1){
                logger.error("Error during bpmn save ",e1);
                Notification.show(I18nSupport.i18n_str("unabletosavelastchanges"), Notification.Type.WARNING_MESSAGE);
            }
            final String bpmPath = processTemplate.getBpmPath();
            try {
                return new FileInputStream(bpmPath);
            } catch (FileNotFoundException e1) {
                return new ByteArrayInputStream(new byte[2]);
            }
        },filename);
    }

    /**
     * With no stored path, the file is generated. With an existing file, it is copied into a
     * sibling "<path>_backups" directory under a name taken from the current date formatted by the
     * service. BpmnChecker's output then overwrites the file and the template is saved. A path
     * pointing to a file that no longer exists does nothing. The returned value is the path read
     * on entry, so it is null right after a generation.
     */
    private String checkChangesInBpmn(){
        String bpmPath = processTemplate.getBpmPath();
        if(bpmPath==null){
            writeBpmToFile();
        }else {
            File bpmnPathFile = new File(bpmPath);
            if(bpmnPathFile.exists()) {
                final String s = bpmPath+"_backups";
                File file = new File(s);
                if(!file.exists()) {
                    file.mkdir();
                }
                final String backupPath = s + "/" + DefaultService.getDateFormatClass().format(new Date()) + ".bpmn";

                try {
                    FileUtils.copyFile(bpmnPathFile, new File(backupPath));
                } catch (IOException e1) {
                    logger.error("Error during bpmn backup",e1);
                }
                BpmnChecker bpmnChecker = new BpmnChecker(bpmPath, new ArrayList<Division>(processTemplate.getDivisions()), processTemplate);
                String bpmn = bpmnChecker.getBpmnWithAbsentDivisions();
                try {
                    writeBpmnToFile(bpmn, bpmPath);
                    // Saves the template after rewriting because BpmnChecker receives the template
                    // and may have changed it.
                    DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
                } catch (IOException e) {
                    logger.error("Error during bpmn actualization");
                }
            }
        }
        return bpmPath;
    }

    /**
     * Overwrites the target as UTF-8. The parameter is used for any target file, not only backups.
     */
    private void writeBpmnToFile(String bpmn, String backupPath) throws IOException {
        OutputStreamWriter fileOutputStream = new OutputStreamWriter(new FileOutputStream(backupPath), StandardCharsets.UTF_8);

        fileOutputStream.write(bpmn);
        fileOutputStream.close();
    }


    /**
     * Edits the default role of the selected division in a modal combo box. Each selection reloads
     * the template, finds or creates the DivisionDefaultRole for that division, sets the role id
     * and saves both the role and the template.
     */
    private void clickOnDefaultSetUp(){
        Division division=(Division)divisionsGrid.getSelectedRow();
        if(division==null){
            Notification.show(I18nSupport.i18n_str("выберите.элемент.из.списка"));
            return;
        }
        DefaultService.getTransactionService().wrapWithTransaction((i)->{
            // Id 0 marks a template that is not stored yet, and only stored templates can be
            // reloaded.
            if(processTemplate.getId()!=0) {
                processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
            }
            // Preselects the role already assigned to this division, if one exists. Only the first
            // match is used.
            DivisionDefaultRole byDivisionId =processTemplate.getDefaultRolesForUserSet().stream().filter(q -> q.getDivisionId().equals(division.getId())).findFirst().orElse(null);
            ComboBox content=new ComboBox(I18nSupport.i18n_str("роль.по.умолчанию"));
            content.addItems(DefaultService.getFieldUserManagementService().getAllRoles());
            if(byDivisionId!=null){
                content.setValue(DefaultService.getFieldUserManagementService().getRoleById(byDivisionId.getFieldUserRoleId()));
            }
            VerticalLayout content1 = new VerticalLayout(content);
            content1.setMargin(true);

            Window window=new Window(I18nSupport.i18n_str("назначение.ролеи"),new Panel(content1));
            window.center();
            window.setModal(true);
            getUI().addWindow(window);
            content.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent ->{
                if(processTemplate.getId()!=0) {
                    processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
                }
                DivisionDefaultRole cvalue =processTemplate.getDefaultRolesForUserSet().stream().filter(q -> q.getDivisionId().equals(division.getId())).findFirst().orElse(null);
                if(cvalue==null){
                    cvalue=new DivisionDefaultRole();
                    cvalue.setDivisionId(division.getId());
                }
                Object value = content.getValue();
                FieldUserRole fieldUserRole = (FieldUserRole)value;
                // Clearing the combo leaves the stored mapping untouched, because a null role
                // returns before any save.
                if(fieldUserRole==null){
                    return;
                }
                cvalue.setFieldUserRoleId(fieldUserRole.getId());
                DefaultService.getProcessManagementService().save(cvalue);
                // The object goes into a Set, so adding an existing mapping again depends on how
                // DivisionDefaultRole defines equality.
                processTemplate.getDefaultRolesForUserSet().add(cvalue);
                Notification.show(I18nSupport.i18n_str("успешно.сохранено"));
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            });

        });

    }

    /**
     * Copies the form into the template, limits validTo by the divisions, replaces the report and
     * joint collections from the selectors, and saves.
     */
    private void save() {
        processTemplate.setName(templateName.getValue());
        processTemplate.setCanBeUsed(enableToRun.getValue());
        processTemplate.setHasActionPriority(enableToPrioritize.getValue());
        processTemplate.setNotificationLevel((NotificationLevel) notificationLevel.getValue());
        processTemplate.setUniqueSerialNumber(serialNumberShouldBeUnique.getValue());
        processTemplate.setImportantNotes(importanteNotes.getValue());
        processTemplate.setHasControlPoint(hascontrolpoints.getValue());
        processTemplate.setTags(selectedTags.getValue());
        // The fallback is five years from now. It is used both when there are no divisions and
        // when the form field is empty.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR,5);
        // Takes the earliest validTo among the template's divisions. For example, with the field
        // empty (now + 5 years) and the earliest division expiring one year from now, the template
        // gets the one-year date and a warning that shows it.
        Date minFromDiv = processTemplate.getDivisions().stream().map(Division::getValidTo).min(Date::compareTo).orElse(calendar.getTime());
        Date value;
        if(validTo.getValue()!=null){
            value=validTo.getValue();
        }else {
            value=calendar.getTime();
        }
        if (minFromDiv.getTime() < value.getTime()) {
            processTemplate.setValidTo(minFromDiv);
            Notification.show(I18nSupport.i18n_str("срок.годности.больше.чем.у.методик.мин")+minFromDiv+")", Notification.Type.WARNING_MESSAGE);
        }else {
            processTemplate.setValidTo(value);
        }
        @SuppressWarnings("unchecked") Collection<JasperReportContainer> containers=(Collection<JasperReportContainer>) reportTemplateSelection.getValue();
        // Clearing and refilling keeps the same collection object that the template holds instead
        // of replacing it.
        processTemplate.getReportContainers().clear();
        processTemplate.getReportContainers().addAll(containers);

        @SuppressWarnings("unchecked") Collection<ProcessTemplate> templateList=(Collection<ProcessTemplate>) templateJointsSelect.getValue();
        processTemplate.getProcessTemplatesJoints().clear();
        processTemplate.getProcessTemplatesJoints().addAll(templateList);
        // The template is saved before checkChangesInBpmn because writeBpmToFile reloads it by id
        // and builds the BPMN from the stored divisions.
        DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        checkChangesInBpmn();
        Notification.show(I18nSupport.i18n_str("успешно.сохранено"));
        changed=false;
    }

    /**
     * Removes the selected division from a freshly loaded template inside a transaction, saves it,
     * and then redraws the grid from another reload.
     */
    private void removeDivision() {
        Division division=(Division)divisionsGrid.getSelectedRow();
        if(division==null){
            Notification.show(I18nSupport.i18n_str("выберите.элемент"));
            return;
        }
        DefaultService.getTransactionService().wrapWithTransaction((i)->{
            processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
            processTemplate.getDivisions().remove(division);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        });

        redrawGrid();

    }


    /**
     * Collects only the Division values from the multi-select picker. The HashSet drops repeats,
     * and the template's division collection decides what happens to one already linked. Each
     * division is loaded again by id before being added to the freshly loaded template.
     */
    private void addDivisionClick() {
        Set<Division> values=new HashSet<>();
        pointSelector.getValues().stream().filter(o -> o instanceof  Division).collect(Collectors.toList()).forEach(o->values.add((Division)o));
        if(values.isEmpty()){
            Notification.show(I18nSupport.i18n_str("выберите.элемент"));
            return;
        }
        processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
        values.stream().forEach(division -> processTemplate.getDivisions().add(DefaultService.getDivisionManagementService().getDivisionById(division.getId())));
        DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        redrawGrid();
    }

    /**
     * The state check needs the session, so it runs here when edit() came before attaching, and in
     * edit() when the form was already attached.
     */
    @Override
    public void attach() {
        super.attach();
        if(processTemplate!=null) {
            checkState();
        }
    }

    @Override
    public void detach() {
        super.detach();
        // On detach the stored BPMN file is parsed and validated, so a broken file is reported
        // when the editor closes. A template not saved yet has no file to check.
        if (processTemplate.getBpmPath() == null) {
            return;
        }
        // Closes the stream by try-with-resources. Read errors and validation errors both end in
        // the same notification, which includes the template id.
        try (FileInputStream stream = new FileInputStream(processTemplate.getBpmPath());){
            BpmnModelInstance modelInstance = Bpmn.readModelFromStream(stream);
            Bpmn.validateModel(modelInstance);
        } catch (Exception e) {
            Notification.show(I18nSupport.i18n_str("ошибка.при.проверке.bpmn.файла.для.шаблона.процесса")+processTemplate.getId(), I18nSupport.i18n_str("openandresavesometimeitisgreat"), Notification.Type.ERROR_MESSAGE);
            logger.error(I18nSupport.i18n_str("bpmnerror"),e);

        }
    }

    /**
     * Loads the template into the form. A template with id 0 is used as given, with no report
     * containers selected and the id field left as it was. A stored template is reloaded and its
     * report containers copied inside the transaction. Setting the field values fires the change
     * listeners, which is why changed is reset at the end.
     */
    public void edit(ProcessTemplate template) {
        HashSet<JasperReportContainer> newValue=new HashSet<>();
        notificationLevel.setValue(template.getNotificationLevel());

        if(template.getId()==0){
            processTemplate=template;
        }else {
            DefaultService.getTransactionService().wrapWithTransaction(i->{
                processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(template.getId());
                newValue.addAll(processTemplate.getReportContainers());
            });
            idField.setReadOnly(false);
            idField.setValue(""+template.getId());
            idField.setReadOnly(true);
            changed=false;

        }
        DefaultService.getTransactionService().wrapWithTransaction(t->{
            reportTemplateSelection.addItems(DefaultService.getJasperReportManagementService().findReportContainers());
            // Join candidates are all other templates sorted by name, so a template cannot be
            // joined to itself.
            templateJointsSelect.addItems(DefaultService.getProcessManagementService().getProcessTemplates().stream().filter(a->!a.equals(processTemplate)).sorted(Comparator.comparing(ProcessTemplate::getName)).collect(Collectors.toList()));
        });

        // Putting a new button in place of the old one stops downloaders attached by earlier
        // edit() calls from piling up on it.
        bpmnLayout.removeComponent(downloadBpmn);
        downloadBpmn = new Button(downloadBpmn.getCaption());
        bpmnLayout.addComponentAsFirst(downloadBpmn);

        uploadLine.addStartedListener(this);
        uploadLine.addSucceededListener(this);
        uploadLine.setReceiver(this);

        validTo.setValue(processTemplate.getValidTo());

        hascontrolpoints.setValue(processTemplate.getHasControlPoint());

        reportTemplateSelection.setValue(newValue);
        templateJointsSelect.setValue(processTemplate.getProcessTemplatesJoints());
        templateName.setValue(processTemplate.getName());
        enableToRun.setValue(processTemplate.getCanBeUsed());
        enableToPrioritize.setValue(processTemplate.getHasActionPriority());
        serialNumberShouldBeUnique.setValue(processTemplate.getUniqueSerialNumber());
        importanteNotes.setValue(processTemplate.getImportantNotes());
        if(processTemplate.getTags()!=null) {
            selectedTags.setValue(processTemplate.getTags());
        }

        redrawGrid();

        try {

            // The download resource is bound here, but the file is only read when the user clicks,
            // through the stream source built in createDownLoadResource.
            Resource downLoadResource = createDownLoadResource();
            if(downLoadResource!=null) {
                FileDownloader fileDownloader = new FileDownloader(downLoadResource);
                fileDownloader.setOverrideContentType(false);
                fileDownloader.extend(downloadBpmn);
            }else{
                downloadBpmn.setVisible(false);
            }
        }catch (Exception ex){
            logger.error("Error during edit processTemplate",ex);
        }

        if(isAttached()) {
            checkState();
        }
        changed=false;
    }

    /**
     * A template already used by processes becomes read-only for everyone except an absolute super
     * user. Any other user re-enables the whole form.
     */
    public void checkState() {
        MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        if(processTemplate.getAlreadyUsed()&&!masterUser.getAbsoluteSuperUser()) {
            Notification.show(I18nSupport.i18n_str("unabletochange"));
            setEnabled(false);
        }else {
            setEnabled(true);
        }
    }


    /**
     * Reloads the template and rebinds the grid in one transaction, so the grid always shows the
     * stored division list rather than unsaved changes.
     */
    private void redrawGrid(){
        DefaultService.getTransactionService().wrapWithTransaction(i->{
            processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
            divisionsGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Division.class,processTemplate.getDivisions()));
        });
    }

    @Override
    public void uploadStarted(Upload.StartedEvent startedEvent) {

    }

    /**
     * Only records the uploaded file's path on a freshly loaded template. The file is not parsed
     * or checked here. That check happens in detach().
     */
    @Override
    public void uploadSucceeded(Upload.SucceededEvent succeededEvent) {
        DefaultService.getTransactionService().wrapWithTransaction(t->{
            processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId());
            processTemplate.setBpmPath(uploadFilename);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        });
    }

    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        try {
            // keep only the last path element so the upload stays inside the target directory
            String safeName = filename == null ? null : new File(filename).getName();
            uploadFilename="/srv/assist/"+safeName;
            return new FileOutputStream(uploadFilename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Notification.show(I18nSupport.i18n_str("unabletowrite"));
        }
        return null;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }




    /**
     * JSON form of one division's joinings: the division name and the names of its assignment
     * divisions in position order. The public no-argument constructor and setters let Jackson read
     * it back.
     */
    private static class MultiBlockInfoContainer{
        public String targetName;
        public List<String> subblocks=new ArrayList<>();

        public MultiBlockInfoContainer() {
        }

        private MultiBlockInfoContainer(String targetName) {
            this.targetName = targetName;
        }

        public String getTargetName() {
            return targetName;
        }

        public void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        public List<String> getSubblocks() {
            return subblocks;
        }

        public void setSubblocks(List<String> subblocks) {
            this.subblocks = subblocks;
        }
    }

    /**
     * JSON form of one "$same_" link: the division carrying it and the name of the division it
     * refers to.
     */
    private static class SameInformation{
        public String targetName;
        public String sameAsName;

        public SameInformation() {
        }

        public void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        public void setSameAsName(String sameAsName) {
            this.sameAsName = sameAsName;
        }

        private SameInformation(String targetName, String sameAsName) {
            this.targetName = targetName;
            this.sameAsName = sameAsName;
        }
    }


    /**
     * Root of the joining JSON. The constructor exports from a template and restoreSettings
     * applies an imported copy back to a template.
     */
    private static class FullJoiningInformation{
        public List<MultiBlockInfoContainer> infoContainers=new ArrayList<>();
        public List<SameInformation> sameInformations=new ArrayList<>();

        public FullJoiningInformation() {
        }

        public void setInfoContainers(List<MultiBlockInfoContainer> infoContainers) {
            this.infoContainers = infoContainers;
        }

        public void setSameInformations(List<SameInformation> sameInformations) {
            this.sameInformations = sameInformations;
        }

        public void setErrorsDuringUpdate(List<String> errorsDuringUpdate) {
            this.errorsDuringUpdate = errorsDuringUpdate;
        }

        /**
         * Excluded from the JSON, so it only holds the problems found by the latest
         * restoreSettings call.
         */
        @JsonIgnore
        public List<String> errorsDuringUpdate=new ArrayList<>();

        /**
         * Creates one container per division and lists the names of its assignment divisions
         * sorted by position, skipping assignments with no division. An assignation property
         * "$same_17" is resolved to the name of the division with id 17, or to null when no such
         * division exists.
         */
        public FullJoiningInformation(ProcessTemplate processTemplate) {
            for (Division division:processTemplate.getDivisions()){
                MultiBlockInfoContainer e = new MultiBlockInfoContainer(division.getName());
                infoContainers.add(e);
                for (DivisionUserAssignment divisionUserAssignment : division.getDivisionUserAssignments().stream().sorted(Comparator.comparingInt(DivisionUserAssignment::getPosition)).filter(g->g.getAssignmentDivision()!=null).collect(Collectors.toList())) {
                    e.subblocks.add(divisionUserAssignment.getAssignmentDivision().getName());
                }

                if(division.getAssignationProperty()==null||!division.getAssignationProperty().startsWith("$same_")){
                    continue;
                }
                try{
                    sameInformations.add(new SameInformation(division.getName(),processTemplate.getDivisions().stream().filter(a->a.getId().toString().equals(division.getAssignationProperty().replace("$same_","").trim())).map(Division::getName).findFirst().orElse(null)));
                }catch (Exception e1){
                    logger.error("",e1);
                }

            }
        }

        /**
         * Adds to the existing joinings and never removes any. Unknown names and assignments
         * already present are recorded as errors and skipped. The position stored is the index in
         * the imported list, skipped entries included, so [A, missing, B] gives A position 0 and B
         * position 2. Every division is updated at the end, including those the import did not
         * touch.
         */
        public void restoreSettings(ProcessTemplate processTemplate){
            errorsDuringUpdate.clear();
            for(MultiBlockInfoContainer infoContainer: infoContainers){
                String targetName = infoContainer.targetName;
                Division target=getDivisionByName(processTemplate,targetName);
                if(target==null){
                    errorsDuringUpdate.add(String.format(I18nSupport.i18n_str("нет.элемента")+infoContainer.targetName));
                    continue;
                }
                for(int i=0;i<infoContainer.subblocks.size();i++) {
                    Division in = getDivisionByName(processTemplate, infoContainer.subblocks.get(i));
                    if (in==null||target.getDivisionUserAssignments().stream().anyMatch(a -> in.equals(a.getAssignmentDivision()))) {
                        if(in==null){
                            errorsDuringUpdate.add(String.format(I18nSupport.i18n_str("нет.элемента")+infoContainer.subblocks.get(i)));
                        }else {
                            errorsDuringUpdate.add(String.format(I18nSupport.i18n_str("элемент.уже.добавлен")+infoContainer.subblocks.get(i)));

                        }
                        continue;
                    }
                    DivisionUserAssignment e = new DivisionUserAssignment();
                    // The assignment is added to the target's collection before it is saved, so
                    // the collection and the stored row describe the same link.
                    target.getDivisionUserAssignments().add(e);
                    e.setPosition(i);
                    e.setAssignmentDivision(in);
                    DefaultService.getDivisionManagementService().save(e);


                }
            }
            for(SameInformation sameInformation:sameInformations){
                Division target=getDivisionByName(processTemplate,sameInformation.targetName);
                Division source=getDivisionByName(processTemplate,sameInformation.sameAsName);
                if(target==null||source==null){
                    if(target==null) {
                        errorsDuringUpdate.add(I18nSupport.i18n_str("нет.блока") + sameInformation.targetName);
                    }else if (source==null){
                        errorsDuringUpdate.add(I18nSupport.i18n_str("нет.блока") + sameInformation.sameAsName);
                    }
                    continue;
                }
                // Overwrites any earlier assignation property of the target with a link to the
                // source's id.
                target.setAssignationProperty("$same_"+source.getId());

            }
            for(Division division:processTemplate.getDivisions()){
                DefaultService.getDivisionManagementService().updateDivision(division);
            }
        }
    }

    /**
     * Returns the first division whose name matches exactly and skips divisions without a name.
     * When names repeat, the iteration order of the template's collection decides which one is
     * returned.
     */
    @Nullable
    public static Division getDivisionByName(ProcessTemplate processTemplate, String targetName) {
        return processTemplate.getDivisions().stream().filter(a->a.getName()!=null).filter(a->a.getName().equals(targetName)).findFirst().orElse(null);
    }
}
