/*
 * Spring Data JPA repository for GroupDeviation entities.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.GroupDeviation;

@Repository
public interface GroupDeviationRepository extends JpaRepository<GroupDeviation, Long> {
    /**
     * Case-insensitive prefix search on the group name; several matches are allowed.
     */
    List<GroupDeviation> findByNameOfGroupDeviationStartsWithIgnoreCase(String name);
}
