/*
 * Modal window where the signed-in master user changes their password. The change button's
 * listener checks the current password, then the matching confirmation, then the pattern. It stops
 * at the first failure with a notification, so nothing is modified unless all three pass. On
 * success it stores the trimmed password, sets an MD5 hash on the linked print-control user and
 * clears the forced-change flag.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.data.Property;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.springframework.util.DigestUtils;

import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

public class PasswordChangeWindow extends Window {

    private final PasswordField oldPassword = new PasswordField("Текущий пароль");
    private final PasswordField newPassword = new PasswordField("Новый пароль");
    private final PasswordField confirmNewPassword = new PasswordField("Повторите новый пароль");
    private final Button change = new Button("Изменить");
    private final VerticalLayout content = new VerticalLayout(new Component[]{oldPassword, newPassword, confirmNewPassword, change});
    private final Panel rootPanel = new Panel(content);
    /**
     * Regular expression the new password must match as a whole, and the warning shown when it
     * does not.
     */
    private String pattern;
    private String patternErrorMessage;

    public PasswordChangeWindow(String pattern, String patternErrorMessage) {
        super("Окно смены пароля");
        setId("password_change_window");
        this.pattern = pattern;
        this.patternErrorMessage = patternErrorMessage;
        setContent(rootPanel);
        oldPassword.setId("oldPassword");
        newPassword.setId("newPassword");
        confirmNewPassword.setId("confirmNewPassword");
        change.setId("changePswdBtn");
        rootPanel.setSizeFull();
        content.setMargin(true);
        content.setSpacing(true);
        // The window takes a fifth of the browser width and half its height, and is centred and
        // modal.
        setWidth("20%");
        setHeight("50%");
        center();
        setModal(true);

        // Length validators are attached only when a field's value changes, not in the
        // constructor.
        newPassword.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            setValidatorForBtn(newPassword);
        });

        confirmNewPassword.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            setValidatorForBtn(confirmNewPassword);
        });

        change.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
            String oldPasswordValue = oldPassword.getValue();
            // The master user comes from the current Vaadin session, and the old password is
            // checked by its own checkPassword.
            if (!masterUser.checkPassword(oldPasswordValue)) {
                Notification.show("Текущий пароль введен некорректно", Notification.Type.ERROR_MESSAGE);
                return;
            }
            // The values are compared untrimmed: "secret1" and "secret1 " count as different.
            if (!newPassword.getValue().equals(confirmNewPassword.getValue())) {
                Notification.show("Новые введенные пароли не совпадают", Notification.Type.ERROR_MESSAGE);
                return;
            }
            if (!validate(newPassword.getValue())) {
                Notification.show(patternErrorMessage, Notification.Type.WARNING_MESSAGE);
                return;
            }
            // The value is trimmed only here, after all checks, and the same trimmed value feeds
            // both the stored password and the hash.
            String pass = newPassword.getValue().trim();
            masterUser.setPassword(pass);
            User printUser = DefaultService.getPrintControlService().findUserByMasterUser(masterUser);
            // Hex MD5 of the bytes in the platform default charset.
            String digest = DigestUtils.md5DigestAsHex(pass.getBytes());
            printUser.setPasswordHash(digest);
            // A successful change clears the forced-change flag before the save below persists it.
            if (masterUser.getForcePasswordChange()) {
                masterUser.setForcePasswordChange(false);
            }
            DefaultService.getMasterUserManagementService().save(masterUser);
            Notification.show("Успешно изменено");
            close();
        });
    }

    private void setValidatorForBtn(PasswordField passwordField) {
        passwordField.setMaxLength(250);
        // Lengths 5 to 249 pass and a null value is allowed; the field itself caps input at 250
        // characters.
        passwordField.addValidator(new StringLengthValidator("Значение должно быть меньше 250 знаков или больше 5", 5, 249, true));
    }

    private boolean validate(String password) {
        // String.matches needs the whole password to match: for example, the pattern \d+ accepts
        // 123 but rejects 12a.
        return (password.matches(pattern));
    }
}
