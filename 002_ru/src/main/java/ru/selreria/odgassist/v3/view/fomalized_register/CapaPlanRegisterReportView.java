/*
 * Shows a list of CAPA plan adapters as a grid in the left pane and, for the clicked row, a report
 * frame plus a button in the right pane. Construction only stores the list and user; attach calls
 * init the first time, and init builds the grid pane and then the button pane. A grid click stores
 * the row's adapter in selectedSurrogateCapaPlanAdapter and rebuilds the report frame. The button
 * then reads that same field to open the target process instance in a modal window. Each row is a
 * SurrogateCapaPlanAdapterWrapper, which copies state, template and batch out of the adapter's
 * target process instance.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.enums.ProcessViewEnum;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

@UrsElement(description = "", ursType = UrsType.UI)
public class CapaPlanRegisterReportView extends HorizontalSplitPanel {
    /**
     * Starts as an empty frame and is replaced by prepareBrowserFrame on every row click, so this
     * field always points at the frame currently in secondComponent.
     */
    private BrowserFrame browserFrame = new BrowserFrame();
    private final Button showProcessInstance = new Button("Отобразить в системе");
    private final HorizontalLayout buttonsLayout = new HorizontalLayout(showProcessInstance);
    private List<SurrogateCapaPlanAdapter> surrogateList;
    private final SettingsStoringGrid grid = new SettingsStoringGrid();
    private final VerticalLayout firstComponent = new VerticalLayout();
    private final VerticalLayout secondComponent = new VerticalLayout();
    private final MasterUser masterUser;

    /**
     * Null until the first grid row click; written by the grid click listener and read by the
     * button listener, prepareBrowserFrame and displayInSystem.
     */
    private SurrogateCapaPlanAdapter selectedSurrogateCapaPlanAdapter;

    public CapaPlanRegisterReportView(List<SurrogateCapaPlanAdapter> surrogateList, MasterUser masterUser) {
        this.surrogateList = surrogateList;
        this.masterUser = masterUser;
    }

    public void init() {
        prepareFirstComponent();
        setFirstComponent(firstComponent);
        prepareSecondComponent();
        setSecondComponent(secondComponent);
    }

    /**
     * The button layout is added first, so it stays above any report frame that row clicks add to
     * this pane later.
     */
    private void prepareSecondComponent() {
        prepareButtonsLayout();
        secondComponent.setMargin(true);
        secondComponent.addComponent(buttonsLayout);

        // The intersection cast makes the lambda serializable along with the component; a click
        // before any row is chosen does nothing.
        showProcessInstance.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if(selectedSurrogateCapaPlanAdapter != null){
                displayInSystem();
            }
        });

    }

    private void prepareButtonsLayout() {
        showProcessInstance.setId("showProcessInstance");
        showProcessInstance.setWidth("100%");
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth("100%");
    }

    private void prepareBrowserFrame() {
        // The host is joined with the instance id and any doubled slash is collapsed; for example,
        // host "H/" and id 42 give "H//dynamic/report/proc42.", which becomes
        // "H/dynamic/report/proc42.".
        String path = "%s/dynamic/report/proc%d.";
        String format = String.format(path, ApplicationOdgAssist.getStaticHost(), selectedSurrogateCapaPlanAdapter.getTargetProcessInstance().getId())
                    .replace("//dynamic/", "/dynamic/");
        // A new frame is created instead of changing the old one's source, so the caller must
        // remove the old frame before adding this one.
        browserFrame = new BrowserFrame("", new ExternalResource(format));
        browserFrame.setWidth("100%");
        browserFrame.setHeight(12000, Sizeable.Unit.PIXELS);
    }

    /**
     * Requires a selected adapter and an attached view, since getUI is used to add the window.
     */
    private void displayInSystem() {
        // The component gets a set holding only the selected instance, and that instance is then
        // selected in it.
        HashSet<ProcessInstance> processes = new HashSet<>();
        processes.add(selectedSurrogateCapaPlanAdapter.getTargetProcessInstance());

        ApplicationContext applicationContext = DefaultService.getApplicationContext();
        MyOpenProcessesAndTasksComponent cont = new MyOpenProcessesAndTasksComponent(processes, ProcessViewEnum.USER_PROCESSES, masterUser, applicationContext);
        cont.setMasterUser(masterUser);
        cont.selectConcreteProcessInstance(selectedSurrogateCapaPlanAdapter.getTargetProcessInstance());

        Window window = new Window("Просмотр отчета", cont);
        this.getUI().addWindow(window);

        window.setWidth("80%");
        window.setHeight("80%");
        window.setModal(true);
    }

    private void prepareFirstComponent() {
        prepareGrid();
        firstComponent.setMargin(true);
        firstComponent.setSizeFull();
        firstComponent.addComponent(grid);
    }

    /**
     * The generators cast itemId to SurrogateCapaPlanAdapterWrapper and read its adapter, matching
     * the SurrogateCapaPlanAdapterWrapper items prepareGrid fills containers with.
     */
    public GeneratedPropertyContainer getContainer(HibernateBeanItemContainer<SurrogateCapaPlanAdapterWrapper> container) {
        GeneratedPropertyContainer gpcontainer = new GeneratedPropertyContainer(container);
        // Generated for every user; an empty batch number is shown as "-".
        gpcontainer.addGeneratedProperty("batch", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = ((SurrogateCapaPlanAdapterWrapper) itemId).getAdapter();
                String batch = surrogateCapaPlanAdapter.getTargetProcessInstance().getBatchNumber();
                if (batch.isEmpty()) return "-";
                return batch;
            }

            @Override
            public Container.Filter modifyFilter(Container.Filter filter) throws UnsupportedFilterException {
                return super.modifyFilter(filter);
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }

        });

        // The status and template columns are generated only for absolute super users; a null
        // state or template is shown as "-".
        if (masterUser.getAbsoluteSuperUser()) {
            gpcontainer.addGeneratedProperty("targetStatus", new PropertyValueGenerator<String>() {
                @Override
                public String getValue(Item item, Object itemId, Object propertyId) {
                    SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = ((SurrogateCapaPlanAdapterWrapper) itemId).getAdapter();
                    ProcessState processState = surrogateCapaPlanAdapter.getTargetProcessInstance().getState();
                    if (processState == null) return "-";
                    return processState.toString();
                }

                @Override
                public Container.Filter modifyFilter(Container.Filter filter) throws UnsupportedFilterException {
                    return super.modifyFilter(filter);
                }

                @Override
                public Class<String> getType() {
                    return String.class;
                }

            });

            gpcontainer.addGeneratedProperty("targetTemplate", new PropertyValueGenerator<String>() {
                @Override
                public String getValue(Item item, Object itemId, Object propertyId) {
                    SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = ((SurrogateCapaPlanAdapterWrapper) itemId).getAdapter();
                    ProcessTemplate processTemplate = surrogateCapaPlanAdapter.getTargetProcessInstance().getTemplate();
                    if (processTemplate == null) return "-";
                    return processTemplate.toString();
                }

                @Override
                public Container.Filter modifyFilter(Container.Filter filter) throws UnsupportedFilterException {
                    return super.modifyFilter(filter);
                }

                @Override
                public Class<String> getType() {
                    return String.class;
                }

            });
        }
        return gpcontainer;
    }

    /**
     * Builds the grid from surrogateList, wraps each adapter so the grid binds to the wrapper's
     * properties, and installs the click listener that drives the right pane.
     */
    private void prepareGrid() {
        grid.setId("registerReportGrid");
        grid.setWidth("100%");
        grid.setHeight("100%");

        // Mapping the list through the wrapper constructor means each adapter must have a non-null
        // target process instance, or construction fails here.
        List<SurrogateCapaPlanAdapterWrapper> wrappers = new ArrayList<>(surrogateList.stream().map(SurrogateCapaPlanAdapterWrapper::new).collect(Collectors.toList()));
        HibernateBeanItemContainer<SurrogateCapaPlanAdapterWrapper> container = new HibernateBeanItemContainer<>(SurrogateCapaPlanAdapterWrapper.class, wrappers);
        grid.setContainerDataSource(container);

        // Any second header row already on the grid is dropped before GridFilter is applied.
        if (grid.getHeaderRowCount() > 1) grid.removeHeaderRow(1);
        GridFilter filter = new GridFilter(grid, container);
        filter.fillingGrid();

        Map<String, String> translate = new HashMap<>();
        // Only these three wrapper properties become columns, so the wrapper's adapter and target
        // instance never appear.
        grid.setColumns("processState", "template", "batch");
        translate.put("processState", "Статус процесса");
        translate.put("template", "Процесс");
        translate.put("batch", "Идентификатор");

        // Each column with an entry in translate gets its Russian caption; a column without one is
        // hidden instead of being shown under its raw property name.
        grid.getColumns().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.containsKey(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });

        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // The item id is the wrapper itself because the container was built from the wrapper
            // list.
            SurrogateCapaPlanAdapterWrapper selectedSurrogateCapaPlanAdapterWrapper = (SurrogateCapaPlanAdapterWrapper) itemClickEvent.getItemId();
            selectedSurrogateCapaPlanAdapter = selectedSurrogateCapaPlanAdapterWrapper.getAdapter();

            // The old frame is removed before prepareBrowserFrame replaces the field, so the pane
            // holds at most one report frame.
            secondComponent.removeComponent(browserFrame);
            prepareBrowserFrame();
            secondComponent.addComponent(browserFrame);
        });
    }

    @Override
    public void attach() {
        super.attach();
        // init runs only on the first attach, so a detach and re-attach keeps the existing grid,
        // filters and button listener.
        if (getFirstComponent() == null) init();
    }

    /**
     * Takes a snapshot of the target instance's state, template and batch when it is built, so the
     * grid shows values as they were when the view was created.
     */
    public static class SurrogateCapaPlanAdapterWrapper {
        private final ProcessState processState;
        private final ProcessInstance targetProcessInstance;
        private final ProcessTemplate template;
        private final String batch;
        private final SurrogateCapaPlanAdapter adapter;

        public SurrogateCapaPlanAdapterWrapper(SurrogateCapaPlanAdapter adapter) {
            this.adapter = adapter;
            this.targetProcessInstance = adapter.getTargetProcessInstance();
            this.template = targetProcessInstance.getTemplate();

            // A null state becomes NOT_STARTED, so the status column never has an empty cell.
            if (targetProcessInstance.getState() != null) {
                this.processState = targetProcessInstance.getState();
            } else {
                this.processState = ProcessState.NOT_STARTED;
            }

            // A null batch number becomes "-".
            if (targetProcessInstance.getBatchNumber() != null) {
                this.batch = targetProcessInstance.getBatchNumber();
            } else {
                this.batch = "-";
            }
        }

        public ProcessState getProcessState() {
            return processState;
        }

        public ProcessInstance getTargetProcessInstance() {
            return targetProcessInstance;
        }

        public String getBatch() {
            return batch;
        }

        public SurrogateCapaPlanAdapter getAdapter() {
            return adapter;
        }

        public ProcessTemplate getTemplate() {
            return template;
        }

        /**
         * Equality and hash use only the adapter, so two wrappers around the same adapter are the
         * same container item whatever their snapshots hold.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SurrogateCapaPlanAdapterWrapper that = (SurrogateCapaPlanAdapterWrapper) o;
            return Objects.equals(adapter, that.adapter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(adapter);
        }

        @Override
        public String toString() {
            return "SurrogateCapaPlanAdapterWrapper{" +
                    "processState=" + processState +
                    ", targetProcessInstance=" + targetProcessInstance +
                    ", batch='" + batch + '\'' +
                    ", adapter=" + adapter +
                    '}';
        }
    }
}
