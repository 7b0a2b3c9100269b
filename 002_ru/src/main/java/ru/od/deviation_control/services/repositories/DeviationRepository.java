/*
 * Spring Data repository for Deviation entities. Its derived query returns every deviation linked
 * to one process instance.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Deviation;

/**
 * Spring Data repository for deviations.
 */
@Repository
public interface DeviationRepository extends JpaRepository<Deviation, Long> {
    List<Deviation> findByProcessInstance(ProcessInstance processInstance);
}
