/*
 * Spring Data JPA repository for DivisionTaskToDocumentWrapperJoint. Its finders return all join
 * rows for one division task or for one process instance, using queries that Spring Data derives
 * from the method names.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;

public interface DivisionTaskToDocumentWrapperRepository extends JpaRepository<DivisionTaskToDocumentWrapperJoint, Long> {

    List<DivisionTaskToDocumentWrapperJoint> findByDivisionTask(DivisionTask divisionTask);

    List<DivisionTaskToDocumentWrapperJoint> findByProcessInstance(ProcessInstance processInstance);
}
