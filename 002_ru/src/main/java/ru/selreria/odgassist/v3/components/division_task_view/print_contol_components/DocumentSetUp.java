/*
 * Supplies the print-control document wrapper of a division task as an editable component.
 * getComponent looks for link records by task, and falls back to the records of the task's process
 * when there are none. It edits the wrapper of the record with the largest id, or creates a new
 * wrapper and link record when createElementIsNecessary asks for one. The editor is kept in a
 * field, and isValid uses it to save and then check that a work group was chosen.
 */
package ru.selreria.odgassist.v3.components.division_task_view.print_contol_components;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import od.UIComponents.DocumentWrapperEditor;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;

public class DocumentSetUp implements DivisionTaskElement, SetUp {
    public DocumentWrapperEditor editor;
    private final WorkGroupRepository workGroupRepository;
    private final DocRepository docRepository;
    private final DocWrapperRepository docWrapperRepository;
    private final DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository;
    /**
     * Assigned only when a link record is found by task; the fallback by process leaves it
     * unchanged.
     */
    private DivisionTaskToDocumentWrapperJoint divisionTaskToDocumentWrapperJoint;
    /**
     * Kept between calls to getComponent. When no link record is found, it keeps the value left by
     * the previous call, which is null on the first call.
     */
    private DocumentWrapper documentWrapper;
    @Autowired
    public DocumentSetUp(WorkGroupRepository workGroupRepository, DocRepository docRepository,
                         DocWrapperRepository docWrapperRepository, DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository) {
        this.workGroupRepository = workGroupRepository;
        this.docRepository = docRepository;
        this.docWrapperRepository = docWrapperRepository;
        this.divisionTaskToDocumentWrapperRepository = divisionTaskToDocumentWrapperRepository;
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        editor = new DocumentWrapperEditor(workGroupRepository, docRepository, docWrapperRepository);
        editor.hideRemoveButton();
        // Records of this task take precedence over those of the whole process.
        List<DivisionTaskToDocumentWrapperJoint> documentWrapperJoints = divisionTaskToDocumentWrapperRepository.findByDivisionTask(divisionTask);
        if (documentWrapperJoints.isEmpty())
            documentWrapperJoints = divisionTaskToDocumentWrapperRepository.findByProcessInstance(divisionTask.getProcess());
        else
            divisionTaskToDocumentWrapperJoint = documentWrapperJoints.get(0);
        if(!documentWrapperJoints.isEmpty())
            documentWrapper = documentWrapperJoints.stream().sorted((a, b) -> (int)(b.getId()-a.getId())).findFirst().get().getDocumentWrapper();
        if (createElementIsNecessary(documentWrapper)) {
            documentWrapper = (DocumentWrapper) create();
            DivisionTaskToDocumentWrapperJoint joint = new DivisionTaskToDocumentWrapperJoint();
            // The new link record stores both the process and the task, so the next lookup finds
            // it by task.
            joint.setProcessInstance(divisionTask.getProcess());
            joint.setDivisionTask(divisionTask);
            joint.setDocumentWrapper(documentWrapper);
            divisionTaskToDocumentWrapperRepository.save(joint);
        }
        editor.edit(documentWrapper);
        editor.setSizeUndefined();
        editor.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Panel panel = new Panel(editor);
        panel.setSizeFull();
        return panel;
    }

    @Override
    public Object create() {
        DocumentWrapper documentWrapper = new DocumentWrapper();
        // Left without a work group; isValid will not pass until the user chooses one in the
        // editor.
        documentWrapper.setWorkGroup(null);
        // Cyrillic letters are not pattern letters for SimpleDateFormat, so the words stay literal
        // text. The name becomes that text followed by day.month.two-digit-year and hours:minutes.
        SimpleDateFormat format = new SimpleDateFormat("НОВЫЙ ДОКУМЕНТ ОТ dd.MM.yy HH:mm");
        documentWrapper.setRootDocName(format.format(new Date()));
        docWrapperRepository.save(documentWrapper);
        return documentWrapper;
    }

    @Override
    public boolean isValid(Runnable runnable) {
        // The editor's contents are saved before the work-group check, so a failed check still
        // keeps the edits.
        if (editor != null)
            editor.save();
        if (editor.getSelectedWorkGroup() == null) {
            Notification.show("Не выбрана группа");
            return false;
        }
        return true;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // The same condition as the five-why element: editable only while the task can be run and
        // is not complete.
        return !divisionTask.isComplete() && divisionTask.getCanBeRun();
    }

    @Override
    public void setSizeFull() {

    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    public void saveChanges() {

    }

    @Override
    public boolean showSaveLine() {
        // Hides the save line for this element.
        return false;
    }
}
