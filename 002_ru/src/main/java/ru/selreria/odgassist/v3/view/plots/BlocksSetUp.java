/*
 * Lists the stored plot presets in a grid and shows a PlotPresetSelector editor in the second half
 * of a split panel. Selecting a row reloads that preset by id and opens an editor for it. Clearing
 * the selection removes the editor. The add button opens an empty editor, and the remove button
 * deletes the selected preset and rebuilds the grid. The grid's selection listener and the remove
 * handler share the selectedPlotPreset field, and the listeners are wired in init, which attach
 * calls.
 */
package ru.selreria.odgassist.v3.view.plots;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.BlocksSetUpView;

public class BlocksSetUp extends BlocksSetUpView implements View {

    public static final String VIEW_NAME = "BLOCKS_SETUP";
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(BlocksSetUp.class);
    private PlotPreset selectedPlotPreset;
    /**
     * Replaced by a fresh editor on each add click or row selection. The instance created here is
     * not put into the panel by this class.
     */
    private PlotPresetSelector plotPresetSelector = new PlotPresetSelector();
    private boolean initialized = false;

    public BlocksSetUp() {
        this.setVisible(true);
    }

    public void init() {
        removeButton.setVisible(false);
        // The grid gets its container before the selection listener is added, so the listener only
        // sees rows built from the service's preset list.
        preparePlotPresetGrid();
        setUpPlotPresetGrid();
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DefaultService.getTransactionService().wrapWithTransaction(t -> {
                // A no-argument editor has a null preset and empty lists, so saving from it
                // creates a new preset.
                plotPresetSelector = new PlotPresetSelector();
                horizontalSplitPanel.setSecondComponent(plotPresetSelector);
            });
        });

        removeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedPlotPreset == null) {
                Notification.show("Не выбран элемент для удаления.");
            } else {
                DefaultService.getTransactionService().wrapWithTransaction(t -> {
                    DefaultService.getResultManagementService().remove(selectedPlotPreset);
                    Notification.show("Удалено");
                });
                // Runs after the transaction block, so the grid is rebuilt from a fresh getPresets
                // call and the deleted preset drops out.
                preparePlotPresetGrid();
            }
        });
    }

    private void setUpPlotPresetGrid() {
        plotPresetGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> {
                            DefaultService.getTransactionService().wrapWithTransaction(t -> {
                                // With a BeanItemContainer the selected row id is the bean itself,
                                // which is why the cast to PlotPreset holds. It is null when the
                                // selection is cleared.
                                selectedPlotPreset = (PlotPreset) plotPresetGrid.getSelectedRow();
                                if (selectedPlotPreset != null) {
                                    // The preset is fetched again by id inside the transaction
                                    // rather than reusing the grid's bean, and the editor gets
                                    // that loaded copy.
                                    plotPresetSelector = new PlotPresetSelector(DefaultService.getProcessManagementService().getPlotPresetById(selectedPlotPreset.getId()));
                                    horizontalSplitPanel.setSecondComponent(plotPresetSelector);
                                } else {
                                    horizontalSplitPanel.removeComponent((horizontalSplitPanel.getSecondComponent()));
                                }
                            });
                        }
        );
    }

    private void preparePlotPresetGrid() {
        plotPresetGrid.removeAllColumns();
        BeanItemContainer container = new BeanItemContainer(PlotPreset.class,
                DefaultService.getResultManagementService().getPresets());
        // The property ids are copied first because removing properties while iterating the
        // container's own collection would fail. Only the listed collection and id properties are
        // dropped, and the name column must survive for the header caption below.
        new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
            if (
                    property.equals("plotSettingsBlocks")
                            || property.equals("pointList")
                            || property.equals("processTemplates")
                            || property.equals("id")
            ) {
                container.removeContainerProperty(property);
            }
        });
        plotPresetGrid.setContainerDataSource(container);
        (plotPresetGrid.getColumn("name")).setHeaderCaption("Название");
    }

    private void pickPlotPreset(PlotPreset plotPreset) {
        selectedPlotPreset = plotPreset;

    }

    public PlotPreset getSelectedPlotPreset() {
        return selectedPlotPreset;
    }

    public void setSelectedPlotPreset(PlotPreset selectedPlotPreset) {
        this.selectedPlotPreset = selectedPlotPreset;
    }

    /**
     * Left empty; setup happens in attach instead.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    @Override
    public void attach() {
        super.attach();
        // init runs on the first attach only, so the listeners are added once; later attaches
        // only reload the grid.
        if (!initialized) {
            initialized = true;
            init();
        } else {
            preparePlotPresetGrid();
        }
    }
}
