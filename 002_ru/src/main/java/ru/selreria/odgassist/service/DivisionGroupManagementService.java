/*
 * Declares lookups and changes for DivGroup objects, including parent lookup and root groups;
 * getRootGroups returns a Set rather than a List.
 */
package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.DivGroup;

public interface DivisionGroupManagementService {

    DivGroup getDivGroupById(Long id);

    DivGroup getParentDivGroup(DivGroup divGroup);

    List<DivGroup> findAll();

    List<DivGroup> getDivGroupsByName(String name);

    Set<DivGroup> getRootGroups();

    void removeDivGroup(DivGroup divGroup);

    void save(DivGroup divGroup);

    void updateDivGroup(DivGroup divGroup);
}
