/*
 * Shows a link to the Word 365 share page stored for the task's process. When no link is stored,
 * it shows a label with the template, process and task IDs instead. The record is looked up once
 * in the constructor and reused by getComponent. The element saves nothing, hides the save line
 * and always reports itself valid.
 */
package ru.selreria.odgassist.v3.components.division_task_view;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;

import org.springframework.context.ApplicationContext;

import ru.od.print_control.entity.Word365Hotseat;
import ru.od.print_control.repository.Word365HotseatRepository;
import ru.selreria.odgassist.model.process.DivisionTask;

public class LinkWord365 implements DivisionTaskElement {

    private final Word365Hotseat file;

    public LinkWord365(DivisionTask divisionTask, ApplicationContext applicationContext) {
        // Only the first record returned for the process is used. With none, file stays null and
        // getComponent falls back to the error label.
        file = applicationContext.getBean(Word365HotseatRepository.class).findByProcessInstance(divisionTask.getProcess()).stream().findFirst().orElse(null);
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        if (file != null && file.getShareLink() != null) {
            return new Link("Нажмите для перехода в Word 365", new ExternalResource(file.getShareLink()));
        }
        // The three %d placeholders are filled in order with the template ID, the process ID and
        // the task ID.
        return new Label(String.format("Возникла проблема при интеграции с word 365." +
                        "ID Шаблона процесса %d ID процесса %d ID задачи %d" +
                        "Сообщите администратору эти данные для решения проблемы. " +
                        " ", divisionTask.getProcess().getTemplate().getId(),
                divisionTask.getProcess().getId(), divisionTask.getId()));
    }

    @Override
    public boolean isValid(Runnable runnable) {
        return true;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // The link is enabled only while the task is not complete and is marked as runnable.
        return !divisionTask.isComplete() && divisionTask.getCanBeRun();
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    public void saveChanges() {

    }

    @Override
    public boolean showSaveLine() {
        return false;
    }

    @Override
    public void setSizeFull() {

    }
}
