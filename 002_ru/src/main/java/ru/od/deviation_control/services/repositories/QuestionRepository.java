/*
 * Spring Data JPA repository for Question entities.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Question;

@Repository
public interface QuestionRepository extends JpaRepository<Question, Long> {
         /**
          * Questions whose startingQuestion flag equals the argument.
          */
         List<Question> findByStartingQuestion(Boolean b);
}
