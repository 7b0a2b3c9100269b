/*
 * Edits one point and its answer options. The upper block holds the point name field, the
 * selection-type combo box and the save button. The lower block holds the answer name and points
 * fields, the answer grid and the add/remove buttons. Both constructors build the layouts before
 * calling init, so the grid is bound to the point's parameter list before the fields are filled.
 * Adding or removing an answer changes that list in place, saves the point through the point
 * management service and rebinds the grid. Saving the point writes name, type and division onto
 * it, saves it, adds it to the reloaded division, updates that division, makes the test creator
 * refill its question block and closes the hosting window.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;

public class PointEditorForTestCreator extends VerticalLayout {
    private final static Logger logger = LoggerFactory.getLogger(PointEditorForTestCreator.class);
    private final TextField pointNameTextField = new TextField("Вопрос");
    private final ComboBox pointTypeComboBox = new ComboBox("Тип вопроса");
    private final Button savePointButton = new Button("Сохранить вопрос");
    private final TextField answerNameTextField = new TextField("Ответ");
    private final TextField answerWeight = new TextField("Баллы за ответ");
    private final Button saveAnswerButton = new Button("Добавить ответ");
    private final Button removeParameter = new Button("Убрать ответ");
    private final Grid allAnswers = new Grid("Варианты ответов");
    /**
     * Starts as a fresh Point; the second constructor replaces it with the point being edited
     * before any layout method reads it.
     */
    private Point point = new Point();
    /**
     * Mirrors the combo box selection: set once in init, kept current by a value change listener,
     * and copied onto the point on save.
     */
    private PointType pointType;
    private Division division;
    /**
     * The window hosting this editor; it is closed after a successful save.
     */
    private Window window;
    private final TestCreator testCreator;

    public PointEditorForTestCreator(TestCreator testCreator, Division division, Window window) {
        this.testCreator = testCreator;
        this.window = window;
        this.division = division;
        prepareLayouts();
        init();
    }

    /**
     * The point must be assigned before prepareLayouts, because updateAllAnswers binds the grid to
     * this point's parameter list during layout.
     */
    public PointEditorForTestCreator(TestCreator testCreator, Division division, Window window, Point selectedPoint) {
        this.testCreator = testCreator;
        this.window = window;
        this.division = division;
        point = selectedPoint;
        prepareLayouts();
        init();
    }

    private void prepareLayouts() {
        preparePointVerticalLayout();
        prepareAnswersVerticalLayout();
    }

    private void prepareAnswersVerticalLayout() {
        VerticalLayout answersVerticalLayout = new VerticalLayout();
        answerNameTextField.setWidth("100%");
        answerNameTextField.setImmediate(true);
        saveAnswerButton.setWidth("100%");
        removeParameter.setWidth("100%");
        // Binds the grid now, so an existing point's answers show as soon as the editor opens.
        updateAllAnswers();
        HorizontalLayout addAndRemoveAnswerButton = new HorizontalLayout();
        addAndRemoveAnswerButton.addComponents(removeParameter, saveAnswerButton);
        addAndRemoveAnswerButton.setSpacing(true);
        addAndRemoveAnswerButton.setWidth("100%");
        answersVerticalLayout.addComponents(answerNameTextField, answerWeight, allAnswers);
        allAnswers.setWidth("100%");
        answerWeight.setWidth("100%");
        answersVerticalLayout.setWidth("100%");
        addComponent(answersVerticalLayout);
        addComponent(addAndRemoveAnswerButton);
        // The intersection cast makes the lambda listener serializable, as Vaadin keeps components
        // in a serializable session.
        saveAnswerButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> addAnswer());
        removeParameter.addClickListener((Button.ClickListener & Serializable) clickEvent -> removeParameter());
        setSpacing(true);
    }

    /**
     * Builds a new BeanItemContainer from the current parameter list on every call, because the
     * list is changed directly and not through the container; only name and definedValue are
     * shown, in that order.
     */
    private void updateAllAnswers() {
        allAnswers.setContainerDataSource(new BeanItemContainer<>(ParameterStringParameters.class, point.getParameters()));
        allAnswers.setColumns("name", "definedValue");
        allAnswers.setColumnOrder("name", "definedValue");
        allAnswers.getColumn("name").setHeaderCaption("Ответ");
        allAnswers.getColumn("definedValue").setHeaderCaption("Баллы за ответ");
    }

    private void removeParameter() {
        if (point != null) {
            // With a BeanItemContainer the selected item id is the bean itself, which is why the
            // row can be cast and removed from the list directly.
            ParameterStringParameters parameterStringParameters = (ParameterStringParameters) allAnswers.getSelectedRow();
            point.getParameters().remove(parameterStringParameters);
            DefaultService.getPointManagementService().savePoint(point);
            updateAllAnswers();
        }
    }

    /**
     * Adds an answer from the two fields; for example, name "A" with points "2.5" becomes a
     * parameter with definedValue 2.5, which is appended, saved with the point and shown in the
     * rebuilt grid.
     */
    private void addAnswer() {
        try {
            String newAnswerName = answerNameTextField.getValue();
            // Double.valueOf throws on empty or non-numeric text, which jumps to the catch below,
            // so nothing is added or saved.
            Double answerWeightValue = Double.valueOf(answerWeight.getValue());
            // The duplicate check compares names with exact, case-sensitive equals; a match only
            // shows a warning and leaves the point unchanged.
            if (point.getParameters().stream().map(ParameterStringParameters::getName).anyMatch(newAnswerName::equals)) {
                Notification.show(I18nSupport.i18n_str("объект.с.таким.именем.уже.есть"), Notification.Type.WARNING_MESSAGE);
            } else {
                ParameterStringParameters parameterStringParameters = new ParameterStringParameters();
                parameterStringParameters.setName(newAnswerName);
                parameterStringParameters.setDefinedValue(answerWeightValue);
                point.getParameters().add(parameterStringParameters);
                DefaultService.getPointManagementService().savePoint(point);
                updateAllAnswers();
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    private void preparePointVerticalLayout() {
        VerticalLayout addPointHorizontalLayout = new VerticalLayout();
        addPointHorizontalLayout.addComponents(pointNameTextField, pointTypeComboBox, savePointButton);
        addPointHorizontalLayout.setSpacing(true);
        addComponent(addPointHorizontalLayout);
        // Stretches each of the block's three children to full width.
        for (int i = 0; i < addPointHorizontalLayout.getComponentCount(); i++) {
            addPointHorizontalLayout.getComponent(i).setWidth("100%");
        }
    }

    /**
     * Offers the two selection types, forbids an empty choice and typing, and preselects single
     * selection; an existing point's name and type then overwrite these defaults.
     */
    private void init() {
        pointTypeComboBox.addItem(PointType.SINGLE_SELECTION);
        pointTypeComboBox.addItem(PointType.MULTIPLE_SELECTION);
        pointTypeComboBox.setNullSelectionAllowed(false);
        pointTypeComboBox.setTextInputAllowed(false);
        pointTypeComboBox.select(PointType.SINGLE_SELECTION);
        // Copies the name only when the point already has one, as with a point passed to the
        // second constructor.
        if (point.getName() != null) {
            pointNameTextField.setValue(point.getName());
        }
        if (point.getPointType() != null) {
            pointTypeComboBox.select(point.getPointType());
        }
        // the listener below only fires on later changes, so take the initial selection here
        pointType = (PointType) pointTypeComboBox.getValue();
        // From here on, each new combo box selection replaces pointType.
        pointTypeComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> pointType = (PointType) valueChangeEvent.getProperty().getValue());
        savePointButton.addClickListener((Button.ClickListener & Serializable) saveEvent -> savePointEvent());
    }

    /**
     * The point is saved before it is added to the division's points; the division is reloaded by
     * id, so the point list and update come from the service's copy rather than the division held
     * here.
     */
    private void savePointEvent() {
        try {
            point.setDivision(division);
            // The name is stored trimmed, so "  Q1 " becomes "Q1".
            point.setName(pointNameTextField.getValue().trim());
            point.setPointType(pointType);
            DefaultService.getPointManagementService().savePoint(point);
            Division block = DefaultService.getDivisionManagementService().getDivisionById(division.getId());
            block.getPoints().add(point);
            DefaultService.getDivisionManagementService().updateDivision(block);
            // The creator refills the questions of the division set just above, and only then is
            // the window closed.
            testCreator.fillQuestionsBlock(point.getDivision());
            window.close();
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }
}
