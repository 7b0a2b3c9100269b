/*
 * Gives a form that runs one external task against a process instance chosen by its numeric id.
 * The constructor only stores the task; the text field, the button and their row layout are
 * configured when the component is attached. A click reads the id, looks the instance up through
 * the process management service, hands it to the task and runs the task's execution routine. A
 * notification is shown when no instance has that id or when the task throws.
 */
package ru.selreria.odgassist.v3.view.administrator.external_task;

import com.vaadin.data.validator.NullValidator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

import ru.od.bpmn.task.OdgExternalTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

public class ExternalTaskLauncher extends VerticalLayout {

    private OdgExternalTask externalTask;

    private final Button launchButton = new Button("Запустить");
    private final TextField processInstanceIdTextField = new TextField("Введите id процесса:");

    private final HorizontalLayout components = new HorizontalLayout();

    public ExternalTaskLauncher(OdgExternalTask externalTask) {
        this.externalTask = externalTask;
    }

    @Override
    public void attach() {
        super.attach();
        // Widgets and the click listener are configured here rather than in the constructor, so
        // this setup runs each time the launcher is attached.
        init();
    }

    private void init() {
        components.addComponents(new Component[]{
                processInstanceIdTextField,
                launchButton
        });
        components.setSpacing(true);
        components.setWidth("100%");
        // Bottom alignment keeps the button level with the field's input box rather than with its
        // caption.
        components.setComponentAlignment(
                launchButton,
                Alignment.BOTTOM_CENTER
        );
        processInstanceIdTextField.setWidth("100%");
        processInstanceIdTextField.setId("processInstanceIdTextField");
        launchButton.setWidth("100%");
        launchButton.setId("launchButton");
        // With the second argument false, a null value fails validation; an empty string passes
        // the validator, so the click listener checks for it separately.
        processInstanceIdTextField.addValidator(
                new NullValidator(
                        "Введите id",
                        false
                )
        );
        launchButton.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    if (processInstanceIdTextField.isValid() &&
                            !processInstanceIdTextField.getValue().isEmpty()) {
                        // The field holds text, so the id is parsed here; input "42" gives the id
                        // 42.
                        final long id = Long.parseLong(processInstanceIdTextField.getValue());
                        final ProcessInstance processInstance =
                                DefaultService.getProcessManagementService().getById(id);
                        // If no instance has the id, the else branch shows the not-found text
                        // built by noProcessString.
                        if (processInstance != null) {
                            try {
                                // The found instance is set on the task before its routine runs;
                                // an exception from either call is caught below.
                                externalTask.setProcessInstance(processInstance);
                                externalTask.odgExecutionRoutine(null);
                            } catch (Exception exception) {
                                // The error body lists the exception's stack frames, one per line,
                                // joined with "<br>".
                                Notification.show("Ошибка выполнения",
                                        Arrays.stream(exception.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("<br>")),
                                        Notification.Type.ERROR_MESSAGE);
                            }
                        } else {
                            Notification.show(noProcessString(id));
                        }
                    }
                }
        );
        addComponent(components);
    }

    /**
     * Builds the not-found message; for id 7 it ends with "7 не найден.".
     */
    public String noProcessString(Long id) {
        return "Процесс с id " + id + " не найден.";
    }
}
