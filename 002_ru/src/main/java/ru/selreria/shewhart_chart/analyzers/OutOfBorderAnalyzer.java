/*
 * Flags points lying strictly more than three sigma from the average line and groups each stretch
 * of consecutive such points into its own sequence in results. sigma is read at the start of
 * calculate, and results keep growing if calculate runs again.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;

public class OutOfBorderAnalyzer implements AnalyzerInterface{
    private final PlotSequence plotSequence;
    private List<PlotSequence> results = new ArrayList<>();
    private Double sigma;

    public OutOfBorderAnalyzer(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Особые структуры. Одна точка вне зоны A";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() {
        // Получить sigma
        sigma = plotSequence.getSigmaValue();
        // Получить значения из графика
        List<Double> values = plotSequence.getValues();
        // Если значение графика выходит за границу зоны А (3 сигма)
        for (int i = 0; i < values.size(); i++){
            if(getValue(values, i) > 3.0 * sigma){
                PlotSequence errorSequence = new PlotSequence(plotSequence.getName());
                errorSequence.setDateSensitive(plotSequence.isDateSensitive());
                results.add(errorSequence);
                // Collects the whole stretch. On exit, i points at the first point back inside the
                // limits, and the outer loop's i++ then passes over it, since it is already known
                // not to qualify.
                while (i < values.size() && getValue(values, i) > 3.0 * sigma){
                    errorSequence.addValue(values.get(i),
                            plotSequence.getDateList().get(i),
                            plotSequence.getSigns().get(i));
                    i++;
                }
            }
        }
    }

    private double getValue(List<Double> values, int i) {
        // Absolute distance from the average line, so points above and below are treated alike; a
        // point exactly at 3 sigma is not flagged.
        return Math.abs(values.get(i) - plotSequence.getAverageLine());
    }

    @Override
    public List<PlotSequence> getResults() {
        return results;
    }

    @Override
    public Map<String, String> getCalculatedParameters() {
        return new HashMap<>();
    }
}
