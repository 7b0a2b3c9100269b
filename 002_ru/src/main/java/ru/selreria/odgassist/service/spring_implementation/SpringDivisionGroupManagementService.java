/*
 * Reads and writes division groups through DivGroupRepository and JPQL queries built with the
 * shared helpers. A group's parent and the root groups are found by querying which groups list
 * others in their groups collection. Removing a group first takes it out of its parent, in the
 * same transaction.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.service.DivisionGroupManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivGroupRepository;

/**
 * Groups form a tree: a group's children are its groups collection, a root group is one that no
 * other group holds.
 */
public class SpringDivisionGroupManagementService extends JpaServiceSupport implements DivisionGroupManagementService {

    public SpringDivisionGroupManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    private DivGroupRepository divGroupRepository() {
        return repository(DivGroupRepository.class);
    }

    @Override
    public DivGroup getDivGroupById(Long id) {
        // A null id returns null without calling findOne.
        return id == null ? null : divGroupRepository().findOne(id);
    }

    @Override
    public DivGroup getParentDivGroup(DivGroup divGroup) {
        // A group listed by several parents gets the first one the query returns; a root group
        // gets null.
        List<DivGroup> parents = query(DivGroup.class,
                "select p from " + entity(DivGroup.class) + " p join p.groups g where g = ?1", divGroup);
        return parents.isEmpty() ? null : parents.get(0);
    }

    @Override
    public List<DivGroup> findAll() {
        return divGroupRepository().findAll();
    }

    @Override
    public List<DivGroup> getDivGroupsByName(String name) {
        return divGroupRepository().findByName(name);
    }

    @Override
    public Set<DivGroup> getRootGroups() {
        // The LinkedHashSet keeps the query's order and drops duplicates.
        return new LinkedHashSet<>(query(DivGroup.class,
                "select g from " + entity(DivGroup.class) + " g where g not in (select c from "
                        + entity(DivGroup.class) + " p join p.groups c)"));
    }

    @Override
    public void removeDivGroup(DivGroup divGroup) {
        tx().execute(status -> {
            DivGroup parent = getParentDivGroup(divGroup);
            if (parent != null) {
                parent.getGroups().remove(divGroup);
                // The parent is merged so the dropped link to the group is written in the same
                // transaction as the removal.
                em().merge(parent);
            }
            // remove needs a managed instance, so a detached group is merged first.
            em().remove(em().contains(divGroup) ? divGroup : em().merge(divGroup));
            return null;
        });
    }

    @Override
    public void save(DivGroup divGroup) {
        // save and updateDivGroup both go through the repository's save.
        divGroupRepository().save(divGroup);
    }

    @Override
    public void updateDivGroup(DivGroup divGroup) {
        divGroupRepository().save(divGroup);
    }
}
