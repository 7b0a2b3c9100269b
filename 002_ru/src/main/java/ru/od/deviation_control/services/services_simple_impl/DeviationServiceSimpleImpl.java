/*
 * Spring service that stores deviations, finds one by process and attaches corrections to a
 * deviation's list. Each write goes straight to the database through the repository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.DeviationRepository;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;

/**
 * Spring service for deviations and the corrections listed on them.
 */
@SpringComponent
public class DeviationServiceSimpleImpl implements DeviationService {

    private final DeviationRepository repository;

    @Autowired
    public DeviationServiceSimpleImpl(DeviationRepository repository) {
        this.repository = repository;
    }

    @Override
    public void addDeviation(Deviation deviation) {
        // saveAndFlush sends the insert or update to the database at once instead of waiting for
        // the transaction to end.
        repository.saveAndFlush(deviation);
    }

    @Override
    public Deviation findByDivisionAndProcess(ProcessInstance processInstance) {
        // The first deviation registered for the process; null when there is none.
        return repository.findByProcessInstance(processInstance)
                .stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public void getCorrectionInList(Deviation deviation, Correction correction) {
        // The list check uses equals, so the same correction is not added twice; the deviation is
        // saved whether or not anything was added.
        if (!deviation.getCorrectionList().contains(correction)) {
            deviation.getCorrectionList().add(correction);
        }
        repository.saveAndFlush(deviation);
    }
}
