/*
 * Spring-managed service offering a single lookup of a CapaPlan by primary key through the
 * injected CapaPlanRepository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.CapaPlanRepository;
import ru.od.deviation_control.services.services_Interface.CapaPlanService;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;

@SpringComponent
public class CapaPlanServiceSimpleImpl implements CapaPlanService {
    
    private final CapaPlanRepository repository;


    @Autowired
    public CapaPlanServiceSimpleImpl(CapaPlanRepository repository) {
        this.repository = repository;
    }

    @Override
    public CapaPlan findById(Long id) {
        return repository.findOne(id);
    }

}
