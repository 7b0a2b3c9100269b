/*
 * Spring Data JPA repository for TrialPointAnswerVariants keyed by Long; the editor saves each
 * point's answer variants through it.
 */
package ru.od.assist.process_tester.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.assist.process_tester.database_domain.TrialPointAnswerVariants;

@Repository
public interface TrialPointAnswerVariantsRepository extends JpaRepository<TrialPointAnswerVariants, Long> {
}
