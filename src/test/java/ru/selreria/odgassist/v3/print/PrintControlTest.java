/*
 * Tests the print-control screens against the real repositories. Entities are saved directly, a
 * component is built and shown in an in-process UI opened as admin, and outcomes are read back
 * from the repositories or from the shown Grid and Tree. Document versions get start and end dates
 * relative to the current time, so that one version is in force and the others have ended. Tasks
 * are divisions of a chosen DivisionType, built into components by DivisionTaskFactory. In several
 * checks an opened window after the complete click counts as acceptance, and no window as refusal.
 */
package ru.selreria.odgassist.v3.print;

import com.vaadin.data.Container;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.Tree;
import java.util.HashSet;
import ru.od.I18nSupport;
import ru.od.print_control.entity.PrintedDoc;
import ru.od.print_control.entity.Request;
import ru.od.print_control.entity.User;
import ru.od.print_control.repository.PrintedDocsRepository;
import ru.od.print_control.repository.RequestRepository;
import ru.od.print_control.repository.UserRepositoryPrint;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.enums.ProcessViewEnum;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.WorkGroup;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.InProcessUi;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskFactory;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskWrapper;
import ru.selreria.odgassist.v3.view.documentation.implementation.PrintControlDocumentsRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The controlled documents register, the document set-up and version set-up tasks, reprint requests
 * in My tasks.
 */
public class PrintControlTest extends ApplicationTestBase {

    /**
     * Milliseconds in one day, 86 400 000, held as a long so that multiplying by a day count in
     * document() stays in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Repositories used to seed rows and to read results directly, without going through the
     * screens.
     */
    @Autowired
    private WorkGroupRepository workGroupRepository;
    @Autowired
    private DocWrapperRepository docWrapperRepository;
    @Autowired
    private DocRepository docRepository;
    @Autowired
    private DivisionRepository divisionRepository;
    @Autowired
    private ProcessInstanceRepository processInstanceRepository;
    @Autowired
    private DivisionTaskRepository divisionTaskRepository;
    @Autowired
    private DivisionTaskToDocumentWrapperRepository jointRepository;
    @Autowired
    private MasterUserRepository masterUserRepository;
    @Autowired
    private UserRepositoryPrint userRepositoryPrint;
    @Autowired
    private PrintedDocsRepository printedDocsRepository;
    @Autowired
    private RequestRepository requestRepository;

    private UI ui;
    /**
     * A random eight-character suffix, new for each test instance, that keeps names from matching
     * records of other tests.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void openUi() {
        ui = InProcessUi.open(ADMIN);
    }

    @After
    public void closeUi() {
        InProcessUi.close();
    }

    private WorkGroup group(String name) {
        WorkGroup workGroup = new WorkGroup();
        workGroup.setGroupName(name);
        return workGroupRepository.save(workGroup);
    }

    /**
     * Saves a wrapper in the group, then one Document per given version string. With no strings
     * the wrapper has no version at all.
     */
    private DocumentWrapper document(WorkGroup group, String name, String... validVersionThenOld) {
        DocumentWrapper wrapper = new DocumentWrapper();
        wrapper.setRootDocName(name);
        wrapper.setWorkGroup(group);
        docWrapperRepository.save(wrapper);
        long now = System.currentTimeMillis();
        for (int i = 0; i < validVersionThenOld.length; i++) {
            Document document = new Document();
            document.setDocumentWrapper(wrapper);
            document.setVersion(validVersionThenOld[i]);
            // the first version is in force now, the others ended before
            document.setStartOrderDate(new Date(now - (i * 10 + 1) * DAY));
            // For i = 0 the end is one day ahead, so that version is in force. For i = 1 it ended
            // five days ago, and for i = 2 fifteen days ago.
            document.setOutOfOrderDate(new Date(now + (i == 0 ? DAY : -(i * 10 - 5) * DAY)));
            docRepository.save(document);
        }
        return wrapper;
    }

    /**
     * Saves a new Division of the given type and a runnable task for it in the given process.
     * versionSetUp puts both of its tasks in one process.
     */
    private DivisionTask task(DivisionType type, String name, ProcessInstance process) {
        Division division = new Division();
        division.setName(name);
        division.setDivisionType(type);
        divisionRepository.save(division);
        DivisionTask divisionTask = new DivisionTask();
        divisionTask.setDivision(division);
        divisionTask.setProcess(process);
        divisionTask.setCanBeRun(true);
        return divisionTaskRepository.save(divisionTask);
    }

    private ProcessInstance process() {
        return processInstanceRepository.save(new ProcessInstance());
    }

    /** Builds the task's component as My tasks does and shows it in the UI. */
    private DivisionTaskWrapper show(DivisionTask divisionTask) {
        DivisionTaskWrapper component = DivisionTaskFactory.getDivisionTaskComponent(applicationContext, divisionTask, null);
        ui.setContent(component);
        return component;
    }

    /**
     * Casts the item ids of the first Grid's container to DocumentWrapper, so the rows are the
     * entities themselves and can be compared with equals.
     */
    private static List<DocumentWrapper> rows(Component root) {
        Container container = InProcessUi.find(root, Grid.class).getContainerDataSource();
        List<DocumentWrapper> rows = new ArrayList<>();
        for (Object itemId : container.getItemIds()) {
            rows.add((DocumentWrapper) itemId);
        }
        return rows;
    }

    private static DocumentWrapper row(List<DocumentWrapper> rows, DocumentWrapper wrapper) {
        // Returns null when the wrapper is not a row, which the tests assert for rows that must
        // stay hidden.
        return rows.stream().filter(wrapper::equals).findFirst().orElse(null);
    }

    @Test
    public void registerShowsDocumentsWithTheirCurrentVersions() {
        // Version "3" is in force and ends tomorrow, while "2" ended five days ago, so the
        // register must show "3" as current.
        DocumentWrapper sop = document(group("СОП " + unique), "SOP-" + unique, "3", "2");
        DocumentWrapper deleted = document(group("Прочее " + unique), "DEL-" + unique, "1");
        // The deleted flag is set after document() and saved again. A wrapper flagged this way
        // must not appear as a row.
        deleted.setDeleted(true);
        docWrapperRepository.save(deleted);

        PrintControlDocumentsRegister register = new PrintControlDocumentsRegister(docWrapperRepository, jointRepository);
        ui.setContent(register);

        List<DocumentWrapper> rows = rows(register);
        assertEquals("3", row(rows, sop).getDocument().getVersion());
        assertEquals(null, row(rows, deleted));
    }

    @Test
    public void registerTaskNamedOnlyGroupShowsThatGroupAndStoresTheChoice() {
        DocumentWrapper sop = document(group("СОП " + unique), "SOP-" + unique, "1");
        DocumentWrapper other = document(group("Прочее " + unique), "OTHER-" + unique, "1");
        // The task's division name contains the group name "СОП " plus the suffix, and only that
        // group's documents may appear in the register.
        DivisionTask divisionTask = task(DivisionType.DOCUMENT_REGISTER, "Только СОП " + unique, process());

        Component component = show(divisionTask);
        PrintControlDocumentsRegister register = InProcessUi.find(component, PrintControlDocumentsRegister.class);
        List<DocumentWrapper> rows = rows(register);
        assertNotNull(row(rows, sop));
        assertEquals(null, row(rows, other));

        // The register is invalid while nothing is selected. Selecting the SOP row makes it valid
        // and stores a joint from this task to that document.
        assertFalse(register.isValid(() -> { }));
        InProcessUi.find(register, Grid.class).select(row(rows, sop));
        assertTrue(register.isValid(() -> { }));
        assertEquals(sop, jointRepository.findByDivisionTask(divisionTask).get(0).getDocumentWrapper());
    }

    @Test
    public void documentSetUpCreatesDocumentOfTheChosenGroupThatTheRegisterShows() {
        WorkGroup group = group("Группа " + unique);
        DivisionTask divisionTask = task(DivisionType.DOCUMENT_SETUP, "Документ " + unique, process());

        DivisionTaskWrapper wrapper = show(divisionTask);
        // Showing the set-up task is enough to create a document linked to the task, with a name
        // starting "НОВЫЙ ДОКУМЕНТ ОТ ".
        DocumentWrapper created = jointRepository.findByDivisionTask(divisionTask).get(0).getDocumentWrapper();
        assertTrue(created.getRootDocName().startsWith("НОВЫЙ ДОКУМЕНТ ОТ "));

        // without a group the task can not be completed
        wrapper.clickOnCompleteButton();
        assertTrue(ui.getWindows().isEmpty());

        // After the task's single TextField and ComboBox are filled, a window opens. The wrapper
        // under the same id then holds the typed name and the chosen group.
        InProcessUi.find(wrapper, TextField.class).setValue("SOP-" + unique);
        InProcessUi.find(wrapper, ComboBox.class).setValue(group);
        wrapper.clickOnCompleteButton();
        assertFalse(ui.getWindows().isEmpty());

        DocumentWrapper saved = docWrapperRepository.findOne(created.getId());
        assertEquals("SOP-" + unique, saved.getRootDocName());
        assertEquals(group, saved.getWorkGroup());
        PrintControlDocumentsRegister register = new PrintControlDocumentsRegister(docWrapperRepository, jointRepository);
        ui.setContent(register);
        assertNotNull(row(rows(register), saved));
    }

    @Test
    public void versionSetUpGivesTheProcessDocumentAFirstVersionAndNeedsItsDocx() {
        ProcessInstance process = process();
        // No version strings are given, so any version found after show() was created by the task.
        DocumentWrapper wrapper = document(group("СОП " + unique), "SOP-" + unique);
        DivisionTask register = task(DivisionType.DOCUMENT_REGISTER, "Реестр " + unique, process);
        // The version task is expected to act on the document that this joint links to its
        // process.
        DivisionTaskToDocumentWrapperJoint joint = new DivisionTaskToDocumentWrapperJoint();
        joint.setDivisionTask(register);
        joint.setProcessInstance(process);
        joint.setDocumentWrapper(wrapper);
        jointRepository.save(joint);
        DivisionTask versionTask = task(DivisionType.DOCUMENT_VERSION_SETUP, "Версия " + unique, process);

        DivisionTaskWrapper component = show(versionTask);
        List<Document> versions = docRepository.findByDocumentWrapper(wrapper);
        // Showing the task alone creates exactly one version, numbered "1".
        assertEquals(1, versions.size());
        assertEquals("1", versions.get(0).getVersion());

        // no docx uploaded: not complete
        component.clickOnCompleteButton();
        assertTrue(ui.getWindows().isEmpty());

        InProcessUi.find(component, TextField.class).setValue("2");
        Division division = versionTask.getDivision();
        // showFilePath is turned off in the division's properties and the JSON rewritten before
        // saving, so completion no longer needs a docx. The component is then rebuilt from the
        // changed division, and the version text is typed again on the new one.
        division.getPropertiesMap().put(DivisionType.Constants.showFilePath.key, false);
        division.rewriteJson();
        divisionRepository.save(division);
        component = show(versionTask);
        InProcessUi.find(component, TextField.class).setValue("2");
        component.clickOnCompleteButton();
        assertFalse(ui.getWindows().isEmpty());

        // Completion renumbers the existing version to "2" under the same id instead of adding a
        // second one, and the register shows "2".
        assertEquals("2", docRepository.findOne(versions.get(0).getId()).getVersion());
        PrintControlDocumentsRegister registerView = new PrintControlDocumentsRegister(docWrapperRepository, jointRepository);
        ui.setContent(registerView);
        assertEquals("2", row(rows(registerView), wrapper).getDocument().getVersion());
    }

    @Test
    public void reprintRequestShowsInMyTasksOfThePrintAdministratorAndIsAccepted() {
        // The administrator is a MasterUser tied to a print User marked as super admin; the author
        // is a separate print User.
        MasterUser administrator = new MasterUser();
        administrator.setNickName("pc-admin-" + unique);
        masterUserRepository.save(administrator);
        User approver = new User("Print", "Admin " + unique, null, null);
        approver.setMasterUser(administrator);
        approver.setSuperAdmin(true);
        userRepositoryPrint.save(approver);
        User author = userRepositoryPrint.save(new User("Print", "Author " + unique, null, null));
        DocumentWrapper wrapper = document(group("СОП " + unique), "SOP-" + unique, "1");
        // The printed copy refers to the wrapper's only version, "1", and the request carries the
        // same serial.
        PrintedDoc printedDoc = new PrintedDoc();
        printedDoc.setDocument(docRepository.findByDocumentWrapper(wrapper).get(0));
        printedDoc.setSerial("S-" + unique);
        printedDocsRepository.save(printedDoc);
        Request request = new Request();
        request.setPrintedDoc(printedDoc);
        request.setSerial("S-" + unique);
        request.setDescription("испорчен");
        request.setPagesToPrint("1-2");
        request.setCreatedBy(author);
        requestRepository.save(request);

        // The admin UI is closed and a new one opened under the administrator's nick name, so that
        // My tasks is built for that user.
        InProcessUi.close();
        ui = InProcessUi.open(administrator.getNickName());
        MyOpenProcessesAndTasksComponent myTasks = new MyOpenProcessesAndTasksComponent(new HashSet<>(),
                ProcessViewEnum.USER_PROCESSES, administrator, applicationContext);
        ui.setContent(myTasks);
        Tree tree = InProcessUi.find(myTasks, Tree.class);
        assertTrue(tree.containsId(request));
        // The caption joins the root name, the version, the serial and the request id in
        // parentheses. With suffix ab12cd34 and id 57 it reads "SOP-ab12cd34 1 S-ab12cd34 (57)".
        assertEquals("SOP-" + unique + " 1 S-" + unique + " (" + request.getId() + ")", tree.getItemCaption(request));

        // Unlike the specification tests, this click carries a MouseEventDetails object instead of
        // null.
        ItemClickEvent click = new ItemClickEvent(tree, tree.getItem(request), request, null, new MouseEventDetails());
        for (Object listener : tree.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(click);
        }
        // The confirm button is matched through the same I18nSupport lookup of "подтвердить" that
        // produces its caption.
        InProcessUi.findAll(myTasks, Button.class).stream()
                .filter(button -> I18nSupport.i18n_str("подтвердить").equals(button.getCaption()))
                .findFirst().get().click();
        ui.setContent(null);

        // Accepting must mark the request as accepted and reprinted, and record as approver the
        // print User linked to the logged-in MasterUser.
        Request stored = requestRepository.findOne(request.getId());
        assertTrue(stored.isAccepted());
        assertTrue(stored.isReprinted());
        assertEquals(approver, stored.getApprovedBy());
    }
}
