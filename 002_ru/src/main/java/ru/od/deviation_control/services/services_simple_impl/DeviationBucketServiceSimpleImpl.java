/*
 * Spring-managed service for DeviationBucket records. It passes every call straight to the
 * injected DeviationBucketRepository: listing all buckets or those of one user group, lookup by id
 * or name, saving and deleting. It holds no state beyond that repository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.DeviationBucketRepository;
import ru.od.deviation_control.services.services_Interface.DeviationBucketService;
import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

@SpringComponent
public class DeviationBucketServiceSimpleImpl implements DeviationBucketService {

    private final DeviationBucketRepository repository;

    @Autowired
    public DeviationBucketServiceSimpleImpl(DeviationBucketRepository repository) {
        this.repository = repository;
    }

    @Override
    public Collection findAll() {
        return repository.findAll();
    }

    @Override
    public void addBucket(DeviationBucket deviationBucket) {
        // saveAndFlush writes at once, so constraint violations surface at this call rather than
        // at commit.
        repository.saveAndFlush(deviationBucket);
    }

    @Override
    public DeviationBucket findDeviationBucketById(Long id) {
        return repository.findOne(id);
    }

    @Override
    public Collection findByUserGroup(UserGroup userGroup) {
        return repository.findByUserGroup(userGroup);
    }

    @Override
    public void delete(DeviationBucket deviationBucket) {
       repository.delete(deviationBucket);
    }

    @Override
    public DeviationBucket findByName(String name) {
        // Matches by case-insensitive prefix, so "ab" would match "Abc". Because a single bucket
        // is returned, more than one match makes Spring Data throw instead of picking one.
        return repository.findByNameOfDeviationBucketStartsWithIgnoreCase(name);
    }

}
