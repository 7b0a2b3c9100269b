package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/**
 * Пятнадцать точек в зоне C.
 * Скользящим окном из 15 точек ищем участки, где все точки
 * находятся в пределах одной сигмы от средней линии.
 */
public class FifteenInRowInC implements AnalyzerInterface {
    private final PlotSequence plotSequence;
    private List<PlotSequence> results = new ArrayList<>();

    public FifteenInRowInC(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }


    @Override
    public String getName() {
        return "Особые структуры. Пятнадцать точек в зоне C";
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
        for(int i = 0; i < values.size() - 14; i++){
            countInC = 0;
            // Для размера окна
            for(int j = 0; j < 15; j++){
                // Суммируем количество 1 если это c и 0 если что-либо другое
                countInC += getCountInC(values.get(j + i));
            }
            // если значение суммы >= 15 значит все точки в зоне С
            // И в этом случае начинаем считать их длинну
            if(countInC >= 15){
                // A run of n consecutive full windows covers 14 + n points.
                badSegmentLength++;
            } else {
                // иначе, когда кривая уходит из зоны С
                // Мы смотрим длину до этого
                if(badSegmentLength > 0){
                    // Если до этого был плохой участок
                    addBadSegment(i, badSegmentLength);
                }
                // Сбрасываем длину
                badSegmentLength = 0;
            }
        }

        if(badSegmentLength > 0){
            // A run still open at the end is flushed as if the window after the last one had failed.
            addBadSegment(values.size() - 14, badSegmentLength);
        }
    }

    private void addBadSegment(int i, int badSegmentLength) {
            // Создаём новую последовательность на графике
            PlotSequence badSequence = new PlotSequence(plotSequence.getName());
            // используем дату на графике или нет
            badSequence.setDateSensitive(plotSequence.isDateSensitive());
            // И добавляем её в список плохих
            results.add(badSequence);
            // Добавление точек к последовательности
            for(int index = i - badSegmentLength; index < i + 14; index++) {
                badSequence.addValue(plotSequence.getValues().get(index),
                        plotSequence.getDateList().get(index),
                        plotSequence.getSigns().get(index));
            }
    }

    private int getCountInC(Double aDouble) {
        double distance = Math.abs(aDouble - plotSequence.getAverageLine());

        // Inclusive: a point at exactly one sigma counts as zone C, unlike the strict test in
        // EightOnBothSidesButNoInC.
        if(distance <= plotSequence.getSigmaValue()){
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
