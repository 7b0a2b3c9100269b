/*
 * Shows the root five-why elements of a division task side by side in one panel. If none are
 * stored, it first creates and saves a root element, together with a new container task for the
 * same division. Each root becomes a FiveWhyElementView that draws its own subtree. Validation
 * reads the roots again from the service, and a FiveWhyElementController judges whether the
 * analysis is complete.
 */
package ru.selreria.odgassist.v3.components.division_task_view.five_why;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.controller.FiveWhyElementController;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;

public class FiveWhyDivisionTask extends Panel implements DivisionTaskElement {
    private final DivisionTask divisionTask;
    private final VerticalLayout rootLayout = new VerticalLayout();
    private final HorizontalLayout elements = new HorizontalLayout();
    public FiveWhyDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
        // The id comes from the task id, so task 42 gives the panel the id
        // "five_why_element_id_42".
        setId(String.format("five_why_element_id_%d", divisionTask.getId()));
        // setUpLayout puts the elements row into rootLayout before addComponents fills that row
        // with element views.
        setUpLayout();
        addComponents();
    }

    private void addComponents() {
        // This local list hides the field of the same name, so the loop below has to write
        // this.elements to reach the layout.
        List<FiveWhyElement> elements = new ArrayList<>(DefaultService.getProcessManagementService()
                .findRootFiveWhyElements(divisionTask));
        if (elements == null || elements.isEmpty()){
            FiveWhyElement fiveWhyElement = new FiveWhyElement();
            fiveWhyElement.setParentDivisionTask(divisionTask);
            // Each root element gets its own container task of the same division, and the
            // container is saved before the element that points to it.
            DivisionTask container = new DivisionTask();
            container.setDivision(divisionTask.getDivision());
            DefaultService.getProcessManagementService().saveDivisionTask(container);
            fiveWhyElement.setContainer(container);
            DefaultService.getProcessManagementService().save(fiveWhyElement);
            elements.add(fiveWhyElement);
        }
        for(FiveWhyElement fiveWhyElement: elements)
            this.elements.addComponent(new FiveWhyElementView(fiveWhyElement));
    }

    private void setUpLayout() {
        this.setContent(rootLayout);
        rootLayout.addComponent(this.elements);
        this.setWidth("100%");
        rootLayout.setWidth("100%");
        elements.setWidth("100%");
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        return this;
    }

    @Override
    public boolean isValid(Runnable runnable) {
        // The roots are fetched again rather than taken from the views on screen, so completeness
        // follows the stored data.
        FiveWhyElementController fiveWhyElementController = new FiveWhyElementController(
                DefaultService.getProcessManagementService().findRootFiveWhyElements(divisionTask));
        boolean complete = fiveWhyElementController.complete();
        if (!complete)
            Notification.show("Вы не завершили анализ");
        return complete;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        // Editing is allowed only while the task can be run and is not yet complete.
        return divisionTask.getCanBeRun() && !divisionTask.isComplete();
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
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (Component element : elements)
            element.setEnabled(enabled);
    }
}
