package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedHttpSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.springframework.mock.web.MockHttpSession;

/**
 * A Vaadin session and UI bound to the test thread, so editor views can be built, attached and
 * clicked in-process, plus lookups of components in the UI and its windows.
 */
public final class EditorUiSupport {

    private EditorUiSupport() {
    }

    /**
     * Opens a locked session holding the given user name (as MainUIController stores it) and an
     * empty UI, both current for this thread.
     */
    public static UI openUi(String userName) throws Exception {
        // The servlet is never given a servlet configuration, so the service name is supplied here
        // rather than taken from the servlet.
        VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(EditorUiSupport.class, new Properties())) {
            @Override
            public String getServiceName() {
                return "test";
            }
        };
        Lock lock = new ReentrantLock();
        WrappedSession httpSession = new WrappedHttpSession(new MockHttpSession());
        VaadinSession session = new VaadinSession(service) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }

            @Override
            public WrappedSession getSession() {
                return httpSession;
            }
        };
        // The lock is taken before setAttribute, which expects the session lock to be held. It
        // stays held until closeUi().
        lock.lock();
        VaadinSession.setCurrent(session);
        session.setAttribute("user", userName);
        UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        // doInit is never called, so the UI id is written directly. The init method does nothing.
        Field uiId = UI.class.getDeclaredField("uiId");
        uiId.setAccessible(true);
        uiId.setInt(ui, 1);
        ui.setSession(session);
        UI.setCurrent(ui);
        return ui;
    }

    /**
     * This only unlocks if the session opened by openUi is still current on this thread. With no
     * current session it just clears the UI.
     */
    public static void closeUi() {
        UI.setCurrent(null);
        VaadinSession session = VaadinSession.getCurrent();
        VaadinSession.setCurrent(null);
        if (session != null) {
            ((ReentrantLock) session.getLockInstance()).unlock();
        }
    }

    /**
     * All components under the root (windows of a UI included), depth first.
     */
    public static List<Component> all(Component root) {
        List<Component> found = new ArrayList<>();
        collect(root, found);
        if (root instanceof UI) {
            ((UI) root).getWindows().forEach(window -> collect(window, found));
        }
        return found;
    }

    private static void collect(Component component, List<Component> found) {
        // Skips components already collected, such as a window reached both through the UI's
        // children and getWindows().
        if (found.contains(component)) {
            return;
        }
        found.add(component);
        if (component instanceof HasComponents) {
            for (Component child : (HasComponents) component) {
                collect(child, found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> condition) {
        for (Component component : all(root)) {
            if (type.isInstance(component) && condition.test((T) component)) {
                return (T) component;
            }
        }
        // Unlike a null result, a missing match fails the test here.
        throw new AssertionError("No " + type.getSimpleName() + " found that matches");
    }

    public static <T extends Component> T byId(Component root, Class<T> type, String id) {
        return find(root, type, c -> id.equals(c.getId()));
    }

    public static <T extends Component> T byCaption(Component root, Class<T> type, String caption) {
        return find(root, type, c -> caption.equals(c.getCaption()));
    }

    /**
     * What a user's click on a tree item does: the tree's item click listeners receive the event.
     */
    public static void clickItem(Tree tree, Object itemId) {
        // Non-null mouse details let listeners read button and modifier state without a null
        // check.
        ItemClickEvent event = new ItemClickEvent(tree, tree.getItem(itemId), itemId, null, new MouseEventDetails());
        for (Object listener : tree.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(event);
        }
    }

    /**
     * What a user's click on a grid row does: the grid's item click listeners receive the event.
     */
    public static void clickGridItem(Grid grid, Object itemId) {
        // Unlike a real click, the row is not selected first.
        ItemClickEvent event = new ItemClickEvent(grid, grid.getContainerDataSource().getItem(itemId), itemId, null, new MouseEventDetails());
        for (Object listener : grid.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(event);
        }
    }
}
