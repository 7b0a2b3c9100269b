/*
 * Shows the lines of one StickerLinesSettings in a grid and lets the user edit, add, reorder and
 * regenerate them. prepareGrid sorts the settings' own line list into the grid, and update()
 * reruns it together with the count label. Grid clicks store the chosen line in
 * selectedStickerLine, which the edit, up and down actions read. Line edits go through
 * StickerLineEdit in a modal window whose close triggers update(). The optional
 * ResourceInstallation enables a button that rebuilds the lines from that installation and saves
 * the whole settings object.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.model.sticker.TextSource;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.controller.StickerSettingsController;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.controller.StickerSettingsInterface;

public class StickerLineBrowse extends BaseBrowse implements BaseBrowseInterface {
    private final Logger logger = LoggerFactory.getLogger(StickerLineBrowse.class);
    private final Button lineUpButton = new Button("Вверх");
    private final Button lineDownButton = new Button("Вниз");
    /**
     * Its getLines() list is reordered, cleared and refilled in place, so any other holder of the
     * same settings object sees those changes at once.
     */
    private StickerLinesSettings stickerLinesSettings;
    /**
     * Optional; when null (single-argument constructor) the update-lines button is never placed in
     * the layout and its handler only refreshes.
     */
    private ResourceInstallation resourceInstallation;
    private final Button updateLinesButton = new Button("Обновить содержимое строк");
    /**
     * Last row clicked in the grid; a click that yields no item id leaves the previous choice in
     * place.
     */
    private StickerLine selectedStickerLine;
    private Window window;
    /**
     * Displays the current size of the line list; refreshed by update().
     */
    private Label elementCountLabel = new Label();

    public StickerLineBrowse(StickerLinesSettings stickerLinesSettings) {
        this.stickerLinesSettings = stickerLinesSettings;
    }

    public StickerLineBrowse(StickerLinesSettings stickerLinesSettings, ResourceInstallation resourceInstallation) {
        this.stickerLinesSettings = stickerLinesSettings;
        this.resourceInstallation = resourceInstallation;
    }

    @Override
    public void prepareGrid() {
        // Sorts a new list ascending by orderInSettings and leaves the settings list itself
        // unsorted. For orders 5 and 2 the comparator gives 5 - 2 = 3 > 0, so the line with 2
        // comes first. Stream sorting is stable, so lines with equal orders keep their position in
        // the settings list. After the reset button sets all orders to 0, the grid therefore shows
        // plain list order.
        List<StickerLine> newLines = stickerLinesSettings.getLines().stream().sorted((o1, o2) -> o1.getOrderInSettings() - o2.getOrderInSettings()).collect(Collectors.toList());
        setGridId("stickerLinesGrid");
        // Maps bean property names to the column headers passed to setUpGrid.
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("prefix", "Название поля в БД");
        columnAndTranslation.put("value", "Значение");
        columnAndTranslation.put("orderInSettings", "Порядковый номер");
        columnAndTranslation.put("name", "Название");
        columnAndTranslation.put("hidden", "Скрыт");
        setUpGrid(StickerLine.class, newLines, columnAndTranslation);
        setColumnOrder("hidden", "prefix","name","orderInSettings","value");
    }

    @Override
    public void showEditorWindow(Object obj) {
        // The cast holds for both callers: the selected row and a fresh StickerLine from the add
        // button.
        StickerLine resourceSticker = (StickerLine) obj;
        Window window = new Window("Редактор");
        window.setModal(true);
        window.center();
        window.setResizable(false);
        // The editor also gets the settings so that on save it can append a new line to the same
        // list this grid reads.
        StickerLineEdit edit = new StickerLineEdit(resourceSticker, stickerLinesSettings);
        edit.setWindow(window);
        Panel contentPanel = new Panel();
        contentPanel.setContent(edit);
        window.setContent(contentPanel);
        UI.getCurrent().addWindow(window);
        // Closing the window by any means, saved or not, refreshes the grid and count. The editor
        // binds its fields unbuffered, so typed edits are already in the line object even when
        // save was not pressed.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> update());
    }

    /**
     * Moves the selected line one place later in the settings' list by swapping it with its
     * neighbour, then rebuilds the grid; nothing is saved here. For example, [A,B,C] with B
     * selected becomes [A,C,B].
     */
    private void downEvent() {
        if (selectedStickerLine == null) {
            Notification.show("Выберите запись");
            return;
        }
        List<StickerLine> stickerLines = stickerLinesSettings.getLines();
        int index = stickerLines.indexOf(selectedStickerLine);
        // The last line has no successor, so it stays where it is.
        if (index == stickerLines.size() - 1) {
            return;
        }
        Collections.swap(stickerLines, index, index + 1);
        prepareGrid();
    }

    /**
     * Mirror of downEvent: swaps the selected line with the one before it, so [A,B,C] with B
     * selected becomes [B,A,C].
     */
    private void upEvent() {
        if (selectedStickerLine == null) {
            Notification.show("Выберите запись");
            return;
        }
        List<StickerLine> stickerLines = stickerLinesSettings.getLines();
        int index = stickerLines.indexOf(selectedStickerLine);
        // The first line cannot move up.
        if (index == 0) {
            return;
        }
        Collections.swap(stickerLines, index, index - 1);
        prepareGrid();
    }

    private void saveEvent() {
        DefaultService.getResourceStickerService().save(stickerLinesSettings);
    }

    @Override
    public void attach() {
        super.attach();
        // Fills the grid and count before the listeners are wired, so data shows as soon as the
        // view is attached.
        update();
        this.setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        this.setMargin(false);
        // A click with a null item id is ignored and keeps the previous selection.
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            if (selectionEvent.getItemId() != null) {
                selectedStickerLine = (StickerLine) selectionEvent.getItemId();
            }
        });
        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedStickerLine != null) {
                showEditorWindow(selectedStickerLine);
            } else {
                Notification.show("Выберите запись из списка");
            }
        });

        // Opens the editor on a blank StickerLine; it joins the list only if the editor's save
        // button is pressed.
        setUpAddButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            showEditorWindow(new StickerLine());
        });

        lineUpButton.setId("lineUpButton");
        lineUpButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            upEvent();
        });
        buttonsLayout.setId("buttonsLayout");
        lineDownButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            downEvent();
        });
        buttonsLayout.addComponent(lineUpButton);
        buttonsLayout.addComponent(lineDownButton);
        // Resets every line's orderInSettings to 0 and saves each line separately. With all orders
        // equal, the stable sort in prepareGrid shows lines in list order, which is the order the
        // up/down buttons change.
        Button dropOrderButton = new Button("Сбросить порядок", (Button.ClickListener & Serializable) clickEvent12 -> {
            for (StickerLine stickerLine : stickerLinesSettings.getLines()) {
                stickerLine.setOrderInSettings(0);
                DefaultService.getResourceStickerService().save(stickerLine);
            }
            update();
        });
        HorizontalLayout dropOrderInSettings = new HorizontalLayout(dropOrderButton, elementCountLabel);

        rootLayout.addComponent(dropOrderInSettings);
        // The update button is added only when there is an installation. This runs before the
        // width loop below, so that button also gets full width.
        if (resourceInstallation != null) {
            buttonsLayout.addComponent(updateLinesButton);
        }
        buttonsLayout.setWidth("100%");
        // Stretches every component currently in buttonsLayout to full width.
        for (int i = 0; i < buttonsLayout.getComponentCount(); i++) {
            buttonsLayout.getComponent(i).setWidth("100%");
        }
        // Rebuilds the lines according to the linked sticker's text source, then saves the
        // settings and refreshes. When no ResourceSticker is linked, nothing is rebuilt but the
        // settings are still saved.
        updateLinesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (resourceInstallation != null) {
                try {
                    if (stickerLinesSettings.getResourceSticker() != null) {
                        TextSource textSource = stickerLinesSettings.getResourceSticker().getTextSource();
                        if (textSource == TextSource.RESOURCE_INSTALLATION) {
                            StickerSettingsInterface controller = new StickerSettingsController();
                            // An empty list gets lines created from scratch; otherwise the
                            // controller updates the existing ones.
                            if (stickerLinesSettings.getLines().isEmpty()) {
                                controller.createLines(stickerLinesSettings, resourceInstallation);
                            } else {
                                controller.updateLines(stickerLinesSettings, resourceInstallation);
                            }
                        } else if (textSource == TextSource.PROCESS) {
                            // XLabel is built over the installation and a new empty Word document.
                            // The resulting lines are read back from the installation only after
                            // convert() has run.
                            XLabel xLabel = new XLabel(resourceInstallation, new XWPFDocument());
                            ResourceTypeDivGroupProperties props = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(
                                    resourceInstallation.getResourceType().getDivGroup()
                            );
                            List<String> formulasToGenerateAdditionalLines;
                            // The full formula list applies only when properties exist for the
                            // installation's division group and a creation process has been
                            // started. Otherwise the list is filtered, and with no properties it
                            // is empty.
                            if (props != null && resourceInstallation.getStartedCreationProcessInstance() != null) {
                                formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines();
                            } else {
                                if (props != null) {
                                    // Drops the exact entry "clear_all_lines" and any formula
                                    // containing "<{"; for example, ["clear_all_lines", "a<{b}",
                                    // "c"] becomes ["c"].
                                    formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines()
                                            .stream()
                                            .filter(string -> !string.equals("clear_all_lines"))
                                            .filter(string -> !string.contains("<{"))
                                            .collect(Collectors.toList());
                                } else {
                                    formulasToGenerateAdditionalLines = new ArrayList<>();
                                }
                            }
                            xLabel.setFormulasToCreateLines(formulasToGenerateAdditionalLines);
                            xLabel.setCodeType(CodeType.QR);
                            xLabel.setDrawStrings(true);
                            xLabel.convert();
                            List<String> lines = resourceInstallation.getLines(false);
                            // Replaces all existing lines. Each new StickerLine gets only its
                            // value set, so earlier names, prefixes and order values are
                            // discarded.
                            stickerLinesSettings.getLines().clear();
                            for (String line : lines) {
                                StickerLine stickerLine = new StickerLine();
                                stickerLine.setValue(line);
                                stickerLinesSettings.getLines().add(stickerLine);
                            }
                        } else if (textSource == TextSource.CUSTOM) {
                        }
                    }
                    // Runs for every text source, including CUSTOM and a missing sticker.
                    DefaultService.getResourceStickerService().save(stickerLinesSettings);
                } catch (Exception exception) {
                    // Any failure, including one from the save above, is logged with an empty
                    // message and swallowed. update() below still runs, so the grid shows whatever
                    // in-memory state the partial work left.
                    logger.error("", exception);

                }
            }
            update();
        });
    }

    /**
     * Refreshes grid and element count together after changes to the line list.
     */
    private void update() {
        prepareGrid();
        updateElementCount();
    }

    private void updateElementCount() {
        elementCountLabel.setValue("Всего элементов: " + stickerLinesSettings.getLines().size());
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
