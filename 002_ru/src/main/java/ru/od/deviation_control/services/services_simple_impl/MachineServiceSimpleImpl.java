/*
 * Lists all machines and saves new ones through the injected machine repository. Both methods are
 * single repository calls with no validation, and findAllMachines returns a raw Collection that
 * callers must cast.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.MachineRepository;
import ru.od.deviation_control.services.services_Interface.MachineService;
import ru.optimaldrive.odg.deviation.domain.Machine;

@SpringComponent
public class MachineServiceSimpleImpl implements MachineService {

    private final MachineRepository repository;

    @Autowired
    public MachineServiceSimpleImpl(MachineRepository repository) {
        this.repository = repository;
    }


    @Override
    public Collection findAllMachines() {
        return repository.findAll();
    }

    @Override
    public void addMachine(Machine machine) {

        // Passes the machine to the repository as is, with no checks on its fields.
        repository.save(machine);
    }
}
