/*
 * Spring Data JPA repository for DeviationsInvestigation entities, queried by deviation or by
 * status.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;

@Repository
public interface DeviationsInvestigationRepository extends JpaRepository<DeviationsInvestigation, Long> {
    public Collection findByDeviation(Deviation deviation);

    /**
     * Exact, case-sensitive match on the status string, returned untyped.
     */
    public Collection findByStatusOfIvestigation(String statusOfIvestigation);
}
