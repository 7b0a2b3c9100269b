/*
 * Shows CAPA plans created in a date range as a grid and, when a row is clicked, opens a CapaGrid
 * for that plan's process instance inside the supplied layout. The constructor hands three
 * callbacks to AbstractFieldedGrid: one adds the date and number columns, one builds rows from
 * CapaService for the configured process templates and labels each row from a chosen point's task
 * result, and one builds and wires the CapaGrid on click. A SurrogateCapaPlanAdapter carries the
 * current plan and action selection. The constructor restores that selection into the grids, and
 * setSurogate shows it in the info layouts and saves it through the repository. Selection is
 * reported outward through CapaPlanSelectionListener and the CapaGrid element listener.
 */
package ru.selreria.odgassist.v3.view.fomalized_register;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.ui.AdditionalProcessStarterSettingsProperties;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * The parent is typed by CapaPlan, but the rows are CapaPlanWithField wrappers, which is why the
 * callbacks cast the item and the container contents.
 */
public class CapaFieldedGrid extends AbstractFieldedGrid<CapaPlan> {

    /**
     * Set at the end of the constructor from the Spring context, which is the same bean type
     * passed to the parent; setSurogate saves the adapter through it.
     */
    private final SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapterRepository;
    /**
     * Holds the last adapter given to setSurogate; it is stored even when setSurogate stops early
     * on a finished plan or action.
     */
    private SurrogateCapaPlanAdapter surogate;
    /**
     * Copied from the adapter's selected action in setSurogate and tested by hasSelectedCapa; it
     * keeps its old value when setSurogate returns early or is given null.
     */
    private Capa selectedCapa;
    private MasterUser masterUser;
    //Logging
    private Logger logger = LoggerFactory.getLogger(AbstractFieldedGrid.class);
    private Boolean hideCapaFields = true;
    private ApplicationContext applicationContext;
    private boolean showMultipleSelect;

    /**
     * Plain view: no listeners, no surrogate, single selection with the process button, and opened
     * grids are not put into change mode.
     */
    public CapaFieldedGrid(CapaService capaService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext) {
        this(capaService, processStarterSettings, applicationContext, null, null, null );
    }

    /**
     * Same as the plain form, except that hideCapaFields decides whether each opened CapaGrid gets
     * setParametersForChangeMode.
     */
    public CapaFieldedGrid(CapaService capaService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext, boolean hideCapaFields) {
        this(capaService, processStarterSettings, applicationContext, null, null, null, false, hideCapaFields);
    }

    CapaGrid lastClickedCapaGrid = null;
    /**
     * Supplies the listeners and the surrogate while keeping single selection and leaving change
     * mode off.
     */
    public CapaFieldedGrid(CapaService capaService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext, CapaGrid.CapaElementSelectionListener capaPlanSelectionListener, CapaPlanSelectionListener capaPlanSelectionListenerInterface, SurrogateCapaPlanAdapter surrogateCapaPlanAdapter ) {
        this(capaService, processStarterSettings, applicationContext, capaPlanSelectionListener, capaPlanSelectionListenerInterface, surrogateCapaPlanAdapter, false, false);
    }

    /**
     * Either listener and the surrogate may be null; each use below checks them first. The click
     * callback reads showMultipleSelect and hideCapaFields from these parameters, so they are
     * fixed once the instance is built.
     */
    public CapaFieldedGrid(CapaService capaService, ProcessStarterSettings processStarterSettings, ApplicationContext applicationContext, CapaGrid.CapaElementSelectionListener capaPlanSelectionListener, CapaPlanSelectionListener capaPlanSelectionListenerInterface, SurrogateCapaPlanAdapter surrogateCapaPlanAdapter, boolean showMultipleSelect, boolean hideCapaFields) {

        // Column setup: both dates are shown as strings, and the label column
        // capaProcessInstanceGenerated gets the number header.
        super((grid) -> {
            grid.addColumn("creationDate", String.class);
            grid.addColumn("closingDate", String.class);
            grid.addColumn("capaProcessInstanceGenerated");
            Grid.Column date = grid.getColumn("creationDate");
            Grid.Column dateOfEnding = grid.getColumn("closingDate");
            date.setHeaderCaption("Создан");
            dateOfEnding.setHeaderCaption("Закрыт");
            grid.getColumn("capaProcessInstanceGenerated").setHeaderCaption("Номер");
        }, (from, to) -> {
            HashMap<CapaBeanWithField, Capa> capaBeanWithFieldCapaHashMap  = new HashMap<>();
            // Row loading for a date range: one service call fetches every plan in the range, and
            // each template group below filters this same list.
            List<CapaPlan> allCapaPlan = capaService.findBetweenDates(from, to);
            List<ProcessTemplate> processTemplateToStart = new ArrayList<>();
            processTemplateToStart.add(processStarterSettings.getProcessTemplateToStart());
            // The main template list is the start template plus its joined templates, so plans
            // started from any of them become main rows.
            processTemplateToStart.addAll(processStarterSettings.getProcessTemplateToStart().getProcessTemplatesJoints());
            List<CapaPlan> mainCapaElements = getCapaPlansFiltered(from, to, allCapaPlan, processTemplateToStart);
            // Main plans without CAPA elements are dropped before mainCount is taken, so mainCount
            // equals the number of main rows.
            List<CapaPlanWithField> mainData = mainCapaElements.stream().filter(capaPlan -> !capaPlan.getCapaElements().isEmpty()).map(CapaPlanWithField::new).collect(Collectors.toList());
            int mainCount = mainData.size();
            // Each additional setting names a template and a point; its pass first relabels the
            // main rows, then appends its own plans labelled the same way.
            for (AdditionalProcessStarterSettingsProperties additionalProcessStarterSettingsProperties : processStarterSettings.getAdditionalProcessStarterSettingsPropertiesSet()) {
                List<ProcessTemplate> templateList = new ArrayList<>();
                templateList.add(additionalProcessStarterSettingsProperties.getProcessTemplate());
                templateList.addAll(additionalProcessStarterSettingsProperties.getProcessTemplate().getProcessTemplatesJoints());
                List<CapaPlan> additional = getCapaPlansFiltered(from, to, allCapaPlan, templateList);
                mainCapaElements.addAll(additional);
                // Only the first mainCount entries are main rows, so rows appended by earlier
                // passes keep the label they got when added. A found result overwrites an earlier
                // label, while the fallback fills only an empty one. For example, with two
                // settings where the first finds no task and the second finds result X, the row
                // reads the batch number after the first pass and X after the second.
                for (CapaPlanWithField capaPlanWithField : mainData.subList(0, mainCount)) {
                        CapaPlan capaPlan = capaPlanWithField.getCapaPlan();
                        // Only the first task whose division equals the division of the configured
                        // point is used. If there is none, a row not yet labelled falls back to
                        // the batch number.
                        DivisionTask taskWithPoint = capaPlan.getCapaProcessInstance().getTasks().stream().filter(divisionTask -> divisionTask.getDivision().equals(additionalProcessStarterSettingsProperties.getPointToShowId().getDivision())).findFirst().orElse(null);
                        if (taskWithPoint == null) {
                            if (capaPlanWithField.getCapaProcessInstanceGenerated() == null) {
                                capaPlanWithField.setCapaProcessInstanceGenerated(capaPlan.getCapaProcessInstance().getBatchNumber());
                            }
                            continue;
                        }
                        // Among this task's results for the configured point, the latest fix date
                        // wins, because the comparator sorts newest first.
                        DesktopSweepPointV2 res = taskWithPoint.getTaskResults().stream().filter(result -> result.getParentPoint().equals(additionalProcessStarterSettingsProperties.getPointToShowId()))
                                .sorted((a, b) -> b.getFixDate().compareTo(a.getFixDate()))
                                .findFirst().orElse(null);
                        // A missing result and a blank free parameter are treated alike, as no
                        // label.
                        if (res == null || res.getSelectedFreeParameter().trim().isEmpty()) {
                            if (capaPlanWithField.getCapaProcessInstanceGenerated() == null) {
                                capaPlanWithField.setCapaProcessInstanceGenerated(capaPlan.getCapaProcessInstance().getBatchNumber());
                            }
                            continue;
                        }
                        capaPlanWithField.setCapaProcessInstanceGenerated(res.getSelectedFreeParameter());
                }
                // Appended rows are labelled unconditionally: with the newest result's free
                // parameter, or otherwise the batch number.
                for (CapaPlan capaPlan : additional) {
                    CapaPlanWithField e = new CapaPlanWithField(capaPlan);
                    mainData.add(e);
                    DivisionTask taskWithPoint = capaPlan.getCapaProcessInstance().getTasks().stream().filter(divisionTask -> divisionTask.getDivision().equals(additionalProcessStarterSettingsProperties.getPointToShowId().getDivision())).findFirst().orElse(null);
                    if (taskWithPoint == null) {
                        e.setCapaProcessInstanceGenerated(capaPlan.getCapaProcessInstance().getBatchNumber());
                        continue;
                    }
                    DesktopSweepPointV2 res = taskWithPoint.getTaskResults().stream().filter(result -> result.getParentPoint().equals(additionalProcessStarterSettingsProperties.getPointToShowId()))
                            .sorted((a, b) -> b.getFixDate().compareTo(a.getFixDate()))
                            .findFirst().orElse(null);
                    if (res == null || res.getSelectedFreeParameter().trim().isEmpty()) {
                        e.setCapaProcessInstanceGenerated(capaPlan.getCapaProcessInstance().getBatchNumber());
                        continue;
                    }
                    e.setCapaProcessInstanceGenerated(res.getSelectedFreeParameter());
                }
            }
            // Additional plans were appended without the empty-elements check used for main plans,
            // so rows whose plan has no CAPA elements are removed here for every group at once.
            mainData = mainData.stream().filter(capaPlanWithField -> !capaPlanWithField.getCapaPlan().getCapaElements().isEmpty()).collect(Collectors.toList());
            // The container holds CapaPlanWithField beans; the raw cast only bridges the generic
            // types.
            return new BeanItemContainer<>(CapaPlanWithField.class, (List) mainData);
        }, (orderedLayout, clickedClass, item) -> {
                // Row click: item is the clicked CapaPlanWithField, and the outward listener hears
                // of its plan before the detail grid is built.
                CapaPlan capaPlan = ((CapaPlanWithField) item).getCapaPlan();

            if (capaPlanSelectionListenerInterface != null) {
                capaPlanSelectionListenerInterface.selectCapa(capaPlan);
            }

                // A CapaGrid is taken from the Spring context on each click and fully configured
                // before it is added to orderedLayout.
                CapaGrid capaGrid  =  applicationContext.getBean(CapaGrid.class);

            capaGrid.setSurogate(surrogateCapaPlanAdapter);
            // The same adapter serves both single and multiple selection in the detail grid.
            capaGrid.setMultiSurogate(surrogateCapaPlanAdapter);
            capaGrid.setProcessInstance(capaPlan.getCapaProcessInstance());
             capaGrid.setSizeFull();
            capaGrid.setViewOnlyMode(true);
            // Multiple selection and the process button are exclusive: exactly one of them is
            // enabled.
            if (showMultipleSelect) {
                capaGrid.enableCapasMultipleSelection();
            } else {
                capaGrid.dispayShowProceessButton();
            }
            if (hideCapaFields) {
                capaGrid.setParametersForChangeMode();
            }
            // The listener is both registered on the grid and kept in its
            // additionalSelectionListener field.
            if (capaPlanSelectionListener != null) {
                capaGrid.addElementSelectionListener(capaPlanSelectionListener);
                capaGrid.additionalSelectionListener = capaPlanSelectionListener;
            }
            // The grid receives the layout reference and is then added to it, so the selection
            // restore below runs on a grid that is already placed.
            capaGrid.addAbstractOrderedLayout(orderedLayout);
                orderedLayout.addComponent(capaGrid);
            // Restoring has to come before the edit step below: a stale action is cleared here, so
            // it is not enabled for editing.
            if (surrogateCapaPlanAdapter != null) {
                if (surrogateCapaPlanAdapter.getSelectedCapa() != null) {
                    if (capaGrid.getItems().contains(surrogateCapaPlanAdapter.getSelectedCapa())) {
                        capaGrid.selectCapaElement(surrogateCapaPlanAdapter.getSelectedCapa());
                    } else {
                        // если элемента уже нет, убираем выбор
                        surrogateCapaPlanAdapter.setSelectedCapa(null);
                    }
                }
            }
            if (surrogateCapaPlanAdapter != null) {
                if (surrogateCapaPlanAdapter.getSelectedCapa() != null) {
                    capaGrid.setEnabledCapaElementToEdit(surrogateCapaPlanAdapter.getSelectedCapa());
                }
            }
        }, applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class));
        // After the parent is built, a surrogate with a selected plan gets its row selected again
        // through a fresh CapaPlanWithField wrapper.
        if (surrogateCapaPlanAdapter != null) {
            if (surrogateCapaPlanAdapter.getSelectedCapaPlan() != null) {
                selectMainGridElement(new CapaPlanWithField(surrogateCapaPlanAdapter.getSelectedCapaPlan()));
                if (getTargetPlace() != null && getTargetPlace().getComponentCount() > 0) {
                    CapaGrid target = null;
                    // If the target place holds several CapaGrid components, the loop keeps the
                    // last one, and only that one gets the stored action selected.
                    for (Component component : getTargetPlace()) {
                        if (component instanceof CapaGrid) {
                            target = (CapaGrid) component;
                        }
                    }
                    if (target != null) {
                        Capa selectedCapa = surrogateCapaPlanAdapter.getSelectedCapa();
                        if (selectedCapa != null) {
                            target.selectCapaElement(selectedCapa);
                        }
                    }
                }
            }
        }
        // Assigned after super returns, because Java allows no field assignment before the parent
        // constructor call.
        surrogateCapaPlanAdapterRepository = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class);

    }

    /**
     * True when setSurogate last stored a non-null selected action.
     */
    private boolean hasSelectedCapa() {
        if (selectedCapa != null) {
            return true;
        }
        return false;
    }

    /**
     * Static so that the row-loading callback, which runs inside the super call before the
     * instance exists, can use it. Plans that are null, or whose process instance or template is
     * null, are dropped, and the input order is kept.
     */
    public static List<CapaPlan> getCapaPlansFiltered(Date from, Date to, List<CapaPlan> allCapaPlan, List<ProcessTemplate> processTemplateToStart) {
        // планы с одним из заданных шаблонов, созданные строго между from и to
        return allCapaPlan.stream()
                .filter(processInstance -> processInstance != null && processInstance.getCapaProcessInstance() != null && processInstance.getCapaProcessInstance().getTemplate() != null ? processTemplateToStart.contains(processInstance.getCapaProcessInstance().getTemplate()) : false)
                .filter(d -> d.getCreationDate().after(from))
                .filter(d -> d.getCreationDate().before(to))
                .collect(Collectors.toList());
    }

    public interface Notifier {
        void notify(CapaGrid capaGrid);
    }

    /**
     * Applies a new selection. A finished plan or action only raises a notification and leaves the
     * layouts and the repository untouched. Otherwise the info layouts are rebuilt from the
     * adapter and the adapter is saved. A null adapter is stored and nothing else happens.
     */
    public void setSurogate(SurrogateCapaPlanAdapter surogate) {
        this.surogate = surogate;
        if (surogate != null) {
            if (surogate.getSelectedCapaPlan() != null) {
                // The plan check runs first, so a finished plan is reported even if its action is
                // also finished.
                if (surogate.getSelectedCapaPlan().getCapaPlanState() == CapaPlanState.END) {
                    Notification.show("Выбранный план уже был завершен", Notification.Type.HUMANIZED_MESSAGE);
                    return;
                }
            }
            // Only OPEN and APPROVED actions pass; any other state stops here.
            if (surogate.getSelectedCapa() != null) {
                if (surogate.getSelectedCapa().getCapaState() != CapaState.OPEN && surogate.getSelectedCapa().getCapaState() != CapaState.APPROVED) {
                    Notification.show("Выбранное действие уже было завершено", Notification.Type.HUMANIZED_MESSAGE);
                    return;
                }
            }
            // Both layouts are cleared before new labels go in, so repeated calls don't stack
            // labels.
            if (infoLayout.getComponentCount() > 0) {
                infoLayout.removeAllComponents();
            }
            if (additionalLayout.getComponentCount() > 0) {
                additionalLayout.removeAllComponents();
            }
            // The process label and the nested additionalLayout are added only when there is a
            // source process and at least one single or multiple selection.
            if (surogate.getSourceProcessInstance() != null) {
                if (surogate.getSelectedCapa() != null || !surogate.getSelectedCapas().isEmpty()) {
                        // Wrapping the value in a paragraph and taking Jsoup's text() turns any
                        // HTML in the batch number into plain text; the labels below use the same
                        // approach.
                        infoLayout.addComponent(new Label(String.format("Процесс №:%s", Jsoup.parse(String.format("<p>%s</p>", surogate.getSourceProcessInstance().getBatchNumber())).text())));
                        infoLayout.addComponent(additionalLayout);
                }
                if (!surogate.getSelectedCapas().isEmpty()) {
                    // distinct() relies on Capa equality, so an action listed twice yields one
                    // line, which shows the action's string form.
                    for (Capa capa : (List<Capa>) (List) surogate.getSelectedCapas().stream().distinct().collect(Collectors.toList())) {
                            additionalLayout.addComponent(new Label(String.format("-: %s", Jsoup.parse(String.format("<p>%s</p>", capa)).text())));
                        }
                }
            }
            // The selected action is taken even without a source process, and its description
            // label goes after the process block.
            selectedCapa = surogate.getSelectedCapa();
            if (selectedCapa != null) {
                if (selectedCapa != null) {
                    infoLayout.addComponent(new Label(String.format("Действие: %s", Jsoup.parse(String.format("<p>%s</p>", surogate.getSelectedCapa().getDescription())).text())));
                }
            }
            // Save errors are logged and swallowed, so the layouts keep the new labels even when
            // the adapter wasn't stored.
            try {
                surrogateCapaPlanAdapterRepository.save(surogate);
            } catch (Exception ex) {
                logger.error("Ошибка сохранения surogate", ex);
            }
        }
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Only sets the field; nothing in this class clears it.
     */
    public void showMultipleSelectButton() {
        this.showMultipleSelect = true;
    }

    /**
     * Receives the plan of a clicked row before that row's CapaGrid is built.
     */
    public interface CapaPlanSelectionListener {
        public void selectCapa(CapaPlan capaPlan);
    }

}
