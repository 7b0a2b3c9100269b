/*
 * Builds a modal window for renaming a warehouse storage position, with a text field prefilled
 * with the current name and a save button. Typed text is collapsed to single spaces and trimmed on
 * every change, then checked for emptiness on save. The cleaned name goes with the position to a
 * StoragePositionEditor, after which the storage grid of the owning MainResourceBoard is rebuilt.
 * setMasterUser must be called before invoke, because invoke hands the current masterUser to the
 * editor when it builds the window.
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

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;

class ChangeStoragePositionWindowGenerator {
    private MainResourceBoard resourceBoard;
    private ResourceStoragePosition resourceStoragePosition;
    private MasterUser masterUser;
    /**
     * Shared by invoke, its listeners and validationEvent, which reads the value to decide whether
     * saving may go ahead.
     */
    private final TextField storagePositionNameChange = new TextField("Название места хранения");

    public ChangeStoragePositionWindowGenerator(MainResourceBoard resourceBoard, ResourceStoragePosition resourceStoragePosition) {
        this.resourceBoard = resourceBoard;
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public Window invoke() {
        Window changeStoragePositionWindow = new Window("Изменение места хранения на складе");
        changeStoragePositionWindow.setModal(true);

        VerticalLayout layoutForStoragePosition = new VerticalLayout();
        // Captures masterUser as it is at this moment, so a later setMasterUser does not reach
        // this editor.
        StoragePositionEditor storagePositionEditor = new StoragePositionEditor(masterUser);

        Button saveButton = new Button("Сохранить данные в системе");
        layoutForStoragePosition.addComponents(storagePositionNameChange, saveButton);

        storagePositionNameChange.setWidth("100%");
        String positionName = resourceStoragePosition.getPositionName();
        storagePositionNameChange.setValue(positionName);

        layoutForStoragePosition.setMargin(true);
        layoutForStoragePosition.setSpacing(true);
        layoutForStoragePosition.setVisible(true);
        changeStoragePositionWindow.setContent(layoutForStoragePosition);
        changeStoragePositionWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {

        });

        // Accepts null and strings of up to 249 characters, so an empty value passes here;
        // emptiness is caught separately by validationEvent.
        storagePositionNameChange.addValidator(new StringLengthValidator("Поле не заполнено.", 0, 249, true));

        // Normalizing a string that is already normalized leaves it unchanged, so the nested
        // setValue this triggers does not change the value again.
        storagePositionNameChange.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Object value = valueChangeEvent.getProperty().getValue();
            if (value != null) {
                storagePositionNameChange.setValue(removeSpacesFromString(value.toString()));
            }
        });

        // Order matters here. On an empty name, validation throws before any edit, and the catch
        // keeps the window open with the error shown. On success the grid is refreshed and the
        // window closed, and closing also fires the close listener below, which refreshes the grid
        // again.
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                validationEvent();
                String value = removeSpacesFromString(storagePositionNameChange.getValue());
                storagePositionEditor.editStoragePosition(resourceStoragePosition, value);
                setUpAndFillStoragePositionGrid();
                changeStoragePositionWindow.close();
            } catch (Exception e) {
                //nothing to do
            }
        });

        // Refreshes the board grid whenever the window closes, including when the user dismisses
        // it without saving.
        changeStoragePositionWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            setUpAndFillStoragePositionGrid();
        });

        return changeStoragePositionWindow;
    }

    /**
     * Collapses each run of whitespace, including tabs and newlines, to one space and trims both
     * ends, so "  Shelf \t A1 " becomes "Shelf A1".
     */
    private String removeSpacesFromString(String input) {
        String result = input.replaceAll("\\s+", " ").trim();
        return result;
    }

    /**
     * Signals failure by showing the field's error through ErrorUtils and throwing
     * RuntimeException, so the caller must stop on the exception. A value made only of whitespace
     * counts as empty because it is normalized first.
     */
    private void validationEvent() {
        List<Component> components = new ArrayList<>();
        final String trim = removeSpacesFromString(storagePositionNameChange.getValue());
        if (trim.isEmpty()) {
            components.add(storagePositionNameChange);
        }
        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    /**
     * Clears the columns of the board's storage position grid, reading the board's field directly,
     * and then asks the board to fill the grid again.
     */
    private void setUpAndFillStoragePositionGrid() {
        resourceBoard.resourceStoragePositionGrid.removeAllColumns();
        resourceBoard.fillStoragePositionGrid();
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
