/*
 * Shows a single division task as a mobile screen built on OrdinaryDivisionTaskComponent. On every
 * attach the inherited root layout is cleared and rebuilt. It gets a top row with the read-only
 * process name, an action menu and a back button, then a tab sheet with information, resources and
 * parameter tabs. Menu commands call inherited task operations such as completing, delegating,
 * printing or connecting to equipment, while sharing opens a share window for the task. The
 * information tab lists the division's metadata read-only, fetched again from the division service
 * on each rebuild.
 */
package ru.selreria.odgassist.v3.view.mobile.tasks;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskShareButton;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.mobile.primary_views.MobileView;

@SpringView(name = UserTasksMobileExt.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class UserTasksMobileExt extends OrdinaryDivisionTaskComponent implements View {

    public static final String NAME = "userTasksMobileExt";

    private final Logger logger = LoggerFactory.getLogger(UserTasksMobileExt.class);
    /**
     * Reused across attaches; it is emptied before being refilled, so repeated attaches do not
     * duplicate its children.
     */
    private final HorizontalLayout topLayout = new HorizontalLayout();

    public UserTasksMobileExt(Division division, ProcessInstance rootProcess, boolean unblock) {
        super(division, rootProcess, unblock);
    }

    /**
     * Used by the task list, which passes the task selected in its grid.
     */
    public UserTasksMobileExt(DivisionTask divisionTask) {
        super(divisionTask);
    }

    public UserTasksMobileExt(DivisionTask divisionTask, boolean unblock) {
        super(divisionTask, unblock);
    }

    @Override
    public void attach() {

        // super.attach runs before the rebuild, which then clears whatever root holds at that
        // point.
        super.attach();

        prepareMobileView();

    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    private void prepareMobileView(){

        // Clearing root and topLayout first means attaching the view again produces one copy of
        // the layout, not two.
        root.removeAllComponents();
        topLayout.removeAllComponents();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);

        TextField processNameView = new TextField();
        // Requires divisionTask and its process to be set. The value is set before setReadOnly
        // because a read-only Vaadin field rejects setValue.
        processNameView.setValue(divisionTask.getProcess().toString());
        processNameView.setReadOnly(true);
        topLayout.addComponent(processNameView);
        processNameView.setWidth("100%");

        MenuBar menuBar = new MenuBar();

        MenuBar.MenuItem mainMenuItem = menuBar.addItem("Действия", null, null);

        // After completing the task, the user is sent back to the mobile start screen.
        mainMenuItem.addItem("Завершить", FontAwesome.ARROW_CIRCLE_O_RIGHT, (MenuBar.Command & Serializable)(i) -> {
            clickOnCompleteButton();
            getUI().getNavigator().navigateTo(MobileView.NAME);
        });

        mainMenuItem.addItem("Делегировать", FontAwesome.MALE, (MenuBar.Command & Serializable)(i)-> {
            clickOnDelegate();
        });

        mainMenuItem.addItem("Отчёт", FontAwesome.PRINT, (MenuBar.Command & Serializable)(i)-> {
            getPrintElement().click();
        });

        mainMenuItem.addItem("Подключиться к оборудованию", FontAwesome.GEARS, (MenuBar.Command & Serializable)(i)-> {
            toDeviceButtonClick();
        });

        mainMenuItem.addItem("Поделиться", FontAwesome.SHARE, (MenuBar.Command & Serializable)(i)-> {
            // A new share button is created on each click only to open its window; it is never
            // added to the layout.
            DivisionTaskShareButton shareButton = new DivisionTaskShareButton(DefaultService.getApplicationContext(), divisionTask);
            shareButton.showWindow();
        });

        topLayout.addComponent(menuBar);

        topLayout.addComponent(new GoBackButton());

        // Only the process name has an expand ratio, so it takes all the spare width left by the
        // menu and the back button.
        topLayout.setExpandRatio(processNameView, 0.5F);

        root.addComponent(topLayout);

        TabSheet tabSheet = new TabSheet();

        VerticalLayout informationTabLayout = new VerticalLayout();

        try{
            // The division is reloaded by id and its metadata filtered: null values are dropped,
            // and a value containing pdf, such as report.pdf, gets no editor. Every other value
            // gets a view-only editor panel.
            DefaultService.getDivisionManagementService().getDivisionById(getDivisionTask().getDivision()
                    .getId()).getDivisionMetadatas().stream().filter(divisionMetadataInstance ->
                        divisionMetadataInstance.getValue()!= null)
                    .forEach(divisionMetadataInstance -> {
                        if(!divisionMetadataInstance.getValue().contains("pdf")) {
                            DivisionMetadataEditor divisionMetadataEditor = new DivisionMetadataEditor();
                            informationTabLayout.addComponent(divisionMetadataEditor.getPanel());
                            divisionMetadataEditor.setDivisionMetadata(divisionMetadataInstance,
                                    getDivisionTask().getDivision());
                            divisionMetadataEditor.setViewOnly();
                        }
                    });

        }catch(Exception e){
            // Any exception, such as a null division, appends this fallback label after any
            // editors that were already added.
            informationTabLayout.addComponent(new Label("Не указана"));
        }

        // Tabs appear in insertion order: information, resources, then parameters, and the last
        // two are built by inherited methods.
        tabSheet.addTab(informationTabLayout, "Информация");

        tabSheet.addTab(getResourcesLayout(),"Ресурсы");

        tabSheet.addTab(getFillingViewForList(), "Параметры");

        tabSheet.setSizeFull();

        root.addComponent(tabSheet);

        // Both root and the inherited rootPanel are sized to full, so the tab sheet can take the
        // remaining space.
        root.setSizeFull();
        rootPanel.setSizeFull();
    }
}
