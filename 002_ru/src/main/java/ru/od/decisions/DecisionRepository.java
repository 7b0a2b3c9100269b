/*
 * Spring Data repository for Decision entities. The derived query findByPrimaryDivisionTask
 * returns every mark stored for one decision task.
 */
package ru.od.decisions;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.DivisionTask;

@Repository
public interface DecisionRepository extends JpaRepository<Decision, Long> {

    List<Decision> findByPrimaryDivisionTask(DivisionTask primaryDivisionTask);
}
