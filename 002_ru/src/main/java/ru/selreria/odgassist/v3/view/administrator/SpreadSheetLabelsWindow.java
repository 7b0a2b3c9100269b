/*
 * Shows spreadsheet-derived cell rows in an editable grid and, once the user confirms, turns each
 * row marked as used into a new FLOAT point in the source point's division. The constructor binds
 * the given wrapper list to the grid. The save button opens a ConfirmWindow, and its confirm
 * action runs process. That method commits any open editor row, then reads the same wrapper
 * objects back to build, name, order and store the new points before closing the window.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.selreria.odgassist.controller.FormulaPointWrapper;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class SpreadSheetLabelsWindow extends Window {


    /**
     * The source point: its id goes into every generated formula, its division receives the new
     * points, and its order is where numbering starts.
     */
    private final Point point;
    private final List<FormulaPointWrapper> results;
    private final Grid grid;

    public SpreadSheetLabelsWindow(Point point, List<FormulaPointWrapper> results) {

        this.point = point;
        grid = new Grid();
        Button save = new Button("Записать в систему");
        VerticalLayout content = new VerticalLayout(new Component[]{grid, save});
        content.setMargin(true);
        content.setSpacing(true);
        setModal(true);
        setWidth("80%");
        setHeight("80%");
        content.setSizeFull();
        grid.setSizeFull();
        content.setExpandRatio(grid, 1);
        save.setWidth("100%");
        // With a buffered editor, edits reach the wrapper beans only when the row is saved, which
        // is why process calls saveEditor first.
        grid.setEditorBuffered(true);
        grid.setEditorEnabled(true);
        grid.setEditorSaveCaption("Сохранить");
        grid.setEditorCancelCaption("Отменить");

        Panel panel = new Panel(content);
        panel.setSizeFull();
        setContent(panel);


        this.results = results;
        grid.setColumns("parameterLabelName", "used", "useLeftLabel", "leftLabels", "useTopLabel", "topLabels", "dimensions");
        // The container is built from the same results list that process iterates, so grid edits
        // end up in the wrappers read later.
        grid.setContainerDataSource(new BeanItemContainer(FormulaPointWrapper.class, this.results));
        grid.setColumnOrder("parameterLabelName", "used", "useLeftLabel", "leftLabels", "useTopLabel", "topLabels", "dimensions");
        grid.getColumn("parameterLabelName").setHeaderCaption("Ячейка");
        grid.getColumn("used").setHeaderCaption("Добавить");
        grid.getColumn("leftLabels").setHeaderCaption("Слева");
        grid.getColumn("topLabels").setHeaderCaption("Сверху");
        grid.getColumn("useLeftLabel").setHeaderCaption(" v ");
        grid.getColumn("useTopLabel").setHeaderCaption(" v ");
        grid.getColumn("dimensions").setHeaderCaption("Ед. изм");
        // Every column except the cell label can be edited.
        grid.getColumns().stream().filter(column -> !column.getPropertyId().toString().equals("parameterLabelName")).forEach(c -> c.setEditable(true));
        grid.setFrozenColumnCount(1);

        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnSaveButton());
    }

    private void clickOnSaveButton() {
        ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены, что хотите добавить эти параметры в базовую иерархию?",
                (Button.ClickListener & Serializable) clickEvent ->  {
                    process();
                });
        getUI().addWindow(confirmWindow);
    }

    private void process() {
        try {
            // Commits a row still open in the editor; a commit failure is rethrown unchecked, so
            // no points are created.
            grid.saveEditor();
        } catch (FieldGroup.CommitException e) {
            throw new RuntimeException(e);
        }
        // Each used row takes the next number after the source point, e.g. source order 5 and
        // three used rows give orders 6, 7 and 8.
        AtomicInteger atomicInteger = new AtomicInteger(point.getOrderInDivision());
        results.stream().filter(wrapper -> wrapper.isUsed())
                .forEach(wrapper -> {
                    Point point = new Point();
                    point.setOrderInDivision(atomicInteger.addAndGet(1));
                    point.setPointType(PointType.FLOAT);
                    // Left and top labels are joined without a separator, e.g. "Cost" and "Total"
                    // give "CostTotal"; with both unchecked the name is empty.
                    point.setName((wrapper.isUseLeftLabel() ? wrapper.getLeftLabels() : "") + (wrapper.isUseTopLabel() ? wrapper.getTopLabels() : ""));
                    point.setDimensions(wrapper.getDimensions());
                    // Links the new point to the named cell, e.g. source id 42 and label
                    // "page1row3col2" give "<{42.page1row3col2}>".
                    point.setGroovyFormula(String.format("<{%d.%s}>", this.point.getId(), wrapper.getParameterLabelName()));
                    DefaultService.getPointManagementService().savePoint(point);
                    // The division is read from the source point on every row, so all new points
                    // land in the same division.
                    Division division = this.point.getDivision();
                    division.addPoint(point);
                    DefaultService.getDivisionManagementService().addDivision(division);
                    DefaultService.getPointManagementService().savePoint(point);
                });
        Notification.show("Успешно сохранено");
        close();
    }
}
