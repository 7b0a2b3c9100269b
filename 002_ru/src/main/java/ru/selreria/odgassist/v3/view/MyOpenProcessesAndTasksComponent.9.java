package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.CapaDivisionTaskWrapper;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.print_control.entity.Request;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaFieldedGrid;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaProperties;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent
        implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private final Tree tree = new Tree();
	private final HorizontalLayout panelContainer = new HorizontalLayout();
	private final Panel workPanel = new Panel();
	private final ApplicationContext applicationContext;
	private final HorizontalSplitPanel horizontalSplitPanel;
	private final AtomicBoolean needToRefresh = new AtomicBoolean(false);
	private Division currentDivision;
	private ProcessInstance currentProcess;
	private FieldUser fieldUser;
	private MasterUser masterUser;
	private final Set<DivisionConfirmationWrapper> confirmationWrappers = new HashSet<>();
	private CapaFieldedGrid capaFieldedGrid;
	private ProcessInstance concreteProcessInstance;
	private ProcessInstance lastProcessInstanceAffectedInClick;
	private final Queue<DivisionTask> showedAsyncByExternal = new ConcurrentLinkedQueue<>();
    private VerticalLayout verticalLayout;

    @NotNull
    private VerticalLayout generateCapaSelectorForDivisionTask(DivisionTask divisionTask) {
        final SurrogateCapaPlanAdapter surrogateCapaPlanAdapter;
        SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapterRepository = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class);
        // A null repository still produces a working adapter. It lives only in memory and is never
        // saved.
        if (surrogateCapaPlanAdapterRepository != null) {
            surrogateCapaPlanAdapter = surrogateCapaPlanAdapterRepository.findByParentDivisionTask(divisionTask).stream().findFirst().orElse(null);
        } else {
            surrogateCapaPlanAdapter = null;
        }

        final SurrogateCapaPlanAdapter capaPlanAdapter;
        // Each division task gets at most one persisted adapter. The first one found is reused,
        // and otherwise a new one is created and saved before the grid binds to it.
        if (surrogateCapaPlanAdapter == null) {
            capaPlanAdapter = new SurrogateCapaPlanAdapter();
            capaPlanAdapter.setParentDivisionTask(divisionTask);
            capaPlanAdapter.setTargetProcessInstance(divisionTask.getProcess());
            if (surrogateCapaPlanAdapterRepository != null) {
                surrogateCapaPlanAdapterRepository.save(capaPlanAdapter);
            }
        } else {
            capaPlanAdapter = surrogateCapaPlanAdapter;
        }

        ProcessStarterSettings processStarterSettings = new ProcessStarterSettings();
        final SurrogateCapaProperties surrogatePropertiesByDivision = DefaultService.getDivisionManagementService().findSurrogatePropertiesByDivision(divisionTask.getDivision());
        if (surrogatePropertiesByDivision != null) {
            if (surrogatePropertiesByDivision.getSourceProcessTemplate() != null) {
                final List<ProcessStarterSettings> processStarterSettingsByProcessTemplate = DefaultService.getViewService().findProcessStarterSettingsByProcessTemplate(surrogatePropertiesByDivision.getSourceProcessTemplate());
                // When the template has no CAPA_STARTER settings, this yields null, and the null
                // branch below then builds default settings.
                processStarterSettings = processStarterSettingsByProcessTemplate.stream().filter(it -> it.getStarterType() == StarterType.CAPA_STARTER).findFirst().orElse(null);
            }
            // This also covers a null source template: the fresh settings object carries that same
            // null template.
            if (processStarterSettings == null) {
                processStarterSettings = new ProcessStarterSettings();
                processStarterSettings.setProcessTemplateToStart(surrogatePropertiesByDivision.getSourceProcessTemplate());
            }
        } else {
            // With no surrogate properties for the division, the grid starts processes from the
            // template of the task's own process.
            processStarterSettings.setProcessTemplateToStart(divisionTask.getProcess().getTemplate());
        }

        capaFieldedGrid = new CapaFieldedGrid(
                applicationContext.getBean(CapaService.class),
                processStarterSettings,
                applicationContext,
                capaElement -> {
                    // Only an APPROVED capa is recorded as selected. The source process instance
                    // is taken from any capa that is clicked, whatever its state.
                    if (capaElement.getCapaState() == CapaState.APPROVED) {
                        capaPlanAdapter.setSelectedCapa(capaElement);
                    }
                    // This null check comes after capaElement has already been dereferenced on the
                    // line above, so a null element never gets this far.
                    if (capaElement != null) {
                        capaPlanAdapter.setSourceProcessInstance(capaElement.getProcessInstance());
                    }
                    // The lambda can only run once the grid exists, because the field is assigned
                    // when the constructor returns. The check covers a callback fired during
                    // construction, when the field is still null or still holds the grid of a
                    // previous task.
                    if (capaFieldedGrid != null) {
                        capaFieldedGrid.setSurogate(capaPlanAdapter);
                    }
                },
                capaPlan -> {
                    // Switching to a different plan empties the adapter's selected capas, so capas
                    // picked under the old plan are not kept. Picking the same plan again, or
                    // picking the first one while none is set, keeps the current selection.
                    if (capaPlanAdapter.getSelectedCapaPlan() != null && !capaPlanAdapter.getSelectedCapaPlan().equals(capaPlan)) {
                        capaPlanAdapter.getSelectedCapas().clear();
                    }
                    capaPlanAdapter.setSelectedCapaPlan(capaPlan);
                    capaPlanAdapter.setSourceProcessInstance(capaPlan.getCapaProcessInstance());
                },
                capaPlanAdapter,
                true,
                true
        );
        capaFieldedGrid.setApplicationContext(applicationContext);
        capaFieldedGrid.setMasterUser(masterUser);
        capaFieldedGrid.setSurogate(capaPlanAdapter);
        capaFieldedGrid.showMultipleSelectButton();
        final CapaPlan selectedCapaPlan = capaPlanAdapter.getSelectedCapaPlan();
        // A plan that has already ended locks the grid and shows an error, but the view is still
        // returned so it can be looked at.
        if (selectedCapaPlan != null && selectedCapaPlan.getCapaPlanState() == CapaPlanState.END) {
            capaFieldedGrid.setEnabled(false);
            Notification.show(I18nSupport.i18n_str("выбранныи.план.уже.был.завершен"), Notification.Type.ERROR_MESSAGE);
        }
        capaFieldedGrid.setSizeFull();
        final VerticalLayout divisionUserAssignmentView = new VerticalLayout(capaFieldedGrid);
        tuneDeviationComponent(divisionUserAssignmentView);


        addFinishButtonAndCaption(divisionUserAssignmentView, divisionTask, 0);
        // With accessible set to false, this can only disable children. The task's completion, the
        // user's access or the run flag decides which ones.
        setAccessible(divisionUserAssignmentView, divisionTask, false);

        return divisionUserAssignmentView;
    }


    /***
	 * Очищает workPanel и ставит panelContainer второй частью сплит-панели
	 */
	private void drawAdditionalPanel(@Nullable ProcessInstance processInstance) {

		// Removing whatever currently sits in the second slot, and then panelContainer itself,
		// lets it be set again without a duplicate-parent error.
		final Component secondComponent = horizontalSplitPanel.getSecondComponent();
		if (secondComponent != null) {
			horizontalSplitPanel.removeComponent(secondComponent);
		}
		workPanel.setContent(new VerticalLayout());
		horizontalSplitPanel.removeComponent(panelContainer);
		horizontalSplitPanel.setSecondComponent(panelContainer);
		panelContainer.setSizeFull();
		// Uses the default unit, while changeReducedSplitPosition sets an explicit percentage of 0
		// or 20.
		horizontalSplitPanel.setSplitPosition(25);
	}


	@Override
	public Set<FieldUser> getAlreadyAddedUsers() {
		// Users are stored per pair of current process and current division, so both fields must
		// be set before this is called.
		return DefaultService.getProcessManagementService().getUsersRelatedToProcessPart(currentProcess, currentDivision);
	}

	@Override
	public Set<FieldUser> getAllPotentialUsers() {
		// Wrapped in a new set, so callers receive a mutable copy of the controllable users.
		return new HashSet<>(DefaultService.getFieldUserManagementService().getControllableUsers(MainView.getMasterUser(getSession())));
	}

	@Override
	public void setUsers(Set<FieldUser> users) {
		DefaultService.getProcessManagementService().saveUsersForProcess(currentProcess, currentDivision, users);
	}

    /**
     * The Container methods below are no-op stubs: lookups return null, 0 or false, and filters
     * are ignored.
     */
    @Override
    public void addContainerFilter(Object propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix) {

    }

    @Override
    public void removeAllContainerFilters() {

    }

    @Override
    public void removeContainerFilters(Object propertyId) {

    }

    @Override
    public Item getItem(Object itemId) {
        return null;
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        return null;
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        return false;
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }
	@Override
	public void templateAdded(ProcessTemplate processTemplate) {

	}

		/**
		 * Walks only the direct children of an ordered layout, and Labels are never disabled.
		 * Disabling happens when the task is complete, the current fieldUser is not among the
		 * accessed users, or the task cannot run. With accessible set to true, every child, Labels
		 * included, is enabled afterwards whatever the task state.
		 */
		private void setAccessible (Component root, DivisionTask divisionTask, boolean accessible) {

		if (root instanceof AbstractOrderedLayout) {
			for (Component component : ((AbstractOrderedLayout) root)) {
				if (!(component instanceof Label)) {
				    if (component instanceof CapaDivisionTaskWrapper) {
				        final CapaDivisionTaskWrapper capaDivisionTaskWrapper = (CapaDivisionTaskWrapper) component;
				        if (divisionTask.isComplete()) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getCanBeRun()) {
                            component.setEnabled(false);
                        }
                    } else {
                        if (divisionTask.isComplete()) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getCanBeRun()) {
                            component.setEnabled(false);
                        }
                    }
				}
				// Runs for Labels too, so accessible=true overrides every disable made above.
				if (accessible) {
				    component.setEnabled(true);
                }
			}
		} else {
			if (divisionTask.isComplete()) {
                root.setEnabled(false);
			} else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                root.setEnabled(false);
			} else if (!divisionTask.getCanBeRun()) {
                root.setEnabled(false);
			}
            if (accessible) {
                root.setEnabled(true);
            }
		}
	}
	/**
	 * Only stores the instance and resizes. Nothing is redrawn here.
	 */
	public void selectConcreteProcessInstance(ProcessInstance concreteProcessInstance) {
		this.concreteProcessInstance = concreteProcessInstance;
        setSizeFull();
	}

	@Override
	public void change(DivisionTask changedDivisionTask, String affected_users) {
		processHeader(affected_users);
	}

	@Override
	public void needSecondCheck(DivisionTask changedDivisionTask, String usersIdsDividedBySemicolon) {
		// Matches on the user id followed by a semicolon, so the id list needs a trailing ';'
		// after its last entry, for example "12;40;".
		if (usersIdsDividedBySemicolon.contains(fieldUser.getId()+";")) {
            // The set dedups on the wrapped task, so a repeated notice for the same task adds
            // nothing new and only raises the refresh flag again.
            confirmationWrappers.add(new DivisionConfirmationWrapper(changedDivisionTask));
            needToRefresh.set(true);
        }
	}

	/**
	 * Reduced collapses the first pane fully, at 0%; otherwise it takes 20% of the width.
	 */
	public void changeReducedSplitPosition(boolean reduced) {
		float position;
		if (reduced) {
			position = 0f;
		} else {
			position = 20f;
		}
		horizontalSplitPanel.setSplitPosition(position, Unit.PERCENTAGE);
	}

	public void notifyAboutNewTask(DivisionTask divisionTask) {
		// Each task is announced once per component. The queue is concurrent because this can be
		// called from outside the UI thread, before the UI lock is taken.
		if (showedAsyncByExternal.contains(divisionTask)) {
			return;
		}
		final DivisionType divisionType = divisionTask.getDivision().getDivisionType();
		showedAsyncByExternal.add(divisionTask);
		// When the component is detached, nothing is shown, but the task stays marked, so it will
		// not be announced later either.
		UI ui = getUI();
		if (ui != null) {
			ui.access(() -> {
				// Reads the field inside the UI lock so the whole update works from one value of
				// it.
				final ProcessInstance lastProcessInstanceAffectedInClick = this.lastProcessInstanceAffectedInClick;
				Component content = workPanel.getContent();
				final VerticalLayout verticalLayout;
				if (content instanceof VerticalLayout) {
					verticalLayout = (VerticalLayout) content;
				} else if (content instanceof OrdinaryDivisionTaskComponent) {
					verticalLayout = ((OrdinaryDivisionTaskComponent) content).getRoot();
				} else verticalLayout = null;
				// Only acts when the work panel holds a vertical layout, or a task component that
				// wraps one, and the new task belongs to the process the user last clicked.
				if (verticalLayout != null && lastProcessInstanceAffectedInClick != null) {
					if (divisionTask.getProcess().equals(lastProcessInstanceAffectedInClick)) {
						String message = null;
						if (divisionTask.getAccessedUsers().contains(fieldUser)) {
							// Only ordinary division types can be rendered inline. Any other type
							// gets a text notice asking the user to open it by hand.
							if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {
								// Fetches the task again by id before building the component,
								// instead of using the instance passed in.
								verticalLayout.addComponent(new OrdinaryDivisionTaskComponent(DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId())));
							} else {
								message = "У вас новая задача " + divisionTask.getDivision().getName() + " откройте новую задачу вручную";
							}
						} else {
							message = "Следующая задача " + divisionTask.getDivision().getName() + " стала активной и назначена на ";
							message += divisionTask.getAccessedUsers().stream().map(FieldUser::getName).collect(Collectors.joining(", "));
						}
						if (message != null) {
							final Label label = new Label(message);
							label.setStyleName("h2");
							verticalLayout.addComponent(label);
						}
					}
				}
			});
		}
	}


    private void addRequestToTree(String parent, Request request) {
        tree.addItem(request);
        tree.setParent(request, parent);
        tree.setChildrenAllowed(request, false);
    }

    private static boolean isNotReprinted(Request request) {
        return !request.isReprinted();
    }

    private static boolean isNotAccepted(Request request) {
        return !request.isAccepted();
    }

	private static class DivisionConfirmationWrapper {
	    private final DivisionTask divisionTask;

		private DivisionConfirmationWrapper(DivisionTask divisionTask) {
			this.divisionTask = divisionTask;
		}

		public DivisionTask getDivisionTask() {
            return divisionTask;
        }

        /**
         * Identity is the wrapped task alone, which keeps one confirmation per task in
         * confirmationWrappers.
         */
        @Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DivisionConfirmationWrapper that = (DivisionConfirmationWrapper) o;
			return Objects.equals(divisionTask, that.divisionTask);
		}

		@Override
		public int hashCode() {
			return Objects.hash(divisionTask);
		}
	}

    static class DivisionForCheckWrapper {
        public final DivisionTask divisionTask;
        public final boolean canBeCompleteBySelf;

        DivisionForCheckWrapper(DivisionTask divisionTask, boolean canBeCompleteBySelf) {
            this.divisionTask = divisionTask;
            this.canBeCompleteBySelf = canBeCompleteBySelf;
        }

        /**
         * Equality ignores canBeCompleteBySelf, so two wrappers of one task with different flags
         * count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DivisionForCheckWrapper that = (DivisionForCheckWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }

        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append(divisionTask);
            return sb.toString();
        }
    }

    private static class ActionsWrapper {
        private ProcessInstance processInstance;

        public ActionsWrapper(ProcessInstance processInstance) {
            this.processInstance = processInstance;
        }

        public ProcessInstance getProcessInstance() {
            return processInstance;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Действия по: ");
            sb.append(processInstance);
            return sb.toString();
        }

        /**
         * Compared by process instance, so a single actions entry stands for each process.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionsWrapper that = (ActionsWrapper) o;
            return Objects.equals(processInstance, that.processInstance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processInstance);
        }
    }
}
