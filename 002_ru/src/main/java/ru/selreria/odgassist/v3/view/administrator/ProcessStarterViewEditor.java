/*
 * Edits one ProcessStarterSettings entity through a form of combo boxes, text fields and a check
 * box. The constructor fills the choice lists once from DefaultService and gives each field a
 * value-change listener that writes the new value straight into the held settings object. edit()
 * must be called first: it enables the form, picks the entity to hold and pushes its values into
 * the fields, which fires those listeners. Saving stores the held entity, disables the form and
 * notifies the Observer.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Objects;
import java.util.Observer;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.service.DefaultService;

public class ProcessStarterViewEditor extends VerticalLayout {

    private final TextField caption;

    private final ComboBox starterType;
    private final ComboBox processTemplate;
    private final ComboBox masterUserRole;
    private final ComboBox division;
    private final ComboBox jsReports;

    private final CheckBox nameRequired;
    private final TextField url;

    /**
     * Receives update(null, null) after each save, with neither an observable nor an argument, so
     * it can react only to the fact that a save happened.
     */
    private final Observer observer;

    /**
     * The entity the listeners write into; it stays null until edit() gets a non-null entity,
     * which is why most listeners check it before writing.
     */
    private ProcessStarterSettings processStarterSettings;

    public ProcessStarterViewEditor(Observer observer) {
        this.observer = observer;
        caption = new TextField("Заголовок");
        starterType = new ComboBox("Тип элемента");
        masterUserRole = new ComboBox("Роль пользователя");
        processTemplate = new ComboBox("Шаблон процесса");
        division = new ComboBox("Элемент процесса для старта");
        nameRequired = new CheckBox("Требовать номер серии");
        url = new TextField("Ссылка");
        url.setVisible(false);
        jsReports = new ComboBox("js отчеты");

        Button save = new Button("Сохранить");

        addComponents(caption,
                starterType, masterUserRole,
                processTemplate,
                division,
                jsReports,
                url,
                nameRequired,
                save);

        setSpacing(true);
        setWidth("100%");
        forEach(component -> component.setWidth("100%"));

        starterType.addItems((Object[]) StarterType.values());

        // Shows the division box only for PROCESS_STARTER and the url field only for SHARED_LINK,
        // and hides both for any other type or no selection. For example, choosing SHARED_LINK
        // shows url and hides division.
        starterType.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            Object value = valueChangeEvent.getProperty().getValue();
            if (Objects.equals(value, StarterType.PROCESS_STARTER)) {
                division.setVisible(true);
            } else {
                division.setVisible(false);
            }

            if (Objects.equals(value, StarterType.SHARED_LINK)) {
                url.setVisible(true);
            } else {
                url.setVisible(false);
            }
            processStarterSettings.setStarterType((StarterType)value);
        });

        // Null values are skipped, so a null field value leaves the previous caption in the
        // entity.
        caption.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            Object value = valueChangeEvent.getProperty().getValue();
            if (value != null) {
                processStarterSettings.setCaption(value.toString());
            }
        });

        // The division choices depend on the chosen template. They are replaced by that template's
        // divisions, or emptied when the template is cleared, and either way any selected division
        // is dropped.
        processTemplate.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            ProcessTemplate selectedTemplate = (ProcessTemplate) valueChangeEvent.getProperty().getValue();
            if (selectedTemplate == null) {
                division.removeAllItems();
            } else {
                division.removeAllItems();
                division.addItems(selectedTemplate.getDivisions());
            }
            if (processStarterSettings != null) {
                processStarterSettings.setProcessTemplateToStart(selectedTemplate);
            }
        });

        division.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            if (processStarterSettings != null) {
                processStarterSettings.setStartDivision((Division) valueChangeEvent.getProperty().getValue());
            }
        });

        masterUserRole.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            if (processStarterSettings != null) {
                processStarterSettings.setMasterUserRole((MasterUserRole) valueChangeEvent.getProperty().getValue());
            }
        });

        jsReports.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            if (processStarterSettings != null) {
                processStarterSettings.setJasperReportContainer((JasperReportContainer) valueChangeEvent.getProperty().getValue());
            }
        });

        url.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            if (processStarterSettings != null) {
                // A null value is stored as an empty text, not as "null".
                processStarterSettings.setUrl(Objects.toString(valueChangeEvent.getProperty().getValue(), ""));
            }
        });

        // Choice lists are loaded once for each editor instance, so entries added to these
        // services later appear only in a newly built editor.
        processTemplate.addItems(DefaultService.getProcessManagementService().getAllProcessTemplates());
        masterUserRole.addItems(DefaultService.getMasterUserManagementService().getMasterUserRoles());
        jsReports.addItems(DefaultService.getJasperReportManagementService().findReportContainers());
        nameRequired.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            if (processStarterSettings != null) {
                processStarterSettings.setNameRequired(nameRequired.getValue());
            }
        });
        save.addClickListener((Button.ClickListener & Serializable) (clickEvent) -> saveClick());

        // Starts disabled so nothing can be edited or saved before edit() supplies an entity.
        setEnabled(false);
    }

    /**
     * The form is disabled until the next edit() call, and the observer is notified only after the
     * save call returns.
     */
    private void saveClick() {
        DefaultService.getViewService().save(processStarterSettings);
        setEnabled(false);
        observer.update(null, null);
    }

    public void edit(ProcessStarterSettings entity) {

        // A null entity is ignored, and the form keeps its enabled state and its held entity.
        if (entity == null) {
            return;
        }

        setEnabled(true);

        // An entity with an id is reloaded by id, and the listeners then write into that loaded
        // copy. A new entity without an id is edited as passed in. The field values below are
        // still read from the passed entity.
        if (entity.getId() != null) {
            this.processStarterSettings = DefaultService.getViewService().findProcessStarterSettingsById(entity.getId());
        } else {
            this.processStarterSettings = entity;
        }

        // The holder is assigned above, before any setValue here, because each setValue fires a
        // listener that writes into it. The template must be set before the division, since the
        // template listener replaces the division choices and would clear a division set earlier.
        masterUserRole.setValue(entity.getMasterUserRole());
        processTemplate.setValue(entity.getProcessTemplateToStart());
        division.setValue(entity.getStartDivision());
        caption.setValue(entity.getCaption());
        starterType.setValue(entity.getStarterType());
        jsReports.setValue(entity.getJasperReportContainer());
        url.setValue(entity.getUrl());
        // A missing flag defaults to true, and the listener writes that true back into the entity.
        if (entity.getNameRequired() != null){
            nameRequired.setValue(entity.getNameRequired());
        } else {
            nameRequired.setValue(true);
        }
    }
}
