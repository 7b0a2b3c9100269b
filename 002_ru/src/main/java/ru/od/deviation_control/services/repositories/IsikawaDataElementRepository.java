/*
 * Spring Data JPA repository for IsikawaDataElementJson entities.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

@Repository
public interface IsikawaDataElementRepository extends JpaRepository<IsikawaDataElementJson, Long> {
    /**
     * Single result: null if no name matches, an exception if several do.
     */
    IsikawaDataElementJson findByName(String name);
}
