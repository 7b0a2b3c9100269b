/*
 * Administers ProcessStarterSettings: a grid of all stored settings on the left and a
 * ProcessStarterViewEditor on the right. Selecting a row or pressing Add opens the editor on that
 * settings object or on a new one. As an Observer it reloads the grid from the view service
 * whenever update is called, and the editor is constructed with a reference to this panel.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ViewService;

public class ProcessStarterViewAdministration extends Panel implements Observer{
    private final Grid grid;
    private final ViewService viewService;

    public ProcessStarterViewAdministration(){
        viewService = DefaultService.getViewService();
        HorizontalLayout rootPanel = new HorizontalLayout();
        setContent(rootPanel);
        rootPanel.setMargin(true);
        rootPanel.setSpacing(true);

        VerticalLayout gridLayout = new VerticalLayout();
        gridLayout.setWidth("100%");
        rootPanel.addComponent(gridLayout);
        ProcessStarterViewEditor processStarterViewEditor = new ProcessStarterViewEditor(this);
        processStarterViewEditor.setWidth("100%");
        rootPanel.addComponent(processStarterViewEditor);

        grid = new Grid();
        // Only these four properties are shown, in this order, each with a caption set below.
        grid.setColumns("caption", "masterUserRole", "processTemplateToStart", "startDivision");
        grid.getColumn("caption").setHeaderCaption("Заголовок");
        grid.getColumn("masterUserRole").setHeaderCaption("Роль пользователя");
        grid.getColumn("processTemplateToStart").setHeaderCaption("Шаблон процесса");
        grid.getColumn("startDivision").setHeaderCaption("Элемент процесса при регистрации");
        gridLayout.addComponent(grid);
        // getSelectedRow returns null once the selection is cleared, and that null is handed to
        // the editor as it is.
        grid.addSelectionListener((SelectionEvent.SelectionListener&Serializable) selectionEvent ->
                processStarterViewEditor.edit((ProcessStarterSettings) grid.getSelectedRow()));

        Button addButton = new Button("Добавить");
        gridLayout.addComponent(new HorizontalLayout(addButton));
        gridLayout.setSpacing(true);
        addButton.addClickListener((Button.ClickListener&Serializable) clickEvent -> processStarterViewEditor.edit(new ProcessStarterSettings()));

        // Makes both direct children of the root, the grid column and the editor, full size; the
        // grid then expands to fill its column above the Add button.
        rootPanel.forEach(c ->c.setSizeFull());
        grid.setSizeFull();
        gridLayout.setExpandRatio(grid, 1f);
        updateGrid();
    }

    /**
     * Observer callback; the Observable and its argument are ignored and the whole list is fetched
     * again.
     */
    @Override
    public void update(Observable o, Object arg) {
        updateGrid();
    }

    /**
     * Builds a new container from all stored settings on each call instead of updating the
     * existing one.
     */
    private void updateGrid() {
        grid.setContainerDataSource(new BeanItemContainer<>(
                ProcessStarterSettings.class,
                DefaultService.getViewService().findAllProcessStarterSettings()));
    }
}
