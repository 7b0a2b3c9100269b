/*
 * A UI-scoped Vaadin view that lists the FMECA ratings of one division task in a grid and opens an
 * editor window to add or change them. Callers first call setDivisionTask, which finds the task's
 * risk analysis or creates and saves an FMEA one filled with the task's existing ratings. They
 * then call addMenuPoint, whose first call runs init to build the grid and menu and adds the Add
 * item. Editing, by menu or by double-click, opens FMECARatingEditor in a window; on close, a
 * rating that has an id is linked to the risk analysis and the grid is reloaded. setViewOnlyMode
 * and setEnabled need init to have run, because they use the menu bar.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;
import com.vaadin.ui.renderers.Renderer;
import com.vaadin.ui.renderers.TextRenderer;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.editors.FMECARatingEditor;
import ru.od.deviation_control.services.editors.WindowForEditors;
import ru.od.deviation_control.services.grids.CommonGrid;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.FMECARating;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyze;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyzeType;

@UIScope
@SpringComponent
public class FMECARatingView extends VerticalLayout implements View {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final FMECARatingService fmecaRatingService;
    private final FMECARatingEditor fmecaRatingEditor;
    private DivisionTask divisionTask;
    /**
     * The last grid row clicked; it is cleared whenever an editor window closes, so Edit needs a
     * fresh click.
     */
    private FMECARating selectedFMECA;

    private final CommonGrid grid = new CommonGrid();

    /**
     * Guards addMenuPoint so that init and the Add item run only once per instance.
     */
    private boolean addMenuItemForFrapper = false;
    private WindowForEditors window;
    private VerticalLayout mainLayout;
    private MenuBar menuBar;
    private MenuBar.MenuItem mainItem;
    /**
     * The risk analysis found or created in setDivisionTask; while it is null, the grid falls back
     * to ratings looked up directly by task.
     */
    private RiskAnalyze risk;

    /**
     * Passed to the editor each time a window opens; defaults to false.
     */
    private boolean viewOnlyMode;

    @Autowired
    public FMECARatingView(final FMECARatingService fmecaRatingService, final FMECARatingEditor fmecaRatingEditor) {
        this.fmecaRatingService = fmecaRatingService;
        this.fmecaRatingEditor = fmecaRatingEditor;
    }

    /**
     * Columns are set up before the layout, because setUpLayotsForView already loads data into the
     * grid.
     */
    public void init(){
        setUpGridsForFMECA();
        
        setUpLayotsForView();

    }

    private void setUpLayotsForView() {
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        menuBar = new MenuBar();
        HorizontalLayout buttons = new HorizontalLayout(menuBar);
        mainItem = menuBar.addItem("Действия", null, null);
        // Edit acts on selectedFMECA, which only a grid click sets.
        mainItem.addItem("Редактировать", FontAwesome.EDIT,i -> editFMECA());


        HorizontalLayout gridLayout = new HorizontalLayout(grid);
        gridLayout.setExpandRatio(grid,1);
        gridLayout.setSizeFull();

        mainLayout.addComponents(buttons, gridLayout);
        mainLayout.setExpandRatio(gridLayout, 1);
        // Loads the data once the grid is placed and sizes the grid's height to the row count.
        updateListForFMECA();
        setSizeFull();
        addComponent(mainLayout);
    }

    private void setUpGridsForFMECA() {
        grid.setSizeFull();
        grid.setFMECARartingGrid();
        setUpGirdClickListeners();
        // Gives every column a TextRenderer, so each cell shows as plain text whatever renderer
        // setFMECARartingGrid chose.
        for (Grid.Column nameOfcolumn : grid.getColumns()) {
            nameOfcolumn.setRenderer(new TextRenderer());
        }
    }


    private void setUpGirdClickListeners() {
        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            // Any click, single or double, updates the selection; a double-click also opens the
            // editor.
            selectedFMECA = (FMECARating) e.getItemId();
            if (e.isDoubleClick()) {
                editFMECA();
            }
        });
    }

    private void editFMECA() {
        if(selectedFMECA == null){
            Notification.show("Выберите рейтинг");
            return;
        }
        setUpFmecaWindow(selectedFMECA);
    }

    private void setUpFmecaWindow(FMECARating fmecaRating) {
        // Edit mode is switched on while the rating is loaded into the editor, then replaced by
        // this view's current mode.
        fmecaRatingEditor.setViewOnlyMode(false);
        fmecaRatingEditor.editFMECARaiting(fmecaRating);
        fmecaRatingEditor.setViewOnlyMode(viewOnlyMode);
        // Looked up again here rather than read from the risk field, and captured by the close
        // listener below.
        RiskAnalyze riskByDivisionTask = fmecaRatingService.findRiskByDivisionTask(divisionTask);
        VerticalLayout content = new VerticalLayout(fmecaRatingEditor);

        content.setWidth("100%");
        Panel componentForWindow = new Panel(content);
        componentForWindow.setSizeFull();
        window = new WindowForEditors(componentForWindow);
        // On close, link a saved rating to the task's risk analysis and refresh the grid
        window.getWindow().addCloseListener((Window.CloseListener & Serializable) e -> {
            if (riskByDivisionTask != null) {
                // A rating that still has no id, such as a new one from addNewFMECA that was never
                // saved, is not linked.
                if (fmecaRating.getId() != null) {
                    // The contains check stops an edited rating from being added twice; the
                    // analysis is saved whether or not it was added.
                    if(!riskByDivisionTask.getFmecaElements().contains(fmecaRating))
                    riskByDivisionTask.getFmecaElements().add(fmecaRating);
                    fmecaRatingService.save(riskByDivisionTask);
                }
            }
            // Runs on every close, saved or not, and clears the selection afterwards.
            updateListForFMECA();
            selectedFMECA = null;
        });
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
      // With a null task, risk keeps its previous value and no lookup is made.
      if(divisionTask != null){
          risk = fmecaRatingService.findRiskByDivisionTask(divisionTask);
          if(risk == null){
              // A new analysis has type FMEA and starts with every rating already stored for the
              // task, so older ratings stay visible once the grid reads from the analysis.
              risk = new RiskAnalyze();
              risk.setDivisionTask(divisionTask);
              risk.setRiskAnalyzeType(RiskAnalyzeType.FMEA);
              risk.getFmecaElements()
                      .addAll(fmecaRatingService
                              .findByDivisionTask(divisionTask));
              fmecaRatingService.save(risk);
          }
      }
    }

    public void updateListForFMECA() {
        // Three sources: ratings by task when there is no analysis, a fresh reload of the analysis
        // when a task is set, or the cached risk's list otherwise.
        if (risk == null) {
            grid.setContainerDataSource(new BeanItemContainer(FMECARating.class, fmecaRatingService.findByDivisionTask(divisionTask)));
        }else {
            if(divisionTask != null){
                grid.setContainerDataSource(new BeanItemContainer(FMECARating.class, fmecaRatingService.findRiskByDivisionTask(divisionTask).getFmecaElements()));
            }else {
                grid.setContainerDataSource(new BeanItemContainer(FMECARating.class, risk.getFmecaElements()));
            }
        }
        int count = grid.getContainerDataSource().getItemIds().size();
        // The height fits the rows plus two more at 40 pixels each; for example, 3 ratings give (3
        // + 2) * 40 = 200 pixels, and an empty list gives 80.
        int height = (count + 2) * 40;
        grid.setHeight(height, Sizeable.Unit.PIXELS);
    }

    public void addMenuPoint() {
        if(!addMenuItemForFrapper){
            init();
            // Added after init, because init creates mainItem.
            mainItem.addItem("Добавить", FontAwesome.PLUS,i -> addNewFMECA());
            addMenuItemForFrapper = true;
        }
        
    }

    private void addNewFMECA() {
        FMECARating fmecaRating = new FMECARating();
        // Without a task, the new rating is opened with no task set.
        if(divisionTask != null){
            fmecaRating.setDivisionTask(divisionTask);
        }
        setUpFmecaWindow(fmecaRating);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super; the flag is inverted and applied only as view-only mode.
        setViewOnlyMode(!enabled);
    }

    public VerticalLayout getMainLayout() {
        return mainLayout;
    }

    public void setViewOnlyMode(boolean viewOnlyMode) {
        this.viewOnlyMode = viewOnlyMode;
        // menuBar is created in init, so this needs addMenuPoint to have built the layout first.
        menuBar.setEnabled(!viewOnlyMode);
    }

}
