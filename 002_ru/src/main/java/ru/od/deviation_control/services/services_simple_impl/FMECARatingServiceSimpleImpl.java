/*
 * Reads and writes FMECA rating and risk-analysis data keyed by process structure. Ratings for a
 * division task come from one repository. Risk analyses are found by division task or by process
 * template id, and saved, through a second repository. Both repositories are injected through the
 * constructor.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.FMECARaitingRepository;
import ru.od.deviation_control.services.repositories.RiskAnalyzeRepository;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.optimaldrive.odg.deviation.domain.FMECARating;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyze;

@SpringComponent
public class FMECARatingServiceSimpleImpl implements FMECARatingService {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final FMECARaitingRepository repository;
    private final RiskAnalyzeRepository riskAnalyzeRepository;

    @Autowired
    public FMECARatingServiceSimpleImpl(FMECARaitingRepository repository, RiskAnalyzeRepository riskAnalyzeRepository) {
        this.repository = repository;
        this.riskAnalyzeRepository = riskAnalyzeRepository;

    }

    @Override
    public List<FMECARating> findByDivisionTask(DivisionTask divisionTask) {

        return repository.findByDivisionTask(divisionTask);
    }

    @Override
    public RiskAnalyze findRiskByDivisionTask(DivisionTask divisionTask) {

        // The repository returns a list and only its first element is used. An empty result yields
        // null instead of an exception, so callers must check for null. When several analyses
        // exist for the task, the one returned depends on the repository's ordering.
        return riskAnalyzeRepository.findByDivisionTask(divisionTask).stream().findFirst().orElse(null);
    }

    @Override
    public List<RiskAnalyze> findByProcessTemplate(ProcessTemplate processTemplate) {
        // Dereferences processTemplate to read its id, so a null template throws
        // NullPointerException before any query runs.
        return riskAnalyzeRepository.findByProcessTemplateId(processTemplate.getId());
    }

    @Override
    public void save(RiskAnalyze riskAnalyze) {
        riskAnalyzeRepository.save(riskAnalyze);
    }
}
