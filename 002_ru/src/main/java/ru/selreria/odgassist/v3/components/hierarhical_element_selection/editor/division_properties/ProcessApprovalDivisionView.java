/*
 * Specialises UserAssignedDivisionsView only by giving it the division and a fixed caption, so the
 * list behaviour comes from that superclass.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;

/**
 * Список элементов процесса, утверждающих новый шаблон.
 */
public class ProcessApprovalDivisionView extends UserAssignedDivisionsView {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(ProcessApprovalDivisionView.class);

    public ProcessApprovalDivisionView(Division division) {
        // The caption is passed as a literal string, not looked up in the messages bundle.
        super(division, "Элементы процесса утверждающих новый шаблон");
    }

}
