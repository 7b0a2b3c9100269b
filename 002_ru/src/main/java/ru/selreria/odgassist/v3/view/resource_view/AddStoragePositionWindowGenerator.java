/*
 * Builds a modal window in which the user names a new storage position for a given group and saves
 * it. The name field normalises whitespace as it changes. The save button validates the name,
 * passes it with the group to a StoragePositionEditor, closes the window and rebuilds the board's
 * storage-position grid. setMasterUser must be called before invoke, because invoke reads
 * masterUser only once, when it creates the editor.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;

class AddStoragePositionWindowGenerator {
    /**
     * Board whose storage-position grid is cleared and refilled after a successful save.
     */
    private MainResourceBoard resourceBoard;
    private DivGroup divGroup;
    private MasterUser masterUser;
    /**
     * An instance field, so invoke, its listeners and validationEvent all work on the same
     * component.
     */
    private final TextField storagePositionNameChange = new TextField("Название места хранения");

    public AddStoragePositionWindowGenerator(MainResourceBoard resourceBoard, DivGroup divGroup) {
        this.resourceBoard = resourceBoard;
        this.divGroup = divGroup;
    }

    public Window invoke() {
        Window addStoragePositionWindow = new Window("Добавление места хранения на складе");
        addStoragePositionWindow.setModal(true);
        VerticalLayout layoutForStorageResource = new VerticalLayout();
        // The editor captures masterUser as it is at this moment, so a later setMasterUser call
        // does not reach it.
        StoragePositionEditor storagePositionEditor = new StoragePositionEditor(masterUser);

        storagePositionNameChange.setMaxLength(250);
        storagePositionNameChange.addValidator(new StringLengthValidator("Поле не заполнено.", 0, 249, true));
        storagePositionNameChange.setInputPrompt("Например: Шкаф №1");
        storagePositionNameChange.setWidth("100%");
        storagePositionNameChange.setId("storagePositionNameChange");

        Button saveButton = new Button("Сохранить данные в системе");
        saveButton.setId("saveButton");
        saveButton.setWidth("100%");
        layoutForStorageResource.addComponents(storagePositionNameChange, saveButton);
        layoutForStorageResource.setMargin(true);
        layoutForStorageResource.setSpacing(true);
        layoutForStorageResource.setVisible(true);
        addStoragePositionWindow.setContent(layoutForStorageResource);

        // Writes the normalised text back into the field on each change, so "  Rack   1 " becomes
        // "Rack 1"; a null value is left as is.
        storagePositionNameChange.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Object value = valueChangeEvent.getProperty().getValue();
            if (value != null) {
                storagePositionNameChange.setValue(removeSpacesFromString(value.toString()));
            }
        });
        // Any exception ends the handler early, including the one validationEvent throws for an
        // empty name, so the window stays open and nothing is saved.
        saveButton.addClickListener((Button.ClickListener & Serializable) e1 -> {
            try {
                validationEvent();
                storagePositionEditor.addNewStoragePosition(removeSpacesFromString(storagePositionNameChange.getValue()), divGroup);
                addStoragePositionWindow.close();
                // Columns are removed before fillStoragePositionGrid runs, so the refill starts
                // from an empty column set.
                resourceBoard.resourceStoragePositionGrid.removeAllColumns();
                resourceBoard.fillStoragePositionGrid();
            } catch (Exception ignored) {
            }
        });
        return addStoragePositionWindow;
    }

    /**
     * Collects the empty fields, marks them through ErrorUtils and throws so the save handler
     * stops; a name made only of spaces counts as empty because it is normalised first.
     */
    private void validationEvent() {
        List<Component> components = new ArrayList<>();
        String trim = removeSpacesFromString(storagePositionNameChange.getValue());
        if (trim.isEmpty()) components.add(storagePositionNameChange);
        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    private String removeSpacesFromString(String input) {
        // Collapses each run of whitespace (spaces, tabs, newlines) to one space and then trims
        // both ends, so " a \t b " gives "a b".
        String result = input.replaceAll("\\s+", " ");
        result = result.trim();
        return result;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
