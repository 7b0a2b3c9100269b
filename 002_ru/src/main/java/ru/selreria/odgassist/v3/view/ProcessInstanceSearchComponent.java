/*
 * Builds a filter bar with a batch-number text field, From and To dates, template and state combo
 * boxes and a Search button, and pushes the matching process instances into a Grid or a
 * ProcessListView. A Search click reads the template and batch text and calls
 * filterProcessInstances. That method loads RUN and PAUSE instances, plus STOP ones unless the
 * Grid constructor removed that state. It then narrows them by template, batch substring, state
 * and date range, in that order, and keeps the result in filteredProcessInstances. The
 * two-argument constructor targets the list view, the Grid constructor targets the grid, and the
 * no-argument constructor sets neither.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.process_control.editable.ProcessListView;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;

@UrsElement(description = "Фильтр для элементов Список процессов и Закрытие процессов", ursType = UrsType.UI)
public class ProcessInstanceSearchComponent extends HorizontalLayout {
    private final DateField dateToDateField = new DateField();
    private final DateField dateFromDateField = new DateField();
    private final TextField batchNumberTextField = new TextField();
    private final ComboBox processTemplatesComboBox = new ComboBox();
    private final ComboBox processInstanceStateComboBox = new ComboBox();
    private final Button searchButton = new Button();
    /**
     * Result of the latest search; each filter step replaces it with a new list. It is empty until
     * a search runs, so getFilteredProcessInstances returns an empty list right after
     * construction.
     */
    private List<ProcessInstance> filteredProcessInstances = new ArrayList<>();
    private Grid grid;
    private ProcessListView processListView;
    private VerticalLayout processListViewVerticalLayout;
    /**
     * States whose instances are loaded and whose templates are offered. The Grid constructor
     * drops STOP, which narrows both the instance query in getProcessInstances and the template
     * choices.
     */
    private List<ProcessState> processStates = new ArrayList<>(Arrays.asList(ProcessState.RUN, ProcessState.STOP, ProcessState.PAUSE));

    /**
     * List-view mode: the shared constructor builds the controls first. The state combo is then
     * filled with STOP, RUN and PAUSE, and templates of all three states are offered. Each search
     * replaces the contents of the given layout with the refreshed list view.
     */
    public ProcessInstanceSearchComponent(ProcessListView processListView, VerticalLayout verticalLayout) {
        this();
        this.processListView = processListView;
        this.processListViewVerticalLayout = verticalLayout;
        prepareProcessInstanceStateComboBox();
        prepareProcessTemplatesComboBox();
    }

    /**
     * Grid mode: STOP must leave processStates before prepareProcessTemplatesComboBox runs, or
     * templates of stopped instances would still be offered. The state combo is taken off the
     * layout and never filled, so its value stays null and the state filter in
     * filterProcessInstances is skipped.
     */
    public ProcessInstanceSearchComponent(Grid grid) {
        this();
        this.grid = grid;
        // Stopped processes are excluded from the grid-based filter
        this.processStates.remove(ProcessState.STOP);
        this.removeComponent(processInstanceStateComboBox);
        prepareProcessTemplatesComboBox();
    }

    /**
     * Builds and adds all six controls. The other constructors call this first, so their grid,
     * list-view and layout fields are still null while it runs.
     */
    public ProcessInstanceSearchComponent() {
        this.prepareBatchNumberTextField();
        this.prepareDateFromDateFiled();
        this.prepareDateToDateField();
        this.prepareSearchButton();

        this.addComponents(batchNumberTextField, dateFromDateField, dateToDateField,
                processTemplatesComboBox, processInstanceStateComboBox, searchButton);
        // Only the six controls just added are present at this point, so each of them is stretched
        // to full width.
        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setWidth("100%");
        }

        setSpacing(true);
        setComponentAlignment(searchButton, Alignment.BOTTOM_RIGHT);
        this.setWidth(100, Unit.PERCENTAGE);
    }

    private void prepareSearchButton() {
        searchButton.setId("searchButton");
        searchButton.setCaption("Поиск");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component.
        searchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> this.performSearch());
    }

    /**
     * With no template selected, null is passed, and filterProcessInstances falls back to all
     * loaded instances instead of one template's.
     */
    private void performSearch() {
        ProcessTemplateWrapper wrapper = (ProcessTemplateWrapper) processTemplatesComboBox.getValue();
        if (wrapper != null) {
            filterProcessInstances(wrapper.getProcessTemplate(), batchNumberTextField.getValue());
        } else {
            filterProcessInstances(null, batchNumberTextField.getValue());
        }
    }

    private void prepareBatchNumberTextField() {
        batchNumberTextField.setId("batchNumberTextFieldSearchComponentId");
        batchNumberTextField.setCaption("Идентификатор");
        batchNumberTextField.setInputPrompt("Введите идентификатор");
        batchNumberTextField.setImmediate(true);
    }

    private void prepareProcessInstanceStateComboBox() {
        processInstanceStateComboBox.setId("processInstanceStateComboBoxSearchComponentId");
        processInstanceStateComboBox.setCaption("Статус процесса");
        processInstanceStateComboBox.setInputPrompt("Статус процесса");
        processTemplatesComboBox.removeAllItems();
        processInstanceStateComboBox.addItem(ProcessState.STOP);
        processInstanceStateComboBox.addItem(ProcessState.RUN);
        processInstanceStateComboBox.addItem(ProcessState.PAUSE);
    }

    /**
     * Collects the templates of RUN and PAUSE instances, plus STOP ones while that state is still
     * in processStates, and wraps each with its division group. A template found in several states
     * is deduplicated in getWrappers, not here.
     */
    private void prepareProcessTemplatesComboBox() {
        processTemplatesComboBox.setId("processTemplatesComboBoxSearchComponentId");
        processTemplatesComboBox.setCaption("Шаблон процесса");
        processTemplatesComboBox.setInputPrompt("Выберите шаблон");
        processTemplatesComboBox.removeAllItems();
        final List<ProcessTemplate> processTemplates = getTemplateByProcessState(ProcessState.RUN);
        final List<ProcessTemplate> processTemplatesForPauseProcesses = getTemplateByProcessState(ProcessState.PAUSE);
        processTemplates.addAll(processTemplatesForPauseProcesses);
        if (processStates.contains(ProcessState.STOP)) {
            final List<ProcessTemplate> processTemplatesForStopProcesses = getTemplateByProcessState(ProcessState.STOP);
            processTemplates.addAll(processTemplatesForStopProcesses);
        }
        processTemplatesComboBox.addItems(getWrappers(processTemplates));
    }

    /**
     * Pairs each template with the DivGroup the process management service reports for it. It
     * keeps one wrapper per distinct template and group pair, in first-seen order. The service is
     * called once per input template, duplicates included.
     */
    private List<ProcessTemplateWrapper> getWrappers(List<ProcessTemplate> templates) {
        List<ProcessTemplateWrapper> list = new ArrayList<>();
        for (ProcessTemplate template : templates) {
            DivGroup divGroup = DefaultService.getProcessManagementService().getProcessTemplateDivGroup(template);
            ProcessTemplateWrapper wrapper = new ProcessTemplateWrapper(template, divGroup);
            if (!list.contains(wrapper)) {
                list.add(wrapper);
            }
        }
        return list;
    }

    /**
     * Returns the distinct templates of the instances in the given state, leaving out any template
     * whose name contains the quoted phrase. The result may repeat templates already returned for
     * another state.
     */
    private List<ProcessTemplate> getTemplateByProcessState(ProcessState processState) {
        return DefaultService
                .getProcessManagementService()
                .findProcessInstanceByState(processState)
                .stream()
                .distinct()
                .map(ProcessInstance::getTemplate)
                .distinct()
                .filter(processTemplate -> !processTemplate.getName().contains("Шаблон под спецификацию"))
                .collect(Collectors.toList());
    }

    /**
     * The To date defaults to the current moment; filterByDate later widens it to 23:59 of that
     * day.
     */
    private void prepareDateToDateField() {
        dateToDateField.setId("dateToDateFieldSearchComponentId");
        dateToDateField.setCaption("по");
        dateToDateField.setValue(new Date());
    }

    /**
     * The From date defaults to two months before now at the current time of day; for example,
     * opened on 15 May it shows 15 March.
     */
    private void prepareDateFromDateFiled() {
        dateFromDateField.setId("dateFromDateFieldSearchComponentId");
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -2);
        dateFromDateField.setValue(calendar.getTime());
        dateFromDateField.setCaption("с");
    }

    /**
     * inputValue must be non-null, since equals is called on it; an empty string skips the batch
     * filter. With a template, the base list is that template's instances from
     * getProcessInstances; without one, it is all of them. The state filter applies only when the
     * state combo has a value. The date filter runs only in grid or list-view mode, so with
     * neither target set the dates are ignored.
     */
    public void filterProcessInstances(ProcessTemplate selectedTemplate, String inputValue) {
        final boolean batchNotEmpty = !inputValue.equals("");
        final boolean templateNotEmpty = selectedTemplate != null;

        if (templateNotEmpty) {
            filterByProcessTemplate(selectedTemplate);
        } else {
            filterByStateRun();
        }

        if (batchNotEmpty) {
            filterByBatch(inputValue);
        }

        final ProcessState processState = (ProcessState) processInstanceStateComboBox.getValue();
        if (processState != null) {
            // Instances with a null state are removed before equals is called on their state.
            filteredProcessInstances = filteredProcessInstances.stream()
                    .filter(processInstance -> processInstance.getState() != null)
                    .filter(processInstance -> processInstance.getState().equals(processState))
                    .collect(Collectors.toList());
        }

        if (grid != null) {
            updateGridBeanItemContainer();
        }

        if (processListView != null) {
            filterByDate();
            processListView.removeAllComponents();
            // The HashSet drops duplicate instances before they reach the list view. The view is
            // then removed from its layout and added back, so the layout shows the refreshed
            // content.
            final Set<ProcessInstance> processInstanceSet = new HashSet<>(filteredProcessInstances);
            processListView.setInstances(processInstanceSet);
            processListViewVerticalLayout.removeAllComponents();
            processListViewVerticalLayout.addComponent(processListView);
        }
    }

    /**
     * Dates are filtered before the container is built, so the grid shows only instances inside
     * the chosen range. Each search replaces the grid's data source with a new container.
     */
    private void updateGridBeanItemContainer() {
        filterByDate();
        final BeanItemContainer<ProcessInstance> container = new BeanItemContainer<>(ProcessInstance.class, filteredProcessInstances);
        grid.setContainerDataSource(container);
    }

    /**
     * Filters only when both date fields pass DateValidator, that is, when both hold a value;
     * otherwise the list is left as is. Both bounds are exclusive. A From value of 10 March 14:30
     * becomes 10 March 00:00:00, and a To value of 12 March 09:00 becomes 12 March 23:59:00. So an
     * instance started at exactly 10 March 00:00:00, or at 12 March 23:59:30, is dropped.
     */
    private void filterByDate() {
        dateToDateField.addValidator(new DateValidator(dateToDateField));
        dateFromDateField.addValidator(new DateValidator(dateFromDateField));
        if (dateToDateField.isValid() && dateFromDateField.isValid()) {
            filteredProcessInstances = filteredProcessInstances.stream()
                    .filter(processInstance -> {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(dateFromDateField.getValue());
                        // HOUR_OF_DAY is the 24-hour field, so the From value becomes midnight and
                        // the To value becomes 23:59 on the same day, whatever the time of day.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        final Date when = calendar.getTime();
                        calendar = Calendar.getInstance();
                        calendar.setTime(dateToDateField.getValue());
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        final Date to = calendar.getTime();
                        // Every instance reaching this point needs a non-null start date, since
                        // after and before are called on it.
                        return processInstance.getStartDate().after(when) && processInstance.getStartDate().before(to);
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Loads the instances of every state in processStates (RUN, PAUSE and possibly STOP) into a
     * fresh list, not only RUN ones.
     */
    private void filterByStateRun() {
        final List<ProcessInstance> instances = getProcessInstances();
        filteredProcessInstances = new ArrayList<>(instances);
    }

    @NotNull
    private List<ProcessInstance> getProcessInstances() {
        // PAUSE and, where kept, STOP instances are appended after the RUN ones, so RUN instances
        // come first.
        final List<ProcessInstance> instances = DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN);
        instances.addAll(DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.PAUSE));
        if (processStates.contains(ProcessState.STOP)) {
            instances.addAll(DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.STOP));
        }
        return instances;
    }

    /**
     * Case-insensitive substring match: input "ab" keeps batch number "XAB-12" because both sides
     * are lower-cased before the test. Instances without a batch number are dropped first.
     */
    private void filterByBatch(String inputValue) {
        filteredProcessInstances = filteredProcessInstances.stream()
                .filter(processInstance -> processInstance.getBatchNumber() != null)
                .filter(processInstance -> processInstance.getBatchNumber().toLowerCase().contains(inputValue.toLowerCase()))
                .collect(Collectors.toList());
    }


    /**
     * Matches with ProcessTemplate.equals against each instance's template, so every loaded
     * instance needs a non-null template.
     */
    private void filterByProcessTemplate(ProcessTemplate selectedTemplate) {
        final List<ProcessInstance> instances = getProcessInstances();
        filteredProcessInstances = instances.stream()
                .filter(processInstance -> processInstance.getTemplate().equals(selectedTemplate))
                .collect(Collectors.toList());
    }

    /**
     * Returns the field itself, not a copy; the next search replaces it with a new list.
     */
    public List<ProcessInstance> getFilteredProcessInstances() {
        return filteredProcessInstances;
    }

    /**
     * Combo box item pairing a template with its division group. toString supplies the caption
     * shown in the box, and equals and hashCode over both fields let getWrappers drop duplicate
     * pairs.
     */
    private class ProcessTemplateWrapper{
        private ProcessTemplate processTemplate;
        private DivGroup divGroup;

        public ProcessTemplateWrapper(ProcessTemplate processTemplate, DivGroup divGroup) {
            this.processTemplate = processTemplate;
            this.divGroup = divGroup;
        }

        public ProcessTemplate getProcessTemplate() {
            return processTemplate;
        }

        public DivGroup getDivGroup() {
            return divGroup;
        }

        @Override
        public String toString() {
            return String.format("%s из %s", processTemplate, divGroup);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProcessTemplateWrapper that = (ProcessTemplateWrapper) o;
            return Objects.equals(processTemplate, that.processTemplate) &&
                    Objects.equals(divGroup, that.divGroup);
        }

        @Override
        public int hashCode() {

            return Objects.hash(processTemplate, divGroup);
        }
    }

    /**
     * Fails only when the date field it was built with is empty; the value passed to validate is
     * not looked at.
     */
    class DateValidator implements Validator {
        private DateField dateField;

        public DateValidator(DateField dateField) {
            this.dateField = dateField;
        }

        @Override
        public void validate(Object o) throws InvalidValueException {
            if (dateField.getValue() == null) {
                throw new InvalidValueException("Пустая дата");
            }
        }
    }
}
