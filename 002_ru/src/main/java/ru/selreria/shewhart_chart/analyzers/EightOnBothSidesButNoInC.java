package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/**
 * Flags runs of at least 8 points where none lies within one sigma of the average line and the
 * points fall on both sides of it.
 */
public class EightOnBothSidesButNoInC implements AnalyzerInterface {
    private final PlotSequence plotSequence;
    private final Double sigma;
    private List<PlotSequence> results = new ArrayList<>();

    public EightOnBothSidesButNoInC(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
        sigma = plotSequence.getSigmaValue();
    }

    @Override
    public String getName() {
        return "Особые структуры. Восемь точек по разные стороны, но ни одной по середите";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        // Получить значения из графика
        List<Double> values = plotSequence.getValues();
        // Если меньше 8ми точек, то нечего анализировать
        if(values.size() < 8){
            throw new UnableToCalculateException("Необходимо не менее 8 точек для анализа");
        }

        // Для всех значений начиная с восьмого по текущее
        for(int i = 8; i < values.size() + 1; i++) {
            // Window of the 8 points ending just before index i; i starts at 8 so the first window
            // is indices 0..7.
            List<Double> doubles = values.subList(i - 8, i);
            //    Устанавливаем критерии ошибки
            boolean sublistFailed = analyzeSublist(doubles);
            // Если данные критерии обнаружены
            if(sublistFailed){
                // Once a window fails, the run is grown one point at a time from the same start
                // until adding a point makes it pass or the data ends.
                boolean insideSublistFailed = true;
                // Создаём новую последовательность на графике
                PlotSequence badSequence = new PlotSequence(plotSequence.getName());
                // И добавляем её в список плохих
                results.add(badSequence);
                badSequence.setDateSensitive(plotSequence.isDateSensitive());
                // Пока обнаруживаем ошибки, расширяем участок
                int startI = i-8;
                // On exit, i is one past the last point added; the for loop then increments i
                // again, so the next window starts past the extended run.
                while (insideSublistFailed && i < values.size()){
                    i++;
                    doubles = values.subList(startI, i);
                    insideSublistFailed = analyzeSublist(doubles);
                }
                // The point that ended the run is not part of it.
                if (!insideSublistFailed) i--;
                for(int index = startI; index < i; index++) {
                    badSequence.addValue(plotSequence.getValues().get(index),
                            plotSequence.getDateList().get(index),
                            plotSequence.getSigns().get(index));
                }
            }
        }
    }

    private boolean analyzeSublist(List<Double> doubles) {
        boolean oneSide = true;
        boolean isInC = false;
        boolean badResult = true;

        // Получить среднюю линию
        Double averageLine = plotSequence.getAverageLine();

        // Sign of the first point's deviation is the reference side; a point exactly on the
        // average line gives zero and never counts as the other side.
        Double firstElement = (doubles.get(0) - averageLine);
        // Среди них не встречаются такие значения которые находятся в c
        for(Double aDouble: doubles) {
            // Strictly less than sigma counts as zone C, so a point at exactly one sigma does not
            // stop the run.
            if (getValue(aDouble) < sigma) {
                isInC = true;
            }
            // Если значение по другую сторону от центральной линии, чем первое
            if ((aDouble - averageLine) * firstElement < 0) {
                // То точки не по одну сторону
                oneSide = false;
            }
        }
        // Ошибка, если нет точек в зоне C и точки есть по обе стороны
        return !isInC && !oneSide;
    }

    private double getValue(List<Double> values, int i) {
        Double aDouble = values.get(i);
        return getValue(aDouble);
    }

    private double getValue(Double aDouble) {
        return Math.abs(aDouble - plotSequence.getAverageLine());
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
