/*
 * A Vaadin panel that shows records for a date range in a grid, with a detail pane beside it in a
 * split panel. The constructor builds the layout and lets the supplied setup callback configure
 * the grid. It then loads data through the obtainer for a default range from six months ago to
 * tomorrow, sorts by the first column descending and adds a row of per-column text filters.
 * Clicking a row, or calling selectMainGridElement, opens the detail pane, clears it and hands it
 * to the click callback. The sort button reloads the container for the current dates; the
 * container field is shared between the constructor and that listener.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import com.vaadin.data.Container;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;

public class AbstractFieldedGrid<T> extends Panel {


    /**
     * место для отображения выбранного в таблице элемента
     */
    private final VerticalLayout targetPlace;
    /**
     * место для размещения кастомизированных компонентов
     */
    protected final VerticalLayout additionalLayout;
    /**
     * место для отображения информации
     */
    protected final VerticalLayout infoLayout;
    /**
     * dataSource для визуальных элеменов
     */

    private Container.Indexed container;
    /**
     * Контекст приложения
     */
    private ApplicationContext applicationContext;
    /**
     * Holds the id of the last clicked row; only the grid's click listener writes it.
     */
    private Object itemId;
    private DateField toDate = new DateField("Дата до:");
    private Button sortButton = new Button("Сортировать");
    private Grid grid = new Grid();
    private final DateField fromDate;
    private final GridSetUpInterface gridSetUpInterface;
    private final FilteredElementsObtainer filteredElementsObtainer;
    private final GridClickInterface gridClickInterface;
    private final HorizontalSplitPanel grids;

    public AbstractFieldedGrid(GridSetUpInterface gridSetUpInterface,
                               FilteredElementsObtainer filteredElementsObtainer,
                               GridClickInterface gridClickInterface,
                               final SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapterRepository
                               ) {

        // The default start date is now minus six months; Calendar clamps the day of the month, so
        // building on 31 August gives 28 or 29 February at the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -6);
        fromDate = new DateField("Дата с:", calendar.getTime());
        fromDate.setDateFormat(DefaultService.getDateFormat());
        toDate.setDateFormat(DefaultService.getDateFormat());
        fromDate.setResolution(Resolution.DAY);
        toDate.setResolution(Resolution.DAY);


        this.gridSetUpInterface = gridSetUpInterface;
        this.filteredElementsObtainer = filteredElementsObtainer;
        this.gridClickInterface = gridClickInterface;
        targetPlace = new VerticalLayout();


        HorizontalLayout dateSelector = new HorizontalLayout(
                fromDate,
                toDate,
                sortButton
        );
        dateSelector.setExpandRatio(fromDate, 1f);
        dateSelector.setExpandRatio(toDate, 1f);
        fromDate.setWidth("100%");
        toDate.setWidth("100%");
        dateSelector.setComponentAlignment(sortButton, Alignment.BOTTOM_RIGHT);
        dateSelector.setSpacing(true);
        setSizeFull();

        Panel componentsGridPlace = new Panel(targetPlace);
        componentsGridPlace.setSizeFull();
        // The grid sits on the left and the detail pane on the right, inside a Panel so large
        // detail content can scroll.
        grids = new HorizontalSplitPanel(
                grid,
                componentsGridPlace

        );

        additionalLayout = new VerticalLayout();
        additionalLayout.setSpacing(true);


        infoLayout = new VerticalLayout();
        infoLayout.setSpacing(true);

        VerticalLayout content = new VerticalLayout(
                dateSelector,
                infoLayout,
                grids
        );
        content.setExpandRatio(grids, 1f);
        grids.setSizeFull();
        grid.setSizeFull();
        grid.setId("abstractFieldedGridId");
        // The detail pane stays at undefined size until the first click, when clickOnGrid switches
        // it to full size.
        targetPlace.setSizeUndefined();

        setContent(content);
        content.setSizeFull();
        content.setWidth("100%");
        dateSelector.setWidth("100%");
        content.setSpacing(true);
        content.setMargin(true);

        // The setup callback runs before the obtained container is attached, so it configures the
        // grid ahead of any data load.
        gridSetUpInterface.setup(grid);


        grid.addItemClickListener(
                (ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                    itemId = itemClickEvent.getItemId();
                    clickOnGrid(itemId);

                }

        );

        // The default end date is tomorrow at the current time, so records dated today fall inside
        // the range.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        toDate.setValue(calendar.getTime());

        // The first load uses the two default dates; later loads pass whatever the fields hold,
        // which the obtainer's contract allows to be null.
        container = filteredElementsObtainer.filteredElementsObtainerInterface(
                fromDate.getValue(),
                toDate.getValue());

        grid.setContainerDataSource(container);

        sortButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            container = filteredElementsObtainer.filteredElementsObtainerInterface(
                    fromDate.getValue(),
                    toDate.getValue());
            grid.setContainerDataSource(container);
            // The first column must exist; with no columns, get(0) throws
            // IndexOutOfBoundsException.
            grid.sort(grid.getColumns().get(0).getPropertyId(), SortDirection.DESCENDING);

        });

        grid.sort(grid.getColumns().get(0).getPropertyId(), SortDirection.DESCENDING);

        // Inserts the filter row at index 1, just under the default header, with one field per
        // property id of the container loaded above. The listeners read
        // grid.getContainerDataSource() when they fire, so they act on whichever container the
        // sort button has installed most recently.
        Grid.HeaderRow filterRow = grid.addHeaderRowAt(1);
        for (Object pid : grid.getContainerDataSource().getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);

            // Have an input field to use for filter
            TextField filterField = new TextField();
            filterField.setInputPrompt("Фильтр");
            filterField.setColumns(8);

            // Update filter When the filter input is changed
            filterField.addTextChangeListener(
                    (FieldEvents.TextChangeListener & Serializable) change -> {

                        // For a GeneratedPropertyContainer, any string filters already on this
                        // column are removed first, so filters do not pile up. A new filter is
                        // added only for non-empty text; it ignores case and matches anywhere in
                        // the value, not just at the start.
                        if (grid.getContainerDataSource() instanceof GeneratedPropertyContainer) {
                            GeneratedPropertyContainer localContainer = (GeneratedPropertyContainer)
                                    grid.getContainerDataSource();

                            // Remove Container Filter
                            for (Container.Filter filter : localContainer.getContainerFilters()) {
                                if (filter instanceof SimpleStringFilter &&
                                        ((SimpleStringFilter) filter).getPropertyId().equals(pid)
                                        ) {
                                    localContainer.removeContainerFilter(filter);
                                }
                            }

                            if (!change.getText().isEmpty()) {
                                try {
                                    localContainer.addContainerFilter(
                                            new SimpleStringFilter(pid,
                                                    change.getText(), true, false));
                                } catch (UnsupportedFilterException un) {
                                    // Shown when the container rejects a string filter on this
                                    // column.
                                    Notification.show("Сортировка данной колонки не поддерживается");
                                }
                            }
                        }
                        // The BeanItemContainer branch clears this column's filters and always
                        // adds a new one, even when the text is empty.
                        if (grid.getContainerDataSource() instanceof BeanItemContainer) {
                            BeanItemContainer localContainer = (BeanItemContainer) grid.getContainerDataSource();

                            localContainer.removeContainerFilters(pid);
                            localContainer.addContainerFilter(new SimpleStringFilter(pid,
                                    change.getText(), true, false));
                        }
                    });

            // Set the field in the filtering header
            if (cell != null)
                cell.setComponent(filterField);
        }
        // A split position of 100 (percent) keeps the detail pane hidden until a row is clicked.
        grids.setSplitPosition(100);
    }

    private void clickOnGrid(Object itemId) {
        // The pane is widened only when it is nearly hidden (over 90), so a position the user set
        // is kept; for example, the initial 100 becomes 40, while a user-set 55 stays.
        if (grids.getSplitPosition() > 90)
            grids.setSplitPosition(40);
        targetPlace.removeAllComponents();
        // The callback receives the freshly cleared pane, the runtime class of the item id and the
        // id itself.
        gridClickInterface.clickEvent(
                targetPlace,
                itemId.getClass(),
                itemId);
        targetPlace.setSizeFull();
    }

    public void selectMainGridElement(Object object) {
        // Ids that are not in the current container are ignored without notice; otherwise the
        // detail pane opens and the grid selection follows.
        if (grid.getContainerDataSource() != null && grid.getContainerDataSource().containsId(object)) {
            clickOnGrid(object);
            grid.select(object);
        }
    }

    public VerticalLayout getTargetPlace() {
        return targetPlace;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void attach() {
        super.attach();
    }


    /**
     * Supplies the grid's data for a start and end date, either of which may be null. It is called
     * once in the constructor and again on each click of the sort button.
     */
    @FunctionalInterface
    public interface FilteredElementsObtainer {
        Container.Indexed filteredElementsObtainerInterface(@Nullable Date filter1, @Nullable Date filter2);
    }

    @FunctionalInterface
    public interface GridClickInterface {
        void clickEvent(final AbstractOrderedLayout targetLayout,
                        final Class objectClass,
                        final Object itemId);
    }

    @FunctionalInterface
    public interface GridSetUpInterface {
        void setup(Grid grid);
    }

}
