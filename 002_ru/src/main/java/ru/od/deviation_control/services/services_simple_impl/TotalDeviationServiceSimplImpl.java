/*
 * Saves, lists and updates TotalDeviation records through the TotalDeviationRepository that Spring
 * passes to the constructor. Adding and both link-editing methods write with saveAndFlush, so each
 * change is flushed before the call returns. The link methods append a correction or a group name
 * only when it is not already in the record's collection, so this path never adds a duplicate.
 * Reads return either the whole findAll result or the record found for one deviation.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.ListSelect;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.TotalDeviationRepository;
import ru.od.deviation_control.services.services_Interface.TotalDeviationService;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.TotalDeviation;

@SpringComponent
public class TotalDeviationServiceSimplImpl implements TotalDeviationService{

    private final TotalDeviationRepository repository;

    @Autowired
    public TotalDeviationServiceSimplImpl(TotalDeviationRepository repository) {
        this.repository = repository;
    }

    @Override
    public void addTotalDeviation(TotalDeviation totalDeviation) {
        repository.saveAndFlush(totalDeviation);
    }

    @Override
    public void fillTotalDeviationList(ListSelect listSelect) {
        Collection<TotalDeviation> totalDeviation = repository.findAll();
        for (TotalDeviation totalDeviation1 : totalDeviation) {
            listSelect.addItem(totalDeviation1);
        }
    }

    @Override
    public TotalDeviation findByDeviation(Deviation deviation) {
        return repository.findByDeviationForTotalDeviation(deviation);
    }

    @Override
    public void editCorrectionInList (Correction selectedRow, TotalDeviation totalDeviation) {
        // contains relies on Correction's equals, and the record is saved even when the correction
        // was already present and nothing changed.
        if (!(totalDeviation.getCorrectionForDeviation().contains(selectedRow))) {
            totalDeviation.getCorrectionForDeviation().add(selectedRow);
        }
        repository.saveAndFlush(totalDeviation);
    }

    @Override
    public Collection fillAllTotalDeviationList() {
        return repository.findAll();
    }

    @Override
    public void deleteTotalDeviation(TotalDeviation totalDeviation) {
        repository.delete(totalDeviation);
    }

    @Override
    public void editGroupsNamenInList (GroupDeviation groupDeviation, TotalDeviation totalDeviation) {
        // The check compares group names rather than groups, so two groups with the same name
        // produce a single entry.
        if (!((totalDeviation).getNameOfGroupDeviationForTD().contains(groupDeviation.getNameOfGroupDeviation()))) {
            (totalDeviation).getNameOfGroupDeviationForTD()
                    .add((groupDeviation).getNameOfGroupDeviation());
        }
        repository.saveAndFlush(totalDeviation);
    }
}
