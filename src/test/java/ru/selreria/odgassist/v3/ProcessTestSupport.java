package ru.selreria.odgassist.v3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedHttpSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.spring.internal.UIID;
import com.vaadin.util.CurrentInstance;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.DivisionJoint;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

/**
 * Fixtures of the process tests (users, templates whose blocks go to a role, waiting for the BPM engine) and a
 * Vaadin session and UI on the test thread, so that views can be built and attached in-process.
 */
public final class ProcessTestSupport {

    private ProcessTestSupport() {
    }

    /** A master user with its field user, named {@code nick}. */
    public static MasterUser newMasterUser(String nick) {
        FieldUser fieldUser = newFieldUser(nick);
        MasterUser masterUser = new MasterUser();
        masterUser.setNickName(nick);
        masterUser.setEmail(nick);
        masterUser.setAccessedUser(fieldUser);
        DefaultService.getMasterUserManagementService().save(masterUser);
        // Returned as read back by nick, so the nick must be unique. The email is set to the nick
        // as well.
        return DefaultService.getMasterUserManagementService().getMasterUser(nick);
    }

    public static FieldUser newFieldUser(String name) {
        FieldUser user = new FieldUser();
        user.setName(name);
        DefaultService.getFieldUserManagementService().saveUser(user);
        return user;
    }

    public static Division newDivision(String name, int number) {
        Division division = new Division();
        division.setName(name);
        division.setDivisionNumber(number);
        DefaultService.getDivisionManagementService().addDivision(division);
        return division;
    }

    /** A point of the type added to the block, as the template editor adds it. */
    public static Point addPoint(Division block, String name, PointType type) {
        // Re-read so the point count reflects what is stored. With n points already present, the
        // new point gets x = n and order 2n; for example the third point gets x 2 and order 4.
        Division division = DefaultService.getDivisionManagementService().getDivisionById(block.getId());
        Point point = new Point(division.getPoints().size(), 0, name);
        point.setDivision(division);
        point.setPointType(type);
        point.setOrderInDivision(division.getPoints().size() * 2);
        DefaultService.getPointManagementService().savePoint(point);
        // The point is added to the division's list and the division is updated, so both sides of
        // the link are stored.
        division.getPoints().add(point);
        DefaultService.getDivisionManagementService().updateDivision(division);
        return point;
    }

    /** A template of the blocks, each with a default role that holds the user. */
    public static ProcessTemplate newTemplate(String name, FieldUser user, Division... divisions) {
        // One role, holding the user, is the default role of every block of the template.
        FieldUserRole role = new FieldUserRole();
        role.setName(name);
        role.getUsers().add(user);
        DefaultService.getFieldUserManagementService().save(role);
        ProcessTemplate template = new ProcessTemplate();
        template.setName(name);
        for (Division division : divisions) {
            template.getDivisions().add(division);
            DivisionDefaultRole defaultRole = new DivisionDefaultRole();
            // Only ids are stored in the default role, so every division must already be saved and
            // have an id.
            defaultRole.setDivisionId(division.getId());
            defaultRole.setFieldUserRoleId(role.getId());
            processes().save(defaultRole);
            template.getDefaultRolesForUserSet().add(defaultRole);
        }
        processes().saveProcessTemplate(template);
        return template;
    }

    /** Puts {@code after} behind {@code before} in the template (a stored joint). */
    public static void join(ProcessTemplate template, Division before, Division after) {
        DivisionJoint joint = new DivisionJoint();
        joint.setTask(after);
        joint.getShouldBeCompletedBefore().add(before);
        ApplicationContext context = DefaultService.getApplicationContext();
        // The shared EntityManager can only persist inside a transaction; the TransactionTemplate
        // supplies it. The joint is stored before the template is saved, so the template refers to
        // a stored joint.
        EntityManager entityManager = SharedEntityManagerCreator.createSharedEntityManager(context.getBean(EntityManagerFactory.class));
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
            entityManager.persist(joint);
            return null;
        });
        template.getProcessJoints().add(joint);
        processes().saveProcessTemplate(template);
    }

    /** The open task of a new running one-block process of the user. */
    public static DivisionTask startOneBlockProcess(String name, MasterUser user) {
        Division block = newDivision(name + "-block", 1);
        processes().startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        return awaitOpenTask(user.getAccessedUser(), block);
    }

    /** The user's runnable open task of the block, once the BPM engine has made it. */
    public static DivisionTask awaitOpenTask(FieldUser user, Division division) {
        // Tasks are matched by division id, not by instance, since the task's division is a
        // separately loaded object.
        return await("open task of " + division.getName(), () -> processes().getUserOpenedDivisionTasks(user).stream()
                .filter(task -> division.getId().equals(task.getDivision().getId())).findFirst().orElse(null));
    }

    /** The task opened in My tasks, made the content of the UI, as a click on it there does. */
    public static OrdinaryDivisionTaskComponent openInMyTasks(UI ui, DivisionTask task) {
        MyOpenProcessesAndTasksComponent view = DefaultService.getApplicationContext().getBean(MyOpenProcessesAndTasksComponent.class);
        ui.setContent(view);
        view.clickOnDivisionTask(task);
        // Throws if the click did not put a task component into the view.
        return find(view, OrdinaryDivisionTaskComponent.class).get(0);
    }

    /**
     * Polls every 100 ms for up to 20 s until the supplier returns non-null; null means "not ready
     * yet". A timeout fails with an AssertionError naming what was awaited.
     */
    public static <T> T await(String what, Supplier<T> supplier) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    private static ProcessManagementService processes() {
        return DefaultService.getProcessManagementService();
    }

    /** Vaadin keeps the current instances weakly: the UI id stays referenced here, so a collection does not drop it mid-test. */
    public static final UIID UI_ID = new UIID(1);

    /** A UI of a session logged in as {@code nick}, current on this thread. */
    public static UI openUi(String nick) throws ServiceException {
        VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(UI.class, new Properties()));
        VaadinSession session = new VaadinSession(service) {
            private final ReentrantLock lock = new ReentrantLock();
            // A wrapped MockHttpSession gives code that reads the HTTP session a non-null session.
            private final WrappedSession httpSession = new WrappedHttpSession(new MockHttpSession());

            @Override
            public WrappedSession getSession() {
                return httpSession;
            }

            @Override
            public Lock getLockInstance() {
                return lock;
            }

            // Always true, so lock checks pass on any thread, not only the one that locked in
            // openUi.
            @Override
            public boolean hasLock() {
                return true;
            }
        };
        // The lock is taken before setAttribute, which requires it.
        session.getLockInstance().lock();
        VaadinSession.setCurrent(session);
        session.setAttribute("user", nick);
        UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        ui.setSession(session);
        UI.setCurrent(ui);
        // The UIID current instance decides which UI a UI-scoped bean belongs to; a test can set
        // another UIID to get a bean of another UI.
        CurrentInstance.set(UIID.class, UI_ID);
        return ui;
    }

    /** Detaches the current UI's content (views stop their timers) and clears the thread's Vaadin instances. */
    public static void closeUi() {
        // With no current UI only the thread's Vaadin instances are cleared.
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.setContent(null);
        }
        CurrentInstance.clearAll();
    }

    /** The components of the type under the root (windows of a UI included), depth first. */
    public static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        // The root itself counts when it has the type.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof HasComponents) {
            Iterator<Component> children = ((HasComponents) component).iterator();
            while (children.hasNext()) {
                collect(children.next(), type, found);
            }
        }
    }
}
