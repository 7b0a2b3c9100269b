/*
 * Spring Data JPA repository with only inherited CRUD for Room.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Room;

@Repository
public interface RoomRepository extends JpaRepository<Room, Long> {
}
