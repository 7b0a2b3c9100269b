/*
 * Builds the header block above a division task: the division name, a row of Complete, Delegate
 * and, on mobile, Back buttons, read-only panels for the division's metadata in order, and a
 * horizontal rule. Everything is built in attach(), where the session, UI and navigator are
 * available. Complete first enforces rules for CAPA selection and user assignment divisions, then
 * opens a finish window. That window's callback completes the extra tasks given at construction,
 * may navigate back and runs the optional complete action. Both Complete and Delegate end by
 * hiding the buttons through the overridden setEnabled.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

public class TopButtonsBlock extends VerticalLayout {

    private final DivisionTask mainDivisionTask;
    /**
     * These three tasks are null when the two-argument constructor is used, and each is handled
     * only when non-null inside the finish and delegate callbacks.
     */
    private final DivisionTask lastClickedDivisionTask;
    private final DivisionTask additionalDivisionTaskToFinish;
    private final DivisionTask infoblockClickedOnThisTurn;
    private final ApplicationContext applicationContext;
    private Label horizontalBar;
    private HorizontalLayout horizontalButtons;
    /**
     * Runs last in the finish callback; it is read when the callback fires, so it can be set any
     * time before then.
     */
    private Runnable completeAction;
    /**
     * Used only by the user assignment check on Complete; while null that check is skipped.
     */
    private List<DivisionTaskView> divisionTaskViews;

    public TopButtonsBlock(DivisionTask mainDivisionTask, DivisionTask lastClickedDivisionTask, DivisionTask additionalDivisionTaskToFinish, DivisionTask infoblockClickedOnThisTurn, ApplicationContext applicationContext) {
        this.mainDivisionTask = mainDivisionTask;
        this.lastClickedDivisionTask = lastClickedDivisionTask;
        this.additionalDivisionTaskToFinish = additionalDivisionTaskToFinish;
        this.infoblockClickedOnThisTurn = infoblockClickedOnThisTurn;
        this.applicationContext = applicationContext;
    }

    /**
     * Builds a block that completes no extra tasks and passes no info block to the delegation
     * window.
     */
    public TopButtonsBlock(DivisionTask mainDivisionTask, ApplicationContext applicationContext) {
        this.mainDivisionTask = mainDivisionTask;
        this.lastClickedDivisionTask = null;
        this.additionalDivisionTaskToFinish = null;
        this.infoblockClickedOnThisTurn = null;
        this.applicationContext = applicationContext;
    }

    @Override
    public void attach() {
        // The parent is attached first so that getSession() and getUI() used below return the
        // attached session and UI.
        super.attach();

        setWidth("100%");
        Button completeButton = new Button("Завершить");
        completeButton.setIcon(FontAwesome.PLAY);
        completeButton.setWidth("100%");

        Button backButton = new Button("Назад");
        backButton.setIcon(VaadinIcons.BACKWARDS);
        backButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            getUI().getNavigator().navigateTo("UIMV");
        });

        Button delegate = new Button("Делегировать");
        delegate.setIcon(VaadinIcons.MALE);

        horizontalButtons = new HorizontalLayout(completeButton, delegate);
        // The session must hold a "mobile_view" attribute; if it is absent, getAttribute returns
        // null and equals throws NullPointerException.
        boolean mobileView = getSession().getAttribute("mobile_view").equals(true);

        if (mobileView) {
            // Places Back between Complete and Delegate.
            horizontalButtons.addComponent(backButton, 1);
        }

        horizontalButtons.setWidth("100%");
        // An equal expand ratio of 1 gives the two or three buttons equal shares of the row.
        horizontalButtons.forEach(b -> {
            b.setWidth("100%");
            horizontalButtons.setExpandRatio(b, 1);
        });
        horizontalButtons.setSpacing(true);

        Label label = new Label(mainDivisionTask.getDivision().getName());
        label.setStyleName("h4");

        addComponent(label);
        addComponent(horizontalButtons);

        setSpacing(true);

        // Sorting a copy leaves the division's own metadata collection untouched.
        List<DivisionMetadata> divisionMetadatas = new ArrayList<>(mainDivisionTask.getDivision().getDivisionMetadatas());
        // The label sits at index 0 and the buttons at 1, so with two metadata entries the panels
        // go to 2 and 3 and the rule to 4.
        int buttonsIndex = getComponentIndex(horizontalButtons) + 1;

        divisionMetadatas.sort(Comparator.comparing(h -> h.getOrder()));

        for (DivisionMetadata divisionMetadata : divisionMetadatas) {
            DivisionMetadataEditor c = new DivisionMetadataEditor();
            c.setDivisionMetadata(divisionMetadata, mainDivisionTask.getDivision());
            c.setViewOnly();
            addComponent(c.getPanel(), buttonsIndex++);
        }

        horizontalBar = new Label("<hr/>", ContentMode.HTML);
        addComponent(horizontalBar, buttonsIndex);

        completeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // A CAPA selection task may finish only when a surrogate adapter exists for it with
            // both a CAPA plan and a CAPA selected; without an application context the check is
            // skipped.
            if (mainDivisionTask.getDivision().getDivisionType() == DivisionType.CAPA_SELECTION && applicationContext != null) {
                // Only the first adapter found for the parent task is checked.
                SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class).findByParentDivisionTask(mainDivisionTask).stream().findFirst().orElse(null);
                if (surrogateCapaPlanAdapter == null || surrogateCapaPlanAdapter.getSelectedCapaPlan() == null || surrogateCapaPlanAdapter.getSelectedCapa() == null) {
                    Notification.show("Невозможно завершить. Необходимо выбрать элемент плана CAPA");
                    return;
                }
            }

            // For user assignment, every child task shown must have at least one accessed user
            // before the task can be finished.
            if (mainDivisionTask.getDivision().getDivisionType() == DivisionType.USER_ASSIGMENT && divisionTaskViews != null) {
                boolean hasNotCompleted = divisionTaskViews.stream()
                        .map(divisionTaskV -> divisionTaskV.getDivisionTask())
                        .anyMatch(a -> a.getAccessedUsers().isEmpty());
                if (hasNotCompleted) {
                    Notification.show("Укажите пользователей для всех задач");
                    return;
                }
            }

            FinishDivisionTaskWindow finishDivisionTaskWindow = new FinishDivisionTaskWindow(mainDivisionTask,
                    (a, b) -> {
                        // Hiding the buttons first stops Complete and Delegate from being clicked
                        // again.
                        setEnabled(false);
                        if (lastClickedDivisionTask != null) {
                            // The last clicked task is completed without being persisted, unlike
                            // the additional task below, which is saved right after completion.
                            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(
                                    lastClickedDivisionTask, GroupedPointPickUpTree.getMasterUser(getSession()));
                        }
                        if (additionalDivisionTaskToFinish != null) {
                            DefaultService.getProcessManagementService()
                                    .completeDivisionTaskWithOutPersist(additionalDivisionTaskToFinish, GroupedPointPickUpTree.getMasterUser(getSession()));
                            DefaultService.getProcessManagementService()
                                    .saveDivisionTask(additionalDivisionTaskToFinish);
                        }
                        // Navigation back to "UIMV" happens only when the session names a current
                        // task.
                        if (getSession().getAttribute("currentTaskId") != null) {
                            getUI().getNavigator().navigateTo("UIMV");
                        }
                        if (completeAction != null)
                            completeAction.run();
                    }
            );

            getUI().addWindow(finishDivisionTaskWindow);

            // The mobile flag is passed to the window after it has been added to the UI.
            if (mobileView) {
                finishDivisionTaskWindow.setMobileView(mobileView);
            }
        });

        delegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());

            DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(masterUser, mainDivisionTask);
            window.setInfoBlock(infoblockClickedOnThisTurn);
            // Closing the delegation window always hides the buttons, whatever the outcome of the
            // delegation.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                setEnabled(false);
                if (!mainDivisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                    setEnabled(false);
                }
            });

            getUI().addWindow(window);
        });
    }

    // Hides the buttons and the separator whatever flag is passed
    @Override
    public void setEnabled(boolean enabled) {
        // Leaves the component's enabled state as it is; both fields are created in attach(), so a
        // call before attach throws NullPointerException.
        horizontalButtons.setVisible(false);
        horizontalBar.setVisible(false);
    }

    public void setCompleteAction(Runnable completeAction) {
        this.completeAction = completeAction;
    }

    public void setDivisionTaskViews(List<DivisionTaskView> divisionTaskViews) {
        // Read at click time, so the list can be supplied after attach.
        this.divisionTaskViews = divisionTaskViews;
    }
}
