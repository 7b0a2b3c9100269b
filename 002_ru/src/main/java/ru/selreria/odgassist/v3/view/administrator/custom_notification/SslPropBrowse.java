/*
 * Lists the name/value pairs of one SslSettings record in a grid and lets an administrator add,
 * edit and delete them and push them to an SslSender. The grid selection is kept in
 * selectedProperty and drives the edit and delete buttons. Every change is persisted through the
 * SSL service, and the grid is then rebuilt from settings.getProperties(). Only "Apply settings"
 * turns the list into java.util.Properties and hands it to the sender, so saved edits do not reach
 * the sender until then.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import ru.selreria.odgassist.model.ssl.SslProperty;
import ru.selreria.odgassist.model.ssl.SslSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.SslSender;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class SslPropBrowse extends BaseBrowse implements BaseBrowseInterface {
    private SslSender sender;
    private List<SslProperty> properties = new ArrayList<>();
    private SslProperty selectedProperty;
    /**
     * Maps bean property ids to Russian column headers. It is kept so the grid can be rebuilt
     * after each change.
     */
    private HashMap<String,String> columnAndTranslation;
    private SslSettings settings;
    public SslPropBrowse(SslSender sender, SslSettings sslSettings) {
        this.sender = sender;
        this.settings = sslSettings;
    }

    @Override
    public void prepareGrid() {
        columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", "Название");
        columnAndTranslation.put("value", "Значение");
        setUpGrid(SslProperty.class, settings.getProperties(), columnAndTranslation);
    }

    @Override
    public void showEditorWindow(Object obj) {
        Window window = new Window("Редактор");
        window.center();
        window.setModal(true);

        // Edits the given object in place. For the add button this is a fresh SslProperty not yet
        // in the list.
        SslProperty property = (SslProperty) obj;


        TextField name = new TextField("Название");
        name.setValue(property.getName());

        TextField value = new TextField("Значение");
        value.setValue(property.getValue());

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.addComponents(name, value);
        horizontalLayout.setSpacing(true);
        Button save = new Button("Сохранить");
        save.setWidth("100%");
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponents(horizontalLayout, save);

        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            property.setName(name.getValue());
            property.setValue(value.getValue());

            // The property is saved first. The settings are saved again only when the property is
            // new to the list, which is decided by the list's contains and so by SslProperty's
            // equals.
            DefaultService.getSslService().saveProperty(property);

            if (!settings.getProperties().contains(property)) {
                settings.getProperties().add(property);
                DefaultService.getSslService().saveSettings(settings);
            }


            // Rebuilds the grid from the list so that added or renamed rows appear.
            setUpGrid(SslProperty.class, settings.getProperties(), columnAndTranslation);

            window.close();
        });


        window.setContent(verticalLayout);
        getUI().addWindow(window);
    }

    @Override
    public void attach() {
        super.attach();
        prepareGrid();
        setSplitPosition(99.0f, Sizeable.Unit.PERCENTAGE);
        // Clicks that carry no item id are ignored, so the previous selection stays in effect.
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            if (selectionEvent.getItemId() != null) {
                selectedProperty = (SslProperty) selectionEvent.getItemId();
            }
        });

        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedProperty != null)
                showEditorWindow(selectedProperty);
            else
                Notification.show("Выберите запись из списка");
        });

        // Opens the same editor with an empty property, which joins the settings list only once it
        // is saved.
        setUpAddButtonListener((Button.ClickListener & Serializable) clickEvent -> showEditorWindow(new SslProperty()));

        Button deleteButton = new Button("Удалить");
        deleteButton.setWidth("100%");
        deleteButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedProperty != null) {
                // Removes the entry from the in-memory list and saves the settings, then rebuilds
                // the grid to drop the row.
                settings.getProperties().remove(selectedProperty);
                DefaultService.getSslService().saveSettings(settings);
                setUpGrid(SslProperty.class, settings.getProperties(), columnAndTranslation);
            }
            else
                Notification.show("Выберите запись из списка");
        });
        buttonsLayout.addComponent(deleteButton);

        Button acceptSettings = new Button("Применить настройки");
        acceptSettings.setWidth("100%");
        acceptSettings.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Builds the sender's properties from the current list. If two entries share a name,
            // the later one overwrites the earlier, since put replaces the value.
            Properties props = new Properties();
            for (SslProperty property: settings.getProperties()) {
                props.put(property.getName(), property.getValue());
            }
            sender.setProps(props);
        });
        buttonsLayout.addComponent(acceptSettings);
    }
}
