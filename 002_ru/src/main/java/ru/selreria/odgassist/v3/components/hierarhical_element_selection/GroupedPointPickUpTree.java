/*
 * Shows a lazily loaded Vaadin tree of division groups, divisions, points, process templates,
 * process instances and resource types, all read through the DefaultService services.
 * fillFromDatabase puts in the root groups and their divisions. Expanding a group, division or
 * process template then loads its children through the expand listener. Clicks are sent, by item
 * type, to the registered pick listeners. selectorType decides which kinds of child are added and
 * which can expand, while openType, rootGroup and showProcessTemplate must be set before
 * fillFromDatabase because they choose the roots and whether templates appear. masterUser is read
 * from the session on attach and drives the view-rights checks on expand, on click and when a
 * subgroup is added.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionGroupManagementService;
import ru.selreria.odgassist.v3.MainView;

/**
 * A Tree whose item ids are the model objects themselves, so every lookup, parent link and icon is
 * keyed by the entity instance.
 */
public class GroupedPointPickUpTree extends Tree {
        private static final Logger logger = LoggerFactory.getLogger(GroupedPointPickUpTree.class);

        /**
         * Re-reads the master user from the session each time the tree is attached. Before the
         * first attach masterUser is null, and the rights checks in actOnExpand and analyzeClick
         * are skipped while it is null.
         */
        @Override
        public void attach() {
                super.attach();
                masterUser = getMasterUser(getSession());
        }

        /**
         * Listener lists are plain ArrayLists, so listeners run in the order they were registered.
         * A listener registered twice is called twice.
         */
        private final List<PointPickEventListener> pointPickEventListeners = new ArrayList<>();

        public void addPointPickListener(PointPickEventListener pointPickEventListener) {
                this.pointPickEventListeners.add(pointPickEventListener);
        }

        /**
         * resourceTypePickListeners is declared further down, but field initializers run before
         * any constructor body, so the list already exists when this is called.
         */
        public void addResourceTypePickListener(ResourceTypePickListener resourceTypePickListener) {
                this.resourceTypePickListeners.add(resourceTypePickListener);
        }

        private final List<DivisionPickEventListener> divisionPickEventListeners = new ArrayList<>();

        public void addDivisionPickListener(DivisionPickEventListener divisionPickEventListener) {
                this.divisionPickEventListeners.add(divisionPickEventListener);
        }

        private final List<GroupPickEventListener> groupPickEventListeners = new ArrayList<>();

        public void addGroupPickListener(GroupPickEventListener groupPickEventListener) {
                this.groupPickEventListeners.add(groupPickEventListener);
        }

        private final List<ProcessTemplatePickEventListener> processTemplatePickListeners = new ArrayList<>();

        public void addProcessTemplatePickListener(ProcessTemplatePickEventListener processTemplate) {
                this.processTemplatePickListeners.add(processTemplate);
        }

        private final List<ProcessInstancePickListener> processInstancePickListeners = new ArrayList<>();

        public void addProcessInstancePickListener(ProcessInstancePickListener processInstancePickListener) {
                this.processInstancePickListeners.add(processInstancePickListener);
        }
        private final List<ResourceTypePickListener> resourceTypePickListeners = new ArrayList<>();

        /**
         * Optional companion line. It is told about group expand and collapse only when it has
         * been set.
         */
        private GroupedPointSelectorLine groupedPointSelectorLine = null;
        /**
         * Fixed by the constructor. Changing it later affects only items added after the change.
         */
        private GroupedPointSelectorLine.SelectorType selectorType = GroupedPointSelectorLine.SelectorType.POINT;
        private MasterUser masterUser;

        /**
         * The no-argument form builds the tree in POINT mode.
         */
        public GroupedPointPickUpTree() {
                this(GroupedPointSelectorLine.SelectorType.POINT);
        }

        /**
         * Finds the logged-in master user from the session attributes "user" and "user_id". The id
         * is preferred; when it is missing, the name is used and the id found is cached in the
         * session, so later calls look up by id. When no user is found, it logs the current stack,
         * logs the session out through MainView.makeLogout and returns null. A null session
         * returns null at once.
         */
        public static MasterUser getMasterUser(VaadinSession session) {
                if (session == null){
                        return null;
                }
                // String.valueOf turns a missing attribute into the text "null" rather than a null
                // reference, and that text is what the name lookup then receives.
                String   username = String.valueOf(session.getAttribute("user"));
                // The attribute must hold a Long, or this cast throws ClassCastException.
                Long     id = (Long) session.getAttribute("user_id");

                ArrayList<MasterUser> tempMasterUser = new ArrayList<>();
                if (id == null){
                        MasterUser masterUser      = DefaultService.getMasterUserManagementService().getMasterUser(username);
                        if (masterUser != null){
                                // The id is cached only after a successful lookup, so a failed
                                // name lookup is retried on the next call.
                                session.setAttribute("user_id", masterUser.getId());
                        }
                        tempMasterUser.add(masterUser);
                }else{
                tempMasterUser.add(DefaultService.getMasterUserManagementService().getMasterUser(id));
                }

                // tempMasterUser always holds exactly one element here, because both branches add
                // one, even a null. A failed lookup leaves that element null and takes this
                // logout branch.
                if (tempMasterUser.get(0) == null){
                        logger.error("No user where it should be");
                        logger.error("Stack is ");
                        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                                logger.error(stackTraceElement.toString());
                        }
                        MainView.makeLogout(session);
                        return null;
                }

                return tempMasterUser.get(0);
        }

        /**
         * Sets up the tree for the given mode and wires the expand, collapse and click listeners.
         * Each lambda is cast to an intersection with Serializable so the listener can be
         * serialized along with the component.
         */
        public GroupedPointPickUpTree(GroupedPointSelectorLine.SelectorType selectorType) {
                this.selectorType = selectorType;
                setSizeFull();

                addExpandListener((ExpandListener & Serializable) expandEvent -> actOnExpand(expandEvent));

                addCollapseListener((CollapseListener & Serializable) collapseEvent -> {
                        actOnCollapse(collapseEvent);
                });

                addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                        analyzeClick(itemClickEvent);
                });

                // This container property is not the visible caption. It only holds the per-type
                // sort key written by sortTreeItems.
                addContainerProperty("name", String.class,   null);
        }

        /**
         * Expands the item's parent first so the item is visible when selected. That expansion
         * goes through actOnExpand, which may load the parent's children.
         */
        public void selectElement(Object groupObject){
                expandItem(getParent(groupObject));
                setValue(groupObject);
        }

        /**
         * Only collapses of groups are passed on to the selector line; other item types are
         * ignored.
         */
        private void actOnCollapse(CollapseEvent collapseEvent) {
                Object item = collapseEvent.getItemId();
                if (item instanceof DivGroup){
                        if (groupedPointSelectorLine != null) groupedPointSelectorLine.elementCollapsed((DivGroup) item);
                }
        }

        /**
         * Loads children on demand. A group is fetched again by id, so its subgroups and divisions
         * come from current data rather than the possibly stale item object. It is refused with a
         * notice when a non-superuser may not view it. A division is fetched again, gets its
         * points and is selected, and a process template gets its instances.
         */
        private void actOnExpand(ExpandEvent expandEvent) {
                Object item = expandEvent.getItemId();
                if (item instanceof DivGroup){
                        DivisionGroupManagementService service = DefaultService.getDivisionGroupManagementService();
                        DivGroup divGroupParent = service.getDivGroupById(((DivGroup) item).getId());

                        if ((masterUser != null) && (!masterUser.isSuperUser()) && !divGroupParent.canView(masterUser)){
                                Notification.show("У вас нет прав для просмотра данной группы");
                                return;
                        }

                        // Subgroups (and templates, when enabled) are added before divisions. The
                        // selector line is told only after all children are in place.
                        addDivGroups(divGroupParent);

                        addDivisions(divGroupParent);
                        if (groupedPointSelectorLine != null) groupedPointSelectorLine.elementExpanded(divGroupParent);
                } else if (item instanceof Division){
                        Division divisionById = DefaultService.getDivisionManagementService().getDivisionById(((Division) item).getId());
                        addPoints(divisionById);
                        select(divisionById);
                } else if (item instanceof ProcessTemplate) addProcessInstances((ProcessTemplate) item);
        }

        /**
         * Fetches the instances created from the template and adds them as leaves under it, in
         * start-date order. Comparator.comparing throws NullPointerException if any instance has a
         * null start date.
         */
        private void addProcessInstances(ProcessTemplate item) {
                List<ProcessInstance> createdProcessInstances = DefaultService.getProcessManagementService().getCreatedProcessInstances(item);
                addItems(createdProcessInstances);
                createdProcessInstances.stream()
                        .sorted(Comparator.comparing(ProcessInstance::getStartDate))
                        .forEach(processInstance-> {
                                setParent(processInstance, item);
                                setChildrenAllowed(processInstance, false);
                        });
        }

        /**
         * Routes a click by the runtime type of the item id. Clicks with a null id are ignored.
         * Groups and divisions are also selected, and a group is expanded, but points, templates,
         * instances and resource types only notify their listeners.
         */
        private void analyzeClick(ItemClickEvent itemClickEvent) {



                Object clickedItem = itemClickEvent.getItemId();
                if (clickedItem == null) return;

                if (clickedItem instanceof DivGroup) {
                        // Listeners are told first. notifyDivGroupListeners runs its own rights
                        // test, so for a group the user may not view, both that method and the
                        // check below can show a notice before this branch returns without
                        // expanding.
                        notifyDivGroupListeners((DivGroup) clickedItem);
                        if ((masterUser != null) && (!masterUser.isSuperUser()) && !((DivGroup)clickedItem).canView(masterUser)){
                                Notification.show("У вас нет прав для просмотра данной группы");
                                return;
                        }
                        expandItem(clickedItem);
                        select(clickedItem);
                } else if (clickedItem instanceof Division) {
                        notifyDivisionListeners((Division) clickedItem);
                        select(clickedItem);
                }
                else if (clickedItem instanceof Point) {
                        notifyPointListeners((Point)clickedItem);
                }

                else if (clickedItem instanceof ProcessTemplate) {
                        notifyProcessTemplateListeners((ProcessTemplate)clickedItem);
                }
                else if (clickedItem instanceof ProcessInstance) {
                        notifyProcessInstanceListeners((ProcessInstance)clickedItem);
                }

                else if (clickedItem instanceof ResourceType) {
                        notifyResourceTypeListeners((ResourceType)clickedItem);
                }



        }

        private void notifyResourceTypeListeners(ResourceType clickedItem) {
                resourceTypePickListeners.forEach(resourceTypePickListener -> resourceTypePickListener.resourceTypePick(clickedItem));
        }

        private void notifyProcessInstanceListeners(ProcessInstance clickedItem) {
                processInstancePickListeners.forEach(processInstancePickListener -> processInstancePickListener.processInstancePick(clickedItem));
        }

        private void notifyProcessTemplateListeners(ProcessTemplate clickedItem) {
                processTemplatePickListeners.forEach(processTemplatePickEventListener -> processTemplatePickEventListener.processTemplatePick(clickedItem));
        }

        private void notifyPointListeners(Point clickedItem) {
                pointPickEventListeners.forEach(pointPickEventListener -> pointPickEventListener.pointPick(clickedItem));
        }

        private void notifyDivisionListeners(Division clickedItem) {
                divisionPickEventListeners.forEach(divisionPickEventListener -> divisionPickEventListener.divisionPick(clickedItem));
        }

        /**
         * The condition groups as (user present and superuser) or canView(masterUser), so canView
         * also receives null when no user is known. Worked cases: a superuser always notifies, an
         * ordinary user notifies only when canView is true, and anyone else gets a notice.
         */
        private void notifyDivGroupListeners(DivGroup clickedItem) {
                if ((masterUser != null) && (masterUser.isSuperUser()) || clickedItem.canView(masterUser))
                        groupPickEventListeners.forEach(groupPickEventListener -> groupPickEventListener.groupPicked((clickedItem)));
                else
                        Notification.show("Вы не можете просматривать данную группу");
        }

        /**
         * Chooses the root groups and adds them as top-level items. PRODUCTION_CARDS and
         * METHODOLOGY take the groups whose name matches a localized key, and any other open type,
         * or none, falls back to getDivGroupSet. Subgroups are not added here; they load when a
         * root is expanded, and only then are view rights checked.
         */
        public void fillFromDatabase() {
                Set<DivGroup> rootGroups = new HashSet<>();
                if (openType != null){
                        if (openType == GroupPointPickUpTreeOpenType.PRODUCTION_CARDS){
                                rootGroups.addAll(DefaultService.getDivisionGroupManagementService().getDivGroupsByName(I18nSupport.i18n_str("карты.приготовления")));
                        }
                        else
                                if (openType == GroupPointPickUpTreeOpenType.METHODOLOGY){
                                        rootGroups.addAll(DefaultService.getDivisionGroupManagementService().getDivGroupsByName(I18nSupport.i18n_str("методики")));
                                }
                                else
                                rootGroups=getDivGroupSet();
                }
                else
                        rootGroups=getDivGroupSet();


                // Only the addItem calls follow name order. The loop below walks the HashSet in
                // hash order, which is fine because it adds children, not roots.
                rootGroups.stream()
                        .sorted(Comparator.comparing(DivGroup::getName))
                        .forEach(divGroup -> addItem(divGroup));

                for (DivGroup rootG: rootGroups) {
                        setItemIcon(rootG, VaadinIcons.GROUP);
                        // In POINT mode this also adds each division's points immediately; in
                        // DIVISION mode only the divisions.
                        addDivisions(rootG);
                }



                if (selectorType == GroupedPointSelectorLine.SelectorType.RESOURCE_TYPE){
                        rootGroups.forEach(rootG->addResourceTypes(rootG));
                }
        }

        /**
         * An explicit rootGroup gives a one-element set. Otherwise the service's root groups are
         * used, but only when DefaultService.getTarget() is non-null, and an empty set is returned
         * when it is null, leaving the tree empty.
         */
        private Set<DivGroup> getDivGroupSet() {
                Set<DivGroup> rootGroups;
                if (rootGroup == null)
                        if (DefaultService.getTarget() != null) {
                                rootGroups = DefaultService.getDivisionGroupManagementService().getRootGroups();
                        } else {
                                rootGroups = new HashSet<>();
                        }
                else{
                        rootGroups = new HashSet<>();
                        rootGroups.add(rootGroup);
                }
                return rootGroups;
        }

        /**
         * Adds a subgroup under its parent. A group the user may not view is made a leaf, so it
         * cannot be expanded at all. A superuser overrides canView. In RESOURCE_TYPE mode a
         * viewable group also gets its resource types at once. The whole container is re-sorted
         * after every group added.
         */
        private void addDivGroup(DivGroup divGroup, DivGroup parent) {
                addItem(divGroup);
                setItemIcon(divGroup, VaadinIcons.GROUP);
                if (parent != null) setParent(divGroup, parent);

                // canView is called even when masterUser is null. The superuser override below
                // applies only when a user is present.
                boolean canViewThisGroup = divGroup.canView(masterUser);
                if ((masterUser != null) && (masterUser.isSuperUser())){
                        canViewThisGroup = true;
                }
                if (!canViewThisGroup)
                        setChildrenAllowed(divGroup, false);

                if (canViewThisGroup){
                        if (selectorType ==        GroupedPointSelectorLine.SelectorType.DIVISION             ) {}
                        else if (selectorType ==   GroupedPointSelectorLine.SelectorType.POINT                ) {}
                        else if (selectorType ==   GroupedPointSelectorLine.SelectorType.RESULT               ) {}

                        if (selectorType ==        GroupedPointSelectorLine.SelectorType.RESOURCE_TYPE) {
                                addResourceTypes(divGroup);
                        }

                }

                // Sorting here runs once per subgroup, so expanding a group with n subgroups sorts
                // the container n times.
                sortTreeItems();
        }

        /**
         * Writes a fixed key into "name" for each item by type, then sorts the whole container
         * ascending on it. Items of other types, such as resource types and process instances, get
         * no key from this method.
         */
        private void sortTreeItems() {
                Object[] properties = {"name"};
                boolean[] ascending = {true};

                // sort keys order items as groups, divisions, points, process templates
                getContainerDataSource()
                        .getItemIds()
                        .stream()
                        .forEach(item->{
                                if (item instanceof DivGroup) getItem(item).getItemProperty("name").setValue("a");
                                if (item instanceof Division) getItem(item).getItemProperty("name").setValue("b");
                                if (item instanceof Point) getItem(item).getItemProperty("name").setValue("c");
                                if (item instanceof ProcessTemplate) getItem(item).getItemProperty("name").setValue("d");
                        });
                ((HierarchicalContainer) getContainerDataSource()).sort(properties, ascending);
        }

        /**
         * Fetches the resource types of the group and adds them as children of it with the recycle
         * icon. Their children-allowed flag is left as the container sets it.
         */
        private void addResourceTypes(DivGroup divGroup) {

                List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes(divGroup);
                addItems(resourceTypes);
                resourceTypes.forEach(resourceType->setParent(resourceType, divGroup));
                resourceTypes.forEach(resourceType->setItemIcon(resourceType, VaadinIcons.RECYCLE));

        }

        /**
         * Adds the non-stashed subgroups in name order. Process templates are added only in
         * PROCESS_TEMPLATE or PROCESS_INSTANCE mode, or when showProcessTemplate is set.
         */
        private void addDivGroups(DivGroup divGroupParent) {
                divGroupParent
                        .getGroups()
                        .stream()
                        .sorted((a,b)->a.getName().compareTo(b.getName()))
                        .filter(a->!a.getStashed())
                        .forEach(divGroupCur->addDivGroup(divGroupCur, divGroupParent))
                ;
                if ((selectorType == GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE)
                ||
                (selectorType ==                                                     GroupedPointSelectorLine.SelectorType.PROCESS_INSTANCE)
                ||
                showProcessTemplate
                )            {
                        // Stashed templates are filtered before sorting, so only visible templates
                        // are ordered by name.
                        divGroupParent
                                .getProcessTemplates()
                                .stream()
                                .filter(a->!a.getStashed())
                                .sorted(Comparator.comparing(ProcessTemplate::getName))
                                .forEach(template -> addProcessTemplatesDivGroupt(template, divGroupParent))
                        ;
                }
        }

        /**
         * Adds one template under its group with the process icon. Whether it can expand depends
         * on the mode.
         */
        private void addProcessTemplatesDivGroupt(ProcessTemplate template, DivGroup divGroupParent) {
                addItem(template);
                setItemIcon(template, VaadinIcons.FILE_PROCESS);
                setParent(template, divGroupParent);

                // Templates can be expanded only in PROCESS_INSTANCE mode; expanding one adds its
                // process instances.
                if (selectorType == GroupedPointSelectorLine.SelectorType.PROCESS_INSTANCE)
                        setChildrenAllowed(template, true);
                else
                        setChildrenAllowed(template, false);

        }

        /**
         * Collects the non-stashed divisions of the group in name order and hands each to
         * addDivision, which adds nothing outside DIVISION and POINT modes.
         */
        private void addDivisions(DivGroup divGroupParent) {
                Stream<Division> sorted = divGroupParent
                        .getDivisions()
                        .stream()
                        .filter(a -> !a.getStashed())
                        .sorted(Comparator.comparing(Division::getName));
                List<Division> collect = sorted
                        .collect(Collectors.toList());
                for (Division d: collect) {
                        addDivision(d, divGroupParent);
                }

        }

        /**
         * In DIVISION mode a division is added without points, and they appear only when it is
         * expanded. In POINT mode its points are added right away. In any other mode the division
         * is not shown.
         */
        private void addDivision(Division division, DivGroup divGroup) {
                if (selectorType == GroupedPointSelectorLine.SelectorType.DIVISION) {
                        addItem(division);
                        setItemIcon(division, VaadinIcons.PACKAGE);
                        setParent(division, divGroup);
                } else if (selectorType == GroupedPointSelectorLine.SelectorType.POINT) {
                        addItem(division);
                        setItemIcon(division, VaadinIcons.PACKAGE);
                        setParent(division, divGroup);
                        addPoints(division);
                }
        }

        /**
         * Orders points by orderInDivision, then by name when the orders are equal. For example,
         * (1,"B"), (1,"A"), (0,"C") sort to C, A, B. Stashed points are dropped in addPoint, after
         * sorting.
         */
        private void addPoints(Division division) {
                division
                        .getPoints()
                        .stream()
                        .sorted((a,b)->{
                                int res = a.getOrderInDivision()-b.getOrderInDivision();
                                return (res==0)?a.getName().compareTo(b.getName()):res;
                        })
                        .forEach(point -> addPoint(point, division))
                ;
        }

        /**
         * Stashed points are skipped. Points are leaves except in RESULT mode, where they are left
         * expandable.
         */
        private void addPoint(Point point, Division division) {
                if (point.getStashed()) return;

                addItem(point);
                setItemIcon(point, VaadinIcons.LINE_H);
                setParent(point, division);
                if (selectorType != GroupedPointSelectorLine.SelectorType.RESULT)
                        setChildrenAllowed(point, false);
                else{
                        setChildrenAllowed(point, true);
                }


        }

        public void setGroupedPointSelectorLine(GroupedPointSelectorLine groupedPointSelectorLine) {
                this.groupedPointSelectorLine = groupedPointSelectorLine;
        }

        /**
         * Does not rebuild the tree. Call it before fillFromDatabase for the new mode to take
         * effect on every item.
         */
        public void setSelectorType(GroupedPointSelectorLine.SelectorType selectorType) {
                this.selectorType = selectorType;
        }

        /**
         * Read in addDivGroups, so it must be set before groups are expanded.
         */
        public void setShowProcessTemplate(boolean showProcessTemplate) {
                this.showProcessTemplate = showProcessTemplate;
        }

        /**
         * Switches the underlying Tree between single and multiple selection.
         */
        public void setMultiSelectMode(boolean multiSelectMode) {
                setMultiSelect(multiSelectMode);
        }

        /**
         * When set, it replaces the service's root groups as the only root. It is consulted only
         * on the fallback path of fillFromDatabase.
         */
        private DivGroup rootGroup;
        private boolean showProcessTemplate;

        /**
         * Has no effect on a tree that is already filled.
         */
        public void setRootGroup(DivGroup rootGroup) {
                this.rootGroup = rootGroup;
        }


        /**
         * Must be set before fillFromDatabase. null keeps the fallback root selection.
         */
        public void setOpenType(GroupPointPickUpTreeOpenType openType) {
                this.openType = openType;
        }

        public GroupPointPickUpTreeOpenType getOpenType() {
                return openType;
        }

        /**
         * Defaults to null, which makes fillFromDatabase use getDivGroupSet.
         */
        private GroupPointPickUpTreeOpenType openType;
}
