/*
 * Shows one analyzer as a fixed-width card with its name, its description and a start button. A
 * click runs the analyzer's calculation, passes its results to the shared chart under the
 * analyzer's name, and then puts the number of results found on the button caption.
 */
package ru.selreria.shewhart_chart.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

public class AnalyzerView extends VerticalLayout {

    private final AnalyzerInterface analyzerInterface;
    private final Label name = new Label();
    private final Label description = new Label();
    private final Button start = new Button("Запустить");
    private final ShewhartChart shewhartChart;

    public AnalyzerView(AnalyzerInterface analyzerInterface, ShewhartChart shewhartChart) {
        this.analyzerInterface = analyzerInterface;
        this.shewhartChart = shewhartChart;
        setMargin(true);
        Panel panel = new Panel();
        addComponent(panel);

        VerticalLayout content = new VerticalLayout();
        panel.setContent(content);
        content.setMargin(true);
        content.setSizeFull();
        content.setSpacing(true);
        content.addComponents(name, description, start);

        name.setValue(analyzerInterface.getName());
        description.setValue(analyzerInterface.getDescription());
        setWidth("300px");

        // The button disables itself on the first click, and nothing in this view enables it
        // again, so each card runs its analyzer once.
        start.setDisableOnClick(true);
        start.addClickListener((Button.ClickListener&  Serializable) clickEvent -> {
            try {
                // The results are read only after calculate returns, and the chart redraws itself
                // inside addAllPlotSequence.
                analyzerInterface.calculate();
                shewhartChart.addAllPlotSequence(analyzerInterface.getResults(), analyzerInterface.getName());
                start.setCaption("Обнаружено " + analyzerInterface.getResults().size());
            } catch (UnableToCalculateException e) {
                // When the calculation fails, only the stack trace is printed, and the button
                // stays disabled with its original caption.
                e.printStackTrace();
            }
        });
    }
}
