package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.master_user.MasterUser;

public interface PointManagementService {

    ParameterStringParameters findParameterStringParametersById(Long arg0);

    Point savePoint(Point point);

    Boolean pointTagsNotEmptyAndContains(Point point, String arg1);

    List<Point> findPointByTag(String arg0);

    Point getPointById(Long arg0);

    SequenceCounter findSequenceCounter(Point point);

    Set<Point> getPointByDivisionNumber(int divisionNumber);

    void deletePoint(Point point, MasterUser masterUser, String arg2);

    void save(ParameterStringParameters parameterStringParameters);

    void save(SequenceCounter sequenceCounter);

    void save(SequenceCounter sequenceCounter, Point point);
}
