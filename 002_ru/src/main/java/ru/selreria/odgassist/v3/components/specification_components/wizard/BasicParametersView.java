/*
 * Builds the first step of a specification-creation wizard: a form for name, number and version, a
 * creation-type choice, and either a process-template picker or a list of divisions from which a
 * new template is made. Listeners reveal controls in stages: editing the name or number sets a
 * creation type, and the type decides which pickers appear. Selection state lives in
 * processTemplateSelected, mode and divisionList. The continue button reads that state to build,
 * save and initialise a Specification, then hands it to SpecificationControlPanel.
 */
package ru.selreria.odgassist.v3.components.specification_components.wizard;

import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.controller.SpecificationInitializer;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.specification_components.SpecificationControlPanel;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public class BasicParametersView extends VerticalLayout {
    private final TextField specificationName = new TextField("Имя");
    private final TextField specNumber = new TextField("Номер спецификации");
    private final TextField specVersionNumber = new TextField("Версия спецификации");
    private final ComboBox creationType = new ComboBox("Тип создания");
    private final CheckBox countrySelection = new CheckBox("Производится выбор страны");
    private final Grid mostClosestProcessTemplate = new Grid("Наиболее подходящие шаблоны");
    private final GroupedPointSelectorLine processTemplate = new GroupedPointSelectorLine("Шаблон", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private final GroupedPointSelectorLine groupSelector = new GroupedPointSelectorLine("Группа", GroupedPointSelectorLine.SelectorType.DIV_GROUP);
    private final Grid divisionsGrid = new Grid("Элементы для создания спецификации");
    private final GroupedPointSelectorLine divisionsToAdd = new GroupedPointSelectorLine("Элемент", GroupedPointSelectorLine.SelectorType.DIVISION);
    private final Button addButton = new Button("Добавить");
    private final Button removeButton = new Button("Удалить");
    private final HorizontalLayout buttonLayout = new HorizontalLayout(addButton, removeButton);
    private final Button continueButton = new Button("Продолжить");

    /**
     * Template the specification will use; set by a tree pick, a grid click, or the continue
     * button in FROM_SCRATCH mode, with the latest action winning.
     */
    private ProcessTemplate processTemplateSelected;

    /**
     * Current creation type, copied from the combo box by its listener; null until a type is
     * chosen or after it is cleared.
     */
    private CreationType mode;
    /**
     * Backing list for divisionsGrid, which is rebuilt from it by drawDivisionGrid after every
     * change.
     */
    private final List<Division> divisionList = new ArrayList<>();


    public BasicParametersView(SpecificationControlPanel specificationControlPanel, ProcessTemplate preselectedProcessTemplate,
                               Mixture mixture, TechProcessStage techProcessStage, Producers producers, List<ProcessTemplate> defaultTemplates){
        this.addComponents(specificationName, specNumber, specVersionNumber, countrySelection, creationType, mostClosestProcessTemplate,
                processTemplate, divisionsGrid, divisionsToAdd, buttonLayout, continueButton);

        // Column ids are Division bean properties, so the container built in drawDivisionGrid must
        // expose them.
        divisionsGrid.setColumns("name", "divGroup");
        divisionsGrid.getColumn("name").setHeaderCaption("Имя");
        divisionsGrid.getColumn("divGroup").setHeaderCaption("Группа");

        // Only FROM_SCRATCH is offered as an item, so the FROM_TEMPLATE branch below runs only if
        // that value is set by other means.
        creationType.addItems(CreationType.FROM_SCRATCH);

        // Iterating the layout visits every child added above; all are stretched and hidden, and
        // then only the three text fields are shown, so the rest appear step by step.
        for (Component c : this){
            c.setWidth("100%");
            c.setVisible(false);
        }
        specificationName.setVisible(true);
        specNumber.setVisible(true);
        specVersionNumber.setVisible(true);

        specificationName.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);

        // Any edit of the name shows the creation type and sets it to FROM_SCRATCH, which in turn
        // drives the creationType listener.
        specificationName.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            creationType.setVisible(true);
            creationType.setValue(CreationType.FROM_SCRATCH);
        });
        specNumber.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            creationType.setVisible(true);
            creationType.setValue(CreationType.FROM_SCRATCH);
        });

        creationType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // The listener first hides every optional control and then shows only those for the
            // chosen mode; divisionsGrid is not reset here, so each mode sets its visibility
            // itself.
            mode = (CreationType) valueChangeEvent.getProperty().getValue();
            divisionsToAdd.setVisible(false);
            buttonLayout.setVisible(false);
            continueButton.setVisible(false);
            mostClosestProcessTemplate.setVisible(false);
            processTemplate.setVisible(false);
            groupSelector.setVisible(false);
            if (mode == null){
                Notification.show("Выберите тип создания", Notification.Type.WARNING_MESSAGE);
            }
            if (mode == CreationType.FROM_TEMPLATE){
                // The suggestion grid is shown only when at least one default template was passed
                // in.
                if (defaultTemplates.size() > 0){
                    mostClosestProcessTemplate.setVisible(true);
                }
                processTemplate.setVisible(true);
                continueButton.setVisible(true);
                divisionsGrid.setVisible(false);
            }
            if (mode == CreationType.FROM_SCRATCH){
                // the blocks of the new template are picked here
                setParametersForGroupSelection(true);
            }
        });

        drawDivisionGrid();
        // Picking a group shows the division controls and clearing it hides them again.
        groupSelector.addGroupPickListener(divGroup -> setParametersForGroupSelection(divGroup != null));
        divisionsToAdd.setMultiSelect(true);

        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Set<Object> elements = divisionsToAdd.getValues();
            if (elements.isEmpty()){
                Notification.show("Выберите элемент с помощью элемента сверху");
                return;
            }
            // Values that are not Division objects are dropped; there is no duplicate check, so
            // adding a division already listed appends it again.
            List<Division> collect = elements.stream().filter(e -> e instanceof Division).map(e -> (Division)e).collect(Collectors.toList());
            divisionList.addAll(collect);
            drawDivisionGrid();
        });

        removeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Division division = (Division) divisionsGrid.getSelectedRow();
            if (division == null){
                Notification.show("Выберите элемент из таблицы");
                return;
            }
            // List.remove drops only the first equal entry, so one click removes one copy of a
            // duplicated division.
            divisionList.remove(division);
            drawDivisionGrid();
        });

        // The grid is sized to three visible rows regardless of how many divisions are listed.
        divisionsGrid.setHeightByRows(3);

        processTemplate.addProcessTemplatePickListener(template -> {
            // Clearing the grid selection keeps the two template sources from both looking
            // selected after a tree pick.
            mostClosestProcessTemplate.select(null);
            processTemplateSelected = template;
        });

        mostClosestProcessTemplate.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            processTemplateSelected = (ProcessTemplate) itemClickEvent.getItemId();
        });

        continueButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // In FROM_SCRATCH mode a new template is saved from divisionList on every click, even
            // when the list is empty, and replaces any template picked earlier.
            if (mode == CreationType.FROM_SCRATCH) {
                ProcessTemplate processTemplate = new ProcessTemplate();
                processTemplate.setName("Шаблон под спецификацию " + DefaultService.getDateTimeFormatClass().format(new Date()));
                processTemplate.getDivisions().addAll(divisionList);
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
                processTemplateSelected = processTemplate;
            }
            // Only reachable with null in the other modes, because FROM_SCRATCH has just assigned
            // a template.
            if (processTemplateSelected == null){
                Notification.show("Выберите шаблон процесса");
                return;
            }
            Specification specification = new Specification();
            specification.setNameOfSpecification(specificationName.getValue());
            specification.setSpecificationNumber(specNumber.getValue());
            specification.setProcessTemplate(processTemplateSelected);
            //Создание элементов по шаблону
            SpecificationInitializer specificationInitializer = new SpecificationInitializer(processTemplateSelected, specification, DefaultService.getDivisionManagementService(), GroupedPointPickUpTree.getMasterUser(getSession()));

            String value = specVersionNumber.getValue();
            specificationInitializer.setNumberOfVersion(value);
            // When the checkbox is ticked, the initializer's country point is preferred and the
            // tag lookup is used only if it returns null; a null from both leaves the
            // specification without that point.
            if (countrySelection.getValue()){
                Point countryPoint = specificationInitializer.findCountrySelectionPoint();
                if (countryPoint == null){
                    // fall back to the newest point tagged for country selection
                    countryPoint = DefaultService.getPointManagementService().findPointByTag("country_selection").stream()
                            .sorted((a,b) -> (int)(b.getId() - a.getId())).findFirst().orElse(null);
                }
                specification.setPointToSelectSpecification(countryPoint);
            }
            specification.setMixture(mixture);
            specification.setProducers(producers);
            specification.setTechProcessStage(techProcessStage);
            DefaultService.getDivisionManagementService().save(specification);
            DefaultService.getAuditTrailService().createSpecification(specification, String.valueOf(MainView.getMasterUser(getSession())));
            specificationInitializer.run();
            // The panel is told about the specification only after it has been saved and
            // initialised.
            specificationControlPanel.newSpecificationAdded(specification);
        });

        mostClosestProcessTemplate.setColumns("name");
        mostClosestProcessTemplate.getColumn("name").setHeaderCaption("Имя");

        // The suggestion grid lists exactly the defaultTemplates passed to the constructor.
        mostClosestProcessTemplate.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessTemplate.class, defaultTemplates));

        // Selecting the row only highlights it; processTemplateSelected is set by the click and
        // pick listeners.
        if (defaultTemplates.contains(preselectedProcessTemplate)){
            mostClosestProcessTemplate.select(preselectedProcessTemplate);
        }
    }

    private void setParametersForGroupSelection(boolean visible){
        divisionsGrid.setVisible(visible);
        divisionsToAdd.setVisible(visible);
        buttonLayout.setVisible(visible);
        continueButton.setVisible(visible);
    }

    private void drawDivisionGrid(){
        // A new container is built on each call, so the grid always mirrors divisionList's current
        // contents and order.
        divisionsGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Division.class, divisionList));
    }
}
