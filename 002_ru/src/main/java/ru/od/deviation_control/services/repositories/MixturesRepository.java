/*
 * Spring Data JPA repository for Mixtures.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Mixtures;

@Repository
public interface MixturesRepository extends JpaRepository<Mixtures, Long> {
    /**
     * Exact name lookup; null when absent.
     */
    public Mixtures findByNameMixtures(String nameMixtures);
}
