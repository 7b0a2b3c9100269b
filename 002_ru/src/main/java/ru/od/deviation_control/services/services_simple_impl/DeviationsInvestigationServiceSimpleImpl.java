/*
 * Service for deviation investigations that stores its data through two repositories, one for
 * investigations and one for attached staff files. Lookups, listing, filtering by status or by
 * deviation, and deletion pass straight to the investigation repository. Two methods do more. An
 * update snapshots the investigation into its own history inside a transaction. Attaching a file
 * saves the file before the investigation that lists it.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.od.deviation_control.services.repositories.DeviationsInvestigationRepository;
import ru.od.deviation_control.services.repositories.FileForEvaluationRepository;
import ru.od.deviation_control.services.services_Interface.DeviationsInvestigationService;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;

@SpringComponent
public class DeviationsInvestigationServiceSimpleImpl  implements DeviationsInvestigationService {

    private final DeviationsInvestigationRepository deviationsInvestigationRepository;
    private final FileForEvaluationRepository fileForEvaluationRepository;

    @Autowired
    public DeviationsInvestigationServiceSimpleImpl
            (DeviationsInvestigationRepository deviationsInvestigationRepository,
             FileForEvaluationRepository fileForEvaluationRepository) {
        this.deviationsInvestigationRepository = deviationsInvestigationRepository;
        this.fileForEvaluationRepository = fileForEvaluationRepository;
    }

    @Override
    public DeviationsInvestigation findDeviationById(Long id) {
        return deviationsInvestigationRepository.findOne(id);
    }

    @Override
    @Transactional
    public DeviationsInvestigation updateInvestigation(DeviationsInvestigation deviationsInvestigation) {

        // Built from the incoming investigation before setProceeded runs, so whatever the copy
        // takes over reflects the state before this update.
        DeviationsInvestigation investigationTohistory = new DeviationsInvestigation(deviationsInvestigation);
        deviationsInvestigation.getInvestigationHistory().add(investigationTohistory);
        deviationsInvestigation.setProceeded(true);
        // Only the snapshot goes to save, while the original is returned with its longer history
        // and its proceeded flag set. Under @Transactional the save and these changes share one
        // transaction, and a runtime exception rolls them back together.
        deviationsInvestigationRepository.save(investigationTohistory);
        return deviationsInvestigation;
    }

    @Override
    public void removeInvestigation(DeviationsInvestigation deviationsInvestigation) {
        deviationsInvestigationRepository.delete(deviationsInvestigation);
    }

    @Override
    public Collection findAllDeviationInvestigaton() {

        return deviationsInvestigationRepository.findAll();
    }

    @Override
    public Collection findByStatusOfIvestigation(String s) {

        return deviationsInvestigationRepository.findByStatusOfIvestigation(s);
    }

    @Override
    public void addInvestigation(DeviationsInvestigation investigation) {
        deviationsInvestigationRepository.save(investigation);
    }

    @Override
    public Collection findBySelectedDeviation(Deviation selectedDeviation) {

        return deviationsInvestigationRepository.findByDeviation(selectedDeviation);
    }

    @Override
    public void editFileInList(FileForStaff fileForStaff, DeviationsInvestigation deviationsInvestigation) {

        // The membership test relies on FileForStaff equality, so attaching the same file twice
        // does not list it twice. The file is still saved on every call.
        if (!(deviationsInvestigation.getFileForStaff().contains(fileForStaff))){

            deviationsInvestigation.getFileForStaff().add(fileForStaff);

        }
        // The file is saved first, so it is already stored when the investigation's list that
        // includes it is written out by saveAndFlush.
        fileForEvaluationRepository.save(fileForStaff);
        deviationsInvestigationRepository.saveAndFlush(deviationsInvestigation);
    }
}
