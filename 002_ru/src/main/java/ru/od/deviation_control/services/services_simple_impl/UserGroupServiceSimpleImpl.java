/*
 * Spring service that passes UserGroup reads and saves straight to the UserGroupRepository it
 * receives in its constructor. findAll and findByDeviationBucket return raw Collections, so
 * callers must cast the elements themselves.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.UserGroupRepository;
import ru.od.deviation_control.services.services_Interface.UserGroupService;
import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

@SpringComponent
public class UserGroupServiceSimpleImpl implements UserGroupService {

    private final UserGroupRepository repository;

    @Autowired
    public UserGroupServiceSimpleImpl(UserGroupRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAll() {
        return repository.findAll();
    }

    @Override
    public void addUserGroup(UserGroup userGroup) {
        repository.save(userGroup);
    }

    @Override
    public Collection findByDeviationBucket(DeviationBucket value) {
        return repository.findByDeviationBucket(value);
    }
}
