/*
 * Service for staff files attached to evaluations that saves files and lists them all, by
 * investigation or by Capa. Each method forwards to one repository call. The investigation service
 * also writes through the same repository when it attaches a file to an investigation.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.FileForEvaluationRepository;
import ru.od.deviation_control.services.services_Interface.FileForEvaluationService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;

@SpringComponent
public class FileForEvaluationServiceSimpleImpl implements FileForEvaluationService {

    private final FileForEvaluationRepository repository;
    @Autowired
    public FileForEvaluationServiceSimpleImpl(FileForEvaluationRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAll() {
        return this.repository.findAll();
    }

    @Override
    public void addFileToRepository(FileForStaff fileForStaff) {
        // A plain save that adds the file to no investigation's list. editFileInList in the
        // investigation service does that linking.
        repository.save(fileForStaff);
    }

    @Override
    public Collection findByDeviationsInvestigation(DeviationsInvestigation deviationsInvestigation) {

        return  repository.findByDeviationsInvestigation(deviationsInvestigation);
    }

    @Override
    public Collection findByCapa(Capa capa) {

        return  repository.findByCapa(capa);
    }
}
