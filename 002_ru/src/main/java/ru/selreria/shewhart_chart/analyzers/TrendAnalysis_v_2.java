/*
 * Fits a straight line to the values against their index, adding points one at a time. Once the
 * fit holds more than three points, each new point is tested against a prediction interval around
 * the current line. A point outside it is recorded as a one-point outlier sequence and withdrawn
 * from the fit, so later intervals are built without it. getResults draws the final line at every
 * index and appends the outliers; getCalculatedParameters reports statistics of that final fit.
 */
package ru.selreria.shewhart_chart.analyzers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import ru.selreria.shewhart_chart.StewhartChartUI;
import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

/*
Здесь алгоритм выглядит следующим образом:
0. Идем слева направо, проверка начинается с 4-й точки
1. Добавляем очередную точку в регрессию
2. Находим параметры регрессии
3. Если точка выходит за границы, она считается выбросом и удаляется из регрессии.
*/
public class TrendAnalysis_v_2 implements AnalyzerInterface {

    private PlotSequence plotSequence;
    /**
     * Null until calculate runs; getResults and getCalculatedParameters test this and return empty
     * collections.
     */
    private SimpleRegression regression;
    /**
     * One single-point PlotSequence per flagged outlier, appended by calculate.
     */
    private List<PlotSequence> errors = new ArrayList<>();

    /**
     * Half-width of the interval for the point under test; reset to 0 after each test, so it
     * carries nothing between iterations.
     */
    private double delta;

    public TrendAnalysis_v_2(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Анализ тренда";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        regression = new SimpleRegression();
        // Sum of the indices currently in the regression, so sumX / n is their mean; it must drop
        // by i whenever a point is removed.
        double sumX = 0;
        for (int i = 0; i < plotSequence.getValues().size(); i++) {
            // добавляем точку
            regression.addData(i, plotSequence.getValues().get(i));
            sumX += i;
            // вычисляем доверительные интервалы для добавленной точки
            long n = regression.getN();
            // если в регрессии 3 значения то для определения доверительных интервалов не хватит степеней свободы,
            // нужно взять регрессию на 5 - 10 точек, нужно добиться 3 и более степеней свободы.
            if (n > 3) {
                double studentCriteriaValue = 2;
                double sumSquaredErrors = regression.getSumSquaredErrors();
                // SSE / (n - 2) is the residual variance with two fitted parameters; the n > 3
                // guard keeps this divisor at 2 or more.
                double residualStandardDeviation = Math.sqrt(sumSquaredErrors / (n - 2));
                // Prediction-interval factor for index i relative to the mean index of the fitted
                // points.
                double sqrt = Math.sqrt(1 + 1.0 / n +
                        Math.pow(i - sumX / n, 2) /
                        regression.getXSumSquares());

                // With points at indices 0 to 3, the mean index is 1.5 and getXSumSquares(), the
                // squared deviations of x about their mean, is 5. Testing i = 3 gives sqrt(1 +
                // 0.25 + 2.25 / 5) = sqrt(1.7) ≈ 1.304, so a residual deviation of 1 yields delta
                // ≈ 2.608.
                delta = studentCriteriaValue * residualStandardDeviation * sqrt;
                // 2 - зависит от степеней свободы, нужно сделать функцию от n
                if (plotSequence.getValues().get(i) > regression.predict(i) + delta
                        | plotSequence.getValues().get(i) < regression.predict(i) - delta) {
                    // Each outlier gets its own sequence holding the single value with its date
                    // and sign.
                    PlotSequence error = new PlotSequence("Выброс " + this.plotSequence.getName());
                    error.setDateSensitive(this.plotSequence.isDateSensitive());
                    errors.add(error);
                    error.addValue(this.plotSequence.getValues().get(i),
                            null,
                            this.plotSequence.getDateList().get(i),
                            this.plotSequence.getSigns().get(i),
                            null);
                    // Removing the point keeps it from pulling later fits and the final line drawn
                    // in getResults.
                    regression.removeData(i, this.plotSequence.getValues().get(i));
                    sumX -= i;
                }
                delta = 0;
            }
        }
    }

    @Override
    public List<PlotSequence> getResults() {
        // Built before the null check; this local shadows the field, so the source data is reached
        // through generalPlotSequence.
        PlotSequence plotSequence = new PlotSequence("Линейная регрессия");
        if (regression == null) {
            return new ArrayList<>();
        }

        ArrayList<PlotSequence> plotSequences = new ArrayList<>();
        PlotSequence generalPlotSequence = this.plotSequence;

        // Every index, removed outliers included, is predicted from the final slope and intercept,
        // not from the step-by-step fits used in calculate.
        for (int i = 0; i < generalPlotSequence.getValues().size(); i++) {
            plotSequence.addValue(regression.predict(i),
                    null,
                    generalPlotSequence.getDateList().get(i),
                    generalPlotSequence.getSigns().get(i),
                    null);
        }

        plotSequences.add(plotSequence);
        addErrors(plotSequences);
        return plotSequences;
    }

    private void addErrors(ArrayList<PlotSequence> plotSequences) {
        errors.forEach(err -> plotSequences.add(err));
    }

    @Override
    public Map<String, String> getCalculatedParameters() {
        if (regression == null) {
            return new HashMap<String, String>();
        }
        HashMap<String, String> stringStringHashMap = new HashMap<>();

        stringStringHashMap.put("1. R", "" + StewhartChartUI.formatDouble(regression.getR()));
        // getTotalSumSquares is the sum of squared deviations of the y values about their mean,
        // with no division by n.
        stringStringHashMap.put("2. Среднеквадратичное отклонение", "" + StewhartChartUI.formatDouble(regression.getTotalSumSquares()));
        // The no-argument call returns the half-width of the 95% confidence interval for the
        // slope.
        stringStringHashMap.put("3. Доверительный интервал", "" + StewhartChartUI.formatDouble(regression.getSlopeConfidenceInterval()));

        return stringStringHashMap;
    }

}
