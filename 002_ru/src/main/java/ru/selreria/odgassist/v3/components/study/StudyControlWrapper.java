/*
 * Builds the UI for a study step of a division task. It finds the document produced earlier in the
 * same process and finds or creates the division group's study programme tied to that document's
 * wrapper. It shows that programme in a StudyVersionImpl, with a download button or a
 * not-generated label above it. The wrapper is found through the latest completed document setup
 * or register task and, failing that, through the task's process; the document with the highest id
 * is used. The remaining DivisionTaskElement methods give fixed answers: valid, no save line and
 * nothing to save, with enabled depending only on the task's state.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.downloader.PdfDownloadButton;
import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.repository.DocRepository;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.StudyProgrammRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;

public class StudyControlWrapper extends VerticalLayout implements DivisionTaskElement {
    private final static Logger logger = LoggerFactory.getLogger(StudyControlWrapper.class);
    /**
     * Rebuilt on every getComponent call; setEnabled forwards to the most recent one.
     */
    private StudyVersionImpl component;
    private DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository;
    private DocRepository docRepository;
    /**
     * Reset and refilled by each getComponent call, and read by the programme filters there.
     */
    private DocumentWrapper documentWrapper;
    private MasterUser creator;
    /**
     * Filled from MainView when the study component is attached to a session.
     */
    private MasterUser masterUser;

    @Autowired
    public StudyControlWrapper(
            DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository,
            DocRepository docRepository) {
        this.divisionTaskToDocumentWrapperRepository = divisionTaskToDocumentWrapperRepository;
        this.docRepository = docRepository;
    }



    /**
     * Joint rows are looked up first by the document task from findDivisionTaskWithDocumentV2,
     * then by the task's process if none are found; the first row supplies the document wrapper.
     */
    @Override
    public Component getComponent(DivisionTask divisionTask) {
        DivisionTask divisionTask2 = findDivisionTaskWithDocumentV2(divisionTask);
        List<DivisionTaskToDocumentWrapperJoint
                >
                task = divisionTaskToDocumentWrapperRepository.findByDivisionTask(divisionTask2);
        if (task.isEmpty()) {
            task = divisionTaskToDocumentWrapperRepository.findByProcessInstance(divisionTask.getProcess());
        }
        // Cleared first so that a wrapper from an earlier call is not reused when no joint row is
        // found.
        documentWrapper = null;
        if (!task.isEmpty()) documentWrapper = task.stream().findFirst().get()
                .getDocumentWrapper();
        List<Document> byDocumentWrapper = docRepository.findByDocumentWrapper(documentWrapper);
        // Uses the wrapper's document with the largest id; for example, ids 3, 7 and 5 give 7, and
        // no documents give null.
        Document document = byDocumentWrapper.stream().max(Comparator.comparing(Document::getId)).orElse(null);

        // The anonymous subclass records the current user on attach, when the component's session
        // becomes available.
        component = new StudyVersionImpl() {
          @Override
          public void attach() {
              super.attach();
              StudyControlWrapper.this.masterUser = MainView.getMasterUser(this.getSession());
          }
      };

        // Without a document the editor is added with no document and no programme.
        if (document!=null) {
            component.setDocument(document);
            DivGroup divGroup = divisionTask.getDivision().getDivGroup();
            // True when no programme of the division's group is linked to this wrapper by id, so a
            // new programme has to be created.
            Boolean studyProgrammStream = DefaultService.getApplicationContext().getBean(StudyProgrammRepository.class).findByProgramDivGroup(divGroup).stream()
                    .filter(studyProgramm1 -> studyProgramm1.getDocumentWrapper() != null && studyProgramm1.getDocumentWrapper().getId().equals(documentWrapper.getId())).count() == 0;
            StudyProgramm studyProgramm;
            if (studyProgrammStream) {
                studyProgramm = new StudyProgramm();
                studyProgramm.setMixture(document.getMixture());
                studyProgramm.setProgramDivGroup(divGroup);
                if (masterUser!=null) {studyProgramm.setCreator(masterUser);}
                studyProgramm.setDocumentWrapper(documentWrapper);

                // The programme name is the wrapper's text, a space and today's date in the
                // service's date format.
                studyProgramm.setProgrammName(documentWrapper.toString() + " "+ DefaultService.getDateFormatClass().format(new Date()));
                DefaultService.getApplicationContext().getBean(StudyProgrammRepository.class).save(studyProgramm);
            } else {
                // Otherwise the linked programme with the lowest id is reused, so every view of
                // this step opens the same programme.
                studyProgramm = DefaultService.getApplicationContext().getBean(StudyProgrammRepository.class).findByProgramDivGroup(divGroup).stream()
                        .filter(studyProgramm1 -> studyProgramm1.getDocumentWrapper() != null && studyProgramm1.getDocumentWrapper().getId().equals(documentWrapper.getId()))
                        .sorted(Comparator.comparing(StudyProgramm::getId))
                        .collect(Collectors.toList())
                        .get(0);
            }
            component.editStudy(studyProgramm);
        }
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(component);
        Panel panel = new Panel();
        panel.setContent(verticalLayout);
        // The download button or label is inserted at index 0, above the study editor; any
        // exception here is logged, and the layout is returned without that row.
        try {
            if (document.getPathToFile()==null) {
                verticalLayout.addComponent(new Label("pdf еще не сгенерирован"), 0);
            }
            else{
                PdfDownloadButton downloadButton = new PdfDownloadButton("Скачать документ для ознакомления", document.getFullPath(), "download");
                downloadButton.setWidth(100, Unit.PERCENTAGE);
                verticalLayout.addComponent(downloadButton, 0);
            }

        } catch (Exception ex) {
            logger.error("Ошибка при скачивании документа в обучении", ex);
        }
        return verticalLayout;
    }


    /**
     * Among the process's completed tasks whose division is of the document setup or document
     * register type, returns the one with the latest close time, or null if there are none.
     */
    public DivisionTask findDivisionTaskWithDocumentV2(DivisionTask rootTask) {
        List<DivisionTask> divisionTasks = rootTask.getProcess().getTasks().stream()
                .filter(DivisionTask::isComplete)
                .filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.DOCUMENT_SETUP ||
                        divisionTask.getDivision().getDivisionType() == DivisionType.DOCUMENT_REGISTER)
                .collect(Collectors.toList());
        return divisionTasks.stream()
                .max(Comparator.comparing(DivisionTask::getCloseTime))
                .orElse(null);
    }

    /**
     * Takes the first completed setup task in the process's task order and falls back to the first
     * completed register task; returns null if neither exists.
     */
    @Deprecated
    @Nullable
    public DivisionTask findDivisionTaskWithDocument(DivisionTask divisionTask) {
      DivisionTask divisionTask2= divisionTask.getProcess().getTasks().stream()
                .filter(DivisionTask::isComplete)
                .filter(divisionTask1 -> divisionTask1.getDivision().getDivisionType() == DivisionType.DOCUMENT_SETUP)
                .findFirst()
                .orElse(null);
        if (divisionTask2==null){
            divisionTask2= divisionTask.getProcess().getTasks().stream()
                    .filter(DivisionTask::isComplete)
                    .filter(divisionTask1 -> divisionTask1.getDivision().getDivisionType() == DivisionType.DOCUMENT_REGISTER)
                    .findFirst()
                    .orElse(null);
        }
      return divisionTask2;
    }

    @Override
    public boolean isValid(Runnable runnable) {
        return true;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // Enabled only while the task is not complete and can be run.
        return !divisionTask.isComplete() && divisionTask.getCanBeRun();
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
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // component is created in getComponent, so that method must have run before this one.
        component.setEnabled(enabled);
    }

    @Override
    public void setSizeFull() {

    }
}
