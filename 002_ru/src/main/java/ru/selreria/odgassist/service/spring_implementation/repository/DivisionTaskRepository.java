/*
 * Spring Data JPA repository for DivisionTask. Its finders select tasks by division, by process
 * instance, or by both at once, and the combined finder requires both fields to match.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

public interface DivisionTaskRepository extends JpaRepository<DivisionTask, Long> {

    List<DivisionTask> findByDivisionAndProcess(Division division, ProcessInstance process);

    List<DivisionTask> findByProcess(ProcessInstance process);

    List<DivisionTask> findByDivision(Division division);
}
