/*
 * Thin service over the evaluation questions repository that lists all questions, lists those of
 * one evaluation report, looks one up by id and saves a question. Each method is a single
 * repository call with no extra checks. Null or unknown arguments are handled however the
 * repository handles them.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.EvalutionsQuestionsRepository;
import ru.od.deviation_control.services.services_Interface.EvalutionsQuestionsService;
import ru.optimaldrive.odg.deviation.domain.EvaluationReport;
import ru.optimaldrive.odg.deviation.domain.EvalutionsQuestions;

@SpringComponent
public class EvalutionsQuestionsServiceSimpleImpl implements EvalutionsQuestionsService {


    private final EvalutionsQuestionsRepository repository;

    @Autowired
    public EvalutionsQuestionsServiceSimpleImpl(EvalutionsQuestionsRepository repository) {
        this.repository = repository;
    }


    @Override
    public List<EvalutionsQuestions> findAll() {
        return repository.findAll();
    }

    @Override
    public Collection findByEvaluationReport(EvaluationReport evaluationReport) {
        // Returns a raw Collection, so callers must cast the elements to EvalutionsQuestions
        // themselves.
        return repository.findByEvaluationReport(evaluationReport);
    }

    @Override
    public EvalutionsQuestions findById(Long id) {
        return repository.findOne(id);
    }

    @Override
    public void addQuestion(EvalutionsQuestions questions) {
        repository.save(questions);
    }
}
