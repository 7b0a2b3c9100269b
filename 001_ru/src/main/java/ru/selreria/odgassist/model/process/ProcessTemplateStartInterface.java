package ru.selreria.odgassist.model.process;

import com.vaadin.server.VaadinSession;

/**
 * Запуск нового экземпляра процесса по шаблону от имени пользователя сессии.
 */
@FunctionalInterface
public interface ProcessTemplateStartInterface {

    /**
     * This is the only abstract method, so a lambda can serve as the starter.
     */
    ProcessInstance getInstance(ProcessTemplate processTemplate, VaadinSession vaadinSession, String name);
}
