/*
 * Service for mixtures that lists them, finds one by id or by exact name, and saves new or changed
 * ones. Each method is one repository call.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.MixturesRepository;
import ru.od.deviation_control.services.services_Interface.MixturesService;
import ru.optimaldrive.odg.deviation.domain.Mixtures;

@SpringComponent
public class MixturesServiceSimpleImpl implements MixturesService {

    private final MixturesRepository repository;

    @Autowired
    public MixturesServiceSimpleImpl(MixturesRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<Mixtures> findAllMixtures() {
        return repository.findAll();
    }

    @Override
    public Mixtures findMixturesById(Long id) {

        return repository.findOne(id);
    }

    @Override
    public Mixtures findByNameMixtures(String nameMixtures) {
        // Returns a single Mixtures, so a name is expected to identify one record. What happens
        // with no match or several matches depends on the repository method.
        return repository.findByNameMixtures(nameMixtures);
    }

    @Override
    public void addMixture(Mixtures mixtures) {
        repository.save(mixtures);
    }
}
