/*
 * Lists all rooms and saves rooms through the injected room repository. Each method is one
 * repository call, and the list comes back as a raw Collection.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.RoomRepository;
import ru.od.deviation_control.services.services_Interface.RoomService;
import ru.optimaldrive.odg.deviation.domain.Room;

@SpringComponent
public class RoomServiceSimplImpl implements RoomService {

    private final RoomRepository repository;

    @Autowired
    public RoomServiceSimplImpl(RoomRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAllRooms() {

        return repository.findAll();
    }

    @Override
    public void addRoom(Room room) {

        // No checks are made on the room, so null or invalid values are handled however the
        // repository handles them.
        repository.save(room);
    }
}
