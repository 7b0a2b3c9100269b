/*
 * Spring Data JPA repository for CapaPlan, queried by process instance, plan state or creation
 * date range.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;

@Repository
public interface CapaPlanRepository extends JpaRepository<CapaPlan, Long> {
    /**
     * Plans linked to the given process instance.
     */
    List<CapaPlan> findByCapaProcessInstance(ProcessInstance capaProcessInstance);
    List<CapaPlan> findByCapaPlanState(CapaPlanState capaPlanState);
    /**
     * Both ends of the range are included, as with SQL BETWEEN.
     */
    List<CapaPlan> findByCreationDateBetween(Date start, Date end);
}
