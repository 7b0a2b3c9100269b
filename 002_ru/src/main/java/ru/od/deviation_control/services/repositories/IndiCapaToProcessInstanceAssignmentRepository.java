/*
 * Spring Data JPA repository storing IndiCapaToProcessInstanceAssignment links with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.IndiCapaToProcessInstanceAssignment;

@Repository
public interface IndiCapaToProcessInstanceAssignmentRepository extends JpaRepository<IndiCapaToProcessInstanceAssignment, Long> {
    /**
     * Every link that points at the given process instance; an empty list when there are none.
     */
    List<IndiCapaToProcessInstanceAssignment> findByProcessInstance(ProcessInstance processInstance);
}
