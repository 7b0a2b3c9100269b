/*
 * Finds questions by id and finds the starting question, the one flagged with startingQuestion
 * true, through the question repository.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.QuestionRepository;
import ru.od.deviation_control.services.services_Interface.QuestionService;
import ru.optimaldrive.odg.deviation.domain.Question;

@SpringComponent
public class QuestionServiceSimplmpl implements QuestionService {

    private final QuestionRepository repository;

    @Autowired
    public QuestionServiceSimplmpl(QuestionRepository repository) {
        this.repository = repository;
    }

    @Override
    public Question findQuestionById(Long id) {
        return repository.findOne(id);
    }

    @Override
    public Question findFirstQuestion() {

        // get(0) throws IndexOutOfBoundsException when no question is flagged as starting. If
        // several are flagged, the first one the repository returns is used.
        return repository.findByStartingQuestion(true).get(0);
    }

}
