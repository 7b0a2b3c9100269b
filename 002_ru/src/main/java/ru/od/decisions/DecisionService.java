/*
 * Thin Spring service over DecisionRepository, injected through the constructor. It saves single
 * marks and lists every mark stored for a decision task.
 */
package ru.od.decisions;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * Stores the marks experts give to the alternatives of a decision task.
 */
@Service
public class DecisionService {

    private final DecisionRepository decisionRepository;

    public DecisionService(DecisionRepository decisionRepository) {
        this.decisionRepository = decisionRepository;
    }

    public void saveDecision(Decision decision) {
        // Spring Data JPA inserts when the id is null and otherwise merges over the stored row.
        decisionRepository.save(decision);
    }

    public List<Decision> findDecisions(DivisionTask primaryDivisionTask) {
        return decisionRepository.findByPrimaryDivisionTask(primaryDivisionTask);
    }
}
