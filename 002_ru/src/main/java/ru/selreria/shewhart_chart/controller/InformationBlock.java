/*
 * Groups numeric readings under a cluster name and a date and reports their range and mean.
 * Identity is the name plus the date only, and not the readings, so InformationSequence can use
 * indexOf to find an existing block and add further readings to it.
 */
package ru.selreria.shewhart_chart.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InformationBlock {
    private String clusterName;
    private Date date;

    private List<Double> values = new ArrayList<>();

    /**
     * The name and date must not be null, because equals and hashCode dereference both.
     */
    public InformationBlock(String clusterName, Date date, Double... values) {
        this.clusterName = clusterName;
        this.date = date;
        for (Double s : values) {
            this.values.add(s);
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Max minus min, e.g. readings 3, 7, 5 give 4; an empty block throws NoSuchElementException
     * from Collections.min.
     */
    public Double getSwing() {
        Double min = Collections.min(values);
        Double max = Collections.max(values);
        return max - min;
    }

    /**
     * An empty block divides 0.0 by 0 and returns NaN.
     */
    public Double getAverage() {
        int count = values.size();
        double sum = 0;
        for (Double value : values) {
            sum+=value;
        }
        return sum/count;
    }

    public void addValue(Double value) {
        values.add(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InformationBlock that = (InformationBlock) o;

        if (!clusterName.equals(that.clusterName)) return false;
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result = clusterName.hashCode();
        result = 31 * result + date.hashCode();
        return result;
    }
}
