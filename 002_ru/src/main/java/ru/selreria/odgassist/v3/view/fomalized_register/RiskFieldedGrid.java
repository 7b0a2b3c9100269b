/*
 * Configures the shared fielded-grid base for risk analyses, with two captioned columns. The rows
 * are the division tasks of FMECA ratings for the template chosen in processStarterSettings,
 * limited to a creation-date range. A clicked task is shown in a full-size FMECARatingView set to
 * view-only.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.odg_components.FMECARatingView;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class RiskFieldedGrid extends AbstractFieldedGrid {
    public RiskFieldedGrid(FMECARatingService fmecaRatingService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext) {
        super((grid) -> {
            grid.setColumns("process", "division");
            grid.getColumn("process").setHeaderCaption("Процесс");
            grid.getColumn("division").setHeaderCaption("Имя риск анализа");
        }, (from, to) -> new HibernateBeanItemContainer<DivisionTask>(DivisionTask.class,
                fmecaRatingService.findByProcessTemplate(processStarterSettings.getProcessTemplateToStart()).stream()
                        .map(a -> a.getDivisionTask())
                        .filter(a -> a.getCreationDate().after(from))
                        .filter(a -> a.getCreationDate().before(to))
                        .collect(Collectors.toList())), (target, clickedClass, itemId) -> {
            // The view is taken from the application context, and the division task is set on it
            // before init and updateListForFMECA are called.
            FMECARatingView bean = applicationContext.getBean(FMECARatingView.class);
            bean.setSizeFull();
            bean.setDivisionTask((DivisionTask) itemId);
            bean.init();
            bean.updateListForFMECA();
            bean.setViewOnlyMode(true);
            target.addComponent(bean);
        }, applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class));
    }
}
