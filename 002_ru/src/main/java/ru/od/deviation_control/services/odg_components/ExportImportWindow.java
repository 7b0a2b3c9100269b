/*
 * A modal window that exports a Register as pretty-printed JSON in a text area and imports columns
 * and query settings back from edited JSON. On construction the register is serialized with
 * Jackson. Clicking the button parses the text into a new Register, saves each of its columns,
 * copies the key column, SQL string and value column name onto the selected register, and saves
 * that register. The import runs only when the selected register has no columns; otherwise a
 * notification is shown and nothing is changed. With a null register a prompt to choose one is
 * shown and the button gets no listener.
 */
package ru.od.deviation_control.services.odg_components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterColumns;
import ru.selreria.odgassist.service.RegisterColumnsService;
import ru.selreria.odgassist.service.RegisterService;

public class ExportImportWindow extends Window {
    /**
     * The row the window was opened for; both export and import act on this same instance.
     */
    private final Register register;
    private final Button fromJson = new Button("Из json");
    private final TextArea textArea = new TextArea("JSON");
    private final VerticalLayout verticalLayout = new VerticalLayout(textArea, fromJson);

    public ExportImportWindow(Register selectedRow, RegisterService registerService, RegisterColumnsService registerColumnsService) {
        this.register = selectedRow;

        setContent(verticalLayout);
        setModal(true);
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        verticalLayout.setSizeFull();
        setWidth("80%");
        setHeight("80%");
        setCaption("Json экспорт/импорт");
        textArea.setSizeFull();
        // Gives the text area all spare height, so the button sits at the bottom.
        verticalLayout.setExpandRatio(textArea, 1.0f);
        if (register != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // A default ObjectMapper writes whatever Jackson reaches through the register's
                // getters, including its columns.
                String value = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(register);
                textArea.setValue(value);
            } catch (JsonProcessingException e) {
                Notification.show("Невозможно экспортировать в текстовое поле", Notification.Type.ERROR_MESSAGE);
            }

            // Import is allowed only into a register that has no columns yet
            fromJson.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                String text = textArea.getValue();
                // The register's own column list serves both for the emptiness check and as the
                // list the imported columns are appended to.
                List<RegisterColumns> registerColumns1 = register.getRegisterColumns();
                if (registerColumns1.isEmpty()) {
                    ObjectMapper objectMapperImport = new ObjectMapper();
                    try {
                        Register jsonRegister = objectMapperImport.readValue(text, Register.class);
                        for (RegisterColumns registerColumns : jsonRegister.getRegisterColumns()) {
                            // Clearing the id stops each imported column from carrying the id it
                            // had in the exported register before it is saved.
                            registerColumns.setId(null);
                            registerColumnsService.save(registerColumns);
                            registerColumns1.add(registerColumns);
                        }
                        register.setKeyColumnName(jsonRegister.getKeyColumnName());
                        register.setSqlString(jsonRegister.getSqlString());
                        register.setValueColumnName(jsonRegister.getValueColumnName());
                        // The imported columns are already in this list; it is set again on the
                        // register just before the register itself is saved.
                        register.setRegisterColumns(registerColumns1);
                        registerService.save(register);
                        // The window closes only after a successful save; a JSON parse error
                        // leaves it open and shows an error notification.
                        close();
                    } catch (IOException e) {
                        Notification.show("Не удалось произвести импорт в систему", Notification.Type.ERROR_MESSAGE);
                    }

                } else {
                    // Reached when the register already has columns; the text is not parsed at
                    // all.
                    Notification.show("Невозможно экспортировать, так как у реестра уже есть колонки");
                }
            });
        } else {
            Notification.show("Выберите реестр");
            close();
        }


    }

}
