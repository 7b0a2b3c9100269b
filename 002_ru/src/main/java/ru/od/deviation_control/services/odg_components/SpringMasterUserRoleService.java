/*
 * Spring bean implementing MasterUserRoleService on top of MasterUserRoleRepository. findAll
 * returns the stored roles straight from the repository, with no filtering or sorting, and the
 * role admin screen reloads its grid from it.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.MasterUserRoleService;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRoleRepository;

@SpringComponent
public class SpringMasterUserRoleService implements MasterUserRoleService {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final MasterUserRoleRepository repository;

    @Autowired
    public SpringMasterUserRoleService(MasterUserRoleRepository repository) {
        this.repository = repository;
    }



    @Override
    public List<MasterUserRole> findAll() {
        return repository.findAll();
    }
}
