/*
 * Lets the user pick, for one CAPA plan, which other plan it takes as its source, and saves that
 * link. The constructor gathers plans in the PREPARING and IN_PROGRESS states and filters them
 * down to candidates. It fills a grid with them and preselects the current source plan. A
 * selection listener then writes the chosen plan, or null when the selection is cleared, through
 * the service. If a host window was registered with setWindowToClose, the save waits for
 * confirmation and then closes that window. Callers read hasChanges() afterwards to learn whether
 * anything was saved.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;

public class CapaPlanShortView extends VerticalLayout {

    private final CapaPlan capaPlan;
    private final Grid grid = new Grid();
    private final CapaService capaService;
    private static final Logger logger = LoggerFactory.getLogger(CapaPlanShortView.class);
    /**
     * Becomes true after any saved selection and is never reset, so a true value means at least
     * one save happened in this view's lifetime.
     */
    private boolean hasChanges = false;
    /**
     * When null, each selection change is saved at once; when set, the save goes through a
     * confirmation dialog and then closes this window.
     */
    private Window windowToClose;

    public CapaPlanShortView(CapaPlan capaPlan, CapaService capaService) {
        setSizeFull();
        grid.setSizeFull();
        this.capaPlan = capaPlan;
        this.capaService = capaService;
        // The service's list is extended in place with the IN_PROGRESS plans, so the log count
        // below covers both states.
        List<CapaPlan> plans = capaService.findCapaPlanByCapaPlanState(CapaPlanState.PREPARING);
        logger.debug("Number of preparing plans is {} ", plans.size());
        plans.addAll(capaService.findCapaPlanByCapaPlanState(CapaPlanState.IN_PROGRESS));
        logger.debug("Numbrer of running ang progressing plans are {} ", plans.size());
        // Plans are compared by id, not by object identity, so the plan being edited can never be
        // offered as its own source.
        List<CapaPlan> plansNoCurrent = plans.stream().filter(cp -> !cp.getId().equals(capaPlan.getId())).collect(Collectors.toList());
        logger.debug("Number of plans without current is {} ", plansNoCurrent.size());
        // Only plans that have no source of their own are offered, so a chosen source never itself
        // points to another plan.
        List<CapaPlan> plansNoSource = plansNoCurrent.stream().filter(p -> p.getSourceCapaPlan() == null).collect(Collectors.toList());
        logger.debug("Number of plans without reference to another {} ", plansNoSource.size());
        // The plan being edited must have a process instance, otherwise this line throws; its
        // template is the one candidates must match.
        ProcessTemplate targetTemplate = capaPlan.getCapaProcessInstance().getTemplate();
        logger.debug("Referenced process template {} ", targetTemplate);
        // Null instances and templates are dropped before the equals call, so candidates without a
        // process or template are silently excluded rather than failing.
        List<CapaPlan> plansCurrentTemplate = plansNoSource.stream()
                .filter(p -> p.getCapaProcessInstance() != null)
                .filter(p -> p.getCapaProcessInstance().getTemplate() != null)
                .filter(p -> p.getCapaProcessInstance().getTemplate().equals(targetTemplate)).collect(Collectors.toList());
        logger.debug("Numbera of plans with current template {} ", plansCurrentTemplate.size());
        grid.setColumns("creationDate", "capaProcessInstance");
        Grid.Column creationDate = grid.getColumn("creationDate");
        creationDate.setHeaderCaption("Дата создания");
        grid.getColumn("capaProcessInstance").setHeaderCaption("Имя процесса");
        // The current source may have been filtered out, for example because it has since gained
        // its own source or changed state. It is added back so the grid can still show it as
        // selected.
        if (capaPlan.getSourceCapaPlan() != null) {
            if (!plansCurrentTemplate.contains(capaPlan.getSourceCapaPlan())) {
                logger.debug("Add already selected capa plan {} ", capaPlan.getSourceCapaPlan());
                plansCurrentTemplate.add(capaPlan.getSourceCapaPlan());
            }
        }

        grid.setContainerDataSource(new BeanItemContainer<>(CapaPlan.class, plansCurrentTemplate));
        // The preselection happens before the selection listener is registered, so showing the
        // existing link does not trigger a save.
        if (capaPlan.getSourceCapaPlan() != null) {
            grid.select(capaPlan.getSourceCapaPlan());
        }

        grid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) (selectionEvent) -> {
            // Used only for the dialog text; null means the user cleared the selection, which the
            // dialog offers as removing the link.
            CapaPlan selectedCapaPlan = (CapaPlan) selectionEvent.getSelected().stream().findFirst().orElse(null);
            if (windowToClose != null) {
                String messageToConfirm ;
                if (selectedCapaPlan != null) {
                    messageToConfirm = String.format("План от %s выбран. Подтвердить и закрыть окно?", DefaultService.getDateFormatClass().format(selectedCapaPlan.getCreationDate()));
                } else {
                    messageToConfirm = "Убрать привязку к внешнему плану?";
                }
                // The link is saved and the host window is closed only when the user confirms in
                // the dialog.
                ConfirmWindow confirmWindow = new ConfirmWindow(messageToConfirm,(Button.ClickListener & Serializable) (Button.ClickEvent e) -> {
                    finishSelection(capaPlan, capaService, selectionEvent);
                    windowToClose.close();
                });
                getUI().addWindow(confirmWindow);
            } else {
                finishSelection(capaPlan, capaService, selectionEvent);
            }
        });

        addComponent(grid);

    }

    /**
     * Uses the first newly added item from the event. When the event only removes a selection,
     * getAdded is empty and the source link is set to null, which clears it before the plan is
     * saved.
     */
    private void finishSelection(CapaPlan capaPlan, CapaService capaService, SelectionEvent selectionEvent) {
        capaPlan.setSourceCapaPlan((CapaPlan) selectionEvent.getAdded().stream().findFirst().orElse(null));
        capaService.saveCapaPlan(capaPlan);
        hasChanges = true;
    }

    public boolean hasChanges() {
        return this.hasChanges;
    }

    public void setWindowToClose(Window windowToClose) {
        this.windowToClose = windowToClose;
    }
}
