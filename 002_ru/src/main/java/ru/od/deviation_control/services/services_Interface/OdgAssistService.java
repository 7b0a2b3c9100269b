/*
 * Service contract that connects deviation records to process templates and divisions. It lists
 * ProcessTemplate and Division objects and starts a process template for a Deviation, a Capa or a
 * DeviationsInvestigation.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.List;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;

public interface OdgAssistService {

	public List<ProcessTemplate> findProcessTemplates();

	public void startProcessTemplate(Deviation deviation);

	public void startProcessTemplate(Capa capa);

    public void startProcessTemplate(DeviationsInvestigation investigation);

	public List<Division> findDivisions();

}
