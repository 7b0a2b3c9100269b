package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A single method, so a lambda or method reference can serve as the listener.
 */
public interface ProcessInstancePickListener {
    /**
     * Receives the process instance the user picked.
     */
    void processInstancePick(ProcessInstance processInstance);
}
