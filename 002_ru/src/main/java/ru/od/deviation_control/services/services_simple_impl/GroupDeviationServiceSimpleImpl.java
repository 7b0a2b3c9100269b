/*
 * Manages groups of deviations: saving, deleting and finding groups, prefix search by group name,
 * and editing the deviations each group holds. Membership changes alter the group's deviation list
 * in memory and then call saveAndFlush, so the change is written at once. Reading a group's
 * members uses the passed object's list, not a query. findDeviationById and findOne make the same
 * lookup.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.GroupDeviationRepository;
import ru.od.deviation_control.services.services_Interface.GroupDeviationService;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
public class GroupDeviationServiceSimpleImpl implements GroupDeviationService {
    private final GroupDeviationRepository groupDeviationRepository ;

    @Autowired
    public GroupDeviationServiceSimpleImpl(GroupDeviationRepository groupDeviationRepository) {
        this.groupDeviationRepository = groupDeviationRepository;
    }

    @Override
    public GroupDeviation findDeviationById(Long id) {

        return groupDeviationRepository.findOne(id);
    }

    @Override
    public void updateGroupDeviation(GroupDeviation groupDeviation, UserForDev userForDev) {

        groupDeviationRepository.save(groupDeviation);

    }

    @Override
    public void removeDeviation(GroupDeviation groupDeviation) {

        groupDeviationRepository.delete(groupDeviation);
    }

    @Override
    public Collection findAllDeviation() {

        return groupDeviationRepository.findAll();
    }

    @Override
    public Collection findByNameOfGroupDeviationStartsWithIgnoreCase(String text) {

        return groupDeviationRepository.findByNameOfGroupDeviationStartsWithIgnoreCase(text);
    }

    @Override
    public void editDeviationInList(Deviation selectedRow, GroupDeviation groupDeviation) {
        // The contains check, based on Deviation equality, keeps a deviation from appearing twice
        // in one group. The group is flushed whether or not anything was added.
        if (!(groupDeviation.getDeviationForGroup().contains(selectedRow))){
            groupDeviation.getDeviationForGroup().add(selectedRow);

        }
        groupDeviationRepository.saveAndFlush(groupDeviation);

    }

    @Override
    public List<Deviation> findAllDeviationByGroup(GroupDeviation selectedGroupDeviation) {

        // No repository call is made. The list comes from the passed group object, so it reflects
        // that object's loaded state.
        return selectedGroupDeviation.getDeviationForGroup();
    }

    @Override
    public void deleteDeviationForGroup(Deviation deviation, GroupDeviation selectedGroupDeviation) {

        // List.remove drops only the first equal element and does nothing if the deviation is not
        // a member. The flush runs either way.
        selectedGroupDeviation.getDeviationForGroup().remove(deviation);
        groupDeviationRepository.saveAndFlush(selectedGroupDeviation);

    }

    @Override
    public GroupDeviation findOne(Long id) {

        return groupDeviationRepository.findOne(id);
    }
}
