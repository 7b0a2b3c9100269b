/*
 * Links the deviation module to the odgassist process model by listing process templates and
 * divisions. It reads them through two repositories from that module. Both repositories are
 * injected through the constructor and held in final fields.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.services_Interface.OdgAssistService;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;

@SpringComponent
public class OdgAssistServiceSimpleImpl implements OdgAssistService {

    private final ProcessTemplateRepository processTemplateRepository;
    private final DivisionRepository divisionRepository;

    @Autowired
    public OdgAssistServiceSimpleImpl(
            ProcessTemplateRepository processTemplateRepository,
            DivisionRepository divisionRepository) {
        this.processTemplateRepository = processTemplateRepository;
        this.divisionRepository = divisionRepository;
    }

    @Override
    public List<ProcessTemplate> findProcessTemplates() {
        // Returns every stored template without filtering, in the order the repository gives, and
        // the caller picks the one to use.
        return processTemplateRepository.findAll();
    }

    @Override
    public void startProcessTemplate(Deviation deviation) {
    }

    @Override
    public void startProcessTemplate(Capa capa) {
    }

    @Override
    public void startProcessTemplate(DeviationsInvestigation investigation) {
    }

    @Override
    public List<Division> findDivisions() {
        // Returns all divisions without filtering, in repository order.
        return divisionRepository.findAll();
    }
}
