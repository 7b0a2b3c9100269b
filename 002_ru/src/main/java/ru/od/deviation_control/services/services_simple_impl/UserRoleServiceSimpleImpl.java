/*
 * Spring service for UserRoleForDev records: findAll returns the repository's full contents as a
 * raw Collection, and addRole saves one role through UserRoleRepository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.UserRoleRepository;
import ru.od.deviation_control.services.services_Interface.UserRoleService;
import ru.optimaldrive.odg.deviation.domain.UserRoleForDev;

@SpringComponent
public class UserRoleServiceSimpleImpl implements UserRoleService {

    private final UserRoleRepository repository;

    @Autowired
    public UserRoleServiceSimpleImpl(UserRoleRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAll() {
        return repository.findAll();
    }

    @Override
    public void addRole(UserRoleForDev UserRoleForDev) {
        repository.save(UserRoleForDev);
    }
}
