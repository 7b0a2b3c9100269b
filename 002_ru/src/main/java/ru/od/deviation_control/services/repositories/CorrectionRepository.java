/*
 * Spring Data repository for Correction entities. Its derived finders search by process instance,
 * by deviation, by responsible user and by a prefix of the author name.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Spring Data repository for corrections.
 */
@Repository
public interface CorrectionRepository extends JpaRepository<Correction, Long> {
    List<Correction> findByProcessInstance(ProcessInstance processInstance);
    List<Correction> findByDeviation(Deviation deviation);
    /**
     * Matches on the responsibleUserForDev property of Correction.
     */
    List<Correction> findByResponsibleUserForDev(UserForDev responsibleUserForDev);
    /**
     * Case-insensitive prefix match on the author name.
     */
    List<Correction> findByCorrectionsAuthorStartsWithIgnoreCase(String correctionsAuthor);
}
