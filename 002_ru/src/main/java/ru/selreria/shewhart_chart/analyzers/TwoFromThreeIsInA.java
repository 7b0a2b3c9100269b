/*
 * Finds runs where at least two of three consecutive values lie more than two sigma from the
 * average line, and returns each run's points as a separate sequence. calculate slides a
 * three-point window and counts consecutive flagged windows. When an unflagged window or the end
 * closes a run, addBadSegment steps back to the run's first window and copies the points it
 * covers. Results accumulate in a list read by getResults; no parameters are reported.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

public class TwoFromThreeIsInA implements AnalyzerInterface {

    private List<PlotSequence> results = new ArrayList<>();
    private final PlotSequence plotSequence;

    public TwoFromThreeIsInA(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Особые структуры. Две из трех точек находятся в зоне А";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        List<Double> values = plotSequence.getValues();
        // Fewer than 6 values throw; exactly 6 are accepted.
        if (values.size() < 6) {
            throw new UnableToCalculateException("Необходимо более 6 точек в графике");
        }

        int badSegmentLength = 0;
        // Window starts run up to size - 3 so that i + 2 stays in range.
        for (int i = 0; i < values.size() - 2; i++) {
            int countInC = getCountInC(values.get(i))
                    + getCountInC(values.get(i + 1))
                    + getCountInC(values.get(i + 2));

            if (countInC >= 2) {
                badSegmentLength += 1;
            } else {
                if (badSegmentLength > 0){
                    addBadSegment(i, badSegmentLength);
                }
                badSegmentLength = 0;
            }
        }

        // A run that reaches the last window is closed here; values.size() - 2 is one past the
        // last window start, matching the index passed inside the loop.
        if (badSegmentLength > 0){
            addBadSegment(values.size() - 2, badSegmentLength);
        }
    }

    /**
     * L consecutive windows cover L + 2 points. With 8 values and windows 2 and 3 flagged, the
     * call (4, 2) steps back to 2 and copies indices 2 to 5; windows 4 and 5 flagged at the end
     * give (6, 2), copying 4 to 7.
     */
    private void addBadSegment(int i, int badSegmentLength) {
        PlotSequence badSequence = new PlotSequence(plotSequence.getName());
        badSequence.setDateSensitive(plotSequence.isDateSensitive());
        results.add(badSequence);
        // Steps back to the first flagged window of the run.
        i-=badSegmentLength;
        // The i1 < size check keeps the copy within the values list.
        for (int i1 = i; i1 < i + 2 + badSegmentLength & i1 < plotSequence.getValues().size(); i1++) {
            badSequence.addValue(plotSequence.getValues().get(i1),
                                plotSequence.getDateList().get(i1),
                                plotSequence.getSigns().get(i1));
        }
    }

    // 1, если точка дальше двух сигм от средней линии (зона А)
    private int getCountInC(Double aDouble){
        double distance = Math.abs(aDouble - plotSequence.getAverageLine());
        // Strict comparison: with average 10 and sigma 1, the value 12 gives 0 and 12.5 gives 1.
        if (distance > plotSequence.getSigmaValue() * 2){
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
