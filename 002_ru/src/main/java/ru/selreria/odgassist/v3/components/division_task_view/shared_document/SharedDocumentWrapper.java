/*
 * Spring prototype bean that puts a new shared-document component, bound to the configured host
 * address, on each division task. Enabling is tied to the task being runnable and not complete. No
 * validation or saving is done here.
 */
package ru.selreria.odgassist.v3.components.division_task_view.shared_document;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import ru.od.deviation_control.services.odg_components.SharedDocDivisionTaskWrapper;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;

@Component
@Scope("prototype")
public class SharedDocumentWrapper implements DivisionTaskElement {

    /**
     * Replaced on every getComponent call, so setSizeFull acts on the component built most
     * recently and needs getComponent to have run first.
     */
    private SharedDocDivisionTaskWrapper components;


    @Value("${ru.selreria.odgassist.v3.domain}")
    private String hostAddress;

    /**
     * Replaces the value taken from the property, for example when the bean is built outside
     * Spring.
     */
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    @Override
    public com.vaadin.ui.Component getComponent(DivisionTask divisionTask) {
        components = new SharedDocDivisionTaskWrapper(divisionTask, hostAddress);
        components.setEnabled(divisionTask.getCanBeRun() && !divisionTask.isComplete());
        return components;
    }

    @Override
    public boolean isValid(Runnable checkTask) {
        // Always passes, since this step has nothing to check.
        return true;
    }

    @Override
    public boolean isEnabled(DivisionTask task) {
        return task.getCanBeRun() && !task.isComplete();
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    public void saveChanges() {

    }
    @Override
    public boolean showSaveLine(){
        return false;
    }

    @Override
    public void setSizeFull() {
        components.setSizeFull();
    }
}
