/*
 * Builds a panel for picking a division group that carries a given tag. On construction it loads
 * every group from the division group management service whose tags contain the tag name. If none
 * match, it shows a GroupedPointSelectorLine; otherwise it shows either a combo box of the matches
 * or a five-column grid of ButtonWrapper buttons sorted by caption. Each button keeps its
 * DivGroup, callers read the buttons through getButtonWrappers, and they mark the chosen one with
 * setStyleForClickedButton.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class GroupPicker extends VerticalLayout {

	/**
	 * Created in both constructors but added to the layout only when no group has the tag; the
	 * getter returns it either way.
	 */
	GroupedPointSelectorLine groupedPointSelectorLine;
    private final List<DivGroup> divGroups = new ArrayList<>();
    /**
     * Not final because sortButtonWrappers swaps in a new sorted list, so a reference taken
     * earlier from getButtonWrappers keeps the old order.
     */
    private List<ButtonWrapper> buttonWrappers = new ArrayList<>();
    private final GridLayout gridLayout = new GridLayout();

    public final ComboBox divGroupGroupBox = new ComboBox();

    private Boolean mobileView = false;

    public GroupPicker(DivGroupTagsEnum divGroupTags) {
        addComponent(new Label("Выберите группу нажав на соответствующую кнопку"));

        addComponent(gridLayout);
        groupedPointSelectorLine = new GroupedPointSelectorLine("Выберите группу",
				GroupedPointSelectorLine.SelectorType.DIV_GROUP);

        // The check also refills divGroups as a side effect, and both branches below read that
        // list.
        if (noOneGroupInRepositoryHasTag(divGroupTags.name())) {
				addComponent(groupedPointSelectorLine);
        } else {
            // The field still holds its default false while this constructor runs, so this
            // constructor takes the button grid branch.
            if (mobileView) {
                divGroupGroupBox.addItems(divGroups);

                Label label = new Label("Доступные группы");
                HorizontalLayout c = new HorizontalLayout(label, divGroupGroupBox);
                c.setSpacing(true);
                addComponent(c);
            } else {
                // Order matters: buttons are built from divGroups, then sorted, then laid out, so
                // the grid shows them alphabetically by group name.
                fillListOfButtons();
                sortButtonWrappers();
                addButtonsFromListToGridLayout();
            }
        }

    }

    /**
     * Works like the other constructor but adds no instruction label, and the layout choice comes
     * from this parameter, which is not stored in the field.
     */
    public GroupPicker(DivGroupTagsEnum divGroupTags, Boolean mobileView) {
        addComponent(gridLayout);
        groupedPointSelectorLine = new GroupedPointSelectorLine("Выберите группу",
				GroupedPointSelectorLine.SelectorType.DIV_GROUP);

        if (noOneGroupInRepositoryHasTag(divGroupTags.name())) {
				addComponent(groupedPointSelectorLine);
        } else {
            if (mobileView) {
                divGroupGroupBox.addItems(divGroups);

                Label label = new Label("Доступные группы");
                HorizontalLayout c = new HorizontalLayout(label, divGroupGroupBox);
                c.setSpacing(true);
                addComponent(c);
            } else {
                fillListOfButtons();
                sortButtonWrappers();
                addButtonsFromListToGridLayout();
            }
        }
    }

    public void setStyleForClickedButton(ButtonWrapper clickedButton) {
        // Clears the highlight from every tracked button, then setStyleName replaces all custom
        // styles of the clicked one with friendly, so at most one listed button stays highlighted.
        for (ButtonWrapper button : buttonWrappers) { button.removeStyleName("friendly"); }
        clickedButton.setStyleName("friendly");
    }

    private void addButtonsFromListToGridLayout() {
        gridLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        gridLayout.setSpacing(true);
        // Removing first stops a repeated call from adding the buttons twice; with five columns
        // the grid fills row by row, so twelve groups give rows of 5, 5 and 2.
        gridLayout.removeAllComponents();
        gridLayout.setColumns(5);
        for (ButtonWrapper wrapper : buttonWrappers) { gridLayout.addComponent(wrapper); }
    }

    private void fillListOfButtons() {
        buttonWrappers.clear();
        for (DivGroup divGroup : divGroups) {
            ButtonWrapper e = new ButtonWrapper(divGroup);
            e.setCaption(divGroup.getName());
            e.setSizeFull();
            buttonWrappers.add(e);
        }
    }

    private void sortButtonWrappers() {
        buttonWrappers = buttonWrappers.stream()
                .sorted(Comparator.comparing(Component::getCaption))
                .collect(Collectors.toList());
    }

    public GroupedPointSelectorLine getGroupedPointSelectorLine() {
        return groupedPointSelectorLine;
    }

    /**
     * Despite the query-like name, this replaces the contents of divGroups before reporting
     * whether the list came out empty.
     */
    public Boolean noOneGroupInRepositoryHasTag(String tag) {
        fillDivGroupList(tag);
        return divGroups.isEmpty();
    }

    private void fillDivGroupList(String tag) {
        divGroups.clear();
        // Groups with null tags are filtered out before contains is called on them.
        divGroups.addAll(DefaultService.getDivisionGroupManagementService().findAll().stream()
                .filter(n -> n.getTags() != null)
                .filter(n -> n.getTags().contains(tag))
                .collect(Collectors.toList()));
    }

    public List<ButtonWrapper> getButtonWrappers() {
        return buttonWrappers;
    }

    public void setMobileView(Boolean mobileView) {
        this.mobileView = mobileView;
    }

    public static class ButtonWrapper extends Button {
        private DivGroup divGroup;

        public ButtonWrapper() {}

        public ButtonWrapper(DivGroup divGroup) {
            this.divGroup = divGroup;
        }

        public DivGroup getDivGroup() {
            return divGroup;
        }

        public void setDivGroup(DivGroup divGroup) {
            this.divGroup = divGroup;
        }
    }

}
