/*
 * Builds a Vaadin screen where one expert gives a numeric mark to each alternative of a decision
 * and saves it as a Decision. prepareView finds the TABLE-type task of the current process. For
 * each division task created from it, the view adds a mark field with a save button above a
 * read-only view of that alternative's points. A press checks the text with isNumeric, parses it
 * with the same default-locale format, and stores a Decision that ties the mark to the
 * alternative, the expert and the TABLE task.
 */
package ru.selreria.decision_core.view;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.decisions.Decision;
import ru.od.decisions.DecisionRepository;
import ru.od.decisions.DecisionService;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.PointManagementService;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;

public class DecisionToDivisionTask extends VerticalLayout {
    private FillingViewForList fillingViewForList;
    private HorizontalLayout labelAndMarkHorizontalLayout;
    private Label markLabel;
    private TextField markTextField;
    private Decision decision;
    private Set<Point> points;
    private DivisionTask divisionTask;

    private DecisionRepository decisionRepository;
    private DecisionService decisionService;

    private MasterUser masterUser;


    @Autowired
    private ApplicationContext context;

    /**
     * The context is kept so prepareView can fetch DecisionRepository from it; the divisionTask
     * argument is only used to reach its process in findDivisionTask.
     */
    @Autowired
    public DecisionToDivisionTask(DivisionTask divisionTask, ApplicationContext applicationContext) {
        this.divisionTask = divisionTask;
        this.context = applicationContext;

    }

    @Autowired
    public void context(ApplicationContext context) {
        this.context = context;
    }



    /**
     * Adds components on every call, so calling it twice shows each alternative twice. It needs a
     * TABLE-type task in the process, because findDivisionTask returns null when there is none.
     */
    public void prepareView() {
        decisionRepository = context.getBean(DecisionRepository.class);
        DivisionTask task = findDivisionTask();
        for (DivisionTask childDivisionTask : task.getCreatedDivisionTasks()) {
            Button saveMarkButton = new Button("Сохранить");
            PointManagementService pointManagementService = DefaultService.getPointManagementService();
            // Points are looked up by the child's division number. The field is overwritten on
            // each pass, so after the loop it holds only the last alternative's points.
            points = pointManagementService.getPointByDivisionNumber(childDivisionTask.getDivision().getDivisionNumber());


            fillingViewForList = new FillingViewForList(new ArrayList<>(points), childDivisionTask,
                    new DatabaseExecutorInterface(childDivisionTask), false, false);
            // Disabled so the points are shown for reference only while the expert marks the
            // alternative.
            fillingViewForList.setEnabled(false);
            prepareTopOfView();

            // This local variable shadows the markTextField field, and the listener below captures
            // it, so each row reads only its own input.
            TextField markTextField = new TextField("Оценка");
            HorizontalLayout textFieldAndButton = new HorizontalLayout(markTextField, saveMarkButton);
            textFieldAndButton.setSpacing(true);
            textFieldAndButton.setComponentAlignment(saveMarkButton, Alignment.BOTTOM_CENTER);
            addComponent(textFieldAndButton);
            addComponent(fillingViewForList);

            saveMarkButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

                String value = markTextField.getValue();
                // isNumeric alone accepts an empty string, because length 0 equals parse index 0,
                // so the emptiness check is what rejects a blank field.
                if (!value.isEmpty() && isNumeric(value)) {
                    // A new Decision is built per successful press. masterUser is read from the
                    // field at click time, so setMasterUser must have run before the button is
                    // pressed.
                    decision = new Decision();
                    // Parsed with the same default-locale format that isNumeric checks against.
                    decision.setMark(NumberFormat.getInstance().parse(value, new ParsePosition(0)).doubleValue());
                    decision.setDivisionTask(childDivisionTask);
                    decision.setMasterUser(masterUser);
                    decision.setPrimaryDivisionTask(task);
                    decisionService = new DecisionService(decisionRepository);
                    decisionService.saveDecision(decision);
                    // Disabling the row lets each alternative get one saved mark per build of the
                    // view.
                    textFieldAndButton.setEnabled(false);
                    Notification.show("Оценка сохранена");
                } else {
                    Notification.show("Введено некорректное значение");
                }
            });


        }
    }

    /**
     * Parses from index 0 with the default-locale NumberFormat and accepts the text only if the
     * parse consumed all of it. In a locale with '.' as decimal separator, "4.5" stops at index 3,
     * which equals its length, so it passes. "4.5x" stops at 3 of 4 and fails.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /**
     * Returns the first entry among the process's assigned users whose division is of TABLE type,
     * or null. Its created tasks become the alternatives to mark.
     */
    private DivisionTask findDivisionTask() {
        ProcessInstance processInstance = divisionTask.getProcess();
        return processInstance.getAssignedUsers().stream()
                .filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE)
                .findFirst()
                .orElse(null);

    }

    /**
     * Fills the markTextField and labelAndMarkHorizontalLayout fields; nothing in this class adds
     * that layout to the view.
     */
    private void prepareTopOfView() {

        markTextField = new TextField("Оценка");
        labelAndMarkHorizontalLayout = new HorizontalLayout(markTextField);
        labelAndMarkHorizontalLayout.setSpacing(true);


    }

    @Override
    public void attach() {
        super.attach();
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    /**
     * Read when a mark is saved and stored into each Decision.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
