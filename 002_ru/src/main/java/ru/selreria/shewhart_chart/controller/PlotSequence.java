/*
 * Holds one chart series as parallel lists: each addValue appends a value, date, label, exclusion
 * flag and user at the same index, while callers fill swings separately. The static factories
 * build a series from an InformationSequence, taking dates and cluster names from its blocks and
 * either block averages or block swings as values. The average line, min, max and mean consecutive
 * difference are recomputed from the values on each call.
 */
package ru.selreria.shewhart_chart.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.specifications.ReferenceValue;

public class PlotSequence {
    private boolean dateSensitive = false;
    private String name;
    private List<Date> dateList = new ArrayList<>();
    private List<String> signs = new ArrayList<>();
    private List<Double> values = new ArrayList<>();
    private List<Double> swings = new ArrayList<>();
    private List<Boolean> excludedPoints = new ArrayList<>();
    private ReferenceValue referenceValue;

    public List<FieldUser> getUsersList() {
        return usersList;
    }

    public void setUsersList(List<FieldUser> usersList) {
        this.usersList = usersList;
    }

    private List<FieldUser> usersList = new ArrayList<>();

    /**
     * Stays 1 until setSigmaValue is called.
     */
    private Double sigmaValue = 1D;

    private double averageLine =0;
    private double loLimit =0;
    private double hiLimit =0;

    public PlotSequence(String name) {
        this.name = name;
    }

    public static PlotSequence createAverageTrend(InformationSequence informationSequence) {
        PlotSequence plotSequence = prepareSequence(informationSequence);

        for(InformationBlock informationBlock : informationSequence.getElements()) {
            plotSequence.values.add(informationBlock.getAverage());
        }

        // Fixed limits for the average trend; the swing trend leaves both at 0.
        plotSequence.setLoLimit(110);
        plotSequence.setHiLimit(114);

        return plotSequence;
    }

    public static PlotSequence createSwingTrend(InformationSequence informationSequence) {
        PlotSequence plotSequence = prepareSequence(informationSequence);

        for(InformationBlock informationBlock : informationSequence.getElements()) {
            plotSequence.values.add(informationBlock.getSwing());
        }

        return plotSequence;
    }

    /**
     * Fills only dates and labels; the exclusion flags and users stay empty for trend series.
     */
    private static PlotSequence prepareSequence(InformationSequence informationSequence) {
        PlotSequence plotSequence = new PlotSequence(informationSequence.getName());

        for(InformationBlock informationBlock : informationSequence.getElements()) {
            plotSequence.dateList.add(informationBlock.getDate());
            plotSequence.signs.add(informationBlock.getClusterName());
        }
        return plotSequence;
    }

    /**
     * Keeps all five per-point lists the same length, with a null user.
     */
    public void addValue(Double value, Date date, String label) {
        values.add(value);
        dateList.add(date);
        signs.add(label);
        excludedPoints.add(false);
        usersList.add(null);
    }
    /**
     * The swing argument is not stored; callers add swings through getSwings.
     */
    public void addValue(Double value, Double swing, Date date, String label, FieldUser fieldUser) {
        values.add(value);
        dateList.add(date);
        signs.add(label);
        excludedPoints.add(false);
        usersList.add(fieldUser);
    }

    public boolean isDateSensitive() {
        return dateSensitive;
    }

    public void setSigmaValue(Double sigmaValue) {
        this.sigmaValue = sigmaValue;
    }

    /**
     * Recomputes the mean on every call and stores it in averageLine; an empty series gives 0.0 /
     * 0, which is NaN.
     */
    public Double getAverageLine() {
        averageLine = 0;
        int count = values.size();
        for (Double value : values) {
            averageLine+=value;
        }
        averageLine=averageLine/count;
        return averageLine;
    }

    /**
     * Throws NoSuchElementException when there are no values, as getMin does.
     */
    public Double getMax() {
        return Collections.max(values);
    }

    public void setLoLimit(double loLimit) {
        this.loLimit = loLimit;
    }

    public void setHiLimit(double hiLimit) {
        this.hiLimit = hiLimit;
    }

    public double getLoLimit() {
        return loLimit;
    }

    public double getHiLimit() {
        return hiLimit;
    }

    public Double getMin() {
        return Collections.min(values);
    }

    /**
     * Mean absolute difference between neighbours, e.g. 5, 7, 6 give (2 + 1) / 2 = 1.5; zero or
     * one value gives 0.
     */
    public Double getAverageSequentialDifference() {
        if (values.size() <= 1) return 0D;
        Double result = 0D;
        for(int i=0; i < values.size()-1; i++) {
            result+=Math.abs(values.get(i)-values.get(i+1));
        }
        return result/(values.size()-1);
    }


    public Double getSigmaValue() {
        return sigmaValue;
    }

    public String getName() {
        return name;
    }

    public void setDateSensitive(boolean dateSensitive) {
        this.dateSensitive = dateSensitive;
    }

    public List<Date> getDateList() {
        return dateList;
    }

    public List<String> getSigns() {
        return signs;
    }

    public List<Double> getValues() {
        return values;
    }

    /**
     * Returns the live list, which generatePlotSequence edits in place.
     */
    public List<Double> getSwings() {
        return swings;
    }

    public void setSwings(List<Double> swings) {
        this.swings = swings;
    }

    public void setValues(List<Double> values) {
        this.values = values;
    }

    public List<Boolean> getExcludedPoints() {
        return excludedPoints;
    }

    public void setExcludedPoints(List<Boolean> excludedPoints) {
        this.excludedPoints = excludedPoints;
    }

    public void setReferenceValue(ReferenceValue referenceValue) {
        this.referenceValue = referenceValue;
    }

    public ReferenceValue getReferenceValue() {
        return referenceValue;
    }
}
