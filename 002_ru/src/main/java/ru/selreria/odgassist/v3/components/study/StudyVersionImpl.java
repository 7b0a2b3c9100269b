/*
 * Edits the newest version of a study programme in a Vaadin form: affected roles, checker role,
 * test divisions, grade and pass points, and pass grade. Saving builds or updates the version's
 * process template and persists the programme. Showing results creates a status row for each
 * unblocked user in an affected role, scores unfinished exam rounds from completed test tasks, and
 * sets next-exam dates. Running the knowledge check then starts one process per user, gives that
 * user one random test division, and gives the grade and pass tasks to the checkers. editStudy
 * must run before the first attach, and showResultsGrid must run before checkKnowledge, because
 * showResultsGrid fills the date fields and enables the run button.
 */
package ru.selreria.odgassist.v3.components.study;

import com.google.common.util.concurrent.AtomicDouble;
import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import od.UIComponents.TreeMode;
import od.UIComponents.WorkGroupTree;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.learning.StudyProgrammProcessAndExam;
import ru.selreria.odgassist.model.learning.StudyProgrammUserStatus;
import ru.selreria.odgassist.model.learning.StudyProgrammVersion;
import ru.selreria.odgassist.model.learning.StudyTestType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.StudyService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorGroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

/**
 * Binds form components declared in StudyVersion to one programme and its newest version, loaded
 * by editStudy; listeners write edits into those entities, and services persist them.
 */
public class StudyVersionImpl extends StudyVersion {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(StudyVersionImpl.class);
    /**
     * Programme reloaded by id in editStudy; role and status listeners read and change it, so it
     * must be set before they fire.
     */
    private StudyProgramm studyProgramm;
    private StudyService studyService;
    /**
     * Version being edited; in editStudy it is the programme's version with the latest creation
     * date.
     */
    private StudyProgrammVersion studyVersion;
    private GroupedPointSelectorLine testDivision;
    private GroupedPointSelectorLine gradePointSelector;
    private GroupedPointSelectorLine resultPointSelector;
    /**
     * Set by showResultsGrid to 14 days after that call; used as the next exam date for new status
     * rows and for failed rounds.
     */
    private Date nextExamDateIfNew;
    /**
     * Set by showResultsGrid to today plus the version's daysBetweenChecks; used for passed rounds
     * and by checkKnowledge, so it stays null until results have been shown.
     */
    private Date correctNextCheck;
    /**
     * Unblocked users whose role equals the checker role, rebuilt on each checkKnowledge call and
     * read by setupDefaultUsers.
     */
    private List<MasterUser> checkers;
    /**
     * gradeDivsion and passDivision are overwritten only when the version has the matching point,
     * so otherwise they keep the value from an earlier setupDefaultUsers call.
     */
    private Division gradeDivsion;
    private Division passDivision;
    private TestCreator testCreator;
    /**
     * Document whose path goes into the metadata of a newly created familiarization division; only
     * read in attach.
     */
    private Document document;
    private WorkGroupTree workGroupTree;
    /**
     * Name that marks the familiarization division; matching uses equals on the division name in
     * save, attach and the creation check.
     */
    private final String studyTitle = "Ознакомление и проверка знаний";
    /**
     * Last Document node clicked in the document picker; its full path is written to the
     * familiarization division only on save.
     */
    private Document selectedDocument;

    /**
     * Accepts a creator and ignores it; checkKnowledge starts processes through the process
     * management service instead.
     */
    @Deprecated
    public void setProcessInstanceCreator(Function<ProcessTemplate, ProcessInstance> processInstanceCreator) {
        //do nothing
    }

    /**
     * Fills the role selectors, wires listeners and hides the unused inputs; entity-dependent work
     * waits for editStudy and attach.
     */
    public StudyVersionImpl() {
        results.setId("results_id");

        // Only roles of type DEPARTMENT are offered, for both the affected roles and the checker
        // role.
        List<MasterUserRole> masterUserRoles = DefaultService.getMasterUserManagementService().getMasterUserRoles().stream()
                .filter(masterUserRole -> masterUserRole.getRoleType() == RoleType.DEPARTMENT).collect(Collectors.toList());
        affectedRoles.addItems(masterUserRoles);
        checkerRole.addItems(masterUserRoles);
        // Writes straight into studyVersion, so it depends on editStudy assigning the version
        // before it sets checkerRole.
        checkerRole.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                studyVersion.setCheckerRole((MasterUserRole) valueChangeEvent.getProperty().getValue())
        );
        studyTestType.addItems(StudyTestType.values());
        studyTestType.setVisible(false);
        showResults.addClickListener((Button.ClickListener & Serializable) clickEvent -> showResultsGrid());
        runKnowledgeCheck.addClickListener((Button.ClickListener & Serializable) clickEvent -> checkKnowledge());
        studyTestType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            StudyTestType studyTestType = (StudyTestType) valueChangeEvent.getProperty().getValue();
            // Every component in the root layout is re-enabled first, so switching away from
            // AUTOMATE undoes the two disables below.
            rootLayout.forEach(component -> component.setEnabled(true));
            if (studyTestType == StudyTestType.AUTOMATE) {
                //automatic logic
                gradePointPlace.setEnabled(false);
                resultPointPlace.setEnabled(false);
            } else if (studyTestType == StudyTestType.HAND) {
            }
        });
        // Adds the selected roles to the programme's set without removing any; saveButtonClick
        // replaces the stored set with the current selection.
        affectedRoles.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            studyProgramm.getAffectedRoles().addAll((Collection<? extends MasterUserRole>) valueChangeEvent.getProperty().getValue());
        });
        studyText.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            studyVersion.setStudyText((String) valueChangeEvent.getProperty().getValue());
        });
        studyText.setVisible(false);
        // setColumns picks the visible properties and setColumnOrder then puts the user first; the
        // header captions need these column ids to exist.
        results.setColumns("currentPassed", "lastExamDate", "lastGrade", "nextExamDate", "masterUser");
        results.setColumnOrder("masterUser", "currentPassed", "lastExamDate", "lastGrade", "nextExamDate");
        results.getColumn("currentPassed").setHeaderCaption("Пройдено");
        results.getColumn("lastExamDate").setHeaderCaption("Последний экзамен");
        results.getColumn("masterUser").setHeaderCaption("Пользователь");
        results.getColumn("lastGrade").setHeaderCaption("Текущая оценка");
        results.getColumn("nextExamDate").setHeaderCaption("Дата следующего");
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveButtonClick());
        testDivisionsGrid.setColumns("name", "divGroup");
        testDivisionsGrid.setVisible(false);
        testDivisionSelectionPlace.setVisible(false);
        checkerRole.setVisible(false);
        daysBetweenChecks.setVisible(false);
        // Stays disabled until showResultsGrid has built the status rows and the date fields that
        // checkKnowledge uses.
        runKnowledgeCheck.setEnabled(false);
    }

    /**
     * Validates the pass grade, then makes or refreshes the process template, stores version
     * settings and roles, links the chosen document, and saves everything.
     */
    private void saveButtonClick() {
        // The pass grade is parsed before anything is saved, so text that is not a number stops
        // the save with a message instead of leaving it half-done.
        Float passGradeValue;
        try {
            // An empty field gives a NumberFormatException and a null value gives a
            // NullPointerException; both stop the save with a warning, so a version loaded with no
            // pass grade must get one typed in.
            passGradeValue = Float.valueOf(passGrade.getValue());
        } catch (NumberFormatException | NullPointerException e) {
            Notification.show("Проходной балл должен быть числом", Notification.Type.WARNING_MESSAGE);
            return;
        }
        // A first save makes a template named after the programme, holding the test divisions plus
        // the divisions of the pass-flag and grade-text points when those exist.
        if (studyVersion.getProcessTemplate() == null) {
            ProcessTemplate processTemplate = new ProcessTemplate();
            processTemplate.setName(studyProgramm.getProgrammName());
            processTemplate.getDivisions().addAll(studyVersion.getTestDivision());
            Point passedFlagPoint = studyVersion.getPassedFlagPoint();
            if (passedFlagPoint != null) {
                processTemplate.getDivisions().add(passedFlagPoint.getDivision());
            }
            Point gradeTextPoint = studyVersion.getGradeTextPoint();
            if (gradeTextPoint != null) {
                processTemplate.getDivisions().add(gradeTextPoint.getDivision());
            }
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            studyVersion.setProcessTemplate(processTemplate);
        } else {
            // When a template exists, its division list is rebuilt from the test divisions alone.
            studyVersion.getProcessTemplate().getDivisions().clear();
            studyVersion.getProcessTemplate().getDivisions().addAll(studyVersion.getTestDivision());
            DefaultService.getProcessManagementService().saveProcessTemplate(studyVersion.getProcessTemplate());
        }
        studyVersion.setCheckerRole((MasterUserRole) checkerRole.getValue());
        // The test type is always stored as AUTOMATE, whatever the hidden selector holds.
        studyVersion.setStudyTestType(StudyTestType.AUTOMATE);
        studyVersion.setPassGrade(passGradeValue);
        // The selection is read before the stored set is cleared; the set is saved empty and then
        // saved again refilled, so the stored roles equal the current selection.
        Collection affectedRolesCollection = (Collection) affectedRoles.getValue();
        studyProgramm.getAffectedRoles().clear();
        DefaultService.getStudyService().save(studyProgramm);
        studyProgramm.getAffectedRoles().addAll(affectedRolesCollection);
        DefaultService.getStudyService().save(studyProgramm);
        // Looks for the familiarization division by title; its document link is updated only if
        // the user picked a document in this session.
        Division division = studyVersion.getTestDivision().stream().
                filter(d -> d.getName().equals(studyTitle))
                .findFirst().orElse(null);
        if (division != null && selectedDocument != null) {
            // Assumes the familiarization division has at least one metadata entry; the first one
            // holds the document path.
            DivisionMetadata metadata = division.getDivisionMetadatas().get(0);
            metadata.setValue(selectedDocument.getFullPath());
            DefaultService.getDivisionManagementService().save(metadata);
            DefaultService.getDivisionManagementService().updateDivision(division);
        }
        DefaultService.getStudyService().save(studyVersion);
        DefaultService.getStudyService().save(studyProgramm);
        Notification.show("Успешно завершено");
    }

    /**
     * Starts an exam round for every status row of the programme, using the newest version by id,
     * and assigns its tasks to the user and the checkers.
     */
    private void checkKnowledge() {
        // The process template only exists after a save, so a round cannot start before one.
        if (studyVersion.getProcessTemplate() == null) {
            Notification.show("Сохраните перед запуском");
            return;
        }
        // Picks the version with the highest id; its checker role, template and test divisions
        // drive every round started here.
        StudyProgrammVersion studyProgrammVersion = studyProgramm.getProgrammVersion().stream()
                .sorted((a, b) -> b.getId().compareTo(a.getId()))
                .findFirst().orElse(null);
        checkers = new ArrayList<>();

        // Only unblocked users whose role equals the version's checker role become checkers; users
        // with no role are skipped before the comparison.
        DefaultService.getMasterUserManagementService().getMasterUsers().stream()
                .filter(masterUser -> !masterUser.isBlocked())
                .filter(mu -> mu.getRole() != null)
                .filter(mu -> mu.getRole().equals(studyProgrammVersion.getCheckerRole()))
                .forEach(a -> checkers.add(a));

        studyProgramm.setCreator(MainView.getMasterUser(getSession()));
        // Each status row gets a new exam record and process instance, even if its previous round
        // is still open.
        studyProgramm.getStudyProgrammUserStatuses().forEach(studyProgrammUserStatus -> {
            StudyProgrammProcessAndExam e = new StudyProgrammProcessAndExam();
            e.setStudyProgrammUserStatus(studyProgrammUserStatus);
            e.setStudyProgrammVersion(studyProgrammVersion);
            e.setMasterUser(studyProgrammUserStatus.getMasterUser());
            ProcessInstance apply = DefaultService.getProcessManagementService().
                    startNewProcess(studyProgrammVersion.getProcessTemplate(), "test",
                            GroupedPointPickUpTree.getMasterUser(getSession()));
            e.setProcessInstance(apply);
            // Uses the date set by the last showResultsGrid call; without that call it is null.
            studyProgrammUserStatus.setNextExamDate(correctNextCheck);
            setupDefaultUsers(apply, studyProgrammVersion, studyProgrammUserStatus.getMasterUser().getAccessedUser());
            DefaultService.getStudyService().save(studyProgrammUserStatus);
            // The exam record is saved before it is added to the status's history, and both are
            // saved again after the link so each side holds the stored state.
            DefaultService.getStudyService().save(e);
            studyProgrammUserStatus.getStudyAndExamHistory().add(e);
            DefaultService.getStudyService().save(studyProgrammUserStatus);
            DefaultService.getStudyService().save(e);
        });
        DefaultService.getStudyService().save(studyProgramm);
    }

    /**
     * Gives one test division's task to the examined user and the grade and pass tasks to the
     * checkers, then sends a start notification for every task of the process.
     */
    private void setupDefaultUsers(ProcessInstance apply, StudyProgrammVersion studyProgrammVersion, FieldUser accessedUser) {
        ArrayList<Division> list = new ArrayList<>(studyProgrammVersion.getTestDivision());
        if (list.isEmpty()) {
            // With no test divisions the user gets a warning and no tasks are assigned or
            // notified; the caller still saves the status and exam record.
            Notification.show("Отсутствуют тесты", Notification.Type.WARNING_MESSAGE);
            return;
        }

        // The shuffle picks a random test division for each user, so users of the same programme
        // may get different tests; tasks of the other test divisions keep their access lists.
        Collections.shuffle(list);

        Division testDivision = list.get(0);
        Point gradeTextPoint = studyProgrammVersion.getGradeTextPoint();
        if (gradeTextPoint != null) {
            gradeDivsion = gradeTextPoint.getDivision();
        }
        Point passedFlagPoint = studyProgrammVersion.getPassedFlagPoint();
        if (passedFlagPoint != null) {
            passDivision = passedFlagPoint.getDivision();
        }
        apply.getTasks().forEach(divisionTask -> {
            // A task matching the chosen test goes only to the examined user; a task in the grade
            // or pass division goes to every current checker, replacing earlier access in both
            // cases.
            if (testDivision.equals(divisionTask.getDivision())) {
                divisionTask.getAccessedUsers().clear();
                divisionTask.getAccessedUsers().add(accessedUser);
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            } else if (divisionTask.getDivision().equals(gradeDivsion) || divisionTask.getDivision().equals(passDivision)) {
                divisionTask.getAccessedUsers().clear();
                checkers.forEach(ch -> divisionTask.getAccessedUsers().add(ch.getAccessedUser()));
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            }
            // Sent for every task of the process, including ones whose access list was left
            // unchanged.
            DefaultService.getNotificationService().taskStart(divisionTask);
        });
    }

    /**
     * Builds or refreshes one status row per relevant user, scores unfinished rounds, shows the
     * grid, and enables the run button if any row exists.
     */
    private void showResultsGrid() {
        Calendar calendar = Calendar.getInstance();
        // Example: run on the 1st, new users get an exam date of the 15th; the calendar is then
        // reset to now so the next offset starts from today too.
        calendar.add(Calendar.DAY_OF_YEAR, 14);
        nextExamDateIfNew = calendar.getTime();
        calendar.setTime(new Date());
        results.setVisible(true);
        // A user is relevant if their main role or any sub-role is in the affected roles; blocked
        // users are then removed and the Set drops duplicate users.
        List<MasterUser> list = DefaultService.getMasterUserManagementService().getMasterUsers().stream()
                .filter(masterUser ->
                        studyProgramm.getAffectedRoles().contains(masterUser.getRole()) || CollectionUtils.containsAny(studyProgramm.getAffectedRoles(), masterUser.getUserSubRolesList())
                ).collect(Collectors.toList());

        Set<MasterUser> allMasterUsers = new HashSet<>(list.stream()
                .filter(masterUser -> !masterUser.isBlocked())
                .collect(Collectors.toList()));
        // Takes daysBetweenChecks from the version with the highest id; example: 30 makes
        // correctNextCheck 30 days from today.
        Integer daysBetweenChecks = studyProgramm.getProgrammVersion().stream()
                .sorted((a, b) -> b.getId().compareTo(a.getId()))
                .findFirst().orElse(null).getDaysBetweenChecks();
        calendar.add(Calendar.DAY_OF_YEAR, daysBetweenChecks);
        correctNextCheck = calendar.getTime();
        HashMap<MasterUser, StudyProgrammUserStatus> studyProgrammUserStatusHashMap = new HashMap<>();
        // Existing rows are keyed by user, so a user who already has a row is not given a second
        // one below.
        studyProgramm.getStudyProgrammUserStatuses().forEach(
                studyProgrammUserStatus -> {
                    StudyProgrammUserStatus status = studyProgrammUserStatusHashMap.put(studyProgrammUserStatus.getMasterUser(), studyProgrammUserStatus);
                }
        );

        //создаем новых сотрудников
        allMasterUsers.forEach(masterUser -> {
            // A new row starts as not passed, with the 14-day date, and is saved before being
            // added to the programme.
            if (!studyProgrammUserStatusHashMap.containsKey(masterUser)) {
                StudyProgrammUserStatus studyProgrammUserStatus = new StudyProgrammUserStatus();
                studyProgrammUserStatus.setMasterUser(masterUser);
                studyProgrammUserStatus.setStudyProgramm(studyProgramm);
                studyProgrammUserStatus.setCurrentPassed(false);
                studyProgrammUserStatus.setNextExamDate(nextExamDateIfNew);
                DefaultService.getStudyService().save(studyProgrammUserStatus);
                studyProgramm.getStudyProgrammUserStatuses().add(studyProgrammUserStatus);
                studyProgrammUserStatusHashMap.put(masterUser, studyProgrammUserStatus);
            }
        });

        // Rows are scored even for users no longer in the affected roles, since the map holds
        // every existing row.
        studyProgrammUserStatusHashMap.values().forEach(studyProgrammUserStatus -> {
            // reversed comparator: picks the round with the highest id
            StudyProgrammProcessAndExam lastRound = studyProgrammUserStatus.getStudyAndExamHistory().stream()
                    .min((a, b) -> b.getId().compareTo(a.getId())).orElse(null);
            if (lastRound != null) {
                checkLastRoundState(lastRound, studyProgrammUserStatus);
            }
        });
        // The grid shows the map's values, so it shows both new rows and existing rows updated by
        // scoring.
        fillGrid(studyProgrammUserStatusHashMap);
        DefaultService.getStudyService().save(studyProgramm);
        if (!studyProgrammUserStatusHashMap.isEmpty()) {
            runKnowledgeCheck.setEnabled(true);
        }
    }

    /**
     * Replaces the grid's data source with a new container each call, so the grid shows exactly
     * the given rows.
     */
    private void fillGrid(HashMap<MasterUser, StudyProgrammUserStatus> studyProgrammUserStatusHashMap) {
        results.setContainerDataSource(new HibernateBeanItemContainer<>(StudyProgrammUserStatus.class, studyProgrammUserStatusHashMap.values()));
    }

    /**
     * Only unfinished rounds are scored; finished rounds keep their stored grade and pass flag.
     */
    private void checkLastRoundState(StudyProgrammProcessAndExam lastRound, StudyProgrammUserStatus studyProgrammUserStatus) {
        if (!lastRound.getFinished()) {
            automateResultCheck(lastRound, studyProgrammUserStatus);
            DefaultService.getStudyService().save(lastRound);
        }
    }

    /**
     * Reads the grade text and pass flag that checkers entered, inside one transaction, and
     * completes the round only when a pass flag result exists.
     */
    private void handResultGet(StudyProgrammProcessAndExam lastRound, StudyProgrammUserStatus studyProgrammUserStatus) {
        DefaultService.getTransactionService().wrapWithTransaction(
                t -> {
                    StudyProgrammVersion studyProgrammVersion = lastRound.getStudyProgrammVersion();
                    Point gradeTextPoint = studyProgrammVersion.getGradeTextPoint();
                    Point passedFlagPoint = studyProgrammVersion.getPassedFlagPoint();
                    // If no task exists for the grade division, an empty DivisionTask stands in,
                    // which gives a null result.
                    DesktopSweepPointV2 resultStoredResult = DefaultService.getProcessManagementService()
                            .findDivisionTaskByDivisionAndProcessInstance(gradeTextPoint.getDivision(), lastRound.getProcessInstance())
                            .stream().findFirst().orElse(new DivisionTask())
                            .getTaskResults().stream().filter(result -> result.getParentPoint().equals(gradeTextPoint))
                            .findFirst().orElse(null);

                    DesktopSweepPointV2 passedStoredResult = DefaultService.getProcessManagementService()
                            .findDivisionTaskByDivisionAndProcessInstance(passedFlagPoint.getDivision(), lastRound.getProcessInstance())
                            .stream().findFirst().orElse(new DivisionTask())
                            .getTaskResults().stream().filter(result -> result.getParentPoint().equals(passedFlagPoint))
                            .findFirst().orElse(null);
                    if (resultStoredResult != null) {
                        lastRound.setGrade(resultStoredResult.getSelectedFreeParameter());
                    }
                    // A stored pass flag ends the round; this branch also reads the grade result,
                    // so both must have been entered.
                    if (passedStoredResult != null) {
                        lastRound.setFinished(true);
                        Boolean flagValue = passedStoredResult.getFlagValue();
                        lastRound.setPassed(flagValue);
                        studyProgrammUserStatus.setCurrentPassed(flagValue);
                        if (flagValue) {
                            processSuccessExam(studyProgrammUserStatus, lastRound, resultStoredResult.getSelectedFreeParameter(), passedStoredResult.getDateValue());
                        } else {
                            processFailedExam(studyProgrammUserStatus, lastRound, resultStoredResult.getSelectedFreeParameter(), passedStoredResult.getDateValue());
                        }
                    }
                }
        );
    }

    /**
     * Scores a round from the first completed task whose division belongs to the version's test
     * divisions; a round with no such task stays open and is checked again on the next results
     * view.
     */
    private void automateResultCheck(StudyProgrammProcessAndExam lastRound, StudyProgrammUserStatus studyProgrammUserStatus) {
        StudyProgrammVersion studyProgrammVersion = lastRound.getStudyProgrammVersion();
        List<Division> testDivisionList = new ArrayList<>(studyProgrammVersion.getTestDivision());
        DivisionTask task = lastRound.getProcessInstance().getTasks().stream()
                .filter(DivisionTask::isComplete)
                .filter(tak -> testDivisionList.contains(tak.getDivision()))
                .findFirst().orElse(null);
        if (task == null){
            return;
        }

        AtomicDouble atomicDouble = new AtomicDouble(0d);
        // Adds the defined value of every selected parameter across all answers; example:
        // selections worth 3, 4 and 2 give 9.0.
        task.getTaskResults().forEach(result -> result.getSelectedParameters()
                .forEach(parameterStringParameters -> atomicDouble.addAndGet(parameterStringParameters.getDefinedValue())));
        // The exam date is the newest fix date among the answers; with no answers it comes from a
        // newly made result object.
        Date date = task.getTaskResults().stream().sorted((a, b) -> b.getFixDate().compareTo(a.getFixDate())).findFirst().orElse(new DesktopSweepPointV2()).getFixDate();
        // The total must be strictly above the pass grade: a total of 9 passes a grade of 8, but a
        // total of 8 does not.
        boolean passed = atomicDouble.get() > studyProgrammVersion.getPassGrade().floatValue();
        lastRound.setFinished(true);
        lastRound.setPassed(passed);
        studyProgrammUserStatus.setCurrentPassed(passed);
        // The stored grade drops the fraction: 8.6 becomes "8".
        String grade = String.valueOf((int) atomicDouble.get());
        if (passed) {
            processSuccessExam(studyProgrammUserStatus, lastRound, grade, date);
        } else {
            processFailedExam(studyProgrammUserStatus, lastRound, grade, date);
        }
        DefaultService.getStudyService().save(studyProgrammUserStatus);
    }

    /**
     * A failed round sets the next exam 14 days after the last results view and records the grade
     * and date.
     */
    private void processFailedExam(StudyProgrammUserStatus studyProgrammUserStatus, StudyProgrammProcessAndExam lastRound, String grade, Date dateValue) {
        studyProgrammUserStatus.setCurrentPassed(false);
        studyProgrammUserStatus.setNextExamDate(nextExamDateIfNew);
        studyProgrammUserStatus.setLastGrade(grade);
        studyProgrammUserStatus.setLastExamDate(dateValue);
    }

    /**
     * A passed round sets the next exam to today plus daysBetweenChecks, both taken from the last
     * results view.
     */
    private void processSuccessExam(StudyProgrammUserStatus studyProgrammUserStatus, StudyProgrammProcessAndExam lastRound, String grade, Date dateValue) {
        studyProgrammUserStatus.setCurrentPassed(true);
        studyProgrammUserStatus.setNextExamDate(correctNextCheck);
        studyProgrammUserStatus.setLastGrade(grade);
        studyProgrammUserStatus.setLastExamDate(dateValue);
    }

    /**
     * The components are built only on the first attach; later reattaches reuse them. They are
     * built only once studyVersion has been set through editStudy.
     */
    @Override
    public void attach() {
        super.attach();
        if (testDivision == null && studyVersion != null) {
            // The test division selector is rooted at the programme's division group, so only that
            // group's divisions are listed.
            testDivision = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIVISION);
            DivGroup programDivGroup = studyVersion.getStudyProgramm().getProgramDivGroup();
            testDivision.setRootGroup(programDivGroup);
            Button createTest = new Button("Создать тест");
            createTest.addClickListener(
                    (Button.ClickListener & Serializable) clickEvent -> {
                        HashSet<GroupedPointSelectorLine.SelectorType> typesToEdit = new HashSet<>();
                        typesToEdit.add(GroupedPointSelectorLine.SelectorType.DIVISION);
                        typesToEdit.add(GroupedPointSelectorLine.SelectorType.POINT);
                        MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
                        // Opens a modal editor at 80% of the window, rooted at the programme's
                        // division group, where both divisions and points can be edited.
                        Window testAdd = new Window("Добавление теста",
                                new EditorGroupedPointPickUpTree(null, null, null, masterUser,
                                        programDivGroup,
                                        typesToEdit, null));
                        testAdd.setModal(true);
                        testAdd.setWidth("80%");
                        testAdd.setHeight("80%");
                        getUI().addWindow(testAdd);
                    }
            );
            testDivision.setWidth("100%");
            addDivsion.addClickListener(
                    (Button.ClickListener & Serializable) clickEvent -> addDivisionToStudyVersion()
            );
            removeDivision.addClickListener(
                    (Button.ClickListener & Serializable) clickEvent -> {
                        // Removes the selected grid row from the version's divisions and redraws
                        // the grid; the change is stored only on the next save.
                        studyVersion.getTestDivision().remove((Division) testDivisionsGrid.getSelectedRow());
                        refreshTestDivisionsGrid();
                    }
            );
            gradePointSelector = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.POINT);
            gradePointSelector.setWidth("100%");
            // Picked points go straight into studyVersion and are persisted by the save button.
            gradePointSelector.addPointPickListener(point -> studyVersion.setGradeTextPoint(point));
            resultPointSelector = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.POINT);
            resultPointSelector.setWidth("100%");
            resultPointSelector.addPointPickListener(point -> studyVersion.setPassedFlagPoint(point));
            // Points already stored are shown here because editStudy skips them while the
            // selectors do not exist yet.
            if (studyVersion.getGradeTextPoint() != null) {
                gradePointSelector.setPoint(studyVersion.getGradeTextPoint());
            }
            if (studyVersion.getPassedFlagPoint() != null) {
                resultPointSelector.setPoint(studyVersion.getPassedFlagPoint());
            }
            addDocument.setVisible(false);
            // A version with no test divisions gets the familiarization division made and saved at
            // once. Its metadata holds the path of the document passed through setDocument; the
            // metadata is saved before it is attached.
            if (studyVersion.getTestDivision().isEmpty()) {
                if (studyVersion.getTestDivision().stream().noneMatch(d -> d.getName().equals(studyTitle))) {
                    Division division = new Division();
                    division.setName(studyTitle);
                    DivisionMetadata metadata = new DivisionMetadata();
                    if (document != null) {
                        metadata.setValue(document.getFullPath());
                    }
                    DefaultService.getDivisionManagementService().save(metadata);
                    division.getDivisionMetadatas().add(metadata);
                    division.setDivGroup(programDivGroup);
                    division.setDivisionType(DivisionType.ORDINARY);
                    DefaultService.getDivisionManagementService().addDivision(division);
                    testCreator = new TestCreator(division);
                    studyVersion.getTestDivision().add(division);
                    refreshTestDivisionsGrid();
                    studyService.save(studyVersion);
                }
            } else {
                // If a non-empty version contains the familiarization division, it is expected to
                // have at least one metadata entry; get fails otherwise.
                Division studyDivision = studyVersion.getTestDivision().stream().filter(d -> d.getName().equals(studyTitle))
                        .findFirst().orElse(null);
                // Empty metadata text or none at all shows the attach button, while a stored path
                // hides it.
                DivisionMetadata metadata = studyDivision == null ? null : studyDivision.getDivisionMetadatas().get(0);
                if (metadata != null) {
                    // offer to attach a document only when none is linked yet
                    if (metadata.getValue() != null) {
                        addDocument.setVisible(metadata.getValue().isEmpty());
                    } else {
                        addDocument.setVisible(true);
                    }
                }
                // The test creator works on the first test division, which may not be the
                // familiarization one.
                testCreator = new TestCreator(
                        studyVersion.getTestDivision().stream().findFirst().orElse(null)
                );
            }

            // Registered inside the first-attach guard, so later reattaches do not add duplicate
            // listeners.
            addDocument.addClickListener(((Button.ClickListener & Serializable) clickEvent -> addDocumentEvent()));

            testCreatorVerticalLayout.addComponent(testCreator);
            runKnowledgeCheck.setEnabled(false);
        }

    }

    /**
     * Opens a document tree in a modal window covering half the screen; clicking a document only
     * records it, and save writes its path.
     */
    private void addDocumentEvent() {
        WorkGroupRepository workGroupRepository = DefaultService.getApplicationContext().getBean(WorkGroupRepository.class);
        DocWrapperRepository docWrapperRepository = DefaultService.getApplicationContext().getBean(DocWrapperRepository.class);
        DocRepository docRepository = DefaultService.getApplicationContext().getBean(DocRepository.class);
        workGroupTree = new WorkGroupTree(workGroupRepository, TreeMode.VERSION, docWrapperRepository, docRepository);
        workGroupTree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            Object itemId = itemClickEvent.getItemId();
            // Clicks on group or folder nodes are ignored, so selectedDocument changes only when
            // an actual document is clicked.
            if (itemId instanceof Document) {
                this.selectedDocument = (Document) itemId;
            }
        });
        Window window = new Window("Добавьте документ для ознакомления");
        window.setModal(true);
        window.setHeight(50, Sizeable.Unit.PERCENTAGE);
        window.setWidth(50, Sizeable.Unit.PERCENTAGE);
        window.center();
        window.setContent(workGroupTree);
        getUI().addWindow(window);
    }

    /**
     * Adds the division chosen in the test creator to the version; without a selection nothing
     * changes, and the change is stored only on save.
     */
    private void addDivisionToStudyVersion() {
        Division division = testCreator.getSelectedDivision();
        if (division == null) {
            return;
        }
        studyVersion.getTestDivision().add(division);
        refreshTestDivisionsGrid();
    }

    /**
     * Rebuilds the division grid from the version's current divisions after each add, remove or
     * load.
     */
    private void refreshTestDivisionsGrid() {
        testDivisionsGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Division.class, studyVersion.getTestDivision()));
    }

    /**
     * Loads a programme for editing; it must run before the first attach, which needs
     * studyVersion.
     */
    public void editStudy(StudyProgramm study) {
        this.studyService = DefaultService.getStudyService();
        // Reloads the programme by id, so later changes act on the stored entity, not the
        // passed-in object.
        this.studyProgramm = studyService.findOneStudyProgramm(study.getId());
        // A programme with no versions gets one made and saved, so a newest version always exists
        // below.
        if (studyProgramm.getProgrammVersion().isEmpty()) {
            StudyProgrammVersion studyVersion = new StudyProgrammVersion();
            studyVersion.setStudyProgramm(studyProgramm);
            studyService.save(studyVersion);
            studyProgramm.getProgrammVersion().add(studyVersion);
            this.studyService.save(studyVersion);
        }
        // The newest version is chosen by creation date, while checkKnowledge and showResultsGrid
        // choose by highest id.
        this.studyVersion = studyProgramm.getProgrammVersion().stream()
                .sorted((a,b) -> b.getCreationDate().compareTo(a.getCreationDate()))
                .findFirst().orElse(null);
        // studyVersion is already assigned here, so the checker role and study text listeners
        // fired by these setValue calls write into this version.
        daysBetweenChecks.setValue(String.valueOf(this.studyVersion.getDaysBetweenChecks()));
        studyText.setValue(this.studyVersion.getStudyText());
        affectedRoles.setValue(new HashSet<>(studyProgramm.getAffectedRoles()));
        studyTestType.setValue(this.studyVersion.getStudyTestType());
        checkerRole.setValue(this.studyVersion.getCheckerRole());
        calculateGrade.addClickListener(
                (Button.ClickListener & Serializable) clickEvent ->
                        passGrade.setValue(String.valueOf(calculatePassGradeFromQuestions()))
        );
        // A missing pass grade shows an empty field, which save rejects until a number is entered.
        passGrade.setValue(this.studyVersion.getPassGrade() == null ? "" : String.valueOf(this.studyVersion.getPassGrade()));
        Point gradeTextPoint = this.studyVersion.getGradeTextPoint();
        // The selectors are created in attach; if it has not built them yet, attach sets the
        // points itself.
        if (gradeTextPoint != null && gradePointSelector != null) {
            gradePointSelector.setPoint(gradeTextPoint);
        }
        Point passedFlagPoint = this.studyVersion.getPassedFlagPoint();
        if (passedFlagPoint != null && resultPointSelector != null) {
            resultPointSelector.setPoint(passedFlagPoint);
        }
        refreshTestDivisionsGrid();
    }


    /**
     * Sums the defined value of every parameter of every point in each test division, then keeps
     * 70%; example: a total of 20 gives about 14.
     */
    public Double calculatePassGradeFromQuestions() {
        Double result = 0d;
        for (Division division : studyVersion.getTestDivision()){
            for (Point point : division.getPoints()){
                for (ParameterStringParameters parameters : point.getParameters()){
                    result += parameters.getDefinedValue();
                }

            }
        }
        // pass grade is 70% of the maximum achievable score
        result = 0.7*result;
        return result;
    }

    /**
     * Only takes effect if called before the first attach, when the familiarization division and
     * its metadata are made.
     */
    public void setDocument(Document document) {
        this.document = document;
    }
}
