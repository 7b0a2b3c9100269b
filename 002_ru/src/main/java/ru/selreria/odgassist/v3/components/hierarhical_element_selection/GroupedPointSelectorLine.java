/*
 * Shows one chosen tree element as text beside a search button, and on each click builds a new
 * GroupedPointPickUpTree in a modal window. The tree reports picks of every kind back to this line
 * through method references. picked accepts a pick only when its kind matches the selector type,
 * or when it is a point and the type is RESULT. It then fills the text and closes the window,
 * unless multi-select is on, in which case the confirm button takes the checked items. Expanded
 * groups and the element to select are kept on this line, so each new tree can be reopened in the
 * same state.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;

/**
 * A line with the name of the selected element and a button that opens a {@link GroupedPointPickUpTree}
 * in a window. The element kind that is selected is set by the {@link SelectorType}; picks of other kinds
 * are still passed to their listeners.
 */
public class GroupedPointSelectorLine extends CustomComponent {

    /**
     * The kind of element this line accepts; RESULT also accepts points, as checked in picked.
     */
    public enum SelectorType {
        DIV_GROUP,
        DIVISION,
        POINT,
        PROCESS_TEMPLATE,
        PROCESS_INSTANCE,
        RESOURCE_TYPE,
        RESULT
    }

    private final TextField pointNameView = new TextField();
    private final Button selectButton = new Button("Выбрать", VaadinIcons.SEARCH);
    private final HorizontalLayout rootLayout = new HorizontalLayout(pointNameView, selectButton);

    /**
     * Read on each openPickWindow, so setSelectorType and setMultiSelect take effect the next time
     * the window opens.
     */
    private SelectorType selectorType;
    private boolean multiSelect;
    private DivGroup rootGroup;

    /**
     * The last element of each kind is stored even when it is not of the accepted kind, because
     * the pick methods set these fields before picked filters.
     */
    private DivGroup divGroup;
    private Division division;
    private Point point;
    private ProcessTemplate processTemplate;
    private ProcessInstance processInstance;
    private ResourceType resourceType;
    /**
     * The current selection in pick order: one element in single mode, or the checked items after
     * confirming in multi-select mode.
     */
    private final Set<Object> values = new LinkedHashSet<>();
    /**
     * The element to highlight when the tree opens; it is set by accepted picks and by
     * selectObject.
     */
    private Object objectToSelect;

    /**
     * Keyed by group id, so expanding the same group twice stores it once; the linked map keeps
     * the order in which groups were opened.
     */
    private final Map<Long, DivGroup> expandedGroups = new LinkedHashMap<>();

    /**
     * There is no list for process instances, so instance picks reach no outside listener.
     */
    private final List<GroupPickEventListener> groupPickEventListeners = new ArrayList<>();
    private final List<DivisionPickEventListener> divisionPickEventListeners = new ArrayList<>();
    private final List<PointPickEventListener> pointPickEventListeners = new ArrayList<>();
    private final List<ProcessTemplatePickEventListener> processTemplatePickEventListeners = new ArrayList<>();
    private final List<ResourceTypePickListener> resourceTypePickListeners = new ArrayList<>();

    /**
     * Replaced on each open; tree stays set after the window closes, which lets selectObject reach
     * it.
     */
    private Window pickWindow;
    private GroupedPointPickUpTree tree;

    public GroupedPointSelectorLine() {
        this(null, SelectorType.POINT);
    }

    public GroupedPointSelectorLine(SelectorType selectorType) {
        this(null, selectorType);
    }

    public GroupedPointSelectorLine(String caption) {
        this(caption, SelectorType.POINT);
    }

    public GroupedPointSelectorLine(String caption, SelectorType selectorType) {
        this.selectorType = selectorType;
        setCaption(caption);
        rootLayout.setWidth("100%");
        rootLayout.setSpacing(true);
        pointNameView.setWidth("100%");
        rootLayout.setExpandRatio(pointNameView, 1.0f);
        setCompositionRoot(rootLayout);
        setWidth("100%");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component.
        selectButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> openPickWindow());
    }

    private void openPickWindow() {
        // A new tree each time, so its content is reloaded and listeners are registered only on
        // this instance.
        tree = new GroupedPointPickUpTree(selectorType);
        tree.setRootGroup(rootGroup);
        tree.setGroupedPointSelectorLine(this);
        tree.setMultiSelectMode(multiSelect);
        // Filled before expanding and selecting, since both need the items to be present.
        tree.fillFromDatabase();
        // Process instances are loaded lazily, under a template node, when that node is first
        // expanded.
        if (selectorType == SelectorType.PROCESS_INSTANCE) {
            tree.addExpandListener((Tree.ExpandListener & Serializable) expandEvent -> {
                if (expandEvent.getItemId() instanceof ProcessTemplate) {
                    addProcessInstances((ProcessTemplate) expandEvent.getItemId());
                }
            });
        }
        tree.addGroupPickListener(this::groupPicked);
        tree.addDivisionPickListener(this::divisionPicked);
        tree.addPointPickListener(this::pointPicked);
        tree.addProcessTemplatePickListener(this::processTemplatePicked);
        tree.addProcessInstancePickListener(this::processInstancePicked);
        tree.addResourceTypePickListener(this::resourceTypePicked);

        restoreExpandedGroups();
        // The element may be absent, for example when it lies outside the root group, so it is
        // checked before selecting.
        if (objectToSelect != null && tree.containsId(objectToSelect)) {
            tree.selectElement(objectToSelect);
        }

        VerticalLayout content = new VerticalLayout(tree);
        content.setMargin(true);
        content.setSpacing(true);
        // The confirm button appears only in multi-select mode; a single pick closes the window
        // itself.
        if (multiSelect) {
            Button confirm = new Button("Выбрать отмеченные", FontAwesome.CHECK);
            confirm.addClickListener((Button.ClickListener & Serializable) clickEvent -> takeMultiSelection());
            content.addComponent(confirm);
        }
        String caption = getCaption() == null || getCaption().isEmpty() ? "Выбор элемента" : getCaption();
        pickWindow = new Window(caption, new Panel(content));
        pickWindow.setWidth("40%");
        pickWindow.setHeight("70%");
        pickWindow.setModal(true);
        pickWindow.center();
        // The line must be attached to a UI, because getUI returns null otherwise.
        getUI().addWindow(pickWindow);
    }

    private void restoreExpandedGroups() {
        // A copy of the values is walked, because expanding an item may report back through
        // elementExpanded and change the map.
        for (DivGroup group : new ArrayList<>(expandedGroups.values())) {
            Object itemId = findItem(group);
            if (itemId != null) {
                tree.expandItem(itemId);
            }
        }
    }

    /**
     * Linear search by equals that returns the tree's own item id, so a group equal to a stored
     * one is found even when it is a different instance.
     */
    private Object findItem(Object element) {
        if (element == null) return null;
        for (Object itemId : tree.getItemIds()) {
            if (itemId.equals(element)) {
                return itemId;
            }
        }
        return null;
    }

    private void addProcessInstances(ProcessTemplate template) {
        // An already filled template is skipped, so expanding it again adds no duplicates.
        if (tree.hasChildren(template)) {
            return;
        }
        // Sorted by start date, oldest first, with missing dates last: dates 5, null, 3 give 3, 5,
        // null.
        DefaultService.getProcessManagementService().getCreatedProcessInstances(template).stream()
                .sorted(Comparator.comparing(ProcessInstance::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(instance -> {
                    tree.addItem(instance);
                    tree.setParent(instance, template);
                    tree.setItemIcon(instance, VaadinIcons.FILE_PROCESS);
                    tree.setChildrenAllowed(instance, false);
                });
    }

    /**
     * A multi-select tree's value is a collection, and a single-select value is one object; both
     * go into values.
     */
    private void takeMultiSelection() {
        Object value = tree.getValue();
        values.clear();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null) {
            values.add(value);
        }
        // If nothing is checked, values stay empty and the window stays open.
        if (values.isEmpty()) {
            Notification.show("Отметьте элементы для выбора");
            return;
        }
        // Items are joined into one line, for example "A; B".
        pointNameView.setValue(values.stream().map(String::valueOf).collect(Collectors.joining("; ")));
        pickWindow.close();
    }

    private void picked(Object element, SelectorType elementType) {
        // For example, a DIVISION selector ignores a picked point, while a RESULT selector accepts
        // it.
        if (selectorType != elementType && !(selectorType == SelectorType.RESULT && elementType == SelectorType.POINT)) {
            return;
        }
        objectToSelect = element;
        // In multi-select mode a pick only marks objectToSelect; values come from the confirm
        // button.
        if (multiSelect) {
            return;
        }
        values.clear();
        values.add(element);
        pointNameView.setValue(String.valueOf(element));
        // pickWindow is null until the first window is built.
        if (pickWindow != null) {
            pickWindow.close();
        }
    }

    private void groupPicked(DivGroup group) {
        // The field is set and listeners are told even when picked rejects the kind.
        this.divGroup = group;
        picked(group, SelectorType.DIV_GROUP);
        groupPickEventListeners.forEach(listener -> listener.groupPicked(group));
    }

    private void divisionPicked(Division division) {
        this.division = division;
        picked(division, SelectorType.DIVISION);
        divisionPickEventListeners.forEach(listener -> listener.divisionPick(division));
    }

    private void pointPicked(Point point) {
        this.point = point;
        picked(point, SelectorType.POINT);
        pointPickEventListeners.forEach(listener -> listener.pointPick(point));
    }

    private void processTemplatePicked(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
        picked(processTemplate, SelectorType.PROCESS_TEMPLATE);
        processTemplatePickEventListeners.forEach(listener -> listener.processTemplatePick(processTemplate));
    }

    private void processInstancePicked(ProcessInstance processInstance) {
        this.processInstance = processInstance;
        picked(processInstance, SelectorType.PROCESS_INSTANCE);
    }

    private void resourceTypePicked(ResourceType resourceType) {
        this.resourceType = resourceType;
        picked(resourceType, SelectorType.RESOURCE_TYPE);
        resourceTypePickListeners.forEach(listener -> listener.resourceTypePick(resourceType));
    }

    /**
     * Remembers an expanded group, so that the tree opens with it expanded next time.
     */
    public void elementExpanded(DivGroup group) {
        // A group with the same id replaces the earlier entry.
        expandedGroups.put(group.getId(), group);
    }

    public void elementCollapsed(DivGroup group) {
        expandedGroups.remove(group.getId());
    }

    /**
     * Marks the element to be selected in the tree when it is opened; null clears the mark.
     */
    public void selectObject(Object element) {
        this.objectToSelect = element;
        // If a tree has been built, it is updated now as well, even if its window has been closed.
        if (tree != null && element != null && tree.containsId(element)) {
            tree.selectElement(element);
        }
    }

    /**
     * Used by the setters: it replaces values with just this element, or clears the text on null,
     * without touching objectToSelect or calling listeners.
     */
    private void show(Object element) {
        values.clear();
        if (element != null) {
            values.add(element);
            pointNameView.setValue(String.valueOf(element));
        } else {
            pointNameView.clear();
        }
    }

    public TextField getPointNameView() {
        return pointNameView;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    /**
     * Shown in the text regardless of the selector type.
     */
    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
        show(divGroup);
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
        show(division);
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
        show(point);
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
        show(processTemplate);
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Returns a copy, so callers cannot change the stored selection.
     */
    public Set<Object> getValues() {
        return new LinkedHashSet<>(values);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setRootGroup(DivGroup rootGroup) {
        this.rootGroup = rootGroup;
    }

    public SelectorType getSelectorType() {
        return selectorType;
    }

    public void setSelectorType(SelectorType selectorType) {
        this.selectorType = selectorType;
    }

    /**
     * Group listeners are called on every group pick, whether or not groups are the accepted kind.
     */
    public void addGroupPickListener(GroupPickEventListener listener) {
        groupPickEventListeners.add(listener);
    }

    public void addDivisionPickListener(DivisionPickEventListener listener) {
        divisionPickEventListeners.add(listener);
    }

    public void addPointPickListener(PointPickEventListener listener) {
        pointPickEventListeners.add(listener);
    }

    public void addProcessTemplatePickListener(ProcessTemplatePickEventListener listener) {
        processTemplatePickEventListeners.add(listener);
    }

    public void addResourceTypePickListener(ResourceTypePickListener listener) {
        resourceTypePickListeners.add(listener);
    }
}
