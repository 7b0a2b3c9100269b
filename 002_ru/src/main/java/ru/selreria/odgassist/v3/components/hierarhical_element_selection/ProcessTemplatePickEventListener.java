package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Called by the selector line on every template pick, whatever kind the line selects.
 */
public interface ProcessTemplatePickEventListener {
    /**
     * Receives the process template the user picked.
     */
    void processTemplatePick(ProcessTemplate processTemplate);
}
