/*
 * Spring Data JPA repository for DivisionReferences keyed by Long; findByDivision returns every
 * reference whose division equals the given Division, or an empty list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.specifications.DivisionReferences;

public interface DivisionReferenceRepository extends JpaRepository<DivisionReferences, Long> {

    List<DivisionReferences> findByDivision(Division division);
}
