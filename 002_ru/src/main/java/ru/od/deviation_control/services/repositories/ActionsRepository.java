/*
 * Spring Data JPA repository for Actions with Long ids; JpaRepository supplies CRUD.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Actions;

@Repository
public interface ActionsRepository extends JpaRepository<Actions, Long> {
    /**
     * Actions whose selected flag equals the argument, returned as an untyped Collection.
     */
    public Collection findBySelected(Boolean selected);
}
