/*
 * Spring Data JPA repository for TotalDeviation entities.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.TotalDeviation;

@Repository
public interface TotalDeviationRepository extends JpaRepository<TotalDeviation, Long> {
    /**
     * Single match for the given deviation: null if none, an exception if several.
     */
    public TotalDeviation findByDeviationForTotalDeviation(Deviation deviationForTotalDeviation);
}
