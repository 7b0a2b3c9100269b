/*
 * Lists the process instances created by the current master user in a tree and assigns field users
 * to a clicked instance. A click stores the instance, gathers its template's divisions and their
 * potential users, and puts a new FieldUserAssignmentView beside the tree, passing this view as
 * its FieldUserAssignable. Through that interface getAllPotentialUsers supplies the users on
 * offer. setUsers saves the chosen set for every division of the instance and of its child
 * instances, then hands their tasks to MessageObtainer when an application context was given. The
 * current user comes from predefinedUser if set, otherwise from the session's "user" attribute.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;

public class MultipleTaskAssignmentView extends CustomComponent implements View, FieldUserAssignable {

    private final HorizontalLayout rootLayout = new HorizontalLayout();
    private final Set<FieldUser> potentialUsers = new HashSet<>();
    private final Tree tree = new Tree();
    private final Panel treePanel = new Panel();

    private ProcessInstance processInstance;
    private FieldUserAssignmentView fieldUserAssignmentView;

    private Set<Division> processDivisions;

    private MasterUser currentUser;
    private ApplicationContext applicationContext;

    /**
     * When set before attach, this user replaces the lookup by the session's user name.
     */
    private MasterUser predefinedUser;

    public MultipleTaskAssignmentView() {
        setCompositionRoot(rootLayout);
        rootLayout.setSpacing(true);
        rootLayout.setMargin(true);
        rootLayout.setSizeFull();
        treePanel.setContent(tree);
        treePanel.setSizeFull();
        tree.setSizeFull();
    }

    /**
     * Removes any earlier assignment view, so only one is shown, and builds a new one for the
     * clicked instance.
     */
    public void clickOnProcessInstance(ProcessInstance instance) {
        processInstance = instance;
        fillUsers();
        if (fieldUserAssignmentView != null) {
            rootLayout.removeComponent(fieldUserAssignmentView);
        }
        fieldUserAssignmentView = new FieldUserAssignmentView(this);
        rootLayout.addComponent(fieldUserAssignmentView);
        rootLayout.setExpandRatio(fieldUserAssignmentView, 0.5f);
    }

    private void fillUsers() {
        rootLayout.addComponent(new Label("Enter test"));
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
        ProcessTemplate template = processInstance.getTemplate();
        // Kept for setUsers, which reads this field and processInstance; calling setUsers before
        // any instance was clicked would fail on them.
        processDivisions = template.getDivisions();
        processDivisions.forEach(e -> potentialUsers.addAll(processManagementService.getPotentialUsersForProcess(processInstance, e)));
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    @Override
    public void attach() {
        super.attach();
        // String.valueOf turns a missing attribute into the text "null", which is then looked up
        // as a user name.
        String username = String.valueOf(getSession().getAttribute("user"));
        if (predefinedUser == null) {
            currentUser = DefaultService.getMasterUserManagementService().getMasterUser(username);
        } else {
            currentUser = predefinedUser;
        }
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
        // Each instance is added as a leaf, so the tree shows no expand control for it.
        processManagementService.getUserCreatedInstances(currentUser).forEach((e) -> {
            tree.addItem(e);
            tree.setChildrenAllowed(e, false);
        });
        processManagementService.getUserCreatedInstances(currentUser).stream().sorted((a, b) -> (int) (b.getId() - a.getId())).forEach(tree::addItem);
        // The intersection cast makes the lambda Serializable, so the listener can be stored with
        // the session.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> clickOnProcessInstance((ProcessInstance) event.getItemId()));
    }

    @Override
    public Set<FieldUser> getAlreadyAddedUsers() {
        // Always a new empty set: no users are reported as already added.
        return new HashSet<FieldUser>();
    }

    @Override
    public Set<FieldUser> getAllPotentialUsers() {
        List<FieldUser> controllableUsers = new ArrayList<FieldUser>();
        // The assignment view is attached, and asks for users, before attach() sets currentUser.
        if (currentUser == null && getSession() != null) {
            currentUser = predefinedUser != null ? predefinedUser
                    : DefaultService.getMasterUserManagementService().getMasterUser(String.valueOf(getSession().getAttribute("user")));
        }
        // A regular user gets only the users they control. An absolute superuser gets the accessed
        // user of every unblocked master user. A null user gets none.
        if ((currentUser != null) && (!currentUser.getAbsoluteSuperUser())) {
            fillList(controllableUsers);
        } else if (currentUser != null) {
            controllableUsers = (List) DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(Objects::nonNull).filter(a -> !a.isBlocked()).map(MasterUser::getAccessedUser).filter(Objects::nonNull).collect(Collectors.toList());
        }
        // Copying into a set drops duplicates, e.g. the same accessed user behind two master
        // users.
        return new HashSet<>(controllableUsers);
    }

    private void fillList(List<FieldUser> controllableUsers) {
        if (currentUser == null) {
            currentUser = MainView.getMasterUser(getSession());
        }
        // Adds the current user's controllable field users to the caller's list in place.
        controllableUsers.addAll(DefaultService.getFieldUserManagementService().getControllableUsers(currentUser));
    }

    /**
     * The same user set is saved for each division of the instance's template and then for each
     * division of every child instance's own template.
     */
    @Override
    public void setUsers(Set<FieldUser> users) {
        MessageObtainer messageObtainer = null;
        if (applicationContext != null) {
            messageObtainer = this.applicationContext.getBean(MessageObtainer.class);
        }
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
        processDivisions.forEach(e -> processManagementService.saveUsersForProcess(processInstance, e, users));
        // Re-reads the instance by id after saving, so the child instances and tasks used below
        // come from the stored state and not from the object held since the click.
        processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());
        processInstance.getChildInstances().forEach(childProcess -> {
            childProcess.getTemplate().getDivisions().forEach(division -> {
                processManagementService.saveUsersForProcess(childProcess, division, users);
            });
        });
        // Without an application context the users are still saved, but no task is delegated.
        if (messageObtainer != null) {
            for (DivisionTask divisionTask : processInstance.getAssignedUsers()) {
                messageObtainer.delegateDivisionTask(divisionTask);
            }
            for (ProcessInstance instance : processInstance.getChildInstances()) {
                for (DivisionTask divisionTask : instance.getTasks()) {
                    messageObtainer.delegateDivisionTask(divisionTask);
                }
            }
        }
    }

    /**
     * Must be called before setUsers for the saved tasks to be delegated.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setPredefinedUser(MasterUser predefinedUser) {
        this.predefinedUser = predefinedUser;
    }
}
