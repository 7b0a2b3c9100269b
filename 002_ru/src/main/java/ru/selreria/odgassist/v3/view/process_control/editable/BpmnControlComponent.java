/*
 * Opens a window for manual control of one process instance's BPMN state through the
 * BpmnOdgProcessEngine singleton. One grid lists the instance's current tasks, and another lists
 * its process variables. A selected task can be completed after confirmation, and a variable can
 * be set as a Long or a String. Variable names are shown next to readable labels taken from
 * captionToParameterId, which is built once from the template's divisions and points. Each change
 * reloads the grid it affects.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.task.Task;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class BpmnControlComponent extends Window {
    private final ProcessInstance process;
    private final Grid tasks = new Grid();
    private final Button completeTask = new Button("Завершить задачу в bpmn");
    private final Grid parameters = new Grid();
    /**
     * Maps an engine variable name to a label; names not in the map get a null label.
     */
    private final Map<String, String> captionToParameterId = new HashMap<>();

    public BpmnControlComponent(ProcessInstance processInstance) {
        super("Управление BPMN");
        this.process = processInstance;
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        this.setContent(new Panel(content));

        //Задачи
        content.addComponent(tasks);
        tasks.setWidth("100%");
        Button finishTasks = new Button("Завершить задачу");
        Button setParameter = new Button("Установить параметр");
        content.addComponent(new HorizontalLayout(finishTasks, setParameter));
        content.addComponent(parameters);
        parameters.setWidth("100%");

        // The map must be filled before initData, because the parameters grid reads it through the
        // generated column.
        fillCaptionToParameter();
        initData();

        finishTasks.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // completeTask runs only on confirmation
            if(tasks.getSelectedRow() != null) {
                getUI().addWindow(new ConfirmWindow("Подтвердить", (Button.ClickListener & Serializable) confirmEvent -> {
                    // The selected row is read again when the user confirms, so the task completed
                    // is the one selected at that moment.
                    BpmnOdgProcessEngine.getInstance().completeTask(((Task) tasks.getSelectedRow()).getId());
                    // Reloads both the task grid and the parameters grid after completion.
                    initData();
                    Notification.show("Успешно подтверждено выполнение");
                }));
            } else {
                Notification.show("Выберите задачу");
            }
        });

        setParameter.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ComboBox comboBox = new ComboBox();
            TextField parameterName = new TextField("Имя параметра");
            TextField value = new TextField("Значение");
            Button confirm = new Button("Подтвердить");
            VerticalLayout content1 = new VerticalLayout(comboBox, parameterName, value, confirm);
            // Long is the default and null cannot be chosen, so the value is always one of these
            // two classes.
            comboBox.addItems(String.class, Long.class);
            comboBox.setValue(Long.class);
            comboBox.setNullSelectionAllowed(false);
            content1.setSpacing(true);
            content1.setMargin(true);
            Window window = new Window("Название параметра", content1);
            window.setModal(true);
            getUI().addWindow(window);
            confirm.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> {
                Object setUpValue;
                if(comboBox.getValue() == Long.class) {
                    // Text that is not a whole number, such as "12a" or an empty field, makes
                    // parseLong throw, so no parameter is set and the window stays open.
                    setUpValue = Long.parseLong(value.getValue());
                } else {
                    setUpValue = value.getValue();
                }
                BpmnOdgProcessEngine.getInstance().setParameter(processInstance, parameterName.getValue(), setUpValue);
                // Only the parameters grid is refreshed here; the task list is left as it was.
                fillParametersGrid(BpmnOdgProcessEngine.getInstance());
                window.close();
            });
        });

    }

    private void fillCaptionToParameter() {
        for (Division division : process.getTemplate().getDivisions()) {
            // For division 5 named "X", both "division_complete_5" and "division_active_5" map to
            // "5:X", and point 7 named "Y" under it maps "parameter_7" to "X->Y".
            captionToParameterId.put("division_complete_" + division.getId(), "" + division.getId() + ":" + division.getName());
            captionToParameterId.put("division_active_" + division.getId(), "" + division.getId() + ":" + division.getName());
            for (Point point : division.getPoints()) {
                captionToParameterId.put("parameter_" + point.getId(), division.getName() + "->" + point.getName());
            }
        }
    }

    private void initData() {
        BpmnOdgProcessEngine bpmnInstance = BpmnOdgProcessEngine.getInstance();
        tasks.setColumns("executionId", "name", "assignee");
        List<Task> currentTasks = bpmnInstance.getCurrentTasks(process);
        // A null list is taken to mean no BPMN run exists, so the parameters grid is not filled in
        // that case.
        if(currentTasks != null) {
            // An empty list cannot infer the bean type, so the type is given for it.
            tasks.setContainerDataSource(currentTasks.isEmpty()
                    ? new HibernateBeanItemContainer<Task>(Task.class)
                    : new HibernateBeanItemContainer<Task>(currentTasks));
            fillParametersGrid(bpmnInstance);
        } else {
            tasks.setContainerDataSource(new HibernateBeanItemContainer<Task>(Task.class));
            Notification.show("Вероятно для процесса не запущен BPMN", Notification.Type.WARNING_MESSAGE);
        }
    }

    private void fillParametersGrid(BpmnOdgProcessEngine bpmnInstance) {
        ArrayList<ParameterContainer> parameterContainers = new ArrayList<>();
        Map<String, Object> parameters = bpmnInstance.getParameters(process);
        for (String parameterId : parameters.keySet()) {
            // Values are turned into text by concatenation, so a null value shows as "null".
            parameterContainers.add(new ParameterContainer(parameterId, "" + parameters.get(parameterId)));
        }

        HibernateBeanItemContainer<ParameterContainer> container = new HibernateBeanItemContainer<>(ParameterContainer.class, parameterContainers);
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        generatedPropertyContainer.addGeneratedProperty("humanNames", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                // The cast expects the container to use each bean itself as its item id.
                ParameterContainer parameterContainer = (ParameterContainer) itemId;
                return captionToParameterId.get(parameterContainer.name);
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        this.parameters.setContainerDataSource(generatedPropertyContainer);
    }

    /**
     * Holds one name and value pair, and its getters expose name and value as grid columns.
     */
    public static class ParameterContainer {
        public final String name;
        public final String value;

        public ParameterContainer(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
