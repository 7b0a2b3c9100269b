/*
 * Builds a Vaadin table for a TABLE-type point, with one column per point of that point's
 * division, ordered by each point's order in the division. Each column is typed Boolean, Float,
 * Date or String from the header point's flags, and new cells default to null.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Property;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Date;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;

public class TableResultView extends VerticalLayout {

    private final Table table = new Table();
    private final Point point;

    public TableResultView(Point point) {
        this.point = point;
        // Rejects any point that is not TABLE type before building columns; a null point type
        // throws NullPointerException here instead.
        if (!point.getPointType().equals(PointType.TABLE))
            throw new RuntimeException("Wrong point type");

        prepareTable();

        table.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> valueChanged(valueChangeEvent));
    }

    private void valueChanged(Property.ValueChangeEvent valueChangeEvent) {
    }

    private void prepareTable() {
        Division division = point.getDivision();
        division
                .getPoints().stream()
                .sorted((a, b) -> a.getOrderInDivision() - b.getOrderInDivision()).forEach(headerPoint -> {
            processHeaderPoint(headerPoint);
        });
    }

    private void processHeaderPoint(Point headerPoint) {
        // The header point's name becomes the column id, so the column order follows the sorted
        // stream.
        table.addContainerProperty(headerPoint.getName(), pointTypeResseter(headerPoint), pointDefaultValue(headerPoint));
    }

    private Class<?> pointTypeResseter(Point headerPoint) {
        // The checks run in priority order, so a point that is both a flag and a float value gets
        // a Boolean column.
        if (headerPoint.isFlag())
            return Boolean.class;

        if (headerPoint.isFloatValue())
            return Float.class;

        if (headerPoint.getDateValue())
            return Date.class;

        // Points with none of the three flags fall back to text columns.
        return String.class;
    }

    /**
     * A null default leaves every cell empty in newly added rows.
     */
    private Object pointDefaultValue(Point headerPoint) { return null; }
}
