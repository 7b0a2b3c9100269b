/*
 * Checked exception declared by AnalyzerInterface.calculate, keeping its text in a public message
 * field.
 */
package ru.selreria.shewhart_chart.controller;

public class UnableToCalculateException extends Exception {
    public final String message;

    public UnableToCalculateException(String message) {
        this.message = message;
    }
}
