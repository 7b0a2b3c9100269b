/*
 * Spring Data JPA repository for CapaActivator entities, queried by active flag and by activated
 * CAPA.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaActivator;

@Repository
public interface CapaActivatorRepository extends JpaRepository<CapaActivator, Long> {

    /**
     * Only activators whose active flag matches the argument.
     */
    List<CapaActivator> findByActive(boolean active);

    List<CapaActivator> findByActivatedCapa(Capa at);

    /**
     * Both conditions must hold: the given CAPA and the given active flag.
     */
    List<CapaActivator> findByActivatedCapaAndActive(Capa at, boolean ad);

}
