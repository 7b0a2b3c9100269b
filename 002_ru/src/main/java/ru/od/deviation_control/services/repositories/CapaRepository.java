/*
 * Spring Data JPA repository for Capa entities; each method is a query derived from its name, and
 * an And in the name means every named property must match.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@Repository
public interface CapaRepository extends JpaRepository<Capa, Long> {
    public List<Capa> findByDeviation(Deviation deviation);

    /**
     * Methods typed as a raw Collection return untyped results, so callers must cast the elements.
     */
    public Collection findByCreationUserForDev(UserForDev userForDev);

    /**
     * Passing null for a Boolean argument makes Spring Data match rows where that column is null.
     */
    public Collection findByChanged(Boolean changed);

    public Collection findByFirstSave(Boolean firstSave);

    public Collection findByDeviationBucket(DeviationBucket deviationBucket);

    public Collection findByNotInList(Boolean notInList);

    List<Capa> findByParentDivisionTask(DivisionTask d1);

    /**
     * Matches both the deviation and the taken-from-another-deviation flag.
     */
    List<Capa> findByDeviationAndTakenFromAnotherDev(Deviation d, Boolean t);

    List<Capa> findByResponsibleManager(UserForDev d);

    List<Capa> findByResponsibleUserForDev(UserForDev d);

    /**
     * All three must match: the responsible user, the CAPA state, and the state reached through
     * the linked processInstance.
     */
    List<Capa> findByResponsibleUserForDevAndCapaStateAndProcessInstanceState(UserForDev d, CapaState capaState, ProcessState state);

    List<Capa> findByProcessInstance(ProcessInstance proc);

    /**
     * The argument is a primitive boolean, so this query cannot look for unset flags.
     */
    List<Capa> findByComplete(boolean comp);

    List<Capa> findByCapaState(CapaState s);
}
