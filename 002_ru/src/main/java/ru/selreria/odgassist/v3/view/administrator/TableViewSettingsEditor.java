/*
 * Form that edits one table element setting: its caption, division template, type, role and
 * default process template. The fields are built only on the first attach, so edit needs the form
 * to have been attached first. edit enables the form and fills the fields, and save copies the
 * field values back into the record. After saving it writes the record through the repository,
 * tells the observer and disables the form again.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Observer;

import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.ui.TableElementSettings;
import ru.selreria.odgassist.model.ui.TableElementSettingsType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.TableElementSettingsRepository;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class TableViewSettingsEditor extends VerticalLayout {

    /**
     * Called with null arguments after each save so the owner can refresh; the arguments carry
     * nothing.
     */
    private final Observer observer;
    /**
     * Record being edited; null until edit is called, which is safe because the form, and so its
     * save button, stays disabled until then.
     */
    private TableElementSettings tableElementSettings;
    private final TableElementSettingsRepository tableElementSettingsRepository;

    private TextField caption;
    private GroupedPointSelectorLine divisionTemplate;
    private ComboBox tableElementSettingsType;
    private ComboBox masterUserRole;
    private GroupedPointSelectorLine defaultStartedProcessTemplate;

    public TableViewSettingsEditor(TableElementSettingsRepository tableElementSettingsRepository, Observer observer) {
        this.tableElementSettingsRepository = tableElementSettingsRepository;
        this.observer = observer;
    }

    @Override
    public void attach() {
        super.attach();

        // components are built only on the first attach
        if (caption != null) {
            return;
        }

        setSpacing(true);

        caption = new TextField("Заголовок");
        addComponent(caption);

        divisionTemplate = new GroupedPointSelectorLine("Шаблон по элементу процесса", GroupedPointSelectorLine.SelectorType.DIVISION);
        divisionTemplate.setSelectorType(GroupedPointSelectorLine.SelectorType.DIVISION);
        addComponent(divisionTemplate);

        tableElementSettingsType = new ComboBox("Тип элемента меню");
        addComponent(tableElementSettingsType);
        // Items are the enum constants themselves, which is why save can cast getValue back to the
        // enum type.
        tableElementSettingsType.addItems(TableElementSettingsType.values());

        masterUserRole = new ComboBox("Роль");
        addComponent(masterUserRole);
        // Roles are fetched once here, so roles added later do not appear until a new form
        // instance is attached.
        masterUserRole.addItems(DefaultService.getMasterUserManagementService().getMasterUserRoles());

        defaultStartedProcessTemplate = new GroupedPointSelectorLine("Шаблон для запуска по умолчанию", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
        addComponent(defaultStartedProcessTemplate);

        Button saveButton = new Button("Сохранить");
        addComponent(saveButton);
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> save());

        // Disabling the layout disables all its fields and the save button until edit enables
        // them.
        setEnabled(false);
        forEach(component -> component.setWidth("100%"));
    }

    private void save() {
        tableElementSettings.setCaption(caption.getValue());
        tableElementSettings.setTemplate(divisionTemplate.getDivision());
        tableElementSettings.setType((TableElementSettingsType) tableElementSettingsType.getValue());
        tableElementSettings.setMasterUserRole((MasterUserRole) masterUserRole.getValue());
        tableElementSettings.setDefaultStartedProcessTemplate(defaultStartedProcessTemplate.getProcessTemplate());

        tableElementSettingsRepository.save(tableElementSettings);
        // The record is saved before the owner is notified, so the grid it reloads already
        // contains the change.
        observer.update(null, null);
        // Disabled again so a second click cannot save before another record is chosen.
        setEnabled(false);
    }

    public void edit(TableElementSettings tableElementSettings) {
        setEnabled(true);
        this.tableElementSettings = tableElementSettings;

        // Only records that already have an id are re-read from the repository, so save writes
        // onto a freshly loaded copy; a new record is kept as given.
        if (tableElementSettings.getId() != null) {
            this.tableElementSettings = tableElementSettingsRepository.findOne(tableElementSettings.getId());
        }

        caption.setValue(tableElementSettings.getCaption());
        tableElementSettingsType.setValue(tableElementSettings.getType());
        masterUserRole.setValue(tableElementSettings.getMasterUserRole());
        divisionTemplate.setDivision(tableElementSettings.getTemplate());
        defaultStartedProcessTemplate.setProcessTemplate(tableElementSettings.getDefaultStartedProcessTemplate());
    }
}
