/*
 * Declares one query that returns a list of ResultSetUp and takes no filter argument.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.ui_elements.consolidate_results.ResultSetUp;

public interface ResultSetUpService {

    List<ResultSetUp> getResultSetUps();
}
