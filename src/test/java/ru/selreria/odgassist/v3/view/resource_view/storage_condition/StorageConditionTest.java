/*
 * Opens the storage condition browser in a ResourceUi session as admin and checks that a condition
 * named after every ResourceStorageType value is listed. It then adds one through the editor
 * window and expects the grid to list it without being reopened.
 */
package ru.selreria.odgassist.v3.view.resource_view.storage_condition;

import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.selreria.odgassist.model.resource.ResourceStorageType;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.view.resource_view.ResourceUi;

import static org.junit.Assert.assertTrue;

/**
 * The storage conditions dictionary, seeded at start-up, extended through its editor.
 */
public class StorageConditionTest extends ApplicationTestBase {

    private ResourceUi ui;

    @Before
    public void openUi() {
        ui = ResourceUi.open(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN));
    }

    @After
    public void closeUi() {
        ui.close();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(StorageConditionBrowse browse) {
        // Reads the names straight from the grid's container, so they reflect what the browser
        // shows now.
        return ((java.util.Collection<StorageCondition>) browse.getGrid().getContainerDataSource().getItemIds()).stream()
                .map(StorageCondition::getName).collect(Collectors.toList());
    }

    @Test
    public void seededConditionsAreListedAndANewOneIsAdded() {
        StorageConditionBrowse browse = new StorageConditionBrowse();
        ui.setContent(browse);
        // Each enum value's toString must appear as a name; the value also serves as the failure
        // message.
        for (ResourceStorageType type : ResourceStorageType.values()) {
            assertTrue(type.toString(), names(browse).contains(type.toString()));
        }

        browse.addButton.click();
        Window window = ui.lastWindow();
        // The UUID makes the new name unique across runs.
        String name = "2-8 °C " + UUID.randomUUID();
        ResourceUi.all(window, TextField.class).get(0).setValue(name);
        ResourceUi.button(window, "Сохранить").click();
        // The same browse instance must show the saved condition.
        assertTrue(names(browse).contains(name));
    }
}
