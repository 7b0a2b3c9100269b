/*
 * Provides a small form, shown in the given window, that creates an education division from a
 * typed name. On save it builds a Division tagged EDUCATION, of ordinary type, in the given group,
 * and stores it through the division service. It then asks the TestCreator to refill its education
 * groups for that group and closes the window. Any exception is logged and leaves the window open.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.service.DefaultService;

public class DivisionEditorForTestsCreator extends VerticalLayout {
    private static final Logger logger = LoggerFactory.getLogger(DivisionEditorForTestsCreator.class);
    private final TextField divisionNameTextField = new TextField("Название");
    private final Button saveButton = new Button("Сохранить");
    private Division division;
    private DivGroup divGroup;
    private Window window;
    private final TestCreator testCreator;

    public DivisionEditorForTestsCreator(TestCreator testCreator, DivGroup divGroup, Window window) {
        this.testCreator = testCreator;
        this.divGroup = divGroup;
        this.window = window;
        prepareLayouts();
        init();
    }

    private void prepareLayouts() {
        divisionNameTextField.setId("divisionNameTextField");
        addComponent(divisionNameTextField);
        saveButton.setId("saveButton");
        addComponent(saveButton);
    }

    private void init() {
        saveButton.addClickListener((Button.ClickListener & Serializable) save -> saveEvent());
    }

    private void saveEvent() {
        try {
            division = new Division();
            division.setName(divisionNameTextField.getValue());
            division.setTags(DivGroupTagsEnum.EDUCATION.name());
            division.setDivGroup(divGroup);
            division.setDivisionType(DivisionType.ORDINARY);
            division.rewriteJson();
            division.setAlreadyUsed(false);
            DefaultService.getDivisionManagementService().addDivision(division);
            // The refill happens after the division is stored, so the creator's list can include
            // the new division.
            testCreator.fillEducationGroups(divGroup);
            window.close();
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    /**
     * Returns null until save is first pressed. After that it holds the last built division, which
     * is assigned before storing and so is kept even if the save then failed.
     */
    public Division getDivision() {
        return division;
    }
}
