/*
 * Shows the points of a PlotSequence as a table with buttons that move the selected row up or
 * down, mark it hidden, or sort rows by performer and then date. The constructor copies each index
 * of the sequence's parallel lists into a PlotElement bean, and from then on the grid and buttons
 * work on the plotElements list, not on the sequence. Every change rebuilds the grid's container
 * through setGridParameters, so the table shows the list's current order and state. The selection
 * listener stores selectedRow, which the move and hide actions use, and getPlotElements exposes
 * the list as edited.
 */
package ru.selreria.shewhart_chart.view;

import com.google.common.collect.ComparisonChain;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.SelectionEvent;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.shewhart_chart.controller.PlotSequence;

public class PlotElementsGrid extends FormLayout {

    private PlotElement selectedRow;

    private PlotSequence plotSequence;

    /**
     * Row bean for the grid. Its getters replace a null performer with "н/о" and a null date with
     * the current time, so sorting never sees nulls.
     */
    public class PlotElement {

        private String sign;
        private Date dateList;
        private Double value;
        private Double swing;
        private Boolean excludedPoint;
        private String fieldUser;

        public String getFieldUser() {
            if (fieldUser == null) {
                return "н/о";
            }
            return fieldUser;
        }

        public void setFieldUser(String fieldUser) {
            this.fieldUser = fieldUser;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public Date getDateList() {
            if (dateList == null) {
                return new Date();
            }
            return dateList;
        }

        public void setDateList(Date dateList) {
            this.dateList = dateList;
        }

        public Double getValue() {
            return value;
        }

        public void setValue(Double value) {
            this.value = value;
        }

        public Double getSwing() {
            return swing;
        }

        public void setSwing(Double swing) {
            this.swing = swing;
        }

        public Boolean getExcludedPoint() {
            return excludedPoint;
        }

        public void setExcludedPoint(Boolean excludedPoint) {
            this.excludedPoint = excludedPoint;
        }
    }

    private List<PlotElement> plotElements = new ArrayList<>();

    private Grid grid = new Grid();
    private Button upBtn = new Button();
    private Button downBtn = new Button();
    private Button sortByMaker = new Button("Сортировать по исполнителю");
    private Button hideBtn = new Button("Скрыть");
    private HorizontalLayout buttonsLayout = new HorizontalLayout();
    private static final Logger logger = LoggerFactory.getLogger(FormLayout.class);

    /**
     * @brief Constructor.
     */
    public PlotElementsGrid(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;

        // The loop runs over the sign count, so the date, value, swing, excluded and user lists
        // must each be at least that long.
        for (int i = 0; i < plotSequence.getSigns().size(); i++) {
            PlotElement plotElement = new PlotElement();
            plotElement.setSign(plotSequence.getSigns().get(i));
            plotElement.setDateList(plotSequence.getDateList().get(i));
            plotElement.setValue(plotSequence.getValues().get(i));
            plotElement.setSwing(plotSequence.getSwings().get(i));
            plotElement.setExcludedPoint(plotSequence.getExcludedPoints().get(i));
            // String concatenation turns a null user into the text "null", so the "н/о" default in
            // getFieldUser only applies when the field is set to null directly.
            plotElement.setFieldUser("" + plotSequence.getUsersList().get(i));
            plotElements.add(plotElement);
        }

        // A plain bean container is installed first; setGridParameters below replaces it with one
        // that also has the generated state column.
        setContainer();

        grid.addSelectionListener((SelectionEvent.SelectionListener&  Serializable) selectionEvent -> {
            // The selected bean is the same object held in plotElements, which lets the move and
            // hide actions find it in the list.
            selectedRow =  (PlotElement) grid.getSelectedRow();
        });

        upBtn.setIcon(VaadinIcons.ARROW_UP);
        downBtn.setIcon(VaadinIcons.ARROW_DOWN);

        buttonsLayout.addComponents(upBtn, downBtn, hideBtn, sortByMaker);

        grid.setSizeFull();
        grid.setHeightByRows(10);
        // With ROW height mode and ten rows, the grid shows ten rows at a time and scrolls for the
        // rest.
        grid.setHeightMode(HeightMode.ROW);

        setGridParameters();

        setButtonsListeners();

        setSizeFull();
        addComponents(grid, buttonsLayout);
    }

    /**
     * @brief Initialises and sets the grid parameters.
     */
    private void setGridParameters() {

        BeanItemContainer container = getContainer();

        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        // The "state" column turns excludedPoint into text: "Да" when it is true and "Нет" when it
        // is false. excludedPoint must be non-null, because both the equals call and the negation
        // dereference it.
        generatedPropertyContainer.addGeneratedProperty("state", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                String status = "";
                if (item.getItemProperty("excludedPoint").getValue().equals(Boolean.TRUE)) {
                    status = "Да";
                } else {
                    PlotElement plotElement = (PlotElement) itemId;
                    if (!plotElement.getExcludedPoint()) {
                        status = "Нет";
                    } else {
                        status = "н/o";
                    }
                }
                return status;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });


        grid.setContainerDataSource(generatedPropertyContainer);
        // Only these properties become columns, so excludedPoint shows up only through the
        // generated state column.
        grid.setColumns("sign", "dateList", "value", "swing", "state", "fieldUser");
        // The order is set after the columns are chosen, which moves the hidden-state column to
        // the front.
        grid.setColumnOrder("state", "sign", "dateList", "value", "swing", "fieldUser");

        grid.getColumn("state").setHeaderCaption("Скрыто");
        grid.getColumn("sign").setHeaderCaption("Серия");
        grid.getColumn("dateList").setHeaderCaption("Дата");
        grid.getColumn("value").setHeaderCaption("Значение");
        grid.getColumn("swing").setHeaderCaption("Размах");
        grid.getColumn("fieldUser").setHeaderCaption("Исполнитель");
        // The pattern uses java.util.Formatter syntax, for example 2020-01-31 14:05:09.
        grid.getColumn("dateList").setRenderer(new DateRenderer("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS "));
    }

    /**
     * @brief Gets and sets container data source.
     */
    private void setContainer() {
        grid.setContainerDataSource(getContainer());
    }

    private BeanItemContainer getContainer() {
        // A new container over the current list is built each time, so reordering or hiding shows
        // up only after the container is set again.
        return new BeanItemContainer<>(PlotElement.class, plotElements);
    }

    /**
     * @brief Sets button listeners.
     */
    private void setButtonsListeners() {

        upBtn.addClickListener((Button.ClickListener&  Serializable) clickEvent -> {
            // Moving up is blocked at index 0 and otherwise swaps with the row above.
            swapElement(0, -1);
        });

        downBtn.addClickListener((Button.ClickListener&  Serializable) clickEvent -> {
            // Moving down is blocked at the last index, so with five rows a row at index 4 gets a
            // warning, while a row at index 2 swaps with index 3.
            swapElement(plotElements.size() - 1, 1);
        });

        sortByMaker.addClickListener((Button.ClickListener&  Serializable) clickEvent -> {
            sortByMaker();
        });

        hideBtn.addClickListener((Button.ClickListener&  Serializable) clickEvent -> {
            // Hiding is one-way here: an already hidden row returns without a refresh, and no code
            // path sets the flag back to false.
            if (selectedRow != null) {
                PlotElement plotElement = selectedRow;
                if (!plotElement.getExcludedPoint()) {
                    plotElement.setExcludedPoint(true);
                } else {
                    return;
                }
                setGridParameters();
            }
        });
    }

    /**
     * @brief Sorts by a container data fieldUser and date.
     */
    private void sortByMaker() {
        // The sort happens in place on plotElements, so both the grid and getPlotElements see the
        // new order. Neither getter returns null, so the comparison chain always has values to
        // compare.
        plotElements.sort((a, b) -> {
            return ComparisonChain.start()
                    .compare(a.getFieldUser(), b.getFieldUser())
                    .compare(a.getDateList(), b.getDateList())
                    .result();
        });
        setGridParameters();
    }

    /**
     * @brief Swaps the selected element with its neighbour at the given offset unless it is already at the limit.
     */
    private void swapElement(int limit, int place) {
        if (selectedRow != null) {

            // PlotElement does not override equals, so indexOf finds the selected row by identity.
            int startPosition = plotElements.indexOf(selectedRow);
            if (startPosition == limit) {
                Notification.show("Данный элемент находится вверху или внизу списка",
                        Notification.TYPE_WARNING_MESSAGE);
                return;
            }

            logger.debug("Начальная позиция - {}", startPosition);
            logger.debug("Перед начальной позицией - {}", startPosition + place);
            // The limit check above ensures that startPosition + place stays inside the list.
            Collections.swap(plotElements, startPosition, startPosition + place);
            setGridParameters();
        } else {
            Notification.show("Выберите элемент из таблицы", Notification.TYPE_WARNING_MESSAGE);
        }
    }

    /**
     * @return plotSequence
     * @brief Returns the plot sequence.
     */
    public PlotSequence getPlotSequence() {
        return plotSequence;
    }

    /**
     * This returns the live list, so the caller sees later moves and sorts.
     */
    public List<PlotElement> getPlotElements() {
        return plotElements;
    }
}
