/*
 * Spring-managed service whose single operation stores a DeviationBucketRole through the injected
 * repository and adds no checks of its own.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.DeviationBucketRoleRepository;
import ru.od.deviation_control.services.services_Interface.DeviationBucketRoleService;
import ru.optimaldrive.odg.deviation.domain.DeviationBucketRole;

@SpringComponent
public class DeviationBucketRoleServiceSimpleImpl implements DeviationBucketRoleService {

    private final DeviationBucketRoleRepository repository;

    @Autowired
    public DeviationBucketRoleServiceSimpleImpl(DeviationBucketRoleRepository repository) {
        this.repository = repository;
    }

    @Override
    public void addRole(DeviationBucketRole deviationBucketRole) {
        // Spring Data's save inserts the role when it is new and merges it otherwise, based on
        // whether the entity counts as new.
        repository.save(deviationBucketRole);
    }

}
