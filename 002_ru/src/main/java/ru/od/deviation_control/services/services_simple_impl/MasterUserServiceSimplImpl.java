/*
 * Gives access to master users through a repository from the odgassist module, listing all users
 * and saving one. The repository is injected through the constructor and kept in a final field.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.services_Interface.MasterUserService;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;

@SpringComponent
public class MasterUserServiceSimplImpl implements MasterUserService {

    private final MasterUserRepository repository;


    @Autowired
    public MasterUserServiceSimplImpl(MasterUserRepository repository) {
        this.repository = repository;

    }

    @Override
    public MasterUser getValidUser(String login, String password) {
        return null;
    }

    @Override
    public Collection findAll() {

        // Returns a raw Collection, so callers cast the elements to MasterUser.
        return repository.findAll();
    }

    @Override
    public void addMasterUser(MasterUser masterUser) {
       // Single save call with no checks on the passed user.
       repository.save(masterUser);
    }
}
