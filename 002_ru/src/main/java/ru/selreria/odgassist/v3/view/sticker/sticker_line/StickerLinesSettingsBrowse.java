/*
 * Lists the StickerLinesSettings loaded from the sticker service in a filterable grid and opens
 * StickerLinesSettingsEdit for the selected entry or a new one. prepareGrid reloads the list from
 * the service on attach and again whenever an editor window closes, so saved edits and additions
 * appear afterwards. A grid click stores the chosen settings, which the edit button needs before
 * it opens anything.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class StickerLinesSettingsBrowse extends BaseBrowse implements BaseBrowseInterface {
    /**
     * Replaced, not refilled, by each prepareGrid call.
     */
    private List<StickerLinesSettings> stickerLinesSettings = new ArrayList<>();
    private StickerLinesSettings selectedStickerLinesSettings;

    @Override
    public void prepareGrid() {
        // Empties the previous list object before the field is pointed at the freshly loaded one.
        stickerLinesSettings.clear();
        stickerLinesSettings = DefaultService.getResourceStickerService().findAllStickerLinesSettings();
        setGridId("stickerLinesSettingsGrid");
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", "Название");
        columnAndTranslation.put("divGroup","Группа");
        columnAndTranslation.put("resourceType","Тип ресурса");
        setUpGrid(StickerLinesSettings.class, stickerLinesSettings, columnAndTranslation);
        setColumnOrder("name","divGroup","resourceType");
        // Removes the header row at index 1 when there is more than one, before a new GridFilter
        // fills the grid again on this refresh.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        GridFilter filter = new GridFilter(grid, getContainer());
        filter.fillingGrid();
    }

    @Override
    public void showEditorWindow(Object obj) {
        // The cast holds for both callers: the selected row and a new StickerLinesSettings from
        // the add button.
        StickerLinesSettings stickerLinesSettings = (StickerLinesSettings) obj;
        Window window = new Window("Редактор");
        window.setModal(true);
        window.center();
        window.setResizable(false);
        StickerLinesSettingsEdit stickerLinesSettingsEdit = new StickerLinesSettingsEdit(stickerLinesSettings);
        stickerLinesSettingsEdit.setWindow(window);
        Panel contentPanel = new Panel();
        contentPanel.setContent(stickerLinesSettingsEdit);
        window.setContent(contentPanel);
        UI.getCurrent().addWindow(window);
        // Any close reloads all settings, so a newly saved entry appears in the list.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> prepareGrid());
    }

    @Override
    public void attach() {
        super.attach();
        prepareGrid();
        this.setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        this.setMargin(false);
        // Clicks without an item id keep the previous selection.
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            if (selectionEvent.getItemId() != null) {
                selectedStickerLinesSettings = (StickerLinesSettings) selectionEvent.getItemId();
            }
        });
        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedStickerLinesSettings != null) {
                showEditorWindow(selectedStickerLinesSettings);
            } else {
                Notification.show("Выберите запись из списка");
            }
        });

        setUpAddButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            // The new settings object is persisted only if the editor's save button is pressed.
            showEditorWindow(new StickerLinesSettings());
        });
    }
}
