/*
 * Spring Data JPA repository for SpecificationVersion. findByDivisionReferencesIn returns versions
 * whose divisionReferences value is any member of the given collection, using an IN query derived
 * from the name.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

public interface SpecificationVersionRepository extends JpaRepository<SpecificationVersion, Long> {

    List<SpecificationVersion> findByDivisionReferencesIn(Collection<DivisionReferences> divisionReferences);
}
