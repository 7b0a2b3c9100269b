/*
 * Checks the control-rule analyzers through AnalyzerInterface alone. sequence() builds a
 * PlotSequence, and analyzer() creates an analyzer reflectively from it. Each rule test calls
 * calculate() before reading getResults(), a list of PlotSequences that holds the flagged points.
 * onlyRun() wraps that pattern for rules expected to flag exactly one run. One test scans the
 * analyzers package with Reflections, so adding or removing an analyzer class changes the count it
 * expects.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.reflections.Reflections;

import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The control-rule analyzers, found and built the way StewhartChartUI finds and builds them.
 */
public class AnalyzersTest {

    /**
     * Point i gets the date i seconds after the epoch and the label "p"+i, so dates strictly
     * increase and every point of a result can be matched to the input.
     */
    private static PlotSequence sequence(Double... values) {
        PlotSequence plotSequence = new PlotSequence("test");
        for (int i = 0; i < values.length; i++) {
            plotSequence.addValue(values[i], new Date(1000L * i), "p" + i);
        }
        return plotSequence;
    }

    /**
     * getConstructor finds only a public constructor that takes exactly a PlotSequence; an
     * analyzer without one fails the test with NoSuchMethodException.
     */
    private static AnalyzerInterface analyzer(Class<? extends AnalyzerInterface> type, PlotSequence plotSequence) throws Exception {
        return type.getConstructor(PlotSequence.class).newInstance(plotSequence);
    }

    @Test
    public void everyAnalyzerOfThePackageIsBuiltOnASequence() throws Exception {
        // 10 is the number of AnalyzerInterface subtypes in this package on the test classpath and
        // must change whenever an analyzer is added or removed.
        Set<Class<? extends AnalyzerInterface>> types = new Reflections("ru.selreria.shewhart_chart.analyzers").getSubTypesOf(AnalyzerInterface.class);
        assertEquals(10, types.size());
        PlotSequence plotSequence = sequence(1.0, 2.0, 3.0);
        for (Class<? extends AnalyzerInterface> type : types) {
            // Only construction and a non-empty getName() are checked, with the class name as the
            // failure message; calculate() is not called here.
            assertTrue(type.getName(), !analyzer(type, plotSequence).getName().isEmpty());
        }
    }

    @Test
    public void sixRisingPointsAreReportedWithTheirDates() throws Exception {
        PlotSequence plotSequence = sequence(1.0, 2.0, 3.0, 4.0, 5.0, 6.0);
        AnalyzerInterface analyzer = analyzer(SixRisingOrFallingPointsInRow.class, plotSequence);
        analyzer.calculate();
        assertEquals(1, analyzer.getResults().size());
        PlotSequence run = analyzer.getResults().get(0);
        assertEquals(plotSequence.getValues(), run.getValues());
        assertEquals(plotSequence.getDateList(), run.getDateList());
    }

    @Test
    public void sixFallingPointsBeforeAReversalAreReported() throws Exception {
        // 9.0 to 4.0 are six falling points and the closing 7.0 must not appear; the result keeps
        // the labels p0 to p5 of the points it took.
        PlotSequence plotSequence = sequence(9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 7.0);
        AnalyzerInterface analyzer = analyzer(SixRisingOrFallingPointsInRow.class, plotSequence);
        analyzer.calculate();
        assertEquals(1, analyzer.getResults().size());
        assertEquals(Arrays.asList(9.0, 8.0, 7.0, 6.0, 5.0, 4.0), analyzer.getResults().get(0).getValues());
        assertEquals(plotSequence.getSigns().subList(0, 6), analyzer.getResults().get(0).getSigns());
    }

    @Test
    public void nineOnOneSideAreReportedWithoutThePointThatEndsTheRun() throws Exception {
        // Four alternating ±5 points, nine 3.0 (indices 4 to 12), four ±5, nine -3.0 (17 to 25),
        // four ±5. The sequence sums to 0, so the two runs sit on opposite sides of zero. Each run
        // ends at a ±5 that must be left out.
        List<Double> values = new ArrayList<>(Arrays.asList(5.0, -5.0, 5.0, -5.0));
        values.addAll(java.util.Collections.nCopies(9, 3.0));
        values.addAll(Arrays.asList(-5.0, 5.0, -5.0, 5.0));
        values.addAll(java.util.Collections.nCopies(9, -3.0));
        values.addAll(Arrays.asList(5.0, -5.0, 5.0, -5.0));
        AnalyzerInterface analyzer = analyzer(OnOneSideOrInSigmaAnalyzer.class, sequence(values.toArray(new Double[0])));
        analyzer.calculate();
        assertEquals(2, analyzer.getResults().size());
        assertEquals(java.util.Collections.nCopies(9, 3.0), analyzer.getResults().get(0).getValues());
        assertEquals(java.util.Collections.nCopies(9, -3.0), analyzer.getResults().get(1).getValues());
    }

    @Test
    public void eightOnBothSidesOutsideZoneCAreReportedWithoutThePointThatEndsTheRun() throws Exception {
        // Eight points alternate between 3.0 and -3.0 between two frames of four ±0.5 points; the
        // result must be exactly those eight, without the frame.
        List<Double> run = Arrays.asList(3.0, -3.0, 3.0, -3.0, 3.0, -3.0, 3.0, -3.0);
        List<Double> values = new ArrayList<>(Arrays.asList(0.5, -0.5, 0.5, -0.5));
        values.addAll(run);
        values.addAll(Arrays.asList(0.5, -0.5, 0.5, -0.5));
        AnalyzerInterface analyzer = analyzer(EightOnBothSidesButNoInC.class, sequence(values.toArray(new Double[0])));
        analyzer.calculate();
        assertEquals(1, analyzer.getResults().size());
        assertEquals(run, analyzer.getResults().get(0).getValues());
    }

    @Test
    public void pointsBeyondThreeSigmaAreReported() throws Exception {
        // With sigma 2.0, three sigma is 6. 20.0 and 21.0 lie more than 6 from both 0 and the mean
        // 4.1 (41 / 10), while every other point stays within 6. The two adjacent outliers must
        // come back as one result.
        PlotSequence plotSequence = sequence(0.0, 0.5, -0.5, 20.0, 21.0, 0.0, -0.5, 0.5, 0.0, 0.0);
        plotSequence.setSigmaValue(2.0);
        AnalyzerInterface analyzer = analyzer(OutOfBorderAnalyzer.class, plotSequence);
        analyzer.calculate();
        assertEquals(1, analyzer.getResults().size());
        assertEquals(Arrays.asList(20.0, 21.0), analyzer.getResults().get(0).getValues());
    }

    @Test
    public void zoneAndAlternationRunsAreReportedWithExactlyThePointsOfTheirWindows() throws Exception {
        // Fifteen points alternating 0.5 and -0.5, framed by two ±3.0 points on each side, which
        // the expected result leaves out.
        List<Double> inC = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            inC.add(i % 2 == 0 ? 0.5 : -0.5);
        }
        List<Double> values = new ArrayList<>(Arrays.asList(3.0, -3.0));
        values.addAll(inC);
        values.addAll(Arrays.asList(-3.0, 3.0));
        PlotSequence fifteen = sequence(values.toArray(new Double[0]));
        // Sigma is 1.0 here. Measured from zero, ±0.5 is within one sigma (zone C), ±1.5 lies
        // between one and two (zone B), and ±3.0 is beyond two (zone A).
        fifteen.setSigmaValue(1.0);
        // The five-point windows that hold four ±1.5 points are indices 4 to 8 and 5 to 9. Their
        // union, indices 4 to 9, gives the expected 0.0, 1.5, -1.5, 1.5, -1.5, 1.5.
        PlotSequence fourInB = sequence(0.0, 0.0, 0.0, 0.0, 0.0, 1.5, -1.5, 1.5, -1.5, 1.5);
        fourInB.setSigmaValue(1.0);
        // The three-point windows that hold both ±3.0 points are indices 2 to 4 and 3 to 5, so the
        // expected result is indices 2 to 5.
        PlotSequence twoInA = sequence(0.0, 0.0, 0.0, 3.0, -3.0, 0.0, 0.0, 0.0);
        twoInA.setSigmaValue(1.0);
        PlotSequence alternating = sequence(1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 1.0, 2.0, 1.0, 2.0);

        assertEquals(inC, onlyRun(FifteenInRowInC.class, fifteen));
        // a run reaching the last point
        assertEquals(Arrays.asList(0.0, 1.5, -1.5, 1.5, -1.5, 1.5), onlyRun(FourFromFiveIsInB.class, fourInB));
        assertEquals(Arrays.asList(0.0, 3.0, -3.0, 0.0), onlyRun(TwoFromThreeIsInA.class, twoInA));
        assertEquals(alternating.getValues(), onlyRun(FourTeenFuzzyPoints.class, alternating));
    }

    /**
     * Requires exactly one result, naming the analyzer class in the failure message, and returns
     * that result's values.
     */
    private static List<Double> onlyRun(Class<? extends AnalyzerInterface> type, PlotSequence plotSequence) throws Exception {
        AnalyzerInterface analyzer = analyzer(type, plotSequence);
        analyzer.calculate();
        assertEquals(type.getName(), 1, analyzer.getResults().size());
        return analyzer.getResults().get(0).getValues();
    }

    @Test
    public void risingSeriesReportsOnlyThePointThatLeavesItsTrend() throws Exception {
        // Values rise about 1 per point, from 1.0 at index 0 to 9.9 at index 9. So 6.0 at index 10
        // falls well below a trend near 11, and 12.1 at index 11 is back near 12. Only the second
        // of the two results is checked: it must hold 6.0 alone.
        PlotSequence plotSequence = sequence(1.0, 2.1, 2.9, 4.2, 5.0, 5.9, 7.1, 8.0, 9.1, 9.9, 6.0, 12.1);
        AnalyzerInterface analyzer = analyzer(TrendAnalysis_v_2.class, plotSequence);
        analyzer.calculate();
        List<PlotSequence> results = analyzer.getResults();
        assertEquals(2, results.size());
        assertEquals(Arrays.asList(6.0), results.get(1).getValues());
    }
}
