/*
 * JpaRepository giving only inherited CRUD for RatingsQuestions.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.optimaldrive.odg.deviation.domain.RatingsQuestions;

public interface RatingsQuestionsRepository extends JpaRepository<RatingsQuestions, Long> {
}
