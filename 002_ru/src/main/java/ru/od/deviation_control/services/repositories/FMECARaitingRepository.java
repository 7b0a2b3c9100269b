/*
 * Spring Data JPA repository for FMECARating entities with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.FMECARating;

@Repository
public interface FMECARaitingRepository  extends JpaRepository<FMECARating, Long> {

    /**
     * Ratings attached to the given division task.
     */
    public List<FMECARating> findByDivisionTask(DivisionTask divisionTask);
}
