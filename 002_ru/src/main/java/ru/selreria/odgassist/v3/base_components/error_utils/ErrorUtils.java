/*
 * Shows one notification that lists what is wrong with a set of form components. Each component
 * becomes its caption followed by the messages of its validators. The entries are joined with HTML
 * line breaks, so the notification renders HTML, and a delay of -1 keeps it on screen until the
 * user dismisses it.
 */
package ru.selreria.odgassist.v3.base_components.error_utils;

import com.vaadin.data.Validator;
import com.vaadin.data.validator.AbstractValidator;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.server.Page;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ErrorUtils {

    private final String delimiter = "<br>";

    public void showComponentsError(List<Component> components){

        // For example, fields "A" and "B", each with one NullValidator message "m", give "A:
        // <br>m<br>B: <br>m".
        String collect = components.stream().map(this::getValidatorErrorMessage).collect(Collectors.joining(delimiter));
        Notification notification = new Notification("Ошибка в заполнении следующих параметров",collect, Notification.Type.HUMANIZED_MESSAGE);
        notification.setDelayMsec(-1);
        notification.setHtmlContentAllowed(true);
        notification.show(Page.getCurrent());
    }

    private String getValidatorErrorMessage(Component component){

        // Each message is prefixed with <br>, so the caption and colon stand on a line of their
        // own.
        StringBuilder validatorErrorMessage = new StringBuilder(component.getCaption());
        validatorErrorMessage.append(": ");

        if(component instanceof TextField) {
            TextField textField = (TextField) component;
            Collection<Validator> validators = textField.getValidators();
            for (Validator validator : validators) {
                // Text fields report the message of any AbstractValidator; their other validators
                // go through processValidator.
                if(validator instanceof AbstractValidator){
                    String errorMessage = ((AbstractValidator) validator).getErrorMessage();
                    validatorErrorMessage.append(delimiter).append(errorMessage);
                }else{
                    processValidator(validatorErrorMessage, validator);
                }

            }
        }else if(component instanceof DateField) {
            DateField dateField = (DateField) component;
            Collection<Validator> validators = dateField.getValidators();
            for (Validator validator : validators) {
                // Date fields and combo boxes report only NullValidator messages, so a
                // DateCastValidator adds no text here.
                processValidator(validatorErrorMessage, validator);
            }
        }else if(component instanceof ComboBox){
            ComboBox comboBox = (ComboBox) component;
            Collection<Validator> validators = comboBox.getValidators();
            for (Validator validator : validators) {
                processValidator(validatorErrorMessage, validator);
            }
        }else if(component instanceof Grid){
            // A grid has no validators here, so its description text serves as the message.
            validatorErrorMessage.append(delimiter).append(component.getDescription());
        }

        return validatorErrorMessage.toString();
    }

    /**
     * Validators of any type other than NullValidator add nothing.
     */
    private void processValidator(StringBuilder validatorErrorMessage, Validator validator) {
        if(validator instanceof NullValidator){
            String errorMessage = ((NullValidator) validator).getErrorMessage();
            validatorErrorMessage.append(delimiter).append(errorMessage);
        }
    }
}
