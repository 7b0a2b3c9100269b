/*
 * Spring Data JPA repository used by SpringStudyService; findByProgramDivGroup returns the
 * programs whose programDivGroup equals the given DivGroup.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.learning.StudyProgramm;

public interface StudyProgrammRepository extends JpaRepository<StudyProgramm, Long> {

    List<StudyProgramm> findByProgramDivGroup(DivGroup programDivGroup);
}
