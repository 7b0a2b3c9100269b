/*
 * Lets a user pick an EDUCATION-tagged group, load that group's test tasks (divisions) into one
 * grid, view the questions (points) of a chosen task in another grid, and add or edit them. A
 * group button reloads the group from the service, stores it and refills the task grid. A click on
 * a task row stores it as the selected division and refills the question grid. A click on a
 * question row stores the selected point. The three action buttons check the matching stored
 * selection and then open a modal window with an editor that receives this component, so the
 * editor can call back into its public fill methods.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.resource_view.GroupPicker;

/**
 * Builds an accordion-based editor for EDUCATION-tagged test tasks and their questions.
 */
public class TestCreator extends VerticalLayout {

    private GroupPicker divGroups;
    private DivGroup divGroup;
    private Grid divisionsGrid;
    private Grid pointsGrid;
    private Point selectedPoint;
    private Button createDivision;
    private Button createPoint;
    private Button editPoint;
    private Division selectedDivision;

    /**
     * The passed division may be null; init still tries to fill the question grid for it.
     */
    public TestCreator(Division selectedDivision) {
        this.selectedDivision = selectedDivision;
        init();
    }

    private void init() {
        // Creates the group picker, grids and buttons that the listeners below attach to, so it
        // must run first or those fields are still null.
        prepareLayouts();

        for (GroupPicker.ButtonWrapper button : divGroups.getButtonWrappers()) {
            // The intersection cast makes the lambda serializable, which Vaadin needs because it
            // may serialize the session together with its listeners.
            button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                divGroups.setStyleForClickedButton(button);
                // Fetches the group again by id through the service instead of reusing the object
                // held by the button.
                DivGroup divisionGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(button.getDivGroup().getId());
                pickUpGroup(divisionGroup);
            });
        }

        //Create actions for buttons
        createDivision.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Adding a task needs a group, which is only set by a click on a group button through
            // pickUpGroup.
            if (divGroup != null)
                addDivision();
            else
                Notification.show("Не выбрана группа");
        });
        createPoint.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The division comes either from the constructor or from the last click on a task row.
            if (selectedDivision != null)
                addPoint();
            else
                Notification.show("Не выбрано задание");
        });
        editPoint.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedPoint != null)
                editPoint();
            else
                Notification.show("Не выбрано задание");
        });
        // Only this listener sets selectedPoint, so editing requires a click on a question row
        // first.
        pointsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            selectedPoint = (Point) itemClickEvent.getItemId();
        });
        divisionsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // In a BeanItemContainer the item id is the bean itself, so the cast yields the
            // clicked Division.
            selectedDivision = (Division) itemClickEvent.getItemId();
            fillQuestionsBlock(selectedDivision);
        });

        // Initial fill; with a null division the lookup throws and fillQuestionsBlock swallows the
        // exception.
        fillQuestionsBlock(selectedDivision);
    }

    /**
     * Opens a centred modal window at 70 percent width, with an editor that gets this component,
     * the current division, the window and the point to change.
     */
    private void editPoint() {
        Window window = new Window("Редактирование вопроса");
        PointEditorForTestCreator editor = new PointEditorForTestCreator(this, selectedDivision, window, selectedPoint);
        editor.setMargin(true);
        window.setContent(editor);
        window.setModal(true);
        window.center();
        window.setWidth(70, Sizeable.Unit.PERCENTAGE);
        getUI().addWindow(window);
    }

    /**
     * Same window setup as editPoint, but the editor gets no point, so it starts a new question.
     */
    private void addPoint() {
        Window window = new Window("Добавление вопроса");
        PointEditorForTestCreator editor = new PointEditorForTestCreator(this, selectedDivision, window);
        editor.setMargin(true);
        window.setContent(editor);
        window.setModal(true);
        window.center();
        window.setWidth(70, Sizeable.Unit.PERCENTAGE);
        getUI().addWindow(window);
    }

    /**
     * The editor gets the current group rather than a division, and this window is neither centred
     * nor given a width.
     */
    private void addDivision() {
        Window window = new Window("Добавление тестового задания");
        DivisionEditorForTestsCreator editor = new DivisionEditorForTestsCreator(this, divGroup, window);
        editor.setMargin(true);
        window.setContent(editor);
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Builds the components; the accordion gets a single tab holding the question grid and its two
     * buttons.
     */
    private void prepareLayouts() {
        Accordion accordion = new Accordion();
        /////Группы
        divGroups = new GroupPicker(DivGroupTagsEnum.EDUCATION);
        /////Задания
        divisionsGrid = new Grid("Тестовые задания");
        createDivision = new Button("Добавить задание");
        VerticalLayout divisionsLayout = new VerticalLayout();
        divisionsLayout.setWidth("100%");
        divisionsLayout.addComponents(divisionsGrid, createDivision);
        setWidth100ToAllComponentsInLayout(divisionsLayout);
        /////Вопросы
        pointsGrid = new Grid("Вопросы");
        createPoint = new Button("Создать вопрос");
        editPoint = new Button("Изменить");
        HorizontalLayout addAndEditPointButtons = new HorizontalLayout();
        addAndEditPointButtons.setWidth("100%");
        addAndEditPointButtons.addComponents(createPoint, editPoint);
        setWidth100ToAllComponentsInLayout(addAndEditPointButtons);
        VerticalLayout pointsLayout = new VerticalLayout(pointsGrid, addAndEditPointButtons);
        setWidth100ToAllComponentsInLayout(pointsLayout);
        accordion.addTab(pointsLayout, "Если нужно, то дополните вопросы");
        addComponents(accordion);
        setWidth100ToAllComponentsInLayout(this);
    }

    /**
     * Turns on spacing and sets full width on each child present at call time, so it must be
     * called after the children are added.
     */
    private void setWidth100ToAllComponentsInLayout(AbstractOrderedLayout layout) {
        layout.setSpacing(true);
        for (int i = 0; i < layout.getComponentCount(); i++)
            layout.getComponent(i).setWidth("100%");
    }

    /**
     * Loads the division's points by division number and shows only the name and parameters bean
     * properties under Russian headers.
     */
    public void fillQuestionsBlock(Division division) {
        // Any failure, including a null division, leaves the grid with whatever data source it
        // already had.
        try {
            Set<Point> points = DefaultService.getPointManagementService().getPointByDivisionNumber(division.getDivisionNumber());
            pointsGrid.setContainerDataSource(new BeanItemContainer<>(Point.class, points));
            pointsGrid.setColumns("name", "parameters");
            pointsGrid.setColumnOrder("name", "parameters");
            pointsGrid.getColumn("name").setHeaderCaption("Вопрос");
            pointsGrid.getColumn("parameters").setHeaderCaption("Ответы");
        } catch (Exception e) {
            // задание может быть ещё не выбрано - таблица вопросов остаётся пустой
        }
    }

    public void pickUpGroup(DivGroup divisionGroup) {
        this.divGroup = divisionGroup;
        fillEducationGroups(divisionGroup);
    }

    /**
     * Loads every division and keeps those in the given group whose tags are non-null and contain
     * the EDUCATION enum name; the result replaces the task grid's data source.
     */
    public void fillEducationGroups(DivGroup divisionGroup) {
        List<Division> divisions = DefaultService.getDivisionManagementService().findAll().stream()
                .filter(division -> division.getDivGroup().equals(divisionGroup))
                .filter(division -> division.getTags() != null)
                .filter(division -> division.getTags().contains(DivGroupTagsEnum.EDUCATION.name()))
                .collect(Collectors.toList());
        BeanItemContainer<Division> divisionBeanItemContainer = new BeanItemContainer<>(Division.class, divisions);
        divisionsGrid.setContainerDataSource(divisionBeanItemContainer);
    }

    public Division getSelectedDivision() {
        return selectedDivision;
    }
}
