/*
 * Spring Data JPA repository for DivGroup; findByName returns a list, so groups sharing a name all
 * come back.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.DivGroup;

public interface DivGroupRepository extends JpaRepository<DivGroup, Long> {

    List<DivGroup> findByName(String name);
}
