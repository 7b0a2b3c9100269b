/*
 * Lists and saves technological process stages with a repository from the odgassist module,
 * injected through the constructor. findAllTechProcessStage returns every stage as a raw
 * Collection that callers must cast to TechProcessStage.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.services_Interface.TechProcessStageService;
import ru.selreria.odgassist.service.spring_implementation.repository.TechProcessStageRepository;
import ru.optimaldrive.odg.deviation.domain.Mixtures;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

@SpringComponent
public class TechProcessStageServiceSimpleImp implements TechProcessStageService {

    private final TechProcessStageRepository repository;

    @Autowired
    public TechProcessStageServiceSimpleImp(TechProcessStageRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAllTechProcessStage() {
        return repository.findAll();
    }

    @Override
    public void saveTechProcess(TechProcessStage techProcessStage) {
        // Single save call, so whether it inserts or updates is left to the repository.
        repository.save(techProcessStage);
    }

    @Override
    public Collection findByMixtures(Mixtures byNameMixtures) {
        return new ArrayList<>(); 
    }


}
