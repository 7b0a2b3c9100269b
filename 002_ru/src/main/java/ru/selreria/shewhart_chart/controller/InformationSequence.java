/*
 * Collects readings into InformationBlocks keyed by cluster and date, merging each reading into
 * the block that already has the same key.
 */
package ru.selreria.shewhart_chart.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InformationSequence {
    private String name;

    private int depth = 1; // todo - пока не используется
    /**
     * Defaults to true, so every date is replaced by the epoch and readings are grouped by cluster
     * alone.
     */
    private boolean ignoreDate = true;
    private List<InformationBlock> elements = new ArrayList<>();

    public InformationSequence(String name) {
        this.name = name;
    }

    /**
     * Uses a linear indexOf search, so a repeated key is merged, not duplicated; e.g. with dates
     * ignored, adding 1.0 and then 3.0 for cluster A leaves one block with swing 2.0 and average
     * 2.0.
     */
    public void addValue(String clusterId, java.util.Date date, Double value) {
        if (ignoreDate) date = new Date(0L);
        InformationBlock informationBlock = new InformationBlock(clusterId, date, value);
        int indexOf = elements.indexOf(informationBlock);
        if (indexOf == -1) {
            elements.add(informationBlock);
        } else {
            elements.get(indexOf).addValue(value);
        }
    }

    public boolean isIgnoreDate() {
        return ignoreDate;
    }

    public void setIgnoreDate(boolean ignoreDate) {
        this.ignoreDate = ignoreDate;
    }

    public int getClustersCount() {
        return elements.size();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, in insertion order.
     */
    public List<InformationBlock> getElements() {
        return elements;
    }
}
