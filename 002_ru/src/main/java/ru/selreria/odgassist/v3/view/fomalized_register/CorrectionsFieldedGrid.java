/*
 * Configures the shared fielded-grid base for correction plans by passing it three callbacks and
 * the surrogate adapter repository. The first sets three columns with Russian captions. The second
 * builds a container of the process instances behind every plan that correctionService returns.
 * The third renders a CorrectionsGrid for the clicked instance into the given target.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.v2_clean_components.CorrectionsGrid;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;

public class CorrectionsFieldedGrid extends AbstractFieldedGrid<CapaPlan> {
    public CorrectionsFieldedGrid(CorrectionService correctionService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext) {
        super((grid) -> {
            // setColumns must list properties that ProcessInstance has, since the container built
            // below is typed on ProcessInstance.
            grid.setColumns("startDate", "stopDate", "batchNumber");
            grid.getColumn("startDate").setHeaderCaption("Начало");
            grid.getColumn("stopDate").setHeaderCaption("Окончание");
            grid.getColumn("batchNumber").setHeaderCaption("Идентификатор");
        }, (from, to) -> new HibernateBeanItemContainer<ProcessInstance>(ProcessInstance.class,
                correctionService.findAllCorrectionPlan().stream().map(i -> i.getProcessInstance())
                        .collect(Collectors.toList())), (target, clickedClass, itemId) -> {
            // The item id is cast to ProcessInstance because the container's items are the process
            // instances themselves.
            ProcessInstance processInstance = (ProcessInstance) itemId;
            // DeviationService, UserService and CorrectionService are all looked up from the
            // context, so the CorrectionService passed to the constructor is used only for the
            // listing.
            CorrectionsGrid correctionsGrid = new CorrectionsGrid(
                    applicationContext.getBean(DeviationService.class),
                    applicationContext.getBean(UserService.class),
                    applicationContext.getBean(CorrectionService.class),
                    applicationContext,
                    processInstance
            );
            correctionsGrid.setSizeFull();
            target.addComponent(correctionsGrid);
        }, applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class));


    }
}
