/*
 * Spring Data JPA interface for RiskAnalyze entities, queried by template id or division task.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import javax.persistence.Entity;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyze;

@Entity
public interface RiskAnalyzeRepository extends JpaRepository<RiskAnalyze,Long> {
    /**
     * Rows whose processTemplateId equals the given id.
     */
    public List<RiskAnalyze> findByProcessTemplateId(Long l);

    /**
     * Analyses attached to the given division task.
     */
    public List<RiskAnalyze> findByDivisionTask(DivisionTask divisionTask);
}
