/*
 * Shows the change history of one Point, Division or MasterUser, chosen by the constructor used.
 * The grid is filled when the view is attached. Point and division rows come from the entity's own
 * history list. Master user rows are audit entries loaded from the repository, sorted by event
 * date and passed to a GridFilter. Double-clicking a point or division row opens a modal window
 * with a disabled editor for that snapshot, captioned with its creation date.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class HistoryView extends VerticalLayout {
    /**
     * Only one of these three is set; prepareGrid() checks point first, then division, then
     * masterUser.
     */
    private Division division;
    private Point point;
    private MasterUser masterUser;
    private final Grid grid;


    public HistoryView(Point point) {
        this.grid = new Grid();
        this.point = point;
    }

    public HistoryView(Division division) {
        this.grid = new Grid();
        this.division = division;
    }

    public HistoryView(MasterUser masterUser) {
        this.grid = new Grid();
        this.masterUser = masterUser;
    }


    @Override
    public void attach(){
        super.attach();
        prepareGrid();
    }

    private void prepareGrid(){
        grid.setId("gridDivisionHistoryView");
        addComponent(grid);
        grid.setSizeFull();
        grid.removeAllColumns();
        if(point != null){
            grid.setContainerDataSource(new BeanItemContainer<Point>(Point.class, point.getPointHistory()));
            // Points expose the date as "creationDate", while divisions below use "createDate".
            grid.setColumns("createdBy", "name", "creationDate");
            grid.getColumn("name").setHeaderCaption("Название");
            grid.getColumn("creationDate").setHeaderCaption("Дата изменения");
            grid.getColumn("createdBy").setHeaderCaption("Пользователь");
        } else if(division != null){
            grid.setContainerDataSource(new BeanItemContainer<Division>(Division.class, division.getDivisionHistory()));
            grid.setColumns("createdBy", "name", "createDate");
            grid.getColumn("name").setHeaderCaption("Название");
            grid.getColumn("createDate").setHeaderCaption("Дата изменения");
            grid.getColumn("createdBy").setHeaderCaption("Пользователь");
        }else if(masterUser != null){
            // The entries are sorted by event date, oldest first.
            List<AuditTrail> masterUsersHistory = DefaultService.getApplicationContext().getBean(AuditTrailRepository.class)
                    .findByMasterUserLink(masterUser).stream()
                    .sorted(Comparator.comparing(AuditTrail::getEventDate)).collect(Collectors.toList());
            BeanItemContainer<AuditTrail> container = new BeanItemContainer<>(AuditTrail.class, masterUsersHistory);
            grid.setContainerDataSource(container);
            grid.setColumns("operation", "eventDate", "masterUser");
            // setColumns picks the properties; setColumnOrder then shows date, user and operation
            // in that order.
            grid.setColumnOrder("eventDate", "masterUser", "operation");
            grid.getColumn("operation").setHeaderCaption("Состояние");
            grid.getColumn("eventDate").setHeaderCaption("Дата изменения");
            grid.getColumn("masterUser").setHeaderCaption("Изменено пользователем");
            GridFilter gridFilter = new GridFilter(grid, container);

            gridFilter.fillingGrid();
        }
        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)this::clickOnGridElement);
    }

    private void clickOnGridElement(ItemClickEvent itemClickEvent){
        // Only a double click on an actual row opens a window.
        if(itemClickEvent.isDoubleClick()) {
            if(itemClickEvent.getItemId() != null){
                Window window = getWindow(itemClickEvent.getItemId());
                getUI().addWindow(window);
            }
        }
    }

    @NotNull
    private Window getWindow(Object o) {
        Window window = new Window("");
        if(o instanceof Point){
            PointEditorImplementation editor = new PointEditorImplementation();
            Point pt = (Point) o;
            editor.edit(pt);
            editor.setEnabled(false);
            window.setCaption(DefaultService.getDateFormatClass().format(pt.getCreationDate()));
            window.setContent(editor);
        } else if (o instanceof Division){
            DivisionEditorImplementation editor = new DivisionEditorImplementation(DefaultService.getApplicationContext());
            Division d = (Division) o;
            editor.editDivision(d);
            editor.setEnabled(false);
            window.setCaption(DefaultService.getDateFormatClass().format(d.getCreationDate()));
            window.setContent(editor);
        }else if(o instanceof AuditTrail){
        }
        window.setModal(true);
        window.center();
        window.setWidth(60, Sizeable.Unit.PERCENTAGE);
        window.setHeight(100, Sizeable.Unit.PERCENTAGE);
       return window;
    }
}
