/*
 * Shows the corrections of a deviation or of a process instance in a grid, with a menu to add,
 * edit, view and mark corrections complete. Construction finds or creates the CorrectionPlan for
 * the given process instance, then init builds the grid, the menu bar with a download button, and
 * the row click listener. selectDeviation and updateGrid reload the grid: by process instance when
 * no deviation is selected, otherwise by deviation. Editing and viewing open a modal window with a
 * CorrectionsEditor bean fetched from the Spring context. When that window closes, the grid
 * reloads, and in edit mode a saved correction is added to the plan.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.for_tab_view.GridDownloadButtonPreparator;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.CorrectionPlan;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * One instance per Vaadin UI, so its selection and plan state are shared by everything in that UI
 * that injects it.
 */
@UIScope
@SpringComponent

public class CorrectionsGrid extends VerticalLayout implements View {
    /**
     * The plan tied to processInstance; corrections saved through the edit window are added to its
     * list.
     */
    private CorrectionPlan plan;
    private UserForDev userForDev;
    private final DeviationService deviationService;
    private Window window;
    private final CorrectionService correctionService;
    private final UserService userService;
    private Deviation selectedDeviation;
    /**
     * Set on every row click, and read by the menu commands, which do nothing or show a notice
     * while it is null.
     */
    private Correction selectedCorrection;
    private MenuBar.MenuItem mainItem;
    private Grid correctionGrid = new Grid();
    private final ApplicationContext applicationContext;
    GridDownloadButton gridDownloadButton;
    GridDownloadButtonPreparator gridDownloadButtonPreparator;
    private VerticalLayout mainLayout;
    private HorizontalLayout buttons;
    /**
     * Guards addMenuPoint so the "add" menu item is created only once, however often it is called.
     */
    private boolean addMenuItemForFrapper = false;
    MenuBar menuBar;
    private ProcessInstance processInstance;

    /**
     * When false, edit windows open in view-only mode as well.
     */
    private boolean enabled = true;


    /**
     * Spring's constructor delegates with a null process instance. The plan lookup and, if nothing
     * is found, the new saved plan then use null as well.
     */
    @Autowired
    public CorrectionsGrid(DeviationService deviationService
            , UserService userService,
                           CorrectionService correctionService,
                           ApplicationContext applicationContext) {
        this(deviationService, userService, correctionService, applicationContext, null);
    }

    public CorrectionsGrid(DeviationService deviationService
            , UserService userService,
                           CorrectionService correctionService,
                           ApplicationContext applicationContext, ProcessInstance processInstance) {
        this.deviationService = deviationService;
        this.userService = userService;
        this.correctionService = correctionService;
        this.applicationContext = applicationContext;
        this.processInstance = processInstance;
        plan = correctionService.findCorrectionPlanByProcessInstance(processInstance).stream().findFirst().orElse(null);
        if (plan == null) {
            plan = new CorrectionPlan();
            plan.setProcessInstance(processInstance);
            correctionService.saveCorrectionPlan(plan);
        }
        init();

    }

    /**
     * Order matters: the grid columns exist before the layout places the grid, and the menu bar
     * and download button created in the layout step are used later by setEnabled and attach.
     */
    public void init() {
        setUpGridcorrectionGrid();
        setUpLayotsForDeviationsView();
        setUpButtonClickListeners();
    }

    public void setUpButtonClickListeners() {
        // A single click only records the correction for the menu; a double click also opens it
        // read-only.
        correctionGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) (ItemClickEvent e) -> {
            selectedCorrection = (Correction) e.getItemId();
            if (e.isDoubleClick()) {
                viewCorrection();
            }
        });
    }

    private void editCorrection() {
        if (selectedCorrection != null) {
            setUpCorrectionsWindow(selectedCorrection);
        }
    }

    private void viewCorrection() {
        if (selectedCorrection != null) {
            setWindowForViewMode(selectedCorrection);
        }
    }

    private void addCorrection(Correction correction) {
        setUpCorrectionsWindow(correction);
    }

    private void setUpLayotsForDeviationsView() {
        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        menuBar = new MenuBar();
        buttons = new HorizontalLayout(menuBar);
        mainItem = menuBar.addItem("Действия с коррекцией", null, null);
        mainItem.addItem("Редактировать", FontAwesome.EDIT, (MenuBar.Command & Serializable) i -> editCorrection());
        mainItem.addItem("Просмотр", FontAwesome.CLIPBOARD, (MenuBar.Command & Serializable) i -> viewCorrection());
        mainItem.addItem("Отметить исполнение", FontAwesome.CLOSE, (MenuBar.Command & Serializable) i -> closeCorrection());

        // The preparator wraps the grid for export; its button's user is set later, in attach.
        gridDownloadButtonPreparator = new GridDownloadButtonPreparator(gridDownloadButton, correctionGrid);
        gridDownloadButtonPreparator.setUpGridDownloadButton();
        gridDownloadButtonPreparator.getGridDownloadButton().setCaption("Скачать таблицу");
        buttons.addComponent(gridDownloadButtonPreparator.getGridDownloadButton());
        HorizontalLayout gridLayout = new HorizontalLayout(correctionGrid);
        gridLayout.setExpandRatio(correctionGrid, 1);
        gridLayout.setSizeFull();
        correctionGrid.setSizeFull();

        mainLayout.addComponents(buttons, gridLayout);
        mainLayout.setExpandRatio(gridLayout, 1);
        setSizeFull();
        addComponent(mainLayout);
    }

    /**
     * Marks the selected correction complete with the current time as its date of work, saves it,
     * and reloads so the grid shows the new date.
     */
    private void closeCorrection() {
        if (selectedCorrection != null) {
            selectedCorrection.setComplete(true);
            selectedCorrection.setDateOfWorkOnDeviation(new Date());
            correctionService.saveCorrection(selectedCorrection);
            updateGrid();
            Notification.show("Отметка о выполнении добавлена");
        } else {
            Notification.show("Выберите коррекцию");
        }

    }

    /**
     * Runs from the constructor before selectDeviation has been called, so the first load uses
     * whatever selectedDeviation holds at that point.
     */
    private void setUpGridcorrectionGrid() {

        correctionGrid.setColumns("id", "correctionsDescription",
                "correctionsAuthor",
                "responsibleUserForDev",
                "dueDate",
                "dateOfWorkOnDeviation"
        );
        // The id property is included in the column set only so it can be dropped again; it never
        // shows.
        correctionGrid.removeColumn("id");

        // Columns not named here keep their relative order after the listed ones, so dueDate and
        // responsibleUserForDev come last.
        correctionGrid.setColumnOrder(
                "correctionsDescription",
                "correctionsAuthor",
                "dateOfWorkOnDeviation"
        );

        correctionGrid.getColumn("correctionsAuthor").setHeaderCaption("Автор ");
        correctionGrid.getColumn("correctionsDescription").setHeaderCaption("Описание ");
        correctionGrid.getColumn("dateOfWorkOnDeviation").setHeaderCaption("Дата работ ");
        correctionGrid.getColumn("dueDate").setHeaderCaption("Срок");
        correctionGrid.getColumn("responsibleUserForDev").setHeaderCaption("Ответственный");
        List<Correction> allCorrectionsForDeviation = correctionService.findAllCorrectionsForDeviation(selectedDeviation);
        correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, allCorrectionsForDeviation));
        // The height is set from the row count plus two to fit the header and a spare row; for
        // example, 3 corrections give (3 + 2) * 40 = 200 pixels.
        int height = (allCorrectionsForDeviation.size() + 2) * 40;
        correctionGrid.setHeight(height, Unit.PIXELS);

    }

    private UserForDev getCurrentUser() {
        return (UserForDev) VaadinSession.getCurrent().getAttribute(UserForDev.class.getName());
    }


    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {

    }

    public void selectDeviation(Deviation selectedDeviation) {
        this.selectedDeviation = selectedDeviation;
        // A process instance is used only when no deviation is selected; with a deviation, or with
        // neither, the deviation query is used.
        if (selectedDeviation == null && processInstance != null) {
            List<Correction> byProcessInstance = correctionService.findByProcessInstance(processInstance);
            correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, byProcessInstance));
            int height = (byProcessInstance.size() + 2) * 40;
            correctionGrid.setHeight(height, Unit.PIXELS);
        } else {
            List<Correction> allCorrectionsForDeviation = correctionService.findAllCorrectionsForDeviation(selectedDeviation);
            correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, allCorrectionsForDeviation));
            int height = (allCorrectionsForDeviation.size() + 2) * 40;
            correctionGrid.setHeight(height, Unit.PIXELS);
        }

    }

    /**
     * Reloads using the last selected deviation, so it reflects the same filter as the previous
     * selectDeviation call.
     */
    public void updateGrid() {
        selectDeviation(this.selectedDeviation);
    }

    private void setUpCorrectionsWindow(Correction correction) {

        window = new Window("");
        setWindowsParameters(window);

        // The bean is requested by name each time, so each window gets the editor the context
        // returns for that name.
        CorrectionsEditor correctionsEditor = applicationContext.getBean("correctionsEditorproto", CorrectionsEditor.class);
        correctionsEditor.setWindow(window);
        if (!enabled) {
            correctionsEditor.setViewOnlyMode();
        }
        correctionsEditor.editCorrection(correction);
        // The grid is reloaded first. Only a correction with an id, meaning it was persisted while
        // the window was open, is added to the plan; the contains check keeps it from being added
        // twice when an existing correction is edited.
        window.addCloseListener((Window.CloseListener & Serializable) (Window.CloseEvent e) -> {
            updateGrid();
            if (correction.getId() != null) {
                if (plan != null && !plan.getCorrectionList().contains(correction)) {
                    plan.getCorrectionList().add(correction);
                    correctionService.saveCorrectionPlan(plan);
                }
            }
        });
        window.setContent(correctionsEditor);
        UI.getCurrent().addWindow(window);
    }

    /**
     * Always read-only, whatever enabled is. Besides the editor's view mode, every direct child
     * component of the editor is disabled.
     */
    private void setWindowForViewMode(Correction correction) {
        window = new Window("");
        setWindowsParameters(window);
        CorrectionsEditor correctionsEditor = applicationContext.getBean("correctionsEditorproto", CorrectionsEditor.class);
        correctionsEditor.setWindow(window);
        correctionsEditor.setViewOnlyMode();
        correctionsEditor.editCorrection(correction);
        correctionsEditor.forEach(component -> component.setEnabled(false));
        window.addCloseListener((Window.CloseListener & Serializable) (Window.CloseEvent e) -> updateGrid());
        window.setContent(correctionsEditor);
        UI.getCurrent().addWindow(window);
    }

    public void setUserForDev(UserForDev userForDev) {
        this.userForDev = userForDev;
    }

    public UserForDev getUserForDev() {
        return userForDev;
    }

    /**
     * Shared window setup: modal, centered, closable, at 30% of the browser width and 40% of its
     * height.
     */
    private void setWindowsParameters(Window window) {
        window.setModal(true);
        window.center();
        window.setClosable(true);
        window.setHeight(40, Unit.PERCENTAGE);
        window.setWidth(30, Unit.PERCENTAGE);

    }

    @Override
    public void attach() {
        super.attach();
        getUI().getSession().getAttribute("test");
        // The user is copied onto the download button only at attach, so setUserForDev must be
        // called before this view is attached for the button to see it.
        gridDownloadButtonPreparator.getGridDownloadButton().setUser(userForDev);
    }

    /**
     * Hides the menu and the download button and shows the history entries of one correction
     * instead of a deviation's list; the same row-count height rule applies.
     */
    public void setViewMode(Correction correction) {
        buttons.setVisible(false);
        List<Correction> correctionsHistory = correction.getCorrectionsHistory();
        correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, correctionsHistory));
        int height = (correctionsHistory.size() + 2) * 40;
        correctionGrid.setHeight(height, Unit.PIXELS);
    }

    public void addMenuPoint() {
        if (!addMenuItemForFrapper) {
            mainItem.addItem("Добавить", FontAwesome.PLUS,
                    (MenuBar.Command & Serializable) i ->
                    {
                        // The new correction is bound to the deviation and process instance
                        // current at click time, not at the moment the menu item was added.
                        Correction correction = new Correction(selectedDeviation);
                        correction.setProcessInstance(processInstance);
                        addCorrection(correction);
                    }
            );
            addMenuItemForFrapper = true;
        }
    }

    /**
     * The super method is not called. Only the menu bar is disabled, so the grid stays usable and
     * double clicks still open read-only windows, while edit windows switch to view-only.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        menuBar.setEnabled(enabled);
    }

    public VerticalLayout getMainLayout() {
        return mainLayout;
    }

    /**
     * Finds or creates the plan for the new instance but does not reload the grid; call
     * selectDeviation or updateGrid afterwards to show its corrections.
     */
    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
        plan = correctionService.findCorrectionPlanByProcessInstance(processInstance).stream().findFirst().orElse(null);
        if (plan == null) {
            plan = new CorrectionPlan();
            plan.setProcessInstance(processInstance);
            correctionService.saveCorrectionPlan(plan);
        }
    }
}
