/*
 * Service contract for TypedDeviation records, each with a parent and a target Deviation: list by
 * either side, save, and delete.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.TypedDeviation;

public interface TypedDeviationService {
    List<TypedDeviation> findByParentDeviation(Deviation deviation);

    List<TypedDeviation> findByTargetDeviation(Deviation deviation);

    void saveTypedDeviation(TypedDeviation typedDeviation);

    void delTypedDeviation(TypedDeviation typedDeviation);
}
