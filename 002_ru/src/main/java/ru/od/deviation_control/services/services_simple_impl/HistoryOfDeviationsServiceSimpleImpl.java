/*
 * Stores and queries records of changes to deviations: save a record, find one by id, list them
 * all, or search by a case-insensitive prefix of who made the change. Each method is one
 * repository call.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.HistoryOfDeviationsRepository;
import ru.od.deviation_control.services.services_Interface.HistoryOfDeviationsService;
import ru.optimaldrive.odg.deviation.domain.HistoryOfDeviations;

@SpringComponent
public class HistoryOfDeviationsServiceSimpleImpl implements HistoryOfDeviationsService {

    HistoryOfDeviationsRepository repository;
    @Autowired
    public HistoryOfDeviationsServiceSimpleImpl(HistoryOfDeviationsRepository repository) {
        this.repository = repository;
    }

    @Override
    public void addHistoryOfDeviations(HistoryOfDeviations historyOfDeviations) {
        repository.save(historyOfDeviations);
    }

    @Override
    public HistoryOfDeviations findDeviationById(Long id) {

        return repository.findOne(id);
    }

    @Override
    public Collection findAllDeviation() {
        return repository.findAll();
    }

    @Override
    public List<HistoryOfDeviations> findByWhoChangeStartsWithIgnoreCase(String text) {
        // By Spring Data query-method naming, StartsWithIgnoreCase matches records whose whoChange
        // begins with the text in any case, so "ad" matches "Admin".
        return repository.findByWhoChangeStartsWithIgnoreCase(text);
    }

}
