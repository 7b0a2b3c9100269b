/*
 * Shows an ID text field and a search button that look up an element in a tree the caller
 * supplies. A click with valid, non-empty text parses the ID and tries it in turn as a process
 * template, a division and then a point, using the service layer. The first match is shown by
 * expanding its chain of division groups from the top down and then selecting it. The tree's items
 * are never added or removed here; they are only expanded and selected.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

public class TreeSearchComponent extends HorizontalLayout {

    /**
     * Owned by the caller, who fills it; this component only expands and selects items that are
     * already in it.
     */
    private Tree groupedPointPickUpTree;

    private final TextField idTextField = new TextField(I18nSupport.i18n_str("введите.id"));

    private final Button performSearchButton = new Button(I18nSupport.i18n_str("поиск"));

    public TreeSearchComponent(Tree groupedPointPickUpTree) {
        this.groupedPointPickUpTree = groupedPointPickUpTree;

        idTextField.setId("idTextField");

        performSearchButton.setId("performSearchButton");

        this.addComponent(idTextField);
        this.addComponent(performSearchButton);

        idTextField.setWidth("100%");
        performSearchButton.setWidth("100%");

        this.setComponentAlignment(performSearchButton, Alignment.BOTTOM_RIGHT);
        this.setWidth("100%");

        // The pattern accepts an optional sign and an optional fractional part, so "-12", "+7" and
        // "3.5" all pass the check that runs before a search.
        idTextField.addValidator(new RegexpValidator("^[-+]?\\d+(\\.\\d+)?$",
                I18nSupport.i18n_str("должно.быть.положительное.число")));

        performSearchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The search runs only when the text matches the pattern and is non-empty; otherwise
            // the click does nothing and shows no message.
            if (idTextField.isValid() && !idTextField.isEmpty()) {
                selectElementInTree();
            }
        });
    }

    /**
     * Maps the value to a division group: a division gives its own group, a group is used as is, a
     * point gives its division's group, and a template gives the group the process service
     * returns. Any other value, or a null group, leaves the tree untouched. For a chain A > B > C
     * that starts at C, the list becomes [A, B, C], so each ancestor is expanded before its child.
     */
    private void expandElement(Object value) {
        DivGroup result;
        if (value instanceof Division) {
            result = ((Division) value).getDivGroup();
        } else if (value instanceof DivGroup) {
            result = ((DivGroup) value);
        } else if (value instanceof Point) {
            result = ((Point) value).getDivision().getDivGroup();
        } else if (value instanceof ProcessTemplate) {
            result = DefaultService.getProcessManagementService().getProcessTemplateDivGroup((ProcessTemplate) value);
        } else {
            result = null;
        }

        if (result != null) {
            List<DivGroup> extendList = new ArrayList<>();
            // Ends when getParentDivGroup returns null, which means the top group has been
            // reached.
            while (result != null) {
                extendList.add(0, result);
                result = DefaultService.getDivisionGroupManagementService().getParentDivGroup(result);
                groupedPointPickUpTree.expandItem(result);
            }

            for (DivGroup group : extendList) {
                groupedPointPickUpTree.expandItem(group);
            }
            groupedPointPickUpTree.select(value);
        }
    }

    /**
     * The order of the lookups decides which entity wins: an ID that exists as both a template and
     * a division resolves to the template.
     */
    private void selectElementInTree() {
        String value = idTextField.getValue();
        long id = Long.parseLong(value);

        ProcessTemplate processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(id);
        if (processTemplate != null) {
            expandElement(processTemplate);
            groupedPointPickUpTree.select(processTemplate);
        } else {
            Division division = DefaultService.getDivisionManagementService().getDivisionById(id);
            if (division != null) {
                expandElement(division);
                groupedPointPickUpTree.select(division);
            } else {
                Point point = DefaultService.getPointManagementService().getPointById(id);
                if (point != null) {
                    expandElement(point);
                    // A point sits under its division, which expandElement does not open, so the
                    // division is expanded here before the point is selected.
                    groupedPointPickUpTree.expandItem(point.getDivision());
                    groupedPointPickUpTree.select(point);
                } else {
                    // Reached only when no template, division or point has this ID.
                    Notification.show("Элемент с таким value не найден");
                }
            }
        }
    }

    @Override
    public void attach() {
        super.attach();
    }
}
