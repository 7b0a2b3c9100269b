/*
 * Spring Data JPA repository for ProcessInstance. Its finders return every instance in a given
 * ProcessState or whose template equals a given ProcessTemplate, using queries derived from their
 * names.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public interface ProcessInstanceRepository extends JpaRepository<ProcessInstance, Long> {

    List<ProcessInstance> findByState(ProcessState state);

    List<ProcessInstance> findByTemplate(ProcessTemplate template);
}
