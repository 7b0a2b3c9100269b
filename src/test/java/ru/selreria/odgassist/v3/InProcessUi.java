package ru.selreria.odgassist.v3;

import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * A Vaadin session and UI bound to the test thread, so that views can be built and attached in-process.
 */
public final class InProcessUi {

    private InProcessUi() {
    }

    /** Opens a session of the given user (by nick) with a UI; content set on the UI gets attached. */
    public static UI open(String userNick) {
        // The session reports its lock as always held, and lock and unlock do nothing. Component
        // code that checks for the session lock therefore passes on the test thread, although no
        // request ever takes the lock.
        VaadinSession session = new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }

            @Override
            public void lock() {
            }

            @Override
            public void unlock() {
            }
        };
        // The session is made current before the attribute is set and before the UI is built, so
        // code that reads VaadinSession.getCurrent() during setup sees this session.
        VaadinSession.setCurrent(session);
        session.setAttribute("user", userNick);
        UI ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        // Binding the UI to the session is what makes content set on the UI count as attached.
        ui.setSession(session);
        UI.setCurrent(ui);
        return ui;
    }

    public static void close() {
        // Both thread-locals are cleared so a later test on the same thread cannot pick up this UI
        // or session.
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
    }

    /** The first component of the given class in the tree under root (root included), or null. */
    public static <T> T find(Component root, Class<T> type) {
        List<T> found = findAll(root, type);
        // Returns null when nothing in the tree matches.
        return found.isEmpty() ? null : found.get(0);
    }

    /** All components of the given class in the tree under root (root included), depth first. */
    public static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: the root comes before its children, so find returns the topmost match.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }
}
