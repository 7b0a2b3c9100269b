/*
 * Spring-managed service for CorrectiveAction records. It sends each operation straight to the
 * injected CorrectiveActionRepository: lookup by id, save, delete, and listing all records or
 * those of one group deviation. It keeps no state beyond that repository reference.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.CorrectiveActionRepository;
import ru.od.deviation_control.services.services_Interface.CorrectiveActionService;
import ru.optimaldrive.odg.deviation.domain.CorrectiveAction;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
public class CorrectiveActionServiceSimpleImpl implements CorrectiveActionService {

    private final CorrectiveActionRepository correctiveActionRepository;

    @Autowired
    public CorrectiveActionServiceSimpleImpl(CorrectiveActionRepository correctiveActionRepository) {
        this.correctiveActionRepository = correctiveActionRepository;
    }

    @Override
    public CorrectiveAction findOne(Long id) {
        return correctiveActionRepository.findOne(id);
    }

    @Override
    public void updateCorrection(CorrectiveAction correctiveAction, UserForDev userForDev) {
        // Spring Data's save inserts the entity when it is new and merges it otherwise. No flush
        // is forced, so the SQL timing follows the transaction.
        correctiveActionRepository.save(correctiveAction);
    }

    @Override
    public void removeCorrection(CorrectiveAction correctiveAction, UserForDev userForDev) {
        // Removal goes directly to the repository with no extra checks in this method.
        correctiveActionRepository.delete(correctiveAction);
    }

    @Override
    public Collection findAllCorrectiveActionForGroupDeviation(GroupDeviation selectedGroupDeviation) {
        // Returns a raw Collection, so callers cast its elements to CorrectiveAction themselves.
        return correctiveActionRepository.findByGroupDeviation(selectedGroupDeviation);
    }

    @Override
    public Collection findAll() {
        return this.correctiveActionRepository.findAll();
    }

}
