/*
 * Shows every custom notification in a grid and lets the user add, edit or pick one, opening each
 * in a modal editor window. attach wires the listeners and, for absolute super users only, adds a
 * "Test Run" button and puts the sender settings view in the second split pane. The selected row
 * is kept in a field shared by the edit and test-run buttons. Closing an editor window calls
 * prepareGrid again so the grid shows the stored data.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class CustomNotificationBrowse extends BaseBrowse implements BaseBrowseInterface {

    private final Logger logger = LoggerFactory.getLogger(CustomNotificationBrowse.class);

    /**
     * Set by the grid click listener and read by the edit and test-run buttons; it is not reset
     * when the grid is reloaded, so it can still hold the last clicked row.
     */
    private CustomNotification selectedCustomNotification;

    @Override
    public void attach() {
        super.attach();

        prepareGrid();

        // The intersection cast makes each listener lambda serializable as well as a listener.
        setUpAddButtonListener((Button.ClickListener & Serializable) clickEvent -> showEditorWindow(new CustomNotification()));

        // Adding passes a new blank CustomNotification to the editor, while editing needs a
        // selected row and only shows a hint when there is none.
        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedCustomNotification != null)
                showEditorWindow(selectedCustomNotification);
            else
                Notification.show("Выберите запись из списка");
        });

        // A click whose item id is null leaves the earlier selection in place.
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            if (selectionEvent.getItemId() != null)
                selectedCustomNotification = (CustomNotification) selectionEvent.getItemId();
        });

        MasterUser currentUser = MainView.getMasterUser(getSession());

        Button testRun = new Button("Test Run");
        testRun.setStyleName("danger");
        // Unlike the edit button, test run silently does nothing when no row is selected; the
        // controller is built with true here, whereas the scheduled path builds it with false.
        testRun.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedCustomNotification != null) {
                CustomNotificationController controller = new CustomNotificationController(true);
                controller.setMasterUser(currentUser);
                controller.createNotification(selectedCustomNotification);
            }
        });

        // Super users get the split at 70 percent with the settings view beside the grid; everyone
        // else gets 99 percent, which leaves the second pane almost hidden.
        if (currentUser.getAbsoluteSuperUser()) {
            buttonsLayout.addComponent(testRun);
            SslSenderSettingsView sslSenderSettingsView = new SslSenderSettingsView();
            setSplitPosition(70, Sizeable.Unit.PERCENTAGE);
            setSecondComponent(sslSenderSettingsView);
        }
        else
            setSplitPosition(99, Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public void prepareGrid() {
        List<CustomNotification> allCustomNotifications = DefaultService.getCustomNotificationService().getAllCustomNotifications();

        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", "Название");
        columnAndTranslation.put("status", "Статус");
        columnAndTranslation.put("description", "Краткое описание");

        setUpGrid(CustomNotification.class, allCustomNotifications, columnAndTranslation);
    }

    @Override
    public void showEditorWindow(Object obj) {
        Window editorWindow = new Window("Редактор");
        editorWindow.setModal(true);
        editorWindow.center();

        CustomNotificationEdit
                customNotificationEdit = new CustomNotificationEdit((CustomNotification) obj);

        customNotificationEdit.setWindow(editorWindow);

        Panel contentPanel = new Panel();
        contentPanel.setContent(customNotificationEdit);
        editorWindow.setContent(contentPanel);
        UI.getCurrent().addWindow(editorWindow);

        // Reloading on close refreshes the grid whether the editor saved or not.
        editorWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> prepareGrid());
    }

}
