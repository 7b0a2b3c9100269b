/*
 * Finds monotone runs of at least six consecutive points, rising or falling, and adds each one as
 * a sequence to results. calculate tracks the current direction and the run length in points. When
 * the direction reverses, and once more at the end, it passes the run length and the index just
 * past the run to generateBadSequenseIfNeed. That method forwards runs of six or more points to
 * addBadSequenceToTrend for copying.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.Direction;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

public class SixRisingOrFallingPointsInRow implements AnalyzerInterface {
    private List<PlotSequence> results = new ArrayList<>();
    private final PlotSequence plotSequence;

    public SixRisingOrFallingPointsInRow(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Особые структуры. Шесть возрастающих или убывающих точек подряд";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        List<Double> values = plotSequence.getValues();
        if(values.size() < 6){
            throw new UnableToCalculateException("Необходимо более 6 точек в графике");
        }

        Double prevValue = values.get(0);
        Direction currentDirection = Direction.NONE;
        // The first point alone counts as a run of one; the first step, whichever way it goes,
        // brings the count to two.
        int pointsInRow = 1;

        for(int i = 1; i < values.size(); i++){
            Double aDouble = values.get(i);

            // An equal value takes this branch, so ties extend a rising run and break a falling
            // one; the falling test below is then reached only for strictly smaller values.
            if(aDouble >= prevValue){
                // Обработка возрастания
                if(currentDirection == Direction.NONE){
                    currentDirection = Direction.RISING;
                    pointsInRow++;
                } else if(currentDirection == Direction.RISING){
                    pointsInRow++;
                } else {
                    // меняет направление
                    generateBadSequenseIfNeed(pointsInRow, i);

                    // Restarts at 2 because the previous point ends the old run and also begins
                    // the new one.
                    pointsInRow = 2;
                    currentDirection = Direction.RISING;
                }
            } else if(aDouble <= prevValue){
                // Обработка убывания
                if(currentDirection == Direction.NONE){
                    currentDirection = Direction.FALLING;
                    pointsInRow++;
                } else if(currentDirection == Direction.FALLING){
                    pointsInRow++;
                } else {
                    // меняет направление
                    generateBadSequenseIfNeed(pointsInRow, i);

                    pointsInRow = 2;
                    currentDirection = Direction.FALLING;
                }
            }

            prevValue = aDouble;
        }

        // Like a reversal, the final flush passes the index one past the run.
        generateBadSequenseIfNeed(pointsInRow, values.size());
    }

    private void generateBadSequenseIfNeed(int pointsInRow, int i) {
        if(pointsInRow >= 6){
            addBadSequenceToTrend(i, pointsInRow);
        }
    }

    private void addBadSequenceToTrend(int i, int pointsInRow) {
        // Decrementing i and then reading x + 1 cancel out, so the copied indices are i -
        // pointsInRow through i - 1 of the caller's i. Example: values 1, 2, 3, 4, 5, 6, 5 reverse
        // at i = 6 with pointsInRow = 6, which copies indices 0 through 5.
        i--;
        PlotSequence badSequence = new PlotSequence(plotSequence.getName());
        badSequence.setDateSensitive(plotSequence.isDateSensitive());
        results.add(badSequence);

        for(int x = i - pointsInRow; x < i; x++){
            badSequence.addValue(plotSequence.getValues().get(x+1),
                    plotSequence.getDateList().get(x+1),
                    plotSequence.getSigns().get(x+1));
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
