/*
 * Builds the CAPA approval settings for a division. A checkbox is bound to the division's
 * only-slaves flag, and two process template pickers cover closing a plan element and passing a
 * task deadline. The settings record is looked up through the division management service; if none
 * exists, one is created, linked to the division and saved at once. Each pick sets one template on
 * that record and saves it immediately, while the checkbox only changes the division object in
 * memory. When an existing record is found, a notification lists its four templates.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.CapaToProcessTemplateSettings;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class CapaApprovalDivisionView extends VerticalLayout {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(CapaApprovalDivisionView.class);
    private final DivisionManagementService divisionManagementService;

    public CapaApprovalDivisionView(Division division) {
        final CheckBox showOnlySlaves = new CheckBox("Только подчиненные");
        addComponent(showOnlySlaves);
        // The value is set before the listener is added, so showing the stored flag does not write
        // it back.
        showOnlySlaves.setValue(division.getOnlySlaves());
        showOnlySlaves.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // Changes only the in-memory division; nothing here saves it.
            division.setOnlySlaves((Boolean) valueChangeEvent.getProperty().getValue());
        });
        divisionManagementService = DefaultService.getDivisionManagementService();
        final CapaToProcessTemplateSettings byDivision = divisionManagementService.findByDivision(division);
        final CapaToProcessTemplateSettings properties;
        // A null result means this division has no settings record yet.
        if (byDivision == null) {
            properties = new CapaToProcessTemplateSettings();
            properties.setCapaDivision(division);
            // Saved right away so the record exists even if the user never picks a template.
            divisionManagementService.save(properties);
        } else {
            properties = byDivision;
            // Lists all four templates, including the date-change and plan-close ones, which this
            // view has no picker for.
            Notification.show("Текущий выбор шаблонов процесса: Процесс для закрытия элемента" +
                    properties.getCapaElementCloseProcessTemplate() + " Процесс при смене крайнего срока задачи" +
                    properties.getCapaElementDateChangeProcessTemplate() + " процесс при нарушении крайнего срока задачи " +
                    properties.getCapaElementOverdueProcessTemplate() + " процесс при закрытии всего плана действий " +
                    properties.getCapaPlanCloseProcessTemplate());
        }
        // Both pickers use the process template selector type.
        final GroupedPointSelectorLine.SelectorType selectorType = GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE;
        final GroupedPointSelectorLine elementClose = new GroupedPointSelectorLine("Шаблон процесса при завершении одного из элементов плана", selectorType);
        final ProcessTemplate capaElementCloseProcessTemplate = properties.getCapaElementCloseProcessTemplate();
        // A template is pushed into the picker only when one is stored; otherwise the picker
        // starts empty.
        if (capaElementCloseProcessTemplate != null) {
            elementClose.setProcessTemplate(capaElementCloseProcessTemplate);
        }
        addComponent(elementClose);
        // The listener saves the whole captured record, so the other template stored in it is
        // written back unchanged.
        elementClose.addProcessTemplatePickListener(processTemplate -> {
            properties.setCapaElementCloseProcessTemplate(processTemplate);
            divisionManagementService.save(properties);
        });
        final GroupedPointSelectorLine overDue = new GroupedPointSelectorLine("Шаблон процесса при истечении крайнего срока задачи", selectorType);
        addComponent(overDue);
        final ProcessTemplate capaElementOverdueProcessTemplate = properties.getCapaElementOverdueProcessTemplate();
        if (capaElementOverdueProcessTemplate != null) {
            overDue.setProcessTemplate(capaElementOverdueProcessTemplate);
        }
        // Works like the element-close listener, but sets the overdue template instead.
        overDue.addProcessTemplatePickListener(processTemplate -> {
            properties.setCapaElementOverdueProcessTemplate(processTemplate);
            divisionManagementService.save(properties);
        });
    }
}
