/*
 * Exercises notification features in-process: VaadinTestSession opens a UI for ADMIN, and the
 * tests move to the notification settings tab and drive its components by caption or id. One test
 * fills the custom notification editor. It checks that hour 25 is refused and that hour 7, minute
 * 30 saves and closes the editor. A second test sends a broadcast and polls until the open UI
 * shows it. A third builds a task-status notification through the controller for a user with an
 * open task, then checks the table in the mail body. Names carry nanoTime suffixes because records
 * persist in the shared context.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.notification.CustomNotificationStatus;
import ru.selreria.odgassist.model.notification.CustomNotificationType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.administrator.broadcast.BroadCastView;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.CustomNotificationBrowse;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.CustomNotificationController;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.CustomNotificationEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Notifications from the superuser's "настройка.оповещения" tab: a custom notification set up in its editor
 * and a message broadcast to every open UI.
 */
public class NotificationTest extends ApplicationTestBase {

    /**
     * Handed to VaadinTestSession to build the UI from the application's beans.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Clicks the menu item under its localized caption, then returns the selected tab of the first
     * TabSheet found in the UI.
     */
    private static Component openNotificationSettings(VaadinTestSession vaadin) {
        ((MainView) vaadin.getUi().getContent()).clickOnItemId(I18nSupport.i18n_str("настройка.оповещения"));
        return vaadin.find(TabSheet.class, t -> true).getSelectedTab();
    }

    /**
     * Matches the exact caption and fails with that caption as the message, so a renamed caption
     * shows which lookup broke.
     */
    private static <T extends Component> T find(Component root, Class<T> type, String caption) {
        T found = VaadinTestSession.find(root, type, c -> caption.equals(c.getCaption()));
        assertNotNull(caption, found);
        return found;
    }

    @Test
    public void customNotificationIsSetUpInTheEditor() {
        // A role with a unique name for the editor's role combo box to select.
        MasterUserRole role = VaadinTestSession.createRole("notified" + System.nanoTime(), null);
        String name = "Остатки " + System.nanoTime();
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            CustomNotificationBrowse browse = VaadinTestSession.find(openNotificationSettings(vaadin), CustomNotificationBrowse.class, b -> true);
            find(browse, Button.class, "Добавить").click();
            // Looked up across the whole session, not under the browse, because the editor is not
            // found inside it.
            CustomNotificationEdit editor = vaadin.find(CustomNotificationEdit.class, e -> true);
            find(editor, TextField.class, "Название").setValue(name);
            find(editor, TextField.class, "Заголовок сообщения").setValue("Остатки ресурсов");
            find(editor, ComboBox.class, "Уведомить пользователей с ролью:").setValue(role);
            find(editor, ComboBox.class, "Тип").setValue(CustomNotificationType.RESOURCES);
            find(editor, ComboBox.class, "Статус").setValue(CustomNotificationStatus.SCHEDULED);
            // Hour 25 lies outside a day. The save must be refused, leaving no notification under
            // this name.
            find(editor, TextField.class, "Час").setValue("25");
            find(editor, Button.class, "Сохранить").click();
            assertTrue("an hour out of range is refused", DefaultService.getCustomNotificationService().getAllCustomNotifications()
                    .stream().noneMatch(n -> name.equals(n.getName())));

            // After the refused save the editor is still open, so the same fields are corrected
            // and saved again.
            find(editor, TextField.class, "Час").setValue("7");
            find(editor, TextField.class, "Минута").setValue("30");
            find(editor, Button.class, "Сохранить").click();
            // A save that succeeds closes the editor.
            assertTrue(vaadin.find(CustomNotificationEdit.class, e -> true) == null);
        }
        // Looked up by its unique name after the Vaadin session is closed, so the check reads
        // stored data.
        CustomNotification saved = DefaultService.getCustomNotificationService().getAllCustomNotifications().stream()
                .filter(n -> name.equals(n.getName())).findFirst().orElse(null);
        assertNotNull(saved);
        assertEquals(role, saved.getRole());
        assertEquals(CustomNotificationType.RESOURCES, saved.getNotificationType());
        assertEquals(CustomNotificationStatus.SCHEDULED, saved.getStatus());
    }

    @Test
    public void broadcastReachesAnOpenUi() throws Exception {
        // The nanoTime suffix stops a broadcast from another run from matching.
        String header = "Работы в 18:00 " + System.nanoTime();
        try (VaadinTestSession vaadin = new VaadinTestSession(context, ADMIN)) {
            BroadCastView broadcast = VaadinTestSession.find(openNotificationSettings(vaadin), BroadCastView.class, b -> true);
            assertNotNull(broadcast);
            // The broadcast fields and buttons are found by id, not caption.
            VaadinTestSession.find(broadcast, TextField.class, f -> "header".equals(f.getId())).setValue(header);
            VaadinTestSession.find(broadcast, TextField.class, f -> "message".equals(f.getId())).setValue("Сохраните работу");
            VaadinTestSession.find(broadcast, Button.class, b -> "send".equals(b.getId())).click();
            // Send first asks for confirmation. The broadcast only goes out after the yes button.
            ConfirmWindow confirm = vaadin.find(ConfirmWindow.class, w -> true);
            VaadinTestSession.find(confirm, Button.class, b -> "confirm_dialog_yes_id".equals(b.getId())).click();
            boolean shown = false;
            // Polls up to 100 times at 50 ms, about 5 seconds. The broadcast reaches the UI
            // through pending access, which runPendingAccess runs on this thread.
            for (int i = 0; i < 100 && !shown; i++) {
                Thread.sleep(50);
                vaadin.runPendingAccess();
                shown = vaadin.notifications().stream().anyMatch(n -> n.startsWith(header));
            }
            // On failure the message lists the notifications that were shown.
            assertTrue(vaadin.notifications().toString(), shown);
        }
    }

    /** A test run of the task-status notification puts the table of the user's open tasks into the mail body. */
    @Test
    public void taskStatusMailCarriesTheTaskTable() {
        String name = "status" + System.nanoTime();
        // Sets up a user with one running one-block process and waits for its open task, so the
        // status mail has a row to list.
        MasterUser user = ProcessTestSupport.newMasterUser(name);
        Division block = ProcessTestSupport.newDivision(name + "-block", 1);
        DefaultService.getProcessManagementService().startNewProcess(ProcessTestSupport.newTemplate(name, user.getAccessedUser(), block), name, user);
        ProcessTestSupport.awaitOpenTask(user.getAccessedUser(), block);
        CustomNotification notification = new CustomNotification();
        notification.setName(name);
        notification.setNotificationType(CustomNotificationType.TASKS_STATUS);
        notification.setRole(VaadinTestSession.createRole(name, null));

        // setMasterUser gives the user whose open tasks go into the body.
        CustomNotificationController controller = new CustomNotificationController(true);
        controller.setMasterUser(user);
        controller.createNotification(notification);
        String body = notification.getMessageText();
        // The body must contain a table, and after the table starts, a paragraph with the block
        // name, e.g. "<p>status123-block</p>".
        assertTrue(body, body.contains("<table") && body.substring(body.indexOf("<table")).contains("<p>" + name + "-block</p>"));
    }
}
