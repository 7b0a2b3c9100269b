/*
 * Spring Data JPA repository for SequenceCounter; findByName returns every counter with that exact
 * name as a list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.SequenceCounter;

public interface SequenceCounterRepository extends JpaRepository<SequenceCounter, Long> {

    List<SequenceCounter> findByName(String name);
}
