package ru.selreria.odgassist.v3;

import com.vaadin.data.Container;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mockito.Mockito;

/**
 * A plain UI in a Vaadin session of its own, current for the test thread, with the given user logged in the way
 * GroupedPointPickUpTree.getMasterUser reads it (session attribute "user"). A component shown in it is attached, so
 * its attach() builds it as on a screen. The session lock stays held by the test thread until close().
 */
public class PlainTestUI implements AutoCloseable {

    private final VaadinSession session;
    private final UI ui = new UI() {
        @Override
        protected void init(VaadinRequest request) {
        }
    };

    public PlainTestUI(String userName) {
        Lock lock = new ReentrantLock();
        // A mocked service supplies no session lock (Mockito returns null), so the session is
        // given its own ReentrantLock.
        session = new VaadinSession(Mockito.mock(VaadinService.class)) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
        VaadinSession.setCurrent(session);
        // The lock must be taken before setAttribute, which checks that the current thread holds
        // the session lock.
        session.lock();
        session.setAttribute("user", userName);
        // The session must be set before UI.setCurrent and before any content is shown, so that
        // setContent attaches the component.
        ui.setSession(session);
        UI.setCurrent(ui);
    }

    public UI getUi() {
        return ui;
    }

    /**
     * Shows the component as the UI's content (attaching it) and gives it back.
     */
    public <T extends Component> T show(T component) {
        ui.setContent(component);
        return component;
    }

    /**
     * The components of the type (and, if given, the caption) inside root, depth first.
     */
    public static <T extends Component> List<T> findAll(Component root, Class<T> type, String caption) {
        List<T> found = new ArrayList<>();
        // A null caption matches any caption; the root itself is checked before its children.
        if (type.isInstance(root) && (caption == null || caption.equals(root.getCaption()))) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (Component child : (HasComponents) root) {
                found.addAll(findAll(child, type, caption));
            }
        }
        return found;
    }

    /**
     * The first of findAll; null if there is none.
     */
    public static <T extends Component> T find(Component root, Class<T> type, String caption) {
        List<T> found = findAll(root, type, caption);
        // Depth-first order, so the outermost match wins.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A click on the item of a table, tree or grid, as the browser reports it.
     */
    public static void clickItem(AbstractComponent component, Object itemId, boolean doubleClick) {
        MouseEventDetails details = new MouseEventDetails();
        details.setButton(MouseEventDetails.MouseButton.LEFT);
        details.setType(doubleClick ? 0x00002 : 0x00001);
        // A Grid is not itself a Container, so its data source supplies the item; a table or tree
        // is cast directly and must be a Container.
        Container container = component instanceof Grid ? ((Grid) component).getContainerDataSource() : (Container) component;
        ItemClickEvent event = new ItemClickEvent(component, container.getItem(itemId), itemId, null, details);
        try {
            // fireEvent is protected in AbstractClientConnector, so it is called by reflection to
            // reach the item click listeners as a client event would. Reflection failures surface
            // as IllegalStateException.
            Method fireEvent = AbstractClientConnector.class.getDeclaredMethod("fireEvent", EventObject.class);
            fireEvent.setAccessible(true);
            fireEvent.invoke(component, event);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Detaching runs in try and unlocking in finally, so a failing detach still frees the lock
        // and clears the thread's current instances for the next test.
        try {
            ui.setContent(null);
        } finally {
            session.unlock();
            CurrentInstance.clearAll();
        }
    }
}
