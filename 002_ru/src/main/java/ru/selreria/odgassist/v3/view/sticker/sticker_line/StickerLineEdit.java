/*
 * Form for one StickerLine, whose member fields are bound by property name to the line. The save
 * button persists the line, appends it to the owning settings list when it is not already there,
 * and closes the host window. setWindow must be called before save is clicked, because the handler
 * closes that window.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.sticker.StickerLine;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.service.DefaultService;

public class StickerLineEdit extends VerticalLayout {
    private final StickerLinesSettings stickerLinesSettings;
    /**
     * Edited in place: the unbuffered binding writes field changes straight into this object.
     */
    private StickerLine stickerLine;
    private Window window;
    private final TextField prefix = new TextField("Название поля в БД");
    private final TextField value = new TextField("Значение");
    private final TextField name = new TextField("Название");
    private final TextField fontSize = new TextField("Размер шрифта");
    private final TextField orderInSettings = new TextField("Порядок");
    private final CheckBox hidden = new CheckBox("Скрыть");
    private final CheckBox bold = new CheckBox("Жирный");
    private final CheckBox showPrefix = new CheckBox("Отображать имя");
    private final Button saveButton = new Button("Сохранить");

    public StickerLineEdit(StickerLine stickerLine, StickerLinesSettings stickerLinesSettings) {
        this.stickerLine = stickerLine;
        this.stickerLinesSettings = stickerLinesSettings;
    }

    @Override
    public void attach() {
        super.attach();
        this.setMargin(true);
        this.setSpacing(true);
        addComponent(prefix);
        prefix.setId("prefix");
        addComponent(name);
        addComponent(orderInSettings);
        addComponent(fontSize);
        addComponent(hidden);
        addComponent(bold);
        addComponent(showPrefix);
        addComponent(saveButton);
        // Runs after all components are added, so each one stretches to full width.
        for (int i = 0; i < getComponentCount(); i++) {
            this.getComponent(i).setWidth("100%");
        }
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DefaultService.getResourceStickerService().save(stickerLine);
            // Relies on StickerLine equality. An existing line is not added twice, while a new
            // line from the add button is appended once, so the browse's close listener then shows
            // it.
            if (!stickerLinesSettings.getLines().contains(stickerLine)) {
                stickerLinesSettings.getLines().add(stickerLine);
            }
            window.close();
        });
        // Binding comes after the components are added; fields are matched to bean properties by
        // their member names.
        BeanFieldGroup.bindFieldsUnbuffered(stickerLine,this);
        // Disabled after binding, so the prefix is shown but cannot be edited.
        prefix.setEnabled(false);
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
