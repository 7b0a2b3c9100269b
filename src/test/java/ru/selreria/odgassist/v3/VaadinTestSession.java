package ru.selreria.odgassist.v3;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.SessionDestroyEvent;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.spring.internal.UIID;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.mockito.Mockito;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * A Vaadin session and the program's UI (MainUIController, from the Spring context as SpringUIProvider makes it) for
 * the test thread, opened the way a browser request after login opens them: the logged-in user in the security
 * context, the session listeners of MyUIServlet, MainUIController.init with a desktop browser request, then the
 * navigator's first navigation to the default view (MainView). The session lock stays held by the test thread until
 * close(); tasks given to UI.access() run on runPendingAccess().
 */
public class VaadinTestSession implements AutoCloseable {

    /**
     * UI ids count up across every session opened in this JVM, so each one gets a new id starting
     * at 1.
     */
    private static int nextUiId = 1;

    private final VaadinService service;
    private final VaadinSession session;
    private final UI ui;

    public VaadinTestSession(ApplicationContext context, String userName) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userName, null,
                AuthorityUtils.createAuthorityList("ROLE_USER")));
        // Only accessSession and runPendingAccessTasks run real code, so UI.access() queues its
        // tasks and runPendingAccess() runs them. Every other service call gets Mockito's default
        // answer.
        service = Mockito.mock(VaadinService.class);
        Mockito.doCallRealMethod().when(service).accessSession(Mockito.any(), Mockito.any());
        Mockito.doCallRealMethod().when(service).runPendingAccessTasks(Mockito.any());
        WrappedSession wrappedSession = Mockito.mock(WrappedSession.class);
        // Each session gets its own id from the nanosecond clock.
        Mockito.when(wrappedSession.getId()).thenReturn("test-" + System.nanoTime());
        ReentrantLock lock = new ReentrantLock();
        // The overrides make lock(), unlock() and access() all use this one lock, and give the
        // session a wrapped HTTP session without the service.
        session = new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public WrappedSession getSession() {
                return wrappedSession;
            }
        };
        // The session is made current and locked before the init listener and UI creation run,
        // since both work on the current session. The lock stays held until close().
        VaadinSession.setCurrent(session);
        session.lock();

        MockHttpServletRequest httpRequest = new MockHttpServletRequest();
        // doInit reads the page location from v-loc. The User-Agent makes the browser detected as
        // desktop Chrome.
        httpRequest.addParameter("v-loc", "http://localhost:8080/");
        httpRequest.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0");
        VaadinServletRequest request = new VaadinServletRequest(httpRequest, null);
        try {
            new VaadinSessionListener.VaadinSessionInitListener().sessionInit(new SessionInitEvent(service, session, request));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The Spring UI scope keys the MainUIController bean by the current UIID, so it is set
        // only while the bean is fetched. The same id goes to doInit below so the UI and its scope
        // agree.
        int uiId = nextUiId++;
        CurrentInstance.set(UIID.class, new UIID(uiId));
        try {
            ui = context.getBean(MainUIController.class);
        } finally {
            CurrentInstance.set(UIID.class, null);
        }
        // Session and current UI are set before doInit because init and the first navigation use
        // them. The UI joins the session only after init has run.
        ui.setSession(session);
        UI.setCurrent(ui);
        ui.doInit(request, uiId, null);
        session.addUI(ui);
    }

    /**
     * A user as the program's start-up makes its admin: a field user, the master user linked to it (with the role,
     * if given), its print-control and deviation users.
     */
    public static MasterUser createUser(String nickName, String password, MasterUserRole role) {
        FieldUser fieldUser = new FieldUser();
        fieldUser.setName(nickName);
        fieldUser.setPassword(password);
        DefaultService.getFieldUserManagementService().saveUser(fieldUser);
        MasterUser masterUser = new MasterUser(nickName, nickName + "@test.example", nickName, nickName, nickName);
        masterUser.setPassword(password);
        masterUser.setAccessedUser(fieldUser);
        masterUser.setRole(role);
        DefaultService.getMasterUserManagementService().save(masterUser);
        masterUser = DefaultService.getMasterUserManagementService().getMasterUser(nickName);
        User printUser = new User(nickName, nickName, masterUser.getEmail(), nickName);
        printUser.setMasterUser(masterUser);
        DefaultService.getPrintControlService().save(printUser);
        UserForDev userForDev = new UserForDev(nickName, nickName);
        userForDev.setMasterUser(masterUser);
        DefaultService.getMasterUserManagementService().save(userForDev);
        return masterUser;
    }

    public static MasterUserRole createRole(String name, RoleType roleType) {
        MasterUserRole role = new MasterUserRole();
        role.setName(name);
        role.setRoleType(roleType);
        DefaultService.getMasterUserManagementService().save(role);
        return role;
    }

    /**
     * The first component of the type under root (windows of a UI included) that the condition accepts, or null.
     */
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> condition) {
        // Depth first, checking root before its children. Returns the first match in iteration
        // order.
        if (type.isInstance(root) && condition.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                T found = find(child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public <T extends Component> T find(Class<T> type, Predicate<T> condition) {
        return find(ui, type, condition);
    }

    /** Selects the row and clicks it, as a user's click on a grid row does. */
    public static void clickRow(Grid grid, Object itemId) {
        // Selecting first means listeners that read the grid's selection see the clicked row.
        grid.select(itemId);
        ItemClickEvent click = new ItemClickEvent(grid, grid.getContainerDataSource().getItem(itemId), itemId, null, null);
        for (Object listener : grid.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(click);
        }
    }

    /** Captions and descriptions of the notifications shown on the page so far. */
    public List<String> notifications() {
        // The page's list stays null until a notification is shown, so that case gives an empty
        // list.
        List<Notification> shown = (List<Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        List<String> texts = new ArrayList<>();
        if (shown != null) {
            shown.forEach(n -> texts.add(n.getCaption() + " " + n.getDescription()));
        }
        return texts;
    }

    /** The URLs that the page was sent to (Page.setLocation, Page.open) so far. */
    public List<String> openedLocations() {
        List<?> opened = (List<?>) ReflectionTestUtils.getField(ui.getPage(), "openList");
        List<String> urls = new ArrayList<>();
        opened.forEach(o -> urls.add(((ExternalResource) ReflectionTestUtils.getField(o, "resource")).getURL()));
        return urls;
    }

    /** Runs the tasks that UI.access() queued, as the end of a request would. */
    public void runPendingAccess() {
        service.runPendingAccessTasks(session);
    }

    public VaadinSession getSession() {
        return session;
    }

    public UI getUi() {
        return ui;
    }

    @Override
    public void close() {
        try {
            // Clearing the content detaches the current view before the destroy listener runs.
            ui.setContent(null);
            new VaadinSessionListener.VaadinSessionDestroyListener().sessionDestroy(new SessionDestroyEvent(service, session));
        } finally {
            // Runs even if cleanup throws, so the next test on this thread starts with no lock
            // held, no current instances and no authentication.
            session.unlock();
            CurrentInstance.clearAll();
            SecurityContextHolder.clearContext();
        }
    }
}
