/*
 * Shows an editable list of divisions in a panel: a grid with name and group columns, a
 * multi-select division picker, and Add and Remove buttons. The constructor copies the given list,
 * builds the layout and draws the grid once. Each click first passes the division to the matching
 * Observer, then changes the local copy, then redraws the grid. Both observers must be set before
 * the first click. setExternalGridUpdater lets the caller supply the rows the grid shows in place
 * of the local list.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class ListOfDivisionsSetupView extends Panel{

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final static Logger logger = LoggerFactory.getLogger(ListOfDivisionsSetupView.class);

    /**
     * Private copy of the constructor argument, so adds and removes never change the caller's
     * list.
     */
    private final List<Division> divisionList;
    private final GroupedPointSelectorLine groupedPointSelectorLine;
    private Observer divisionAdd;
    private Observer divisionRemove;

    protected final Grid divisionGrid;
    protected final VerticalLayout verticalLayout;
    /**
     * When set, drawGrid shows the list returned by apply(null) instead of divisionList. Setting
     * it does not redraw, so the change appears on the next add or remove.
     */
    private  Function<Void, List<Division>> externalGridUpdater;

    public ListOfDivisionsSetupView(List<Division> divisionList, String captionLabelTitle) {
        this.divisionList = new ArrayList<>(divisionList);
        verticalLayout = new VerticalLayout();
        setContent(verticalLayout);
        verticalLayout.setWidth("100%");
        divisionGrid = new Grid();
        divisionGrid.setWidth("100%");
        divisionGrid.setColumns(
                "name",
                "divGroup"
        );

        divisionGrid.getColumn("name").setHeaderCaption("Имя");
        divisionGrid.getColumn("divGroup").setHeaderCaption("Группа");

        groupedPointSelectorLine = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIVISION);
        groupedPointSelectorLine.setMultiSelect(true);

        Button addButton = new Button("Добавить");
        Button removeButton = new Button("Удалить");

        verticalLayout.addComponents(new Label(captionLabelTitle), divisionGrid, groupedPointSelectorLine, new HorizontalLayout(addButton, removeButton));
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAdd());
        removeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnRemove());
        drawGrid();
    }

    protected void drawGrid(){
        if(externalGridUpdater==null) {
            divisionGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Division.class, divisionList));
        } else {
            divisionGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Division.class, externalGridUpdater.apply(null)));
        }
    }

    private void clickOnRemove() {
        // getSelectedRow gives the bean of the selected row, or null when nothing is selected,
        // which the check below turns into a notice.
        Division division = (Division)divisionGrid.getSelectedRow();
        if (division == null) {
            Notification.show("Выберите элемент процесса");
            return;
        }
        // The observer is called before the list changes and without a null check, so
        // setDivisionRemove must have been called first. List.remove drops only the first element
        // equal to the division.
        divisionRemove.update(null, division);
        divisionList.remove(division);
        drawGrid();
    }

    private void clickOnAdd() {
        Set<Object> divisionsIdSet = groupedPointSelectorLine.getValues();
        if (divisionsIdSet.isEmpty()){
            Notification.show("Выберите элементы для добавления");
            return;
        }
        // Each picked division is passed to the add observer and then appended, with no check for
        // one already in the list, so adding the same division twice gives two rows.
        divisionsIdSet.forEach(d -> {
            Division d1 = (Division) d;
            divisionAdd.update(null, d1);
            divisionList.add(d1);
        });
        drawGrid();
    }

    public Observer getDivisionAdd() {
        return divisionAdd;
    }

    public void setDivisionAdd(Observer divisionAdd) {
        this.divisionAdd = divisionAdd;
    }

    public Observer getDivisionRemove() {
        return divisionRemove;
    }

    public void setDivisionRemove(Observer divisionRemove) {
        this.divisionRemove = divisionRemove;
    }

    public void setExternalGridUpdater(Function<Void, List<Division>> externalGridUpdater) {
        this.externalGridUpdater = externalGridUpdater;
    }
}
