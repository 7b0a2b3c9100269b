/*
 * Spring Data JPA repository for ProcessTemplate; findByName returns all templates with exactly
 * that name, possibly none.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public interface ProcessTemplateRepository extends JpaRepository<ProcessTemplate, Long> {

    List<ProcessTemplate> findByName(String name);
}
