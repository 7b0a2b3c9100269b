/*
 * A CAPA grid view with no behaviour of its own: the constructor hands the CAPA service, the
 * process starter settings and the Spring application context to CapaFieldedGrid, which does all
 * the work.
 */
package ru.selreria.odgassist.v3.view;

import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaFieldedGrid;

public class CapaPlanAndElementSelectionView extends CapaFieldedGrid {
    public CapaPlanAndElementSelectionView(CapaService capaService,
                                           ProcessStarterSettings processProducerAndTopicSettings, ApplicationContext context) {
        super(capaService, processProducerAndTopicSettings, context);

    }

}
