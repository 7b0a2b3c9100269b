/*
 * Spring Data JPA repository with only inherited CRUD for Machine.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Machine;

@Repository
public interface MachineRepository extends JpaRepository<Machine, Long> {
}
