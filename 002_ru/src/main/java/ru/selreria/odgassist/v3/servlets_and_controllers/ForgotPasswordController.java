/*
 * Sends the current Vaadin UI to the ForgetPasswordView view when the request runs with a UI
 * bound; otherwise it does nothing.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import com.vaadin.ui.UI;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ForgotPasswordController {

    @RequestMapping("/forgotpassword")
    public void foo() {
        UI ui = UI.getCurrent();
        if (ui != null) {
            ui.getNavigator().navigateTo("ForgetPasswordView");
        }
    }
}
