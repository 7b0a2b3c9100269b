/*
 * Spring Data JPA repository for TypedDeviation links between deviations.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.TypedDeviation;

@Repository
public interface TypedDeviationRepository extends JpaRepository<TypedDeviation, Long> {
    /**
     * Looks up by the parent side of the link; the next method looks up by the target side.
     */
    List<TypedDeviation> findByParentDeviation(Deviation d);
    List<TypedDeviation> findByTargetDeviation(Deviation d);
}
