/*
 * Builds the Vaadin panel for the document-version step of a division task and decides when that
 * step may be completed. getComponent finds the document wrapper linked to the task, or to its
 * process if the task has no link. It then loads the wrapper's newest document, or creates a
 * default one through create when none exists, and opens it in a DocumentEditor. isValid later
 * saves the editor and records an AuditTrail. The editor, document and task are stored in fields
 * by getComponent, so isValid and setEnabled need that call to have run first.
 */
package ru.selreria.odgassist.v3.components.division_task_view.print_contol_components;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import od.UIComponents.DocumentEditor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.PrintCount;
import ru.od.print_control.entity.SerialNumberType;
import ru.od.print_control.entity.WatermarkType;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.MixtureRepository;
import ru.od.print_control.repository.PrintCountRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;

public class DocumentVersionSetUp extends Panel implements DivisionTaskElement, SetUp {


    private final MixtureRepository mixtureRepository;
    private final WorkGroupRepository workGroupRepository;
    private final DocRepository docRepository;
    private final DocWrapperRepository docWrapperRepository;
    private final DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository;
    /**
     * Set only when a link is found by the division task itself, not through the process fallback.
     */
    private DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint;
    /**
     * Kept between calls, so it stays null, or keeps a value from an earlier call, when no link is
     * found.
     */
    private DocumentWrapper documentWrapper;
    private static final Logger logger = LoggerFactory.getLogger(DocumentVersionSetUp.class);
    private final PrintCountRepository printCountRepository;
    private DocumentEditor editor;
    /**
     * Set by hideUploadComponent; it must be set before getComponent to hide the upload control,
     * and it also lets isValid pass without a docx.
     */
    private boolean donotUploadDocx;

    private Document document;
    private DivisionTask divisionTask;

    @Autowired
    public DocumentVersionSetUp(MixtureRepository mixtureRepository, WorkGroupRepository workGroupRepository,
                                DocRepository docRepository, DocWrapperRepository docWrapperRepository,
                                DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository,
                                PrintCountRepository printCountRepository) {
        this.mixtureRepository = mixtureRepository;
        this.workGroupRepository = workGroupRepository;
        this.docRepository = docRepository;
        this.docWrapperRepository = docWrapperRepository;
        this.divisionTaskToDocumentWrapperRepository = divisionTaskToDocumentWrapperRepository;
        this.printCountRepository = printCountRepository;
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
        editor = new DocumentEditor(mixtureRepository, workGroupRepository, docRepository, docWrapperRepository,false );
        if(donotUploadDocx){
            editor.hideUploadComponent();
        }
        editor.hideRemoved();
        // Links stored for this exact task are preferred; the process-wide links are queried only
        // when there are none.
        List<DivisionTaskToDocumentWrapperJoint> task = divisionTaskToDocumentWrapperRepository
                .findByDivisionTask(divisionTask);
        if(task.isEmpty()){
            task = divisionTaskToDocumentWrapperRepository.findByProcessInstance(divisionTask.getProcess());
        }else{
            divisionTaskToDocumentWrapperJoint = task.get(0);
        }
        if (!task.isEmpty()) {
            // When several links exist, the first one in list order decides the wrapper.
            documentWrapper = task.stream().findFirst().get().getDocumentWrapper();
        }
        List<Document> byDocumentWrapper = docRepository.findByDocumentWrapper(documentWrapper);
        // The document with the highest id wins, e.g. ids 3, 7 and 5 give 7; an empty list gives
        // null.
        document = byDocumentWrapper.stream().max(Comparator.comparing(Document::getId)).orElse(null);
        // createElementIsNecessary from SetUp returns true only for null, so a default document is
        // made only when the wrapper has none.
        if (createElementIsNecessary(document)) {
            document = (Document) create();
        }
            editor.edit(document);
            // A completed task hides the upload through the editor instance; for an open task the
            // static helper gets the document instead.
            if(divisionTask.isComplete()){
                editor.hideUploadDocumentIfExists();
            }else {
                if(document != null){
                    DocumentEditor.hideUploadDocumentIfExistsNotCompleteTask(document);
                }
            }
        editor.setSizeUndefined();
        editor.setWidth(100, Sizeable.Unit.PERCENTAGE);
        VerticalLayout panelLayout = new VerticalLayout();
        if(documentWrapper != null){
            // Shows the selected document's name, followed by a note telling the checker to
            // download the file and confirm it matches the one chosen in the registry.
            Label documentNameLabel = new Label("  Имя выбранного документа: " + documentWrapper);
            panelLayout.addComponent(documentNameLabel);
            Label infoLabel = new Label("  При проверке необходимо скачать документ и убедиться," +
                    " что он соответствует выбранному в реестре");
            panelLayout.addComponent(infoLabel);
        }
        panelLayout.addComponent(editor);
        Panel panel = new Panel(panelLayout);
        panel.setSizeFull();
        return panel;
    }

    @NotNull
    @Override
    public Object create() {
        // The validity window starts now and ends one calendar year later, because Calendar.add
        // rolls the year on a copy of the same instant.
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, 1);
        PrintCount count = new PrintCount(1, 8L);
        // The print count is saved before the document that references it.
        printCountRepository.save(count);
        Document document = new Document();
        document.getPrintCounts().add(count);
        // Uses the wrapper found by the last getComponent call, so calling create before that call
        // gives a document with no wrapper.
        document.setDocumentWrapper(documentWrapper);
        document.setStartOrderDate(date);
        document.setOutOfOrderDate(c.getTime());
        document.setWatermarkType(WatermarkType.UPSIDE);
        document.setSerialNumberType(SerialNumberType.CAN_CREATE_NEW);
        document.setVersion("1");
        document.setPrintOnEdge(true);
        docRepository.save(document);
        return document;
    }
    /**
     * Requires getComponent to have run: it uses the editor, the document and the task stored
     * there, and links the audit record to both the task and its process.
     */
    private void saveChangesAndCreateAuditTrail(){
        editor.saveChanges();
        AuditTrail auditTrail = new AuditTrail();
        auditTrail.setDocument(document);
        auditTrail.setDocumentWrapper(document.getDocumentWrapper());
        auditTrail.setDivisionTask(divisionTask);
        auditTrail.setProcessInstance(divisionTask.getProcess());
        DefaultService.getAuditTrailService().save(auditTrail);
    }

    @Override
    public boolean isValid(Runnable runnable) {
        // With uploads turned off, the step passes without a docx check, but it still saves and
        // writes an audit record.
        if (donotUploadDocx) {
            saveChangesAndCreateAuditTrail();
            return true;
        }
        if (editor.hasDocx()) {
            saveChangesAndCreateAuditTrail();
            return true;
        } else {
            // Warns that no docx version was added, and the step stays incomplete.
            Notification.show("Вы не добавили docx версию. Невозможно завершить. Добавьте docx версию файла. ",
                    Notification.Type.WARNING_MESSAGE);

        }
        return false;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // The step can be edited only while the task is still open and allowed to run.
        return !divisionTask.isComplete() && divisionTask.getCanBeRun();
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    /**
     * Left empty because saving happens in isValid, through saveChangesAndCreateAuditTrail.
     */
    @Override
    public void saveChanges() {

    }

    @Override
    public boolean showSaveLine() {
        return false;
    }

    @Override
    public void setSizeFull() {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwards the call to the editor, which exists only after getComponent.
        this.editor.setEnabled(enabled);
    }

    public void hideUploadComponent() {
        donotUploadDocx = true;
    }
}
