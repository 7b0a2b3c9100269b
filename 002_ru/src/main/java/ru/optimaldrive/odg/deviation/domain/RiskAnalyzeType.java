package ru.optimaldrive.odg.deviation.domain;

/**
 * Method of a risk analysis.
 */
public enum RiskAnalyzeType {
    /**
     * Persisted by name in RiskAnalyze, so renaming this constant affects stored rows.
     */
    FMEA
}
