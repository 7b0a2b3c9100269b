/*
 * Spring Data JPA repository for FileForStaff entities, looked up by investigation or by CAPA.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;

@Repository
public interface FileForEvaluationRepository extends JpaRepository<FileForStaff, Long> {

    /**
     * Files linked to the investigation; like findByCapa, it returns an untyped Collection.
     */
    public Collection findByDeviationsInvestigation(DeviationsInvestigation deviationsInvestigation);
    public Collection findByCapa(Capa capa);
}
