/*
 * Spring service that forwards reads and writes of corrections to one repository and of correction
 * plans to another, and keeps an edit history for each correction. Most methods are single
 * repository calls with no logic of their own. updateCorrection is the one that builds state:
 * inside a transaction it saves a copy of the correction and appends that copy to the correction's
 * history list. The history lookups read the list held by the passed correction itself rather than
 * querying a repository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.od.deviation_control.services.repositories.CorrectionPlanRepository;
import ru.od.deviation_control.services.repositories.CorrectionRepository;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.CorrectionPlan;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Spring service for corrections, their history copies and the correction plans of processes.
 */
@SpringComponent
public class CorrectionServiceSimpleImpl implements CorrectionService {

    private final CorrectionRepository correctionRepository;
    private final CorrectionPlanRepository correctionPlanRepository;

    /**
     * Both repositories arrive through the constructor and are kept in final fields, so neither
     * can be swapped after construction.
     */
    @Autowired
    public CorrectionServiceSimpleImpl(CorrectionRepository correctionRepository,
            CorrectionPlanRepository correctionPlanRepository) {
        this.correctionRepository = correctionRepository;
        this.correctionPlanRepository = correctionPlanRepository;
    }

    @Override
    public List<Correction> findAllCorrectionsForDeviation(Deviation deviation) {
        return correctionRepository.findByDeviation(deviation);
    }

    @Override
    public void addCorrection(Correction correction) throws Exception {
        // The repository save both inserts new corrections and updates existing ones; nothing here
        // checks which case applies.
        correctionRepository.save(correction);
    }

    @Override
    public void removeCorrection(Correction correction, UserForDev userForDev) {
        correctionRepository.delete(correction);
    }

    @Override
    @Transactional
    public Correction updateCorrection(Correction correction) {
        // The current content is stored as a history copy before the correction is edited; the
        // correction itself is saved by the editor.
        Correction correctionToHistory = new Correction(correction);
        // The copy is persisted before it is added to the list, so the history entry is already
        // stored on its own when the edited correction is saved later.
        correctionRepository.save(correctionToHistory);
        correction.getCorrectionsHistory().add(correctionToHistory);
        // The passed correction is changed in place, and the same instance is returned.
        correction.setProceeded(true);
        return correction;
    }

    @Override
    public List<Correction> findCorrectionHistory(Correction correction) {
        // Read from the correction's own list, with no repository query, so it shows only what
        // that object holds.
        return correction.getCorrectionsHistory();
    }

    @Override
    public boolean hasHistory(Correction correction) {
        // True as soon as one history copy exists, for example after a single updateCorrection
        // call.
        return !correction.getCorrectionsHistory().isEmpty();
    }

    @Override
    public Collection findAllCorrection() {
        return correctionRepository.findAll();
    }

    @Override
    public Collection findByAuthorStartsWithIgnoreCase(String author) {
        return correctionRepository.findByCorrectionsAuthorStartsWithIgnoreCase(author);
    }

    @Override
    public Collection findAll() {
        return correctionRepository.findAll();
    }

    @Override
    public Collection findByCorrectionsAuthorStartsWithIgnoreCase(String name) {
        return correctionRepository.findByCorrectionsAuthorStartsWithIgnoreCase(name);
    }

    @Override
    public void saveCorrection(Correction correction) {
        correctionRepository.save(correction);
    }

    @Override
    public List<Correction> findByResponsibleUser(UserForDev userForDev) {
        return correctionRepository.findByResponsibleUserForDev(userForDev);
    }

    @Override
    public List<Correction> findByProcessInstance(ProcessInstance processInstance) {
        return correctionRepository.findByProcessInstance(processInstance);
    }

    @Override
    public Correction findOne(Long id) {
        // For an id with no stored correction, the repository's findOne returns null rather than
        // throwing, and that null is passed straight back.
        return correctionRepository.findOne(id);
    }

    @Override
    public List<CorrectionPlan> findCorrectionPlanByProcessInstance(ProcessInstance processInstance) {
        return correctionPlanRepository.findByProcessInstance(processInstance);
    }

    @Override
    public CorrectionPlan findOneCorrectionPlan(Long id) {
        return correctionPlanRepository.findOne(id);
    }

    @Override
    public void saveCorrectionPlan(CorrectionPlan correctionPlan) {
        correctionPlanRepository.save(correctionPlan);
    }

    @Override
    public List<CorrectionPlan> findAllCorrectionPlan() {
        return correctionPlanRepository.findAll();
    }
}
