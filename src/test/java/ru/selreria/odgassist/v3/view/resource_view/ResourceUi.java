package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * A Vaadin session and UI on the test thread, logged in as the given user, so that views can be
 * built, attached and clicked in-process.
 */
public class ResourceUi extends UI {

    /**
     * The session hands out this lock as its own, so holding it makes the session's lock checks
     * pass on the test thread without a running service.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    protected void init(VaadinRequest request) {
    }

    public static ResourceUi open(MasterUser user) {
        ResourceUi ui = new ResourceUi();
        // A session with no service behind it; only the lock methods are overridden.
        VaadinSession session = new VaadinSession(null) {
            @Override
            public Lock getLockInstance() {
                return ui.lock;
            }

            @Override
            public boolean hasLock() {
                return ui.lock.isHeldByCurrentThread();
            }
        };
        // Taken before setAttribute below, which expects the session lock to be held by the
        // current thread, and held until close so views can be changed and clicked.
        ui.lock.lock();
        VaadinSession.setCurrent(session);
        session.setAttribute("user", user.getNickName());
        session.setAttribute("user_id", user.getId());
        ui.setSession(session);
        UI.setCurrent(ui);
        return ui;
    }

    /**
     * Must run on the thread that called open, once per open: ReentrantLock.unlock throws
     * IllegalMonitorStateException on any other thread.
     */
    public void close() {
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
        lock.unlock();
    }

    /** The component with the id under the root, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Component root, String id) {
        // Depth-first with the root checked before its children, so the first match in layout
        // order wins. A component without an id never matches, but id itself must not be null.
        if (id.equals(root.getId())) {
            return (T) root;
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                T found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All components of the class under the root, in layout order. */
    public static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends Component> void collect(Component root, Class<T> type, List<T> found) {
        // The root itself is included when it has the type, so a Button root is in its own result.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                collect(child, type, found);
            }
        }
    }

    /** The button with the caption under the root. */
    public static Button button(Component root, String caption) {
        // Fails with the caption rather than returning null; on duplicate captions the first in
        // layout order is taken.
        return all(root, Button.class).stream().filter(b -> caption.equals(b.getCaption())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + caption));
    }

    /** The last window opened on this UI. */
    public Window lastWindow() {
        // Copied because getWindows gives a collection with no index. "Last" means last in that
        // collection's iteration order, and null when no window is open.
        List<Window> windows = new ArrayList<>(getWindows());
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }
}
