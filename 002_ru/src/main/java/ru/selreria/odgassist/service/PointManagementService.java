/*
 * Declares point lookups, saving and deletion, together with parameter string parameters and
 * sequence counters.
 */
package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.master_user.MasterUser;

public interface PointManagementService {

    ParameterStringParameters findParameterStringParametersById(Long id);

    Point savePoint(Point point);

    /**
     * Returns a boxed Boolean rather than a primitive, so the signature alone permits null.
     */
    Boolean pointTagsNotEmptyAndContains(Point point, String tag);

    List<Point> findPointByTag(String tag);

    Point getPointById(Long id);

    SequenceCounter findSequenceCounter(Point point);

    /**
     * Takes a primitive int division number and returns a Set.
     */
    Set<Point> getPointByDivisionNumber(int divisionNumber);

    void deletePoint(Point point, MasterUser masterUser, String reason);

    void save(ParameterStringParameters parameterStringParameters);

    void save(SequenceCounter sequenceCounter);

    /**
     * Besides the one-argument save, a sequence counter can be saved together with a Point.
     */
    void save(SequenceCounter sequenceCounter, Point point);
}
