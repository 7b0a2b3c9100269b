/*
 * Spring Data JPA repository for SurrogateCapaPlanAdapter. Its finders return every adapter whose
 * parentDivisionTask, selectedCapaPlan or targetProcessInstance equals the argument, using queries
 * that Spring Data derives from the method names.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

public interface SurrogateCapaPlanAdapterRepository extends JpaRepository<SurrogateCapaPlanAdapter, Long> {

    List<SurrogateCapaPlanAdapter> findByParentDivisionTask(DivisionTask parentDivisionTask);

    List<SurrogateCapaPlanAdapter> findBySelectedCapaPlan(CapaPlan selectedCapaPlan);

    List<SurrogateCapaPlanAdapter> findByTargetProcessInstance(ProcessInstance targetProcessInstance);
}
