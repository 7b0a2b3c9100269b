/*
 * Lists the current user's open division tasks in a browse grid and opens the chosen one in a
 * mobile task editor. Setup runs once per instance from attach rather than enter: the user is read
 * from the session, the open tasks are loaded, the grid is built from them, and the edit,
 * selection and back buttons are wired. A grid click stores the task in selectedTask, and the edit
 * button hands that task to a new UserTasksMobileExt registered with the navigator.
 */
package ru.selreria.odgassist.v3.view.mobile.tasks;

import com.vaadin.annotations.Theme;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Sizeable;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;

@SpringView(name = UserTasksBrowseMobileView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class UserTasksBrowseMobileView extends BaseBrowse implements BaseBrowseInterface, View {

    public static final String NAME = "userTasksBrowseMobileView";

    /**
     * Filled in prepareView before prepareGrid runs, which passes it to setUpGrid as the grid's
     * rows.
     */
    private List<DivisionTask> activeTasks;
    private DivisionTask selectedTask;
    /**
     * Set at the very start of prepareView, so later attaches of the same instance skip the setup.
     */
    private boolean attached = false;

    @Override
    public void prepareGrid() {

        setGridId("mobileTasksGrid");

        // Maps the two DivisionTask properties shown as columns to their captions.
        HashMap<String, String> columnsAndTranslation = new HashMap<>();
        columnsAndTranslation.put("division", "Задача");
        columnsAndTranslation.put("process", "Процесс");

        setUpGrid(DivisionTask.class, activeTasks, columnsAndTranslation);
    }

    @Override
    public void showEditorWindow(Object o) {

        // The task comes from selectedTask rather than the argument; the edit listener calls this
        // only after checking that selectedTask is non-null.
        UserTasksMobileExt userTaskEditMobileView = new UserTasksMobileExt(selectedTask);
        // Every call builds a new editor bound to the current task and registers it under the same
        // fixed name before navigating to it.
        String viewName = UserTasksMobileExt.NAME + "data";

        getUI().getNavigator().addView(viewName, userTaskEditMobileView);
        getUI().getNavigator().navigateTo(viewName);
    }

    /**
     * Empty: the view's content is built in attach instead.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    @Override
    public void attach() {
        super.attach();

        // attach runs each time the component is attached to a UI, so the flag keeps the grid and
        // listeners from being set up twice.
        if(!attached){
            prepareView();
        }
    }

    private void prepareView(){

        this.attached = true;

        MasterUser currentUser = MainView.getMasterUser(getSession());

        activeTasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(currentUser.getAccessedUser());

        prepareGrid();

        setSplitPosition(100.0F, Sizeable.Unit.PERCENTAGE);
        setMargin(false);
        setSizeFull();

        // The edit button is recaptioned to open tasks, and the add button is hidden from this
        // list.
        editButton.setCaption("Открыть задачу");
        addButton.setVisible(false);

        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if(selectedTask != null)
                showEditorWindow(selectedTask);
            else{
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
            }
        });

        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent ->
                selectedTask = (DivisionTask) itemClickEvent.getItemId());

        GoBackButton c = new GoBackButton();
        // The back button is inserted directly after the edit button, wherever the edit button
        // sits in buttonsLayout.
        buttonsLayout.addComponent(c, buttonsLayout.getComponentIndex(editButton)+1);

        buttonsLayout.setComponentAlignment(c, Alignment.BOTTOM_RIGHT);

        buttonsLayout.setWidth("100%");
    }
}
