package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/**
 * Flags runs of at least 9 points that either all lie within one sigma of the average line or all
 * lie on one side of it.
 */
public class OnOneSideOrInSigmaAnalyzer implements AnalyzerInterface {
    private final PlotSequence plotSequence;
    private final Double sigma;
    private List<PlotSequence> results = new ArrayList<>();

    public OnOneSideOrInSigmaAnalyzer(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
        sigma = plotSequence.getSigmaValue();
    }

    @Override
    public String getName() {
        return "Особые структуры. Девять точек подряд в зоне сигма или по одну сторону от центральной линии";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        // Получить значения из графика
        List<Double> values = plotSequence.getValues();
        // Если меньше 9ти точек, то нечего анализировать
        if(values.size() < 9){
            throw new UnableToCalculateException("Необходимо не менее 9 точек для анализа");
        }

        // Для всех значений начиная с девятого по текущее
        for(int i = 9; i < values.size() + 1; i++) {
            // Window of the 9 points ending just before index i.
            List<Double> doubles = values.subList(i - 9, i);
            //    Устанавливаем критерии ошибки
            boolean sublistFailed = analyzeSublist(doubles);
            // Если данные критерии обнаружены
            if(sublistFailed){
                // A failing window is extended from the same start until the check passes or the
                // data ends, as in EightOnBothSidesButNoInC.
                boolean insideSublistFailed = true;
                // Создаём новую последовательность на графике
                PlotSequence badSequence = new PlotSequence(plotSequence.getName());
                // И добавляем её в список плохих
                results.add(badSequence);
                badSequence.setDateSensitive(plotSequence.isDateSensitive());
                // Пока обнаруживаем ошибки, расширяем участок
                int startI = i - 9;
                // The for loop's own increment follows, so the next window begins after the point
                // where growth stopped.
                while (insideSublistFailed && i < values.size()){
                    i++;
                    doubles = values.subList(startI, i);
                    insideSublistFailed = analyzeSublist(doubles);
                }
                // The point that ended the run is not part of it.
                if (!insideSublistFailed) i--;
                for(int a = startI; a < i; a++) {
                    // This call uses the five-argument form of addValue with two nulls; the other
                    // analyzers call the three-argument form.
                    badSequence.addValue(plotSequence.getValues().get(a),
                            null,
                            plotSequence.getDateList().get(a),
                            plotSequence.getSigns().get(a),
                            null);
                }
            }
        }
    }

    private boolean analyzeSublist(List<Double> doubles) {
        boolean oneSide = true;
        boolean allInSigma = true;
        boolean badResult = true;
        // Получить среднюю линию
        Double averageLine = plotSequence.getAverageLine();

        // The first point's deviation sets the reference side; points on the line give zero and
        // never break one-sidedness.
        Double firstElement = (doubles.get(0) - averageLine);
        // Проверяем, все ли значения находятся в пределах сигмы
        for(Double aDouble: doubles) {
            // Strictly greater than sigma leaves zone C, so a point at exactly one sigma still
            // counts as within sigma.
            if (getValue(aDouble) > sigma) {
                allInSigma = false;
            }
            // Если значение по другую сторону от центральной линии, чем первое
            if ((aDouble - averageLine) * firstElement < 0) {
                // То точки не по одну сторону
                oneSide = false;
            }
            // Once both conditions are broken no later point can restore them, so the loop stops
            // early.
            if(oneSide == false && allInSigma == false){
                badResult = false;
                break;
            }
        }
        // Ошибка, если все точки в пределах сигмы или по одну сторону
        return badResult;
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
