/*
 * Spring Data repository for mixtures, with derived queries that filter on the hidden-from-search
 * flag.
 */
package ru.od.print_control.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.MixtureType;

/**
 * Spring Data repository of mixtures.
 */
@Repository
public interface MixtureRepository extends JpaRepository<Mixture, Long> {

    /**
     * Passing false returns the mixtures that are not hidden from search.
     */
    List<Mixture> findByHiddenFromSearch(boolean hiddenFromSearch);

    /**
     * Both conditions must hold; the type is compared by its stored enum name.
     */
    List<Mixture> findByHiddenFromSearchAndMixtureType(boolean hiddenFromSearch, MixtureType mixtureType);
}
