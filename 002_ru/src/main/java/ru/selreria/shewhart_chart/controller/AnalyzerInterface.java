/*
 * Declares an analyzer's name, description, a calculate step that can throw
 * UnableToCalculateException, and accessors for its plot sequences and string parameters.
 */
package ru.selreria.shewhart_chart.controller;

import java.util.List;
import java.util.Map;

public interface AnalyzerInterface {
    String getName();
    String getDescription();
    void calculate() throws UnableToCalculateException;
    List<PlotSequence> getResults();
    Map<String, String> getCalculatedParameters();
}
