package ru.od.odg_assist.resource_type_process_ui.util;

import java.util.List;

/**
 * Something a label can be printed for: the text its code encodes and the text lines printed beside the code.
 */
public interface LabelDataInterface {

    String getCodeText();

    List<String> getLines();

    /**
     * Chooses whether blank lines are kept in the returned list.
     */
    List<String> getLines(boolean withBlankLines);
}
