/*
 * Modal confirmation dialog for finishing a division task. The constructor builds the prompt and
 * up to three buttons. Both "yes" buttons call confirmComplete, with true or false, then close the
 * window and write an action log entry. confirmComplete reloads the task and an optional mirror
 * task, and either completes the task or only removes the current user from it, depending on the
 * division's finish mode. It then saves, notifies the observer, and for tasks of a process copies
 * matching text results into the linked resource installation. The master user is read from the
 * session in attach, so confirmComplete must run only after the window is attached.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Observer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivisionFinishMode;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.optimaldrive.odg.deviation.domain.CapaState;

import static ru.od.I18nSupport.i18n_str;

/**
 * Окно подтверждения завершения задачи блока
 */
public class FinishDivisionTaskWindow extends Window {
    private static final Logger logger = LoggerFactory.getLogger(FinishDivisionTaskWindow.class);
    /**
     * Called with two null arguments after a confirmation has been saved; when it is null, no one
     * is notified.
     */
    private final Observer completeObserver;
    /**
     * Replaced by a freshly loaded copy inside confirmComplete, so after confirmation it refers to
     * the reloaded entity.
     */
    private DivisionTask divisionTask;
    /**
     * Optional second task completed together with the main one; it is null when the two-argument
     * constructor is used.
     */
    private DivisionTask mirrorDivisionTask;
    /**
     * Set only in attach from the session and null until then; it is passed as the completing user
     * and written to the action log.
     */
    private MasterUser masteruser;

    /**
     * When true, a confirmation also navigates the UI to the "UIMV" view.
     */
    private boolean mobileView;

    public FinishDivisionTaskWindow(DivisionTask divisionTask, Observer completeObserver) {
        this(divisionTask, null, completeObserver);
    }

    @Override
    public void attach() {
        super.attach();
        // Resolved here rather than in the constructor because the window has a session only once
        // it is attached.
        masteruser = GroupedPointPickUpTree.getMasterUser(getSession());
    }

    public FinishDivisionTaskWindow(DivisionTask divisionTask, @Nullable DivisionTask mirrorDivisionTask, Observer completeObserver) {
        super(i18n_str("подтверждение"));
        this.divisionTask = divisionTask;
        this.mirrorDivisionTask = mirrorDivisionTask;
        this.completeObserver = completeObserver;
        Button yes = new Button(i18n_str("да"));
        yes.setStyleName("primary");
        yes.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        Button no = new Button(i18n_str("нет"));
        Button yesWithProblems = new Button(i18n_str("да.с.замечаниями"));
        yesWithProblems.setStyleName("danger");
        HorizontalLayout horizontalLayout = new HorizontalLayout(yes, yesWithProblems, no);
        horizontalLayout.setSpacing(true);
        // Each button gets full width and the same expand ratio, so the three share the row
        // evenly.
        horizontalLayout.forEach(c -> {
            c.setWidth("100%");
            horizontalLayout.setExpandRatio(c, 1.0f);
        });
        String shureString = i18n_str("вы.уверены.что.хотите.подтвердить.выполнение");
        // The warning is appended only when any single assigner may finish and more than one user
        // has access; null users are skipped in the joined list, so users A, null, B give "A, B".
        if (divisionTask != null && divisionTask.getDivision().getDivisionFinishMode() == DivisionFinishMode.ANY_ASSIGNER && divisionTask.getAccessedUsers().size() > 1) {
            shureString += i18n_str("нажимая.кнопку.завершить.вы.завершите.ее.у.всех.пользователеи.в.том.числе") +
                    divisionTask.getAccessedUsers().stream().filter(Objects::nonNull).map(fieldUser -> fieldUser.toString()).collect(Collectors.joining(", "));
        }
        Label shureLabel = new Label(shureString);
        VerticalLayout vl = new VerticalLayout(shureLabel, horizontalLayout);
        vl.setMargin(true);
        vl.setSpacing(true);
        setContent(vl);
        setModal(true);

        no.addClickListener((Button.ClickListener & Serializable) click->{
             close();
        });

        // Order of steps: completion and save run first, then the window closes, then the action
        // is logged; an exception in confirmComplete skips both the close and the log entry.
        yes.addClickListener((Button.ClickListener & Serializable) click->{
            confirmComplete(true);
            close();
            ActionLogger.logger.info("master user {} set division task {} to fully complete",masteruser,divisionTask);
        });

        // Same path as "yes" but records the task's noProblems flag as false.
        yesWithProblems.addClickListener((Button.ClickListener & Serializable) click->{
            confirmComplete(false);
            close();
            ActionLogger.logger.info("master user {} set division task {} to complete with problems",masteruser,divisionTask);
        });

        // The "with problems" button stays visible only when the division requires a double check;
        // a null task also hides it.
        if (divisionTask == null || !divisionTask.getDivision().getDoubleCheckIsObligatory()) {
            yesWithProblems.setVisible(false);
        }

    }

    /**
     * The argument becomes the noProblems flag of the completed task or tasks; with no task the
     * method does nothing.
     */
    public void confirmComplete(boolean b) {
        if (divisionTask != null) {
            if (mirrorDivisionTask != null) {
                // The mirror task is reloaded by id, then completed and flagged before it is
                // saved, independently of the main task's finish mode.
                mirrorDivisionTask = DefaultService.getProcessManagementService().getDivisionTask(mirrorDivisionTask.getId());
                DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(mirrorDivisionTask, masteruser);
                mirrorDivisionTask.setNoProblems(b);
                DefaultService.getProcessManagementService().saveDivisionTask(mirrorDivisionTask);
            }
            divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
            // Full completion happens for ANY_ASSIGNER, or for ALL_ASSIGNED when only one user
            // remains. For ALL_ASSIGNED with three users, only this master user's accessed user is
            // removed, leaving two, and the task stays open.
            if ((divisionTask.getDivision().getDivisionFinishMode() == DivisionFinishMode.ALL_ASSIGNED &&
                    divisionTask.getAccessedUsers().size() == 1) || divisionTask.getDivision().getDivisionFinishMode() == DivisionFinishMode.ANY_ASSIGNER) {
                DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTask, masteruser);
                divisionTask.setNoProblems(b);
            } else {
                divisionTask.getAccessedUsers().remove(masteruser.getAccessedUser());
            }

            // If the first save throws, the error is logged and the same save is repeated once; an
            // exception from the second attempt leaves the method before the notification.
            try {
                logger.info("Завершение задачи" + divisionTask);
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            } catch (Exception e) {
                logger.error("Ошибка завершения задачи", e);
                logger.info("Повторная попытка завершить задачу");
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            }
            // The notification and the observer call also run when only the user was removed and
            // the task itself is still open.
            Notification.show(i18n_str("исполнение.блока.подтверждено"));
            if (completeObserver != null) {
                completeObserver.update(null, null);
            }

            if (mobileView) {
                getUI().getNavigator().navigateTo("UIMV");
            }
            // For CAPA divisions, the process's CAPA state is set to OPEN through
            // MyOpenProcessesAndTasksComponent.
            if(divisionTask.getDivision().getDivisionType() == DivisionType.CAPA){
                MyOpenProcessesAndTasksComponent.changeCapaStateInSurrogate(divisionTask.getProcess(), CapaState.OPEN, false);
            }
            ProcessInstance process = divisionTask.getProcess();
            try {
                if (process != null) {
                    // Each result whose parent point is a TEXT point with tags containing
                    // "internalIdentifier" writes its selected free parameter into the resource
                    // installation found for this process, reloaded by id before saving. With
                    // several matching points, the last one wins.
                    List<DesktopSweepPointV2> taskResults = divisionTask.getTaskResults();
                    for (DesktopSweepPointV2 point : taskResults) {
                        Point parentPoint = point.getParentPoint();
                        String tags = parentPoint.getTags();
                        if (parentPoint.getPointType() == PointType.TEXT && tags != null && tags.contains("internalIdentifier")) {
                            ResourceInstallation byChildProcessInstance = DefaultService.getResourceManagementService().findByChildProcessInstance(process);
                            ResourceInstallation reloadedById = DefaultService.getResourceManagementService().getResourceInstallation(byChildProcessInstance.getId());
                            if (reloadedById != null) {
                                reloadedById.setInternalIdentifier(point.getSelectedFreeParameter());
                                DefaultService.getResourceManagementService().save(reloadedById);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures in this step are only logged; the task was already saved above.
                logger.error("Ошибка установки ВИН для ресурса в процессе с ID " + process.getId(), e);
            }
        }
    }

    /**
     * Must be set before a confirmation for the navigation to take place.
     */
    public void setMobileView(boolean mobileView) {
        this.mobileView = mobileView;
    }
}
