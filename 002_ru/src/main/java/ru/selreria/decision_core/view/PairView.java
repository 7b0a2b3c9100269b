/*
 * Displays one pairwise comparison as a panel: the points of the two compared alternatives side by
 * side, both read-only, above a "Приоритет" slider. Moving the slider turns its position into a
 * mark between 0 and 1, writes it to the pair and saves the pair through the repository straight
 * away.
 */
package ru.selreria.decision_core.view;

import com.vaadin.data.Property;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Slider;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.od.decisions.DivisionTaskPairWrapper;
import ru.od.decisions.DivisionTaskPairWrapperRepository;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;

public class PairView extends Panel {

    private final DivisionTaskPairWrapperRepository pairRepository;
    private final DivisionTaskPairWrapper pair;
    private final FillingViewForList fillingViewForListOne;
    private final List<Point> points;
    private final DivisionTask childDivisionTask;
    private final FillingViewForList fillingViewForListTwo;

    public PairView(DivisionTaskPairWrapper pairDecisionToDivisionTask, DivisionTaskPairWrapperRepository pairRepository) {

        pair = pairDecisionToDivisionTask;
        this.pairRepository = pairRepository;

        Slider priority = new Slider("Приоритет");

        HorizontalLayout horizontalLayout = new HorizontalLayout();

        setContent(new VerticalLayout(horizontalLayout, priority));

        // The first task of the pair supplies the point list used for both filling views below.
        childDivisionTask = pair.getFirstDivisionTask();

        // Both lists below take this point list from the first task's division, each wrapped in
        // its own ArrayList.
        points = childDivisionTask.getDivision().getPoints();

        fillingViewForListOne = new FillingViewForList(new ArrayList<>(points), childDivisionTask,
                new DatabaseExecutorInterface(childDivisionTask), false, false);

        fillingViewForListOne.setEnabled(false);

        // The second view shows the pair's second task with its own DatabaseExecutorInterface.
        fillingViewForListTwo = new FillingViewForList(new ArrayList<>(points),
                pair.getSecondDivisionTask(), new DatabaseExecutorInterface(pair.getSecondDivisionTask()), false, false);

        fillingViewForListTwo.setEnabled(false);

        horizontalLayout.addComponents(fillingViewForListOne, fillingViewForListTwo);

        horizontalLayout.setWidth("100%");

        // Each child gets full width and an expand ratio of 0.5, so the two views split the row in
        // equal halves.
        horizontalLayout.forEach(component -> {
            component.setWidth("100%");
            horizontalLayout.setExpandRatio(component, 0.5F);
        });

        // The stored mark is the slider value divided by the slider maximum
        priority.setMax(30);
        // The maximum is set before setValue so the stored mark is scaled by 30 and the initial
        // value falls inside the slider's range.
        priority.setMin(0);
        // A stored mark of 0.5 shows as 15; a pair with no mark starts at 0.
        priority.setValue(pairDecisionToDivisionTask.getMark() != null ? pairDecisionToDivisionTask.getMark() * priority.getMax() : 0);

        priority.setWidth("100%");

        // Added after the initial setValue, so loading the stored mark does not trigger a save.
        priority.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {

            // Slider 12 stores 12 / 30 = 0.4. Every change is saved at once, so dragging writes
            // once per reported value.
            pair.setMark((Double) valueChangeEvent.getProperty().getValue() / priority.getMax());
            pairRepository.save(pair);

        });

    }


}
