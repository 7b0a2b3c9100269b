/*
 * Draws one five-why element as a panel and recursively builds a view for each of its children in
 * a horizontal row, which forms a tree on screen. An element whose getLevel() is 1 has no result
 * grid and no remove button. Any other element shows its container's name and value columns in a
 * GridResultView. The add button asks for confirmation, then creates and saves a child with a
 * fresh container task. It then opens a modal window to fill in the answers and rebuilds the child
 * row when that window closes. The remove button asks for confirmation, marks the element and its
 * direct children as removed, saves, and redraws the view red and disabled.
 */
package ru.selreria.odgassist.v3.components.division_task_view.five_why;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.view.GridResultView;

public class FiveWhyElementView extends Panel {
    private final FiveWhyElement fiveWhyElement;
    private final Button addButton = new Button("", VaadinIcons.PLUS);
    private final VerticalLayout rootLayout = new VerticalLayout();
    private final HorizontalLayout childElements = new HorizontalLayout();
    private final GridResultView gridResultView;
    private final Button removeButton = new Button("", VaadinIcons.MINUS);
    /**
     * Set in attach() from the session; the constructor leaves it null.
     */
    private MasterUser masterUser;
    private HorizontalLayout horizontalLayout;

    public FiveWhyElementView(FiveWhyElement fiveWhyElement) {
        this.fiveWhyElement = fiveWhyElement;
        if(fiveWhyElement.getLevel() != 1) {
            gridResultView = new GridResultView(fiveWhyElement.getContainer());
            gridResultView.setHeaderVisible(false);
            gridResultView.setColumns("name", "value");
            gridResultView.setWidth("100%");
            // The grid gets one row per point of the division, at 36 pixels per row. For example,
            // 5 points give a height of 180 px. With no points the default height is kept.
            int pointsSize = fiveWhyElement.getParentDivisionTask().getDivision().getPoints().size();
            if (pointsSize > 0) {
                gridResultView.setHeightByRows(pointsSize);
                gridResultView.setHeight(36*pointsSize, Unit.PIXELS);
            }
        }
        else {
            gridResultView = null;
            removeButton.setVisible(false);
        }
        // The order matters. setHierarchy checks gridResultView, so that field must be assigned
        // first. addChildrens fills childElements, which setHierarchy has already placed.
        // setSizesAndMargines then walks every component that now exists, including the new child
        // views.
        setHierarchy();

        addChildrens();
        setSizesAndMargines();
        setListeners();
        // Runs last so that the button visibility and the disabling of children set by
        // setAsDeleted are not overwritten by the setup above.
        if(fiveWhyElement.isRemoved())
            setAsDeleted();
    }

    private void setListeners() {
        // The intersection cast makes the lambda serializable, because Vaadin may serialize
        // components along with the session.
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ConfirmWindow confirmWindow = new ConfirmWindow("Подтвердите добавление", (Button.ClickListener & Serializable) confirmed -> {
                FiveWhyElement fiveWhyElementChild = new FiveWhyElement();
                DivisionTask container = new DivisionTask();
                Division division = fiveWhyElement.getParentDivisionTask().getDivision();
                container.setDivision(division);
                DefaultService.getProcessManagementService().saveDivisionTask(container);
                fiveWhyElementChild.setParentDivisionTask(fiveWhyElement.getParentDivisionTask());
                fiveWhyElementChild.setContainer(container);
                // The child is linked to its parent, then saved before the parent is saved.
                fiveWhyElement.addChildren(fiveWhyElementChild);
                DefaultService.getProcessManagementService().save(fiveWhyElementChild);
                DefaultService.getProcessManagementService().save(fiveWhyElement);
                FillingViewForList fillingViewForList = new FillingViewForList(division.getPoints(), container,
                        new DatabaseExecutorInterface(container), true, true);
                VerticalLayout verticalLayout = new VerticalLayout(fillingViewForList);
                verticalLayout.setMargin(true);
                verticalLayout.setSpacing(true);
                Window answerSetUp = new Window("Настройка ответа", new Panel(verticalLayout));
                // getUI() gives the UI this panel is attached to, which is the case while its
                // button can be clicked.
                getUI().addWindow(answerSetUp);
                answerSetUp.setModal(true);
                // The child row is rebuilt only when the answer window closes, so the new child
                // view shows the answers already filled in.
                answerSetUp.addCloseListener((Window.CloseListener & Serializable) l -> {
                    addChildrens();
                });
            });
            getUI().addWindow(confirmWindow);
        });

        removeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Level 1 elements already hide the remove button. This check blocks removal of the
            // root in any case.
            if (fiveWhyElement.getLevel() == 1) {
                Notification.show("Невозможно удалить корневой элемент");
                return;
            }
            ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены, что хотите удалить? Данное действие необратимо", (Button.ClickListener & Serializable) confirmed -> {
                fiveWhyElement.setRemoved(true);
                // Only direct children are flagged here, and only this element is passed to save.
                fiveWhyElement.getChildrens().forEach(child -> child.setRemoved(true));
                DefaultService.getProcessManagementService().save(fiveWhyElement);
                // The children are rebuilt before this view is marked, so each child view picks up
                // its new removed flag.
                addChildrens();
                setAsDeleted();
            });
            getUI().addWindow(confirmWindow);
        });
    }

    private void setAsDeleted() {
        // setEnabled below is this class's override: it hides both buttons and disables the
        // children, while the panel itself stays enabled.
        addStyleName("backColorRed");
        setEnabled(false);
    }

    @Override
    public void attach() {
        // getSession() returns a session only once the component is attached, so the master user
        // is looked up here rather than in the constructor.
        super.attach();
        this.masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
    }

    private void addChildrens() {
        // The row is cleared first, so calling this again replaces the child views instead of
        // adding duplicates.
        childElements.removeAllComponents();
        for(FiveWhyElement whyElement: fiveWhyElement.getChildrens()) {
            // Each child view builds its own subtree in its constructor, so one call rebuilds
            // everything below this element.
            FiveWhyElementView childView = new FiveWhyElementView(whyElement);
            childElements.addComponent(childView);
            if(whyElement.isRemoved())
                childView.setAsDeleted();
        }
    }

    private void setHierarchy() {
        this.setContent(rootLayout);
        Label levelLabel = new Label(String.format("Уровень №%d", fiveWhyElement.getLevel()));
        horizontalLayout = new HorizontalLayout(addButton, removeButton, levelLabel);
        levelLabel.setWidth("100%");
        // An expand ratio of 1 gives the level label all the spare width, which keeps the two
        // buttons at their natural size.
        horizontalLayout.setExpandRatio(levelLabel, 1);
        Panel levelPanel = new Panel(this.horizontalLayout);
        levelPanel.setWidth("100%");
        rootLayout.setWidth("100%");
        rootLayout.addComponent(levelPanel);
        this.horizontalLayout.setMargin(true);
        this.horizontalLayout.setSpacing(true);
        if (gridResultView != null) {
            rootLayout.addComponent(gridResultView);
            rootLayout.setWidth("100%");
        }
        rootLayout.addComponent(childElements);
    }

    private void setSizesAndMargines() {
        this.setWidth("100%");
        rootLayout.setWidth("100%");
        rootLayout.setSpacing(true);
        // Only a top margin, which separates stacked levels without indenting them.
        rootLayout.setMargin(new MarginInfo(true, false, false, false));
        for (Component component : rootLayout)
            component.setWidth("100%");
        childElements.setWidth("100%");
        childElements.forEach(element -> element.setWidth("100%"));
        if (fiveWhyElement.isRemoved())
            this.setStyleName("backColorRed");
        // "friendly" and "danger" are Valo theme style names that give the two buttons their add
        // and remove colours.
        addButton.setStyleName("friendly");
        removeButton.setStyleName("danger");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Unlike Panel.setEnabled, this hides the buttons rather than greying them out, and it
        // passes the flag down through every child view. The grid is left as it is.
        addButton.setVisible(enabled);
        removeButton.setVisible(enabled);
        for (Component childElement : childElements)
            childElement.setEnabled(enabled);
    }
}
