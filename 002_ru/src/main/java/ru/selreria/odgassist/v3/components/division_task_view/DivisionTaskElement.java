package ru.selreria.odgassist.v3.components.division_task_view;

import com.vaadin.ui.Component;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * Contract for one kind of task body shown inside a DivisionTaskWrapper; the factory picks the
 * implementation by the division type.
 */
public interface DivisionTaskElement {

    Component getComponent(DivisionTask divisionTask);

    /**
     * Defaults to false, so an implementation that does not override this reports itself as not
     * valid.
     */
    default boolean isValid(Runnable runnable) {return false;}

    // метод защиты компоненты от изменения данных в ОД
    boolean isEnabled(DivisionTask divisionTask);

    // нужно ли делать транзакцию
    boolean isTransient();

    //сохранить данные в бд
    void saveChanges();

    // нужно ли показывать кнопку сохранения
    boolean showSaveLine();

    // выставляет размер компоненты во всю ширину
    void setSizeFull();
}
