/*
 * Spring-managed service that passes action lookups and saves straight to the injected
 * ActionsRepository and adds no logic of its own, so callers get the repository's results
 * unchanged.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.ActionsRepository;
import ru.od.deviation_control.services.services_Interface.ActionsService;
import ru.optimaldrive.odg.deviation.domain.Actions;

@SpringComponent
public class ActionsServiceSimpleImpl implements ActionsService {

    /**
     * Set once in the constructor and never reassigned; every method delegates to it.
     */
    private final ActionsRepository repository;

    @Autowired
    public ActionsServiceSimpleImpl(ActionsRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<Actions> findAllActions() {
        return repository.findAll();
    }

    @Override
    public Collection findBySelected(Boolean selected) {
        return repository.findBySelected(selected);
    }


    @Override
    public void addAction(Actions actions) {
        repository.save(actions);
    }


}
