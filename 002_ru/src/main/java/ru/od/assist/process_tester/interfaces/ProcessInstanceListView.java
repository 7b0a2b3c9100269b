/*
 * Creates the Vaadin component that shows process instances for the given trial properties.
 */
package ru.od.assist.process_tester.interfaces;

import com.vaadin.ui.Component;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;

public interface ProcessInstanceListView {
    Component generateProcessInstanceView(ProcessTemplateTrialProperties processTemplateTrialProperties);
}
