package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/**
 * Flags runs of consecutive 5-point windows in which at least 4 points lie between one and two
 * sigma from the average line, on either side.
 */
public class FourFromFiveIsInB implements AnalyzerInterface {
    private List<PlotSequence> results = new ArrayList<>();
    private final PlotSequence plotSequence;

    public FourFromFiveIsInB(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Особые структуры. Четыре из пяти точек находятся в зоне B";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        List<Double> values = plotSequence.getValues();
        int badSegmentLength = 0;
        int countInC;
        // Для сдвигающегося окна
        for(int i = 0; i < values.size() - 4; i++){
            // суммируем количество 1 если это B и 0 если что-либо другое
            countInC = getCountInB(values.get(i))
                    + getCountInB(values.get(i + 1))
                    + getCountInB(values.get(i + 2))
                    + getCountInB(values.get(i + 3))
                    + getCountInB(values.get(i + 4));
            // если значение суммы >= 4 значит четыре из 5ти точек в зоне В
            // И в этом случае начинаем считать их длинну
            if(countInC >= 4){
                badSegmentLength++;
            } else {
                // иначе, когда кривая уходит из зоны B
                // Мы смотрим длину до этого
                if(badSegmentLength > 0){
                    // Если до этого был плохой участок
                    addBadSegment(i, badSegmentLength);
                }
                // Сбрасываем длину
                badSegmentLength = 0;
            }
        }
        // Если последний segment
        if(badSegmentLength > 0){
            // Flushes a run reaching the end of the data, passing the index just past the last window.
            addBadSegment(values.size() - 4, badSegmentLength);
        }

    }

    private void addBadSegment(int i, int badSegmentLength) {
        // Создаём новую последовательность на графике
        PlotSequence badSequence = new PlotSequence(plotSequence.getName());
        // используем дату на графике или нет
        badSequence.setDateSensitive(plotSequence.isDateSensitive());
        // И добавляем её в список плохих
        results.add(badSequence);
        // Добавление к последовательности
        i -= badSegmentLength;
        for(int index = i; index < i+4+badSegmentLength; index++) {
                badSequence.addValue(
                        plotSequence.getValues().get(index),
                        plotSequence.getDateList().get(index),
                        plotSequence.getSigns().get(index));
        }
    }

    private int getCountInB(Double aDouble) {
        double distance = Math.abs(aDouble - plotSequence.getAverageLine());

        // Both bounds are inclusive, so a point exactly at one or two sigma counts as zone B.
        if(distance >= plotSequence.getSigmaValue() * 1
                && distance <= plotSequence.getSigmaValue() * 2){
            return 1;
        } else {
            return 0;
        }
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
