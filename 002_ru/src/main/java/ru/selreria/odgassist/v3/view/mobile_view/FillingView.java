/*
 * Builds the task-filling screen for the task whose id another view stored in the session under
 * UIMobileView.currentTaskId. On entering, it loads the task through the process management
 * service and picks the content by the division's type. Ordinary tasks get an input component, and
 * the three formula types get a formula creation view. Any other type gets the open processes and
 * tasks component, with the task id handed over through the session.
 */
package ru.selreria.odgassist.v3.view.mobile_view;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

@SpringView(name = FillingView.NAME)
@UIScope
@SpringComponent
public class FillingView extends Panel implements View {

    /**
     * View name that UIMobileView navigates to after it stores the task id in the session.
     */
    public static final String NAME = "FVUI";

    private final ApplicationContext applicationContext;

    @Autowired
    public FillingView(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        setSizeFull();
        //взять taskId из сессии
        Long attribute = (Long) getUI().getSession().getAttribute(UIMobileView.currentTaskId);
        // Without a stored id nothing is loaded, and the panel keeps whatever content it already
        // had.
        if (attribute == null) {
            Notification.show("Ошибка доступа");
            return;
        }
        //Найти полную запись об отделении
        DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(attribute);
        //тип заданий, которые дальше будут отображены
        Division division = divisionTask.getDivision();
        // The type is read from the task's division, not from the task itself, so tasks of the
        // same division always get the same kind of screen.
        DivisionType divisionType = division.getDivisionType();

        //check fore formulas
        if (divisionType == DivisionType.ORDINARY) {
            //интерфейс только для простых заданий
            OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(divisionTask);
            ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);
            // An undefined height with full width lets the component grow downward inside the
            // panel while still fitting the screen width.
            ordinaryDivisionTaskComponent.setSizeUndefined();
            ordinaryDivisionTaskComponent.setWidth("100%");

            setContent(ordinaryDivisionTaskComponent);
            // This is called only after the component has become the panel's content.
            ordinaryDivisionTaskComponent.switchTopButtons();
        } else if (divisionType == DivisionType.FORMULA || divisionType == DivisionType.FORMULA_RS ||
                divisionType == DivisionType.FORMULA_WEIGHT) {
            //Если текущее задание формула, нужно то же открыть заново режим ввода передав формулу

            setContent(MyOpenProcessesAndTasksComponent.createFormulaCreationView(
                    divisionTask,
                    getUI(),
                    divisionTask,
                    GroupedPointPickUpTree.getMasterUser(getSession()),
                    applicationContext));
        } else {
            //Если текущее задание не простое, и не формула то в сессии выставляем на обратную перенаправляем
            //задание пользователя и возвращаемся обратно к нему
            MyOpenProcessesAndTasksComponent userAssignedDivisionTasks =
                    new MyOpenProcessesAndTasksComponent(
                            applicationContext,
                            applicationContext.getBean(MessageObtainer.class));

            //Устанавливаем в сессию флаг нужного таска
            getSession().setAttribute("predefined_division_task", divisionTask.getId());

            // The id stored just above under predefined_division_task is the key that
            // UIMobileView.attach checks. When it is set, attach moves the id to currentTaskId,
            // clears the key and navigates back to this view.
            setContent(userAssignedDivisionTasks);

            //Скрываем меню:
            userAssignedDivisionTasks.setSplitPositon(0);

        }


    }
}
