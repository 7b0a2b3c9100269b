/*
 * Computes Shewhart chart statistics for one PlotSequence and publishes them as formatted strings
 * in a map keyed by numbered labels. calculate writes the average line and a population standard
 * deviation about that line, then delegates to calculateCParametersAndPParameters. That method
 * derives a sigma from the mean absolute change between consecutive swings, then control limits, a
 * swing bound, a sample standard deviation and the Cp/Pp capability indices, storing each in a
 * field and the indices in the map. Setters change only their field and leave the map untouched.
 */
package ru.selreria.shewhart_chart.analyzers;

import com.beust.jcommander.internal.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.shewhart_chart.StewhartChartUI;
import ru.selreria.shewhart_chart.controller.AnalyzerInterface;
import ru.selreria.shewhart_chart.controller.PlotSequence;
import ru.selreria.shewhart_chart.controller.UnableToCalculateException;

public class StewhartParametersV2 implements AnalyzerInterface {
    private static final Logger logger = LoggerFactory.getLogger(StewhartParametersV2.class);

    /**
     * Shared by calculate and both helpers and returned as-is by getCalculatedParameters, so
     * callers see later writes; a repeated calculate overwrites the same keys rather than adding
     * new ones.
     */
    private final HashMap<String, String> stringHashMap = new HashMap<>();
    private final PlotSequence plotSequence;

    /**
     * These and the fields below stay 0 until calculateCParametersAndPParameters runs, which
     * reassigns every one of them except indexOfStart, startsPoint and finishPoint.
     */
    private double average;
    private double slidingSwing;
    private double standartDeviation;
    private double lowerControlLimit;
    private double upperControlLimit;
    // границы размаха
    private double upperBoundOfSwing;
    // СКО прямое
    private double sigmaDirect;
    // СКО не прямое
    private double sigmaNotDirect;
    // индексы прцессоспособности
    private double Cp;
    private double Cpu;
    private double Cpl;
    private double Cpk;
    // Индекс эффективности процесса
    private double Pp;
    private double Ppu;
    private double Ppl;
    private double Ppk;

    private int indexOfStart = 143;

    /**
     * These enter the computation only through totalSeries; with the defaults it is 98 - 88 + 1 =
     * 11.
     */
    private int startsPoint = 88;
    private int finishPoint = 98;
    private int totalSeries;
    /**
     * Stream.count() gives long values, which are widened into these double fields.
     */
    private double swingsBeyondBoundaries;
    private double valuesBeyondBoundaries;
    private double resultsWithoutAdmission;

    public StewhartParametersV2(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;
    }

    @Override
    public String getName() {
        return "Параметры карты Шухарта";
    }
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void calculate() throws UnableToCalculateException {
        // The "00" entry uses the sequence's own average line, not the mean of values that
        // calculateCParametersAndPParameters computes later.
        stringHashMap.put("00. Среднее значение", StewhartChartUI.formatDouble(plotSequence.getAverageLine()));

        calculateDeviationAndPut();
        calculateUCLandLCL();

        calculateCParametersAndPParameters();

        // The conclusion is a fixed string, written regardless of the computed indices and counts.
        stringHashMap.put("11. Заключение", "Управляемость процесса не подтверждена");

    }

    /**
     * Order matters: average and slidingSwing come first because the limits, both sigmas and every
     * index are built from them. Being public, it can run without calculate, and then only the
     * keys 03 to 10 are written. Empty values make the first getAsDouble throw
     * NoSuchElementException.
     */
    public void calculateCParametersAndPParameters() {
        // начало обсчетов 4.

        // среднее значение
        average = plotSequence.getValues().stream().mapToDouble(e -> e).average().getAsDouble();

        // Скользящий размах (СР)
        List<Double> swingContainer = Lists.newArrayList();
        // Stops at size - 1 so that i + 1 stays in range; n swings give n - 1 absolute
        // differences, e.g. swings 2, 5, 3 give 3 and 2.
        for (int i = 0; i < plotSequence.getSwings().size() - 1; i++) {
            swingContainer.add(Math.abs(plotSequence.getSwings().get(i) - plotSequence.getSwings().get(i + 1)));
        }
        // Continuing the example, slidingSwing is 2.5 and standartDeviation is 2.5 / 1.128 ≈
        // 2.216; with an average of 10 the limits come to about 3.351 and 16.649, and
        // upperBoundOfSwing to 3.267 * 2.5 = 8.1675. Fewer than two swings leave the list empty,
        // and getAsDouble throws NoSuchElementException.
        slidingSwing = swingContainer.stream().mapToDouble(e -> e).average().getAsDouble();

        //Стандартное отклонение (СКО)
        standartDeviation = slidingSwing / 1.128;
        //расчет нижней границы ( НГ)
        lowerControlLimit = average - (3 * standartDeviation);
        //расчет верхней границы ( ВГ)
        upperControlLimit = average + (3 * standartDeviation);
        //расчет верхней границы ( ВГР)
        upperBoundOfSwing = 3.267 * slidingSwing;

        //СКО прямое
        sigmaDirect = standartDeviation;
        //СКО не прямое
        int size = plotSequence.getValues().size();
        // Sample variance with divisor n - 1 about the mean of values; a single value gives 0 / 0,
        // so sigmaNotDirect and every Pp index become NaN.
        Double reduce = plotSequence.getValues().stream().mapToDouble(e -> Math.pow((e - average), 2)).sum() / (size - 1);
        sigmaNotDirect = Math.pow(reduce, 0.5);

        //Cp
        Cp = (plotSequence.getHiLimit() - plotSequence.getLoLimit()) / (6 * sigmaDirect);
        //Cpu
        Cpu = (plotSequence.getHiLimit() - average) / (3 * sigmaDirect);
        //Cpl
        Cpl = (average - plotSequence.getLoLimit()) / (3 * sigmaDirect);
        //Cpk
        Cpk = Math.min(Cpu, Cpl);
        //Pp
        Pp = (plotSequence.getHiLimit() - plotSequence.getLoLimit()) / (6 * sigmaNotDirect);
        //Ppu
        Ppu = (plotSequence.getHiLimit() - average) / (3 * sigmaNotDirect);
        //Ppl
        Ppl = (average - plotSequence.getLoLimit()) / (3 * sigmaNotDirect);
        //Ppk
        Ppk = Math.min(Ppu, Ppl);

        // всего серий
        totalSeries = finishPoint - startsPoint + 1;
        //Серий с точками размаха за границами
        swingsBeyondBoundaries = plotSequence.getSwings().stream().filter(aDouble -> (Math.abs(aDouble) > upperBoundOfSwing)).count();
        //Серий с точками значения за границами
        valuesBeyondBoundaries = plotSequence.getValues().stream().filter(aDouble -> ( aDouble > upperControlLimit || aDouble < lowerControlLimit)).count();
        //Серий с результатами не в допуске
        resultsWithoutAdmission = plotSequence.getValues().stream().filter(aDouble -> ( aDouble > plotSequence.getHiLimit() || aDouble < plotSequence.getLoLimit())).count();

        // The Cp indices divide by sigmaDirect and the Pp indices by sigmaNotDirect, so a zero
        // sigma yields infinite or NaN values that go to formatDouble unchanged. With limits 0 and
        // 20, sigma 2 and average 12: Cp = 20 / 12 ≈ 1.667, Cpu = 8 / 6 ≈ 1.333, Cpl = 12 / 6 = 2,
        // Cpk = 1.333.
        stringHashMap.put("03. cp", ""+StewhartChartUI.formatDouble(Cp));
        stringHashMap.put("04. cpk", ""+StewhartChartUI.formatDouble(Cpk));
        stringHashMap.put("05. pp", ""+StewhartChartUI.formatDouble(Pp));
        stringHashMap.put("06. ppk", ""+StewhartChartUI.formatDouble(Ppk));
        stringHashMap.put("07. cpu", ""+StewhartChartUI.formatDouble(Cpu));
        stringHashMap.put("08. ppu", ""+StewhartChartUI.formatDouble(Ppu));
        stringHashMap.put("09. cpl", ""+StewhartChartUI.formatDouble(Cpl));
        stringHashMap.put("10. ppl", ""+StewhartChartUI.formatDouble(Ppl));
    }

    private void calculateUCLandLCL() {

    }

    /**
     * Population standard deviation (divisor n) of values about getAverageLine(), held in a local
     * that shadows the field. Values 1 and 3 with an average line of 2 give sqrt(2 / 2) = 1; empty
     * values give sqrt(0 / 0) = NaN.
     */
    private void calculateDeviationAndPut() {
        Double average = plotSequence.getAverageLine();
        Double sum = 0.0;
        for (Double aDouble : plotSequence.getValues()) {
            double v = (average - aDouble);
            sum += (v * v);
        }
        stringHashMap.put("01. Стандартное отклонение",
                ""+StewhartChartUI.formatDouble(Math.sqrt(sum / plotSequence.getValues().size())));
    }

    @Override
    public List<PlotSequence> getResults() {
        // No chart series come from this analyzer; each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public Map<String, String> getCalculatedParameters() {
        // Returns the internal map itself, not a copy.
        return stringHashMap;
    }

    /**
     * ср значение
     */
    public double getAverage() {
        return average;
    }

    /**
     * Setters only store the value: they do not refresh the map. The next
     * calculateCParametersAndPParameters call overwrites every such field except indexOfStart,
     * startsPoint and finishPoint.
     */
    public void setAverage(double average) {
        this.average = average;
    }

    /**
     * Скользящий размах (СР)
     */
    public double getSlidingSwing() {
        return slidingSwing;
    }

    public void setSlidingSwing(double slidingSwing) {
        this.slidingSwing = slidingSwing;
    }

    public double getStandartDeviation() {
        return standartDeviation;
    }

    public void setStandartDeviation(double standartDeviation) {
        this.standartDeviation = standartDeviation;
    }

    public double getLowerControlLimit() {
        return lowerControlLimit;
    }

    public void setLowerControlLimit(double lowerControlLimit) {
        this.lowerControlLimit = lowerControlLimit;
    }

    public double getUpperControlLimit() {
        return upperControlLimit;
    }

    public void setUpperControlLimit(double upperControlLimit) {
        this.upperControlLimit = upperControlLimit;
    }

    public double getUpperBoundOfSwing() {
        return upperBoundOfSwing;
    }

    public void setUpperBoundOfSwing(double upperBoundOfSwing) {
        this.upperBoundOfSwing = upperBoundOfSwing;
    }

    public double getSigmaDirect() {
        return sigmaDirect;
    }

    public void setSigmaDirect(double sigmaDirect) {
        this.sigmaDirect = sigmaDirect;
    }

    public double getSigmaNotDirect() {
        return sigmaNotDirect;
    }

    public void setSigmaNotDirect(double sigmaNotDirect) {
        this.sigmaNotDirect = sigmaNotDirect;
    }

    public double getCp() {
        return Cp;
    }

    public void setCp(double cp) {
        Cp = cp;
    }

    public double getCpu() {
        return Cpu;
    }

    public void setCpu(double cpu) {
        Cpu = cpu;
    }

    public double getCpl() {
        return Cpl;
    }

    public void setCpl(double cpl) {
        Cpl = cpl;
    }

    public double getCpk() {
        return Cpk;
    }

    public void setCpk(double cpk) {
        Cpk = cpk;
    }

    public double getPp() {
        return Pp;
    }

    public void setPp(double pp) {
        Pp = pp;
    }

    public double getPpu() {
        return Ppu;
    }

    public void setPpu(double ppu) {
        Ppu = ppu;
    }

    public double getPpl() {
        return Ppl;
    }

    public void setPpl(double ppl) {
        Ppl = ppl;
    }

    public double getPpk() {
        return Ppk;
    }

    public void setPpk(double ppk) {
        Ppk = ppk;
    }

    public int getIndexOfStart() {
        return indexOfStart;
    }

    public void setIndexOfStart(int indexOfStart) {
        this.indexOfStart = indexOfStart;
    }

    public int getStartsPoint() {
        return startsPoint;
    }

    public void setStartsPoint(int startsPoint) {
        this.startsPoint = startsPoint;
    }

    public int getFinishPoint() {
        return finishPoint;
    }

    public void setFinishPoint(int finishPoint) {
        this.finishPoint = finishPoint;
    }

    public int getTotalSeries() {
        return totalSeries;
    }

    public void setTotalSeries(int totalSeries) {
        this.totalSeries = totalSeries;
    }

    public double getSwingsBeyondBoundaries() {
        return swingsBeyondBoundaries;
    }

    public void setSwingsBeyondBoundaries(double swingsBeyondBoundaries) {
        this.swingsBeyondBoundaries = swingsBeyondBoundaries;
    }

    public double getValuesBeyondBoundaries() {
        return valuesBeyondBoundaries;
    }

    public void setValuesBeyondBoundaries(double valuesBeyondBoundaries) {
        this.valuesBeyondBoundaries = valuesBeyondBoundaries;
    }

    public double getResultsWithoutAdmission() {
        return resultsWithoutAdmission;
    }

    public void setResultsWithoutAdmission(double resultsWithoutAdmission) {
        this.resultsWithoutAdmission = resultsWithoutAdmission;
    }
}
