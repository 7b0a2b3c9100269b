/*
 * Lists resource stickers in a grid and opens a modal editor for either the selected sticker or a
 * new one. On attach, the grid is loaded from the sticker service. A grid item click records the
 * current selection; the edit button opens that selection or shows a notice when nothing is
 * selected, and the add button opens a blank sticker. Closing the editor window rebuilds the grid
 * from the service, so saved changes appear without a manual refresh.
 */
package ru.selreria.odgassist.v3.view.sticker;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class ResourceStickerBrowse extends BaseBrowse implements BaseBrowseInterface {

    private final Logger logger = LoggerFactory.getLogger(ResourceStickerBrowse.class);

    private List<ResourceSticker> resourceStickerList = new ArrayList<>();

    /**
     * Set only by grid item clicks; prepareGrid does not reset it, so it keeps the last clicked
     * sticker after the grid is rebuilt.
     */
    private ResourceSticker selectedResourceSticker;

    @Override
    public void prepareGrid() {
        resourceStickerList.clear();
        resourceStickerList = DefaultService.getResourceStickerService().findAllStickers();
        setGridId("resourceStickerGrid");
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", "Название");
        columnAndTranslation.put("divGroup", "Группа ресурсов");
        setUpGrid(ResourceSticker.class, resourceStickerList, columnAndTranslation);
        setColumnOrder("name", "divGroup");
        // prepareGrid runs again after every editor close, so dropping header row 1 before
        // building a new GridFilter keeps an extra header row from an earlier run out of the grid.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        GridFilter gridFilter = new GridFilter(grid, getContainer());
        gridFilter.fillingGrid();
    }

    @Override
    public void showEditorWindow(Object object) {
        ResourceSticker resourceSticker = (ResourceSticker) object;
        Window window = new Window("Редактор");
        window.setModal(true);
        window.center();
        window.setResizable(false);
        ResourceStickerEdit resourceStickerEdit = new ResourceStickerEdit(resourceSticker);
        resourceStickerEdit.setWindow(window);
        Panel panel = new Panel();
        panel.setContent(resourceStickerEdit);
        window.setContent(panel);
        UI.getCurrent().addWindow(window);
        // The grid reloads on any close, whether or not the editor saved; the intersection cast
        // makes the lambda Serializable along with the component.
        window.addCloseListener((Window.CloseListener & Serializable) e -> {
            prepareGrid();
        });
    }

    @Override
    public void attach() {
        super.attach();
        prepareGrid();
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        setMargin(false);
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            // Clicks without an item id leave the previous selection unchanged.
            if (event.getItemId() != null) {
                selectedResourceSticker = (ResourceSticker) event.getItemId();
            }
        });
        setUpEditButtonListener((Button.ClickListener & Serializable) e -> {
            if (selectedResourceSticker !=null)
                showEditorWindow(selectedResourceSticker);
            else
                Notification.show("Выберите запись из списка");
        });
        setUpAddButtonListener((Button.ClickListener & Serializable) e -> showEditorWindow(new ResourceSticker()));
    }
}
