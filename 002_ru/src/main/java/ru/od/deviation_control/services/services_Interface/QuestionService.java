/*
 * Service contract that fetches a Question by id, or the first one.
 */
package ru.od.deviation_control.services.services_Interface;

import ru.optimaldrive.odg.deviation.domain.Question;

public interface QuestionService {

	Question findQuestionById (Long id);
    Question findFirstQuestion();
}
