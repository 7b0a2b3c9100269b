/*
 * Spring bean implementing RoleViewCleanerService over RoleViewCleanerRepository. The role admin
 * screen calls findByRole to get a role's label settings and uses only the first entry of the
 * returned list.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;
import ru.selreria.odgassist.service.RoleViewCleanerService;
import ru.selreria.odgassist.service.spring_implementation.repository.RoleViewCleanerRepository;

@SpringComponent
public class SpringRoleViewCleanerService implements RoleViewCleanerService {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final RoleViewCleanerRepository repository;

    @Autowired
    public SpringRoleViewCleanerService(RoleViewCleanerRepository repository) {
        this.repository = repository;
    }

    @Override
    public void save(RoleViewCleaner roleViewCleaner) {
        repository.save(roleViewCleaner);
    }

    @Override
    public void delete(RoleViewCleaner roleViewCleaner) {
        // Deletion goes by id, so the cleaner passed in must already be saved and carry an id.
        repository.delete(roleViewCleaner.getId());
    }

    public List<RoleViewCleaner> findAll() {
        return repository.findAll();
    }

    @Override
    public List<RoleViewCleaner> findByRole(MasterUserRole masterUserRole) {
        // An empty list means the role has no saved settings. The admin screen turns that into
        // null through findFirst.
        return repository.findByRole(masterUserRole);
    }

    @Override
    public RoleViewCleaner findById(Long id) {
        // Returns null when no cleaner has this id.
        return repository.findOne(id);
    }


}
