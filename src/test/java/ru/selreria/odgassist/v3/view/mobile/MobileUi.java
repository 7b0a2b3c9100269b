/*
 * Builds, on the test thread, a Vaadin session whose service is a Mockito mock, a UI that owns the
 * session, and a navigator that shows each view inside the display layout. The constructor locks
 * the session and makes the session and UI current; close unlocks the session and clears every
 * current instance. Each instance must therefore be closed on the thread that made it before
 * another is opened. Tests register views with view, navigate, and then read navigations, the
 * shown notifications and components found by findAll.
 */
package ru.selreria.odgassist.v3.view.mobile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.Lock;

import com.vaadin.navigator.NavigationStateManager;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.util.CurrentInstance;

import org.mockito.Mockito;

/**
 * A Vaadin session of a logged-in user with a UI and a navigator for the test thread, so that the mobile views can be
 * entered, attached and clicked in-process. Views are registered by name as the navigator of the program would find
 * them; the names navigated to are recorded.
 */
public class MobileUi implements AutoCloseable {

    public final VaadinSession session;
    public final UI ui;
    public final VerticalLayout display = new VerticalLayout();
    /**
     * Names of the views navigated to, appended before each change in order; tests clear it to
     * count from a chosen point.
     */
    public final List<String> navigations = new ArrayList<>();

    public MobileUi(String userNick) {
        VaadinService service = Mockito.mock(VaadinService.class);
        WrappedSession wrappedSession = Mockito.mock(WrappedSession.class);
        ReentrantLock lock = new ReentrantLock();
        // The overrides give the session its own lock and the mocked wrapped session.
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
        VaadinSession.setCurrent(session);
        // Held until close, so code that checks for the session lock finds it held by the test
        // thread.
        session.lock();
        session.setAttribute("user", userNick);
        // init is left empty: no request ever arrives to call it.
        ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        ui.setSession(session);
        UI.setCurrent(ui);
        ui.setContent(display);
        // The navigation state lives in a field rather than in a page URI fragment.
        Navigator navigator = new Navigator(ui, new NavigationStateManager() {
            private String state = "";

            @Override
            public String getState() {
                return state;
            }

            @Override
            public void setState(String state) {
                this.state = state;
            }

            @Override
            public void setNavigator(Navigator navigator) {
            }
        }, new Navigator.ComponentContainerViewDisplay(display));
        navigator.addViewChangeListener(new com.vaadin.navigator.ViewChangeListener() {
            @Override
            public boolean beforeViewChange(ViewChangeEvent event) {
                // getViewName holds the view name without its parameters; returning true lets
                // every change proceed.
                navigations.add(event.getViewName());
                return true;
            }

            @Override
            public void afterViewChange(ViewChangeEvent event) {
            }
        });
        ui.setNavigator(navigator);
    }

    public MobileUi view(String name, View view) {
        ui.getNavigator().addView(name, view);
        return this;
    }

    /** The notifications shown on the page of the UI so far. */
    @SuppressWarnings("unchecked")
    public List<Notification> notifications() {
        try {
            // The notifications sit in a private field of Page, so the field is read by
            // reflection.
            Field field = Page.class.getDeclaredField("notifications");
            field.setAccessible(true);
            List<Notification> shown = (List<Notification>) field.get(ui.getPage());
            // Null is read as nothing shown yet; otherwise the Page's own list is returned, not a
            // copy.
            return shown == null ? new ArrayList<>() : shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All components of the given type under root, depth first. */
    public static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included when it matches, ahead of its descendants.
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

    @Override
    public void close() {
        session.unlock();
        CurrentInstance.clearAll();
    }
}
