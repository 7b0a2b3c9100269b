/*
 * Spring Data JPA repository for HistoryOfDeviations entries.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.HistoryOfDeviations;

@Repository
public interface HistoryOfDeviationsRepository extends JpaRepository<HistoryOfDeviations, Long> {

    /**
     * Entries whose whoChange value starts with the argument, ignoring case.
     */
    public List<HistoryOfDeviations> findByWhoChangeStartsWithIgnoreCase(String name);
}
