/*
 * Drives the study screens in an in-process Vaadin UI that is opened as ADMIN before each test and
 * closed after it. A common path saves a new group, shows the study control, passes the group to
 * its selector by reflection and adds a course. It then opens that course into a version window.
 * Helpers find buttons and text fields by exact caption or input prompt, and fill the question
 * editor so that only the answer "4" scores a point. Tests check grid contents and then reload the
 * programme, version, question or task through DefaultService to check what was stored.
 */
package ru.selreria.odgassist.v3.study;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.learning.StudyProgrammUserStatus;
import ru.selreria.odgassist.model.learning.StudyProgrammVersion;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivGroupRepository;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.InProcessUi;
import ru.selreria.odgassist.v3.ProcessTestSupport;
import ru.selreria.odgassist.v3.VaadinTestSession;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.study.StudyControlImpl;
import ru.selreria.odgassist.v3.components.study.StudyVersionImpl;
import ru.selreria.odgassist.v3.components.study.TestCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Study programmes (courses) of a group and their versions.
 */
public class StudyTest extends ApplicationTestBase {

    /**
     * Persists the new group before it is picked, so the study control gets a stored group rather
     * than a transient one.
     */
    @Autowired
    private DivGroupRepository divGroupRepository;

    /**
     * Set by openUi before each test; tests put views into it and read its windows, which hold the
     * version and question dialogs.
     */
    private UI ui;
    /**
     * Eight-character random suffix added to group, course, role, user and question names, so
     * filters and equality checks match only this test's rows; JUnit 4 builds a new instance per
     * test method, so each test gets its own suffix.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void openUi() {
        // Runs before every test so each test starts with a UI logged in as ADMIN.
        ui = InProcessUi.open(ADMIN);
    }

    @After
    public void closeUi() {
        // Runs after every test, including failed ones, pairing each open with a close.
        InProcessUi.close();
    }

    /**
     * Takes the first Button under root whose caption equals the text exactly; a button without a
     * caption never matches, and get() throws NoSuchElementException when nothing matches, failing
     * the test at that point.
     */
    private static Button button(Component root, String caption) {
        return InProcessUi.findAll(root, Button.class).stream()
                .filter(button -> caption.equals(button.getCaption())).findFirst().get();
    }

    /**
     * Matches either the caption or the input prompt, so a field labelled only by its prompt is
     * still found; if several fields share the text, the first one found wins.
     */
    private static TextField field(Component root, String captionOrPrompt) {
        return InProcessUi.findAll(root, TextField.class).stream()
                .filter(field -> captionOrPrompt.equals(field.getCaption()) || captionOrPrompt.equals(field.getInputPrompt()))
                .findFirst().get();
    }

    /** A course added in the study control to a new group picked in the selector's tree. */
    private StudyControlImpl courseInNewGroup() throws Exception {
        // The group gets the suffix in its name and is saved before the control is built, so it
        // already has a stored identity when picked.
        DivGroup group = new DivGroup();
        group.setName("Обучение " + unique);
        divGroupRepository.save(group);
        StudyControlImpl studyControl = new StudyControlImpl();
        ui.setContent(studyControl);
        // Calls the selector's groupPicked handler directly instead of clicking its tree;
        // getDeclaredMethod finds only a method declared on GroupedPointSelectorLine itself that
        // takes exactly one DivGroup, and setAccessible(true) lets the call work whatever its
        // access modifier.
        Method groupPicked = GroupedPointSelectorLine.class.getDeclaredMethod("groupPicked", DivGroup.class);
        groupPicked.setAccessible(true);
        groupPicked.invoke(InProcessUi.find(studyControl, GroupedPointSelectorLine.class), group);
        // The course name carries the suffix so the first test can compare it with the name of the
        // stored programme.
        field(studyControl, "Название курса").setValue("Курс " + unique);
        button(studyControl, "Добавить").click();
        return studyControl;
    }

    /**
     * Selects the first course of the first Grid, clicks the open button and takes the content of
     * the first open window; the cast fails if that window is not the version editor.
     */
    private StudyVersionImpl openFirstCourse(StudyControlImpl studyControl) {
        Grid courses = InProcessUi.find(studyControl, Grid.class);
        // iterator().next() throws NoSuchElementException when the course grid is empty.
        courses.select(courses.getContainerDataSource().getItemIds().iterator().next());
        button(studyControl, "Открыть").click();
        return (StudyVersionImpl) ui.getWindows().iterator().next().getContent();
    }

    /** Fills the question editor with "2+2" and the answers, "4" scoring 1, and saves it. */
    private void askTwoPlusTwo(Component editor, String... answers) {
        // The question name carries the suffix so tests can find the saved question among the
        // listed points by name.
        field(editor, "Вопрос").setValue("2+2 " + unique);
        for (String answer : answers) {
            // Each answer is typed, given its points and added before the next one; for answers
            // "3", "4", "5" this adds 3 with 0, 4 with 1 and 5 with 0 points.
            field(editor, "Ответ").setValue(answer);
            field(editor, "Баллы за ответ").setValue("4".equals(answer) ? "1" : "0");
            button(editor, "Добавить ответ").click();
        }
        // Saved only after all answers are added, so the stored question holds every answer.
        button(editor, "Сохранить вопрос").click();
    }

    @Test
    public void courseIsAddedToItsGroupAndItsVersionIsOpenedSavedAndItsResultsShown() throws Exception {
        // The role name carries the suffix so it can be picked by name in the version's role
        // selector.
        MasterUserRole role = VaadinTestSession.createRole("Лаборатория " + unique, RoleType.DEPARTMENT);
        // Only this user has the new role, so the results grid is expected to hold exactly one row
        // for them.
        MasterUser learner = VaadinTestSession.createUser("learner" + unique, "pw", role);
        StudyControlImpl studyControl = courseInNewGroup();

        Grid courses = InProcessUi.find(studyControl, Grid.class);
        // The group is new, so after one add the grid holds exactly one course.
        assertEquals(1, courses.getContainerDataSource().size());
        StudyProgramm course = (StudyProgramm) courses.getContainerDataSource().getItemIds().iterator().next();
        assertEquals("Курс " + unique, course.getProgrammName());

        StudyVersionImpl version = openFirstCourse(studyControl);
        // a new version starts with the familiarization block
        Grid testDivisions = InProcessUi.findAll(version, Grid.class).stream()
                .filter(grid -> grid.getContainerDataSource().size() == 1).findFirst().get();
        assertNotNull(testDivisions);

        TwinColSelect roles = InProcessUi.find(version, TwinColSelect.class);
        // Replaces the selection with the single role whose name matches; get() fails if the
        // selector does not offer it.
        roles.setValue(Collections.singleton(roles.getItemIds().stream()
                .filter(r -> role.getName().equals(((MasterUserRole) r).getName())).findFirst().get()));
        // The pass grade is typed as text "5" and read back later as the float 5.
        field(version, "Проходной балл").setValue("5");
        button(version, "Сохранить").click();

        // the results list the learners of the course's roles, each with the date of the next check
        button(version, "Показать результаты").click();
        // The version shows several grids, so the results grid is told apart by its id.
        Grid results = InProcessUi.findAll(version, Grid.class).stream()
                .filter(grid -> "results_id".equals(grid.getId())).findFirst().get();
        assertEquals(1, results.getContainerDataSource().size());
        StudyProgrammUserStatus status = (StudyProgrammUserStatus) results.getContainerDataSource().getIdByIndex(0);
        assertEquals(learner.getId(), status.getMasterUser().getId());
        assertNotNull(status.getNextExamDate());

        // Reloads the programme through the service so the checks cover stored data, not the UI's
        // objects.
        StudyProgramm stored = DefaultService.getStudyService().findOneStudyProgramm(course.getId());
        assertEquals(1, stored.getProgrammVersion().size());
        StudyProgrammVersion storedVersion = stored.getProgrammVersion().get(0);
        // A delta of 0 requires an exact match with 5.
        assertEquals(5f, storedVersion.getPassGrade(), 0f);
        assertNotNull(storedVersion.getProcessTemplate());
    }

    /** A question made in the test creator is stored with the answers added to it and listed by that creator, even when another one was opened since. */
    @Test
    public void questionIsStoredWithItsAnswers() {
        Division test = new Division();
        test.setName("Тест " + unique);
        // The block is stored before a creator is built for it.
        DefaultService.getDivisionManagementService().addDivision(test);
        TestCreator creator = new TestCreator(test);
        ui.setContent(creator);
        // A second creator for the same block is built but never shown; the question saved next
        // must still show up in the first creator's list.
        new TestCreator(test);
        button(creator, "Создать вопрос").click();
        // The question editor is read as the content of the first open window.
        askTwoPlusTwo(ui.getWindows().iterator().next().getContent(), "3", "4", "5");

        // Picks the grid captioned "Вопросы" and, in it, the point whose name is the question's.
        Point question = (Point) InProcessUi.findAll(creator, Grid.class).stream().filter(grid -> "Вопросы".equals(grid.getCaption()))
                .findFirst().get().getContainerDataSource().getItemIds().stream()
                .filter(item -> ("2+2 " + unique).equals(((Point) item).getName())).findFirst().get();
        // Reads the answers back from the stored point as "name:definedValue", sorted so the
        // stored order does not matter; the typed "1" comes back as "1.0", giving "4:1.0".
        assertEquals(Arrays.asList("3:0.0", "4:1.0", "5:0.0"), DefaultService.getPointManagementService().getPointById(question.getId())
                .getParameters().stream().map(a -> a.getName() + ":" + a.getDefinedValue()).sorted().collect(Collectors.toList()));
    }

    /** The test creator lists the questions of its own block only, not those of other new blocks. */
    @Test
    public void testCreatorListsOnlyItsBlocksQuestions() {
        Division other = new Division();
        other.setName("Другой " + unique);
        DefaultService.getDivisionManagementService().addDivision(other);
        Point foreign = new Point();
        foreign.setName("чужой " + unique);
        // The foreign point is attached to the other block, saved, and then the block is updated,
        // so the other block stores a question of its own.
        other.addPoint(foreign);
        DefaultService.getPointManagementService().savePoint(foreign);
        DefaultService.getDivisionManagementService().updateDivision(other);
        Division test = new Division();
        test.setName("Тест " + unique);
        DefaultService.getDivisionManagementService().addDivision(test);
        TestCreator creator = new TestCreator(test);
        ui.setContent(creator);
        // Fills the list for the creator's own block, which has no points, so the grid must be
        // empty even though another block has one.
        creator.fillQuestionsBlock(test);
        assertEquals(0, InProcessUi.findAll(creator, Grid.class).stream().filter(grid -> "Вопросы".equals(grid.getCaption()))
                .findFirst().get().getContainerDataSource().size());
    }

    /** A new course version is saved as opened, without typing a pass grade. */
    @Test
    public void newVersionIsSavedWithoutTypingAPassGrade() throws Exception {
        StudyControlImpl studyControl = courseInNewGroup();
        StudyVersionImpl version = openFirstCourse(studyControl);
        // Saves without touching the pass-grade field; the check below needs the stored version to
        // carry a process template.
        button(version, "Сохранить").click();
        Grid courses = InProcessUi.find(studyControl, Grid.class);
        StudyProgramm course = (StudyProgramm) courses.getContainerDataSource().getItemIds().iterator().next();
        assertNotNull(DefaultService.getStudyService().findOneStudyProgramm(course.getId()).getProgrammVersion().get(0).getProcessTemplate());
    }

    /** The learner answers the question of the course's knowledge check; the reopened course shows the grade. */
    @Test
    public void knowledgeCheckAnsweredByTheLearnerShowsItsGrade() throws Exception {
        MasterUserRole role = VaadinTestSession.createRole("Лаборатория " + unique, RoleType.DEPARTMENT);
        MasterUser learner = VaadinTestSession.createUser("learner" + unique, "pw", role);
        StudyControlImpl studyControl = courseInNewGroup();
        StudyVersionImpl version = openFirstCourse(studyControl);
        TestCreator creator = InProcessUi.find(version, TestCreator.class);
        button(creator, "Создать вопрос").click();
        // The version window is also open, so the question editor is the window whose content is
        // not the version.
        askTwoPlusTwo(ui.getWindows().stream().filter(w -> w.getContent() != version).findFirst().get().getContent(), "3", "4");
        TwinColSelect roles = InProcessUi.find(version, TwinColSelect.class);
        roles.setValue(Collections.singleton(roles.getItemIds().stream()
                .filter(r -> role.getName().equals(((MasterUserRole) r).getName())).findFirst().get()));
        // Pass grade 0.5, so one question answered correctly, worth 1 point, reaches it.
        field(version, "Проходной балл").setValue("0.5");
        button(version, "Сохранить").click();
        button(version, "Показать результаты").click();
        // Starting the knowledge check is expected to create a task for the learner on the
        // version's test block, which is awaited below.
        button(version, "Запустить проверку знаний").click();

        Grid courses = InProcessUi.find(studyControl, Grid.class);
        StudyProgramm course = (StudyProgramm) courses.getContainerDataSource().getItemIds().iterator().next();
        StudyProgrammVersion stored = DefaultService.getStudyService().findOneStudyProgramm(course.getId()).getProgrammVersion().get(0);
        Division test = stored.getTestDivision().get(0);
        // Waits until the learner has an open task on the test block.
        DivisionTask task = ProcessTestSupport.awaitOpenTask(learner.getAccessedUser(), test);
        // the question made in the test creator is one of the test block's points, which its task shows
        Point question = DefaultService.getDivisionManagementService().getDivisionById(test.getId()).getPoints().get(0);
        DesktopSweepPointV2 answer = new DesktopSweepPointV2();
        answer.setParentPoint(question);
        answer.setFixDate(new Date());
        // Selects the answer "4", the only one worth a point; get() fails if the stored question
        // lacks it.
        answer.getSelectedParameters().add(question.getParameters().stream().filter(p -> "4".equals(p.getName())).findFirst().get());
        // The result is saved before it is added to the freshly loaded task, and the completed
        // task is then stored by a separate save call.
        DefaultService.getResultManagementService().saveResult(answer);
        DivisionTask reloaded = DefaultService.getProcessManagementService().getDivisionTask(task.getId());
        reloaded.getTaskResults().add(answer);
        DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(reloaded, learner);
        DefaultService.getProcessManagementService().saveDivisionTask(reloaded);

        // Removes the first open window before reopening, so openFirstCourse, which takes the
        // first window, reads the new version editor.
        ui.removeWindow(ui.getWindows().iterator().next());
        StudyVersionImpl reopened = openFirstCourse(studyControl);
        button(reopened, "Показать результаты").click();
        StudyProgrammUserStatus status = (StudyProgrammUserStatus) InProcessUi.findAll(reopened, Grid.class).stream()
                .filter(grid -> "results_id".equals(grid.getId())).findFirst().get().getContainerDataSource().getIdByIndex(0);
        // The one answer scored 1, so the last grade is the string "1" and, against the pass grade
        // 0.5, the learner has passed.
        assertEquals("1", status.getLastGrade());
        assertEquals(true, status.getCurrentPassed());
    }
}
