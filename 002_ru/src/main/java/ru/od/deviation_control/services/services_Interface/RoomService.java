/*
 * Service contract that lists all Room records and adds new ones.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Room;

public interface RoomService {

	Collection findAllRooms ();
	void addRoom (Room room);
}
