/*
 * A vertical layout that shows a given set of process instances. With instances it shows a count
 * label and a filterable grid sorted newest first; with none it shows a "not found" label. Each
 * setInstances call replaces everything shown. A double click reloads the instance by id and opens
 * it in a modal window holding a UIRunningProcessView. All windows opened from one list share a
 * single-thread executor, and the no-argument constructor takes the application context from
 * DefaultService.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

/**
 * List of process instances, newest first; a double click opens the process in a window.
 */
public class ProcessListView extends VerticalLayout {

    private final ApplicationContext applicationContext;
    /**
     * Created with the list and handed to every process view it opens.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public ProcessListView() {
        this(DefaultService.getApplicationContext());
    }

    public ProcessListView(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        setWidth("100%");
        setSpacing(true);
    }

    public void setInstances(Set<ProcessInstance> processInstances) {
        // Clears the label or grid left by a previous call.
        removeAllComponents();
        // Copied into a list because a set has no order to sort. Null start dates go last.
        List<ProcessInstance> sorted = new ArrayList<>(processInstances);
        sorted.sort(Comparator.comparing(ProcessInstance::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())));
        if (sorted.isEmpty()) {
            addComponent(new Label("Процессы не найдены"));
            return;
        }
        BeanItemContainer<ProcessInstance> container = new BeanItemContainer<>(ProcessInstance.class, sorted);
        Grid grid = new Grid(container);
        grid.setWidth("100%");
        grid.setColumns("batchNumber", "template", "state", "startDate", "stopDate", "processCreator");
        grid.getColumn("batchNumber").setHeaderCaption("Номер");
        grid.getColumn("template").setHeaderCaption("Шаблон процесса");
        grid.getColumn("state").setHeaderCaption("Состояние");
        grid.getColumn("startDate").setHeaderCaption("Начало");
        grid.getColumn("stopDate").setHeaderCaption("Окончание");
        grid.getColumn("processCreator").setHeaderCaption("Создал");
        SimpleDateFormat dateFormat = DefaultService.getDateTimeFormatClass();
        grid.getColumn("startDate").setRenderer(new DateRenderer(dateFormat, ""));
        grid.getColumn("stopDate").setRenderer(new DateRenderer(dateFormat, ""));
        // Single clicks are ignored. With BeanItemContainer the item id is the ProcessInstance
        // itself, which is why the cast works.
        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick() && event.getItemId() != null) {
                openProcess((ProcessInstance) event.getItemId());
            }
        });
        addComponent(new Label("Процессов: " + sorted.size() + ". Двойной щелчок открывает процесс."));
        addComponent(grid);
        new GridFilter(grid, container).fillingGrid();
    }

    private void openProcess(ProcessInstance processInstance) {
        UIRunningProcessView view = new UIRunningProcessView();
        view.setApplicationContext(applicationContext);
        // Reloaded by id, while the window title below uses the grid's copy.
        view.setProcessInstance(DefaultService.getProcessManagementService().getById(processInstance.getId()), executorService);
        Window window = new Window(processInstance.toString(), view);
        window.setWidth("90%");
        window.setHeight("90%");
        window.setModal(true);
        window.center();
        // getUI() is available here because the method is reached only from a click on an attached
        // grid.
        getUI().addWindow(window);
    }
}
