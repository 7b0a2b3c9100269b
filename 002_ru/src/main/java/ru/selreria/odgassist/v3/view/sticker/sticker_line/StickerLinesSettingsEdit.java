/*
 * Editor for one StickerLinesSettings, made of a bound name field, a nested StickerLineBrowse over
 * the same object's lines, and a picker that links a ResourceSticker. Line edits in the nested
 * browse change the shared lines list directly. The save button writes the settings, with the
 * picked sticker if one was chosen, and then closes the host window set by setWindow.
 */
package ru.selreria.odgassist.v3.view.sticker.sticker_line;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.sticker.ResourceSticker;
import ru.selreria.odgassist.model.sticker.StickerLinesSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.sticker.ResourceStickerBrowse;

public class StickerLinesSettingsEdit extends VerticalLayout {
    private StickerLinesSettings stickerLinesSettings;
    private TextField name = new TextField("Название");
    private Button save = new Button("Сохранить");
    private Window window;
    /**
     * The sticker picked in the last picker window; null until a row is selected there.
     */
    private ResourceSticker resourceSticker;
    public StickerLinesSettingsEdit(StickerLinesSettings stickerLinesSettings) {
        this.stickerLinesSettings = stickerLinesSettings;
    }

    @Override
    public void attach() {
        super.attach();
        this.setSpacing(true);
        this.setMargin(true);
        addComponent(name);
        name.setWidth("100%");
        // Built without a ResourceInstallation, so the nested browse offers no update-lines
        // button.
        StickerLineBrowse stickerLineBrowse = new StickerLineBrowse(stickerLinesSettings);
        addComponent(stickerLineBrowse);

        // Local and disabled: it only displays the linked sticker name and, unlike the member
        // fields, is not bound to the bean.
        TextField resourceStickerName = new TextField("Этикетка");
        if (stickerLinesSettings.getResourceSticker() != null) {
            resourceStickerName.setValue(stickerLinesSettings.getResourceSticker().getName());
        }
        resourceStickerName.setEnabled(false);

        // One browse instance per attach, reused by every picker window opened from the button.
        ResourceStickerBrowse resourceStickerBrowse = new ResourceStickerBrowse();
        resourceStickerBrowse.setHeight("100%");

        Button selectStickerButton = new Button("Выбрать настроенную этикетку", (Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("Выберите настроенную этикетку");
            window.setContent(resourceStickerBrowse);
            window.center();
            window.setHeight("50%");
            window.setWidth("50%");
            this.getUI().addWindow(window);
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                // Takes whatever row is selected when the window closes; if nothing is selected,
                // the earlier choice and displayed name stay.
                resourceSticker = (ResourceSticker) resourceStickerBrowse.getGrid().getSelectedRow();
                if (resourceSticker != null) {
                    resourceStickerName.setValue(resourceSticker.getName());
                }
            });
        });
        HorizontalLayout stickerLink = new HorizontalLayout(resourceStickerName, selectStickerButton);
        stickerLink.setWidth("100%");
        resourceStickerName.setWidth("100%");
        selectStickerButton.setWidth("100%");
        stickerLink.setComponentAlignment(selectStickerButton, Alignment.BOTTOM_CENTER);
        addComponent(stickerLink);
        addComponent(save);
        save.setWidth("100%");
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Leaves the existing link untouched when no sticker was picked.
            if (resourceSticker != null) {
                stickerLinesSettings.setResourceSticker(resourceSticker);
            }
            // Saves the whole settings object, whose lines list the nested browse may have
            // changed. The window field must have been set by the caller before this runs.
            DefaultService.getResourceStickerService().save(stickerLinesSettings);
            window.close();
        });
        // Stretches every direct child, the nested browse included, to full width.
        for (int i = 0; i < this.getComponentCount(); i++) {
            this.getComponent(i).setWidth("100%");
        }
        // Binds member fields by name, so only the name TextField maps to a property of the
        // settings; the buttons are not fields.
        BeanFieldGroup.bindFieldsUnbuffered(stickerLinesSettings,this);
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
