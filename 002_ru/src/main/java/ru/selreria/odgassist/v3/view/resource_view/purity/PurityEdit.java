/*
 * Form with a single name field and a save button that edits one Purity. The form is built on
 * attach and is prefilled with the record's current name. Saving rejects an empty name and any
 * name the service already reports. Otherwise it writes the name into the record, saves it and
 * closes the window passed to setWindow, if one was set.
 */
package ru.selreria.odgassist.v3.view.resource_view.purity;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.service.DefaultService;

public class PurityEdit extends  VerticalLayout {
    private final TextField name;
    private final Button saveButton;
    private Purity purity;
    private Window window;
    public PurityEdit(Purity purity){
        name = new TextField("Наименование");
        saveButton = new Button("Сохранить");
        this.purity = purity;

    }

    @Override
    public void attach(){
        super.attach();
        name.setWidth("100%");
        name.setId("purityName");
        saveButton.setWidth("100%");
        saveButton.setId("savePurity");
        setSpacing(true);
        addComponent(name);
        addComponent(saveButton);
        // A new record has a null name, so in that case the field stays empty.
        if(purity.getName() != null) {
            name.setValue(purity.getName());
        }
        saveButton.addClickListener((Button.ClickListener & Serializable) (clickEvent) -> {
            String nameVal = name.getValue();
            if(nameVal.isEmpty()){
                Notification.show("Введите наименование");
            }else{
                // The lookup uses the trimmed, lower-cased text, so "  Fine " is checked as
                // "fine". The name saved below keeps the text exactly as typed.
                boolean noPurityWithSuchName = DefaultService.getResourceManagementService().getPurityByName(nameVal.trim().toLowerCase()).isEmpty();
                if(noPurityWithSuchName) {
                    purity.setName(nameVal);
                    DefaultService.getResourceManagementService().save(purity);
                    // Without a window set, the form simply stays open after saving.
                    if(window != null){
                        window.close();
                    }
                }else{
                    Notification.show("Уже есть степень чистоты с таким именем");
                }

            }
        });

    }

    @Override
    public void detach() {
        super.detach();
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
