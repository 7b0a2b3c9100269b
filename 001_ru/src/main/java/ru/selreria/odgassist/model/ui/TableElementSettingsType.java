package ru.selreria.odgassist.model.ui;

/**
 * Вид таблицы результатов, открываемой пунктом меню TableElementSettings.
 */
public enum TableElementSettingsType {
    /**
     * Stored by name in TableElementSettings, so constants must keep their names.
     */
    RESULTS_TABLE,
    SAMPLE_TABLE
}
