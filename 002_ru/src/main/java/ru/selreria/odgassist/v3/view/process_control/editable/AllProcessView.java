/*
 * Builds a page for searching process instances and showing them in a shared ProcessListView. The
 * first attach adds a selector for a process template or group, fills a default date range and
 * wires the show, reset and menu buttons and a Gantt menu item. The selector listeners only store
 * the picked template or group in fields, and reset clears them. Nothing is queried until Show
 * runs showGridElements, which reads those fields and the date and batch-number fields, then keeps
 * the result in processInstanceList for the Gantt window.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.ProcessGanttSetUpWrapper;
import ru.selreria.odgassist.v3.view.ProcessInstanceSearchComponent;
import ru.selreria.odgassist.v3.view.process_control._AllProcessView;
import ru.selreria.shewhart_chart.StewhartChartUI;

/**
 * Representation of the process page of the user on the site
 *
 * @see _AllProcessView
 */
public class AllProcessView extends _AllProcessView {

    private final ApplicationContext applicationContext;
    private ProcessTemplate processTemplate;
    private DivGroup divGroup;
    private MasterUser user;
    private PopupView popupView;
    /**
     * Result of the last Show query, after batch filtering; it stays null until Show is first
     * pressed.
     */
    private List<ProcessInstance> processInstanceList;
    private GroupedPointSelectorLine groupOrTemplateSelector;
    private ProcessListView processListView;

    /**
     * Creates the view.
     *
     * @param applicationContext is spring application context
     * @see ApplicationContext
     */
    public AllProcessView(ApplicationContext applicationContext) {
        super();
        this.applicationContext = applicationContext;
        this.processListView = new ProcessListView(applicationContext);
    }

    @Override
    public void attach() {
        super.attach();
        // The user is read from the session on every attach, before the guard below, so it tracks
        // the current session even on a re-attach.
        this.user = MainView.getMasterUser(getSession());

        // Attach can run more than once; this guard stops the selector, listeners, popup and menu
        // items from being added a second time.
        if (groupOrTemplateSelector != null) {
            return;
        }

        groupOrTemplateSelector = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
        groupOrTemplateSelectorLayout.addComponent(groupOrTemplateSelector);

        Calendar calendar = Calendar.getInstance();

        // Only hour and minute are zeroed. For example, an attach at 15:30 on day D sets "to" to
        // D+1 at 00:00 and "from" to D-13 at 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        toDateField.setValue(calendar.getTime());

        // Counts back 14 days from the "to" value already stored, not from today.
        calendar.add(Calendar.DAY_OF_YEAR, -14);
        fromDateField.setValue(calendar.getTime());

        // Picking a template or group only stores it; the query waits for Show.
        groupOrTemplateSelector.addProcessTemplatePickListener(processTemplate -> {
            this.processTemplate = processTemplate;
        });
        groupOrTemplateSelector.addGroupPickListener(divGroup -> {
            this.divGroup = divGroup;
        });

        // With both criteria cleared, the next Show falls back to the owner query.
        resetButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            divGroup = null;
            processTemplate = null;
        });

        showButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            showGridElements();
        });

        Button stewhartMapButton = new Button("Статистический анализ по выборке");

        // The popup has no visible content of its own; menuButton opens it.
        popupView = new PopupView(null, new VerticalLayout(stewhartMapButton));
        this.addComponent(popupView);

        stewhartMapButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("Статистика", new StewhartChartUI());
            window.setWidth("90%");
            window.setHeight("90%");
            window.setModal(true);
            Notification.show("Включен демо режим", Notification.Type.WARNING_MESSAGE);
            getUI().addWindow(window);
        });

        menuButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            popupView.setPopupVisible(true);
        });

        MenuBar.MenuItem mainElement = menuBar.addItem("Меню", null, null);

        mainElement.addItem("Диаграмма ганта", FontAwesome.BAR_CHART, (MenuBar.Command & Serializable) selectedItem -> {
            // Guards against Gantt being chosen before any Show has produced a list.
            if (processInstanceList != null) {
                Window window = new Window("Диаграмма ганта", new ProcessGanttSetUpWrapper(processInstanceList));
                window.setWidth("90%");
                window.setHeight("90%");
                getUI().addWindow(window);
            } else {
                Notification.show("Нет процессов для анализа");
            }
        });

        // The search component shares processListView and the result layout with showGridElements,
        // so both write into the same place.
        ProcessInstanceSearchComponent component = new ProcessInstanceSearchComponent(processListView,layoutForProcessElements);
        this.addComponent(component,0);
                oldFilterHorizontalLayout.setVisible(false);

        oldHorizontalLayout.setVisible(false);
    }

    /**
     * This method filters and get list of instances based on template point or group
     */
    private void showGridElements() {
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();

        // Template wins over group, and group wins over owner; with both set, the group is
        // ignored.
        if (processTemplate != null) {
            processInstanceList = processManagementService.getProcessInstanceByProcessTemplateAndCreationDateBetween(processTemplate, fromDateField.getValue(), toDateField.getValue());
        } else if (divGroup != null) {
            processInstanceList = processManagementService.getProcessInstanceByDivGroupAndCreationDateBetween(divGroup, fromDateField.getValue(), toDateField.getValue());
        } else {
            processInstanceList = processManagementService.getProcessInstanceByOwnerAndCreationDateBetween(user, fromDateField.getValue(), toDateField.getValue());
        }

        // Filter by batch num (business key)
        if (!processTemplateBusinessKeyField.isEmpty()) {
            // Case-insensitive substring match, so "ab" matches "XAB-1". Once a filter is entered,
            // instances with no batch number are dropped.
            processInstanceList = processInstanceList
                    .stream()
                    .filter(instance -> instance.getBatchNumber() != null)
                    .filter(processInstance -> processInstance.getBatchNumber()
                            .toLowerCase()
                            .contains(processTemplateBusinessKeyField.getValue().toLowerCase()))
                    .collect(Collectors.toList());
        }

        // The HashSet drops duplicate instances and does not keep the query order.
        processListView.setInstances(new HashSet<>(processInstanceList));
        // Clears whatever is in the layout before the list view is added back.
        layoutForProcessElements.removeAllComponents();
        layoutForProcessElements.addComponent(processListView);
    }
}
