/*
 * Builds a two-pane editor: the left pane holds a tree of groups, divisions, points and process
 * templates with add, copy, remove and refresh buttons and a search box, and the right pane holds
 * one editor for whatever the tree picks. The tree's pick listeners swap editors in
 * editorContainer, and lastChangedElement remembers the current editor so that leaving unsaved
 * changes first asks for confirmation. Add, copy and remove persist through the DefaultService
 * managers and then change the tree items directly rather than reloading the tree. Editors, the
 * session timer and file import read the applicationContext field at the moment they are made, so
 * setApplicationContext should be called before the user starts picking items.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.data.Property;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Page;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.csv_prep.DivisionCsvPreparator;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.serializator_util.JsonDivisionSerializationContainer;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.ChangedListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.DivisionEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.GroupEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.PointEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.ProcessTemplateEditorImplementation;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;

/**
 * Компонент представляет собой дерево выборки элементов модели, а также редакторы,
 * Позволяющие проводить изменения выбранных элементов
 *
 */
public class EditorGroupedPointPickUpTree extends HorizontalSplitPanel {

    private static final Logger logger = LoggerFactory.getLogger(EditorGroupedPointPickUpTree.class);
    /**
     * Дерево выборки
     */
    private final GroupedPointPickUpTree groupedPointPickUpTree;
    /**
     * Right-hand pane of the split; every process*Editor method empties it and then puts in one
     * newly made editor.
     */
    private final VerticalLayout editorContainer;
    /**
     * Типы, которые дозволено как-либо изменять. Если null, то все.
     */
    private final Set<GroupedPointSelectorLine.SelectorType> typesToEdit;
    /**
     * When set, fillDefault reloads just this group by id instead of all root groups; null means
     * the tree starts from the root groups.
     */
    private final DivGroup rootGroup;
    /**
     * Notified from the add dialog each time a process template is created there; the list starts
     * empty and only grows.
     */
    private final List<ProcessTemplateAddListener> processTemplateAddListeners = new ArrayList<>();
    /**
     * Used as the author text (via toString) for audit entries and deletion, and for the
     * absolute-superuser check that unlocks editing of already used items and shows the
     * search-by-id line.
     */
    private final MasterUser masterUser;
    /**
     * Message shown by all four pick listeners when the current editor reports unsaved changes.
     */
    private final String toConfirm = I18nSupport.i18n_str("вы.не.сохранили.изменения.продолжить");
    /**
     * Handed to each new group editor; the tree itself gets the constructor argument directly.
     */
    private final GroupPointPickUpTreeOpenType opentType;
    /**
     * Shown when pasted import text was recognised as JSON but persisting it failed.
     */
    private final String convertationError = "Ошибка при конвертации";
    /**
     * Fetched lazily from applicationContext on the first tree click and reused after that.
     */
    private SessionTimeController sessionTimeController;
    private ApplicationContext applicationContext;
    /**
     * Last division opened in an editor or created through the add dialog; addNewGroupChildElement
     * reads it again after building its dialog.
     */
    private Division division;
    /**
     * Reloaded from the database by id on each confirm in the add dialog, so new children attach
     * to a fresh copy of the group.
     */
    private DivGroup parentGroup;
    /**
     * The editor now in the right pane; its isChanged() decides whether picking another item needs
     * confirmation. Null until the first editor opens.
     */
    private ChangedListener lastChangedElement;
    /**
     * Last group picked in the tree, set before any confirmation; refreshTree starts from it and
     * moves it one level up each time.
     */
    private DivGroup divGroup;
    /**
     * Set from every tree item click and read by the copy button. A selection made through the
     * search box does not fire an item click, so it leaves this unchanged.
     */
    Object selectedElementInTree = null;

    /**
     * Создает компонент со значениями по-умолчанию
     */
    public EditorGroupedPointPickUpTree(GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator, DivisionEditorImplementation.DivisionComponentGenerator metadataGenerator,
                                        DivisionEditorImplementation.DivisionComponentGenerator resourceEditorGenerator, MasterUser masterUser
    ) {
        // Null root group, null editable types (so every type is editable) and null open type.
        this(divGroupComponentCreator, metadataGenerator, resourceEditorGenerator, masterUser, null, null, null);
    }

    /**
     * Создает компонент
     *
     * @param divGroupComponentCreator генератор элементов управления редактированием
     *                                 для групп
     * @param metadataGenerator        генератор компонента редактирования методик
     */
    public EditorGroupedPointPickUpTree(GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator, DivisionEditorImplementation.DivisionComponentGenerator metadataGenerator, DivisionEditorImplementation.DivisionComponentGenerator resourceEditorGenerator, MasterUser masterUser,
                                        GroupPointPickUpTreeOpenType openType) {
        // Same as the full constructor with no root group and no type limit.
        this(divGroupComponentCreator, metadataGenerator, resourceEditorGenerator, masterUser, null, null, openType);
    }

    /**
     * Создает компонент с возможностью установить заданные поведения
     *
     * @param divGroupComponentCreator генератор элементов управления редактированием
     *                                 для групп
     * @param metadataGenerator        генератор компонента редактирования методик
     * @param rootGroup                корневая группа, дальше которой нельзя подниматься
     * @param typesToEdit              типы редактируемых элементов
     */
    public EditorGroupedPointPickUpTree(GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator, DivisionEditorImplementation.DivisionComponentGenerator metadataGenerator, DivisionEditorImplementation.DivisionComponentGenerator resourceEditorGenerator,
                                        MasterUser masterUser, DivGroup rootGroup, Set<GroupedPointSelectorLine.SelectorType> typesToEdit, GroupPointPickUpTreeOpenType openType) {


        this.masterUser = masterUser;
        this.typesToEdit = typesToEdit;

        opentType = openType;
        groupedPointPickUpTree = new GroupedPointPickUpTree();
        // The field is final, so both branches assign it; only a non-null root is passed on to the
        // tree.
        if (rootGroup != null) {
            groupedPointPickUpTree.setRootGroup(rootGroup);
            this.rootGroup = rootGroup;
        } else {
            this.rootGroup = null;
        }

        groupedPointPickUpTree.setSelectorType(GroupedPointSelectorLine.SelectorType.POINT);
        groupedPointPickUpTree.setShowProcessTemplate(true);
        groupedPointPickUpTree.setId("groupedPointPickUpTree");

        // F2 triggers the same add action as clicking; the listener is attached further down,
        // after the tree is filled.
        Button add = new Button(I18nSupport.i18n_str("добавить"));
        add.setClickShortcut(ShortcutAction.KeyCode.F2);
        add.setDescription(I18nSupport.i18n_str("или.нажмите.f2"));
        add.setId("addBtnForEditorGroupedPointPickUpTree");

        // The panel wraps the tree so that the tree, given undefined size below, scrolls inside a
        // full-size panel instead of stretching the layout.
        Panel panel = new Panel(groupedPointPickUpTree);
        //Кнопка дублирования
        Button duplicate = new Button(I18nSupport.i18n_str("копировать"));

        Button remove = new Button(I18nSupport.i18n_str("удалить"));
        remove.setDescription(I18nSupport.i18n_str("или.нажмите.f3"));
        // F3 opens the same removal check as clicking the button.
        remove.setClickShortcut(ShortcutAction.KeyCode.F3);

        Button refresh = new Button(I18nSupport.i18n_str("обновить"));
        refresh.setId("refresh_tree_button");
        // Refresh reloads only around the last picked group; see refreshTree.
        refresh.addClickListener((Button.ClickListener & Serializable) clickEvent -> refreshTree());


        // Removal is checked first: canRemove can refuse only a Division that appears in a running
        // process. Any other value, including null, passes on to the confirmation window, and
        // clickOnRemove then handles null with a message.
        remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Object value = groupedPointPickUpTree.getValue();
            Boolean canRemove = canRemove(value);
            if (!canRemove) {
                if (value instanceof Division) {
                    List<ProcessInstance> processesByTemplate = getProcessesByTemplate((Division) value);
                    // The running process ids are joined with commas, so processes 5 and 9 give
                    // "5,9" in the message.
                    String collect = processesByTemplate.stream().map(processInstance -> String.valueOf(processInstance.getId())).collect(Collectors.joining(","));

                    Notification notification = new Notification(String.format("Методика есть в запущенных процессах c id: %s", collect));
                    // A negative delay keeps the notification on screen until the user clicks it.
                    notification.setDelayMsec(-1);
                    notification.setHtmlContentAllowed(true);

                    notification.show(Page.getCurrent());
                }

            } else {
                // Nothing is deleted until the user confirms; clickOnRemove reads the tree value
                // again at that moment.
                ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.удалить"), (Button.ClickListener & Serializable) (i) -> clickOnRemove());
                getUI().addWindow(confirmWindow);
            }
        });
        HorizontalLayout horizontalLayout = new HorizontalLayout(add, duplicate, remove, refresh);
        horizontalLayout.setWidth("100%");
        // Each of the four buttons gets full width inside its cell and expand ratio 1, so they
        // share the row equally.
        horizontalLayout.forEach((el) -> {
            el.setWidth("100%");
            horizontalLayout.setExpandRatio(el, 1);
        });
        horizontalLayout.setSpacing(true);


        // Search box listing all groups sorted by name, followed by all divisions sorted by name.
        ComboBox comboBox = new ComboBox();
        comboBox.setId("field_search_combo_box_id");
        comboBox.setWidth("100%");

        // Items with a null name are filtered out first, because Comparator.comparing on a null
        // name key would throw a NullPointerException while sorting.
        comboBox.addItems(DefaultService.getDivisionGroupManagementService().findAll().stream().filter(divGroup -> divGroup.getName() != null).sorted(Comparator.comparing(DivGroup::getName)).collect(Collectors.toList()));
        comboBox.addItems(DefaultService.getDivisionManagementService().findAll().stream().filter(division -> division.getName() != null).sorted(Comparator.comparing(Division::getName)).collect(Collectors.toList()));

        // Opens the path to the chosen item: a division is traced from its own group, a group from
        // itself, and any other value does nothing.
        comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) (valueChangeEvent) -> {
            Object value = valueChangeEvent.getProperty().getValue();

            DivGroup divGroup = null;

            if (value instanceof Division) {
                divGroup = ((Division) value).getDivGroup();
            } else if (value instanceof DivGroup) {
                divGroup = (DivGroup) value;
            }

            if (divGroup != null) {
                // Walks up through getParentDivGroup and inserts each group at index 0, so the
                // list runs root first. For a division in group C under B under A, the list grows
                // C, then B C, then A B C, and the groups are expanded in that order.
                List<DivGroup> extendList = new ArrayList<>();
                while (divGroup != null) {
                    extendList.add(0, divGroup);
                    divGroup = DefaultService.getDivisionGroupManagementService().getParentDivGroup(divGroup);
                }
                for (DivGroup group : extendList) {
                    groupedPointPickUpTree.expandItem(group);
                }
                // Selects the chosen item itself, division or group, not the group that was
                // expanded for it.
                groupedPointPickUpTree.select(value);

            }


        });

        HorizontalLayout searchByIdHorizontalLayout = new TreeSearchComponent(groupedPointPickUpTree);
        searchByIdHorizontalLayout.setWidth("100%");

        VerticalLayout leftLayout = new VerticalLayout(horizontalLayout, comboBox, panel);
        // The search-by-id line is added on top only for absolute super users; other users see
        // buttons, search box and tree.
        if (masterUser.getAbsoluteSuperUser()) {
            leftLayout.addComponentAsFirst(searchByIdHorizontalLayout);
        }
        leftLayout.setSpacing(true);
        panel.setSizeFull();

        leftLayout.setHeight("100%");
        // Expand ratio 1 gives the tree panel all height left after the buttons and search box.
        leftLayout.setExpandRatio(panel, 1);

        groupedPointPickUpTree.setSizeUndefined();
        // Open type is set before the tree is filled from the database, so the fill runs with the
        // final settings.
        groupedPointPickUpTree.setOpenType(openType);
        groupedPointPickUpTree.fillFromDatabase();

        add.addClickListener((Button.ClickListener & Serializable) clickEvent -> addClickEvent());

        // In a HorizontalSplitPanel the first added component goes to the left side and the second
        // to the right, so the tree is left and the editor container right.
        addComponent(leftLayout);
        editorContainer = new VerticalLayout();
        addComponent(editorContainer);

        // Copy stays disabled until an item click lands on a Division or Point.
        duplicate.setEnabled(false);
        groupedPointPickUpTree.addItemClickListener(
                (ItemClickEvent.ItemClickListener & Serializable) (itemClickEvent) -> {
                    //Обновление времени сессии при клике по элементу дерева
                    if (sessionTimeController == null) {
                        if (applicationContext != null) {
                            sessionTimeController = applicationContext.getBean(SessionTimeController.class);
                            sessionTimeController.updateTime();
                        }
                    } else {
                        sessionTimeController.updateTime();
                    }
                    Object itemId = itemClickEvent.getItemId();
                    // Copy supports only divisions and points; clicking a group or template
                    // disables it again.
                    if (itemId instanceof Division || itemId instanceof Point) {
                        duplicate.setEnabled(true);
                    } else {
                        duplicate.setEnabled(false);
                    }
                    selectedElementInTree = itemId;
                }
        );
        duplicate.addClickListener((Button.ClickListener & Serializable) (clickEvent) -> {
            if (selectedElementInTree != null) {
                if (selectedElementInTree instanceof Division) {
                    // Division copy: a dialog asks for the target group, picked with a group-level
                    // selector line.
                    GroupedPointSelectorLine components = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIV_GROUP);
                    Button button = new Button(I18nSupport.i18n_str("подтвердить"));
                    VerticalLayout content = new VerticalLayout(components, button);
                    content.setMargin(true);
                    content.setSpacing(true);
                    content.forEach((el) -> {
                        el.setWidth("350px");
                    });
                    com.vaadin.ui.Window window = new com.vaadin.ui.Window(I18nSupport.i18n_str("выберите.группу.в.которую.произвести.копирование"), content);
                    window.center();
                    window.setModal(true);
                    getUI().addWindow(window);
                    // The division copied here is the one selected in the tree when the dialog
                    // was opened.
                    Division divisionToCopy = (Division) selectedElementInTree;
                    // The chosen group may be null here; clickOnConfirmCopyButton checks that and
                    // keeps the window open with a message.
                    button.addClickListener((Button.ClickListener & Serializable) (clickE) -> clickOnConfirmCopyButton(components.getDivGroup(), divisionToCopy, window));
                } else if (selectedElementInTree instanceof Point) {
                    // Point copy: a dialog asks for the target division, picked with a
                    // division-level selector line.
                    GroupedPointSelectorLine components = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIVISION);
                    Button button = new Button(I18nSupport.i18n_str("подтвердить"));
                    VerticalLayout content = new VerticalLayout(components, button);
                    content.setMargin(true);
                    content.setSpacing(true);
                    content.forEach((el) -> {
                        el.setWidth("350px");
                    });
                    com.vaadin.ui.Window window = new com.vaadin.ui.Window("Выберите задачу, в которую хотите скопировать параметр", content);
                    window.center();
                    window.setModal(true);
                    getUI().addWindow(window);
                    button.addClickListener((Button.ClickListener & Serializable) (clickE) -> {
                        Division division = components.getDivision();
                        // Without a chosen division the window stays open and only a message is
                        // shown.
                        if (division == null) {
                            Notification.show("Выберите параметр");
                        } else {
                            // The point is taken from selectedElementInTree at confirm time and
                            // reloaded by id, so the copy starts from the stored state, not from
                            // the tree's object.
                            Point selectedPoint = (Point) selectedElementInTree;
                            Point pointToCopy = DefaultService.getPointManagementService().getPointById(selectedPoint.getId());
                            // The copy starts from Point's copy constructor; parameters are
                            // duplicated separately below.
                            Point copiedPoint = new Point(pointToCopy);

                            // For instruction text, the value kept in the spreadsheet path field
                            // is read through StringHelper, put through a second StringHelper, and
                            // the result is stored on the copy; any exception is ignored and the
                            // copy keeps what the copy constructor gave it.
                            if (pointToCopy.getPointType() == PointType.INSTRUCTION_TEXT) {
                                try {
                                    StringHelper helper = new StringHelper(pointToCopy.getSpreadSheetPath(), 128);
                                    String value = helper.readText();
                                    StringHelper stringHelper = new StringHelper(value, 128);
                                    stringHelper.proceed();
                                    copiedPoint.setSpreadSheetPath(stringHelper.getValue());
                                } catch (Exception ignored) {
                                }
                            } else if (pointToCopy.getPointType() == PointType.TABLE) {
                                // For a table, the file is copied into /srv/assist/ under the
                                // current time in milliseconds plus the old extension, for example
                                // "report.xlsx" at 12345 ms becomes "/srv/assist/12345.xlsx".
                                // REPLACE_EXISTING overwrites a file of the same name; on failure
                                // the error is logged and the copy keeps the original path.
                                try {
                                    String oldSpreadSheetPath = pointToCopy.getSpreadSheetPath();
                                    Date date = new Date();
                                    String ext = FilenameUtils.getExtension(oldSpreadSheetPath);
                                    String newSpreadSheetPath = "/srv/assist/" + date.getTime() + "." + ext;
                                    Files.copy(Paths.get(oldSpreadSheetPath), Paths.get(newSpreadSheetPath), StandardCopyOption.REPLACE_EXISTING);
                                    copiedPoint.setSpreadSheetPath(newSpreadSheetPath);
                                } catch (Exception e) {
                                    logger.error("Ошибка при копирование элемента процесса, ошибка с элементом типа таблица", e);
                                }
                            }
                            // The copy is attached to the chosen division and saved before any
                            // parameters are added to it.
                            copiedPoint.setDivision(division);
                            DefaultService.getPointManagementService().savePoint(copiedPoint);
                            // Each parameter is duplicated with its copy constructor, its defined
                            // value is set again explicitly, the duplicate is saved on its own,
                            // then added to the copy and the copy saved again.
                            for (ParameterStringParameters toCopy : pointToCopy.getParameters()) {
                                ParameterStringParameters parameterStringParameters = new ParameterStringParameters(toCopy);
                                parameterStringParameters.setDefinedValue(toCopy.getDefinedValue());
                                DefaultService.getPointManagementService().save(parameterStringParameters);
                                copiedPoint.getParameters().add(parameterStringParameters);
                                DefaultService.getPointManagementService().savePoint(copiedPoint);
                            }
                            DefaultService.getPointManagementService().savePoint(copiedPoint);
                            // The division's point list is updated and saved last, after the point
                            // and all its parameters are stored.
                            division.getPoints().add(copiedPoint);
                            DefaultService.getDivisionManagementService().updateDivision(division);
                            window.close();
                        }
                    });
                }
            }
        });


        // The lambda parameter is the picked DivGroup despite its name. It is stored in divGroup
        // before any confirmation, so refreshTree uses it even if the user then cancels.
        groupedPointPickUpTree.addGroupPickListener(groupedPointPickUpTree -> {

            divGroup = groupedPointPickUpTree;
            // With unsaved changes in the current editor the switch waits for the confirm button;
            // otherwise the group editor opens at once.
            if (lastChangedElement != null && lastChangedElement.isChanged()) {
                ConfirmWindow confirmWindow = new ConfirmWindow(toConfirm, (Button.ClickListener & Serializable) r -> processGroupEditor(divGroupComponentCreator, groupedPointPickUpTree));
                getUI().addWindow(confirmWindow);
            } else {
                processGroupEditor(divGroupComponentCreator, groupedPointPickUpTree);
            }
        });
        // Same confirm-or-switch rule as for groups, opening the division editor.
        groupedPointPickUpTree.addDivisionPickListener((Division division) -> {
            if (lastChangedElement != null && lastChangedElement.isChanged()) {
                ConfirmWindow confirmWindow = new ConfirmWindow(toConfirm, (Button.ClickListener & Serializable) r -> processDivisionEditor(metadataGenerator, resourceEditorGenerator, masterUser, division));
                getUI().addWindow(confirmWindow);
            } else {
                processDivisionEditor(metadataGenerator, resourceEditorGenerator, masterUser, division);
            }
        });
        // One tag selector tree is made here and handed to every point editor opened later.
        PointTagSelectorTree pointTagSelectorTree = new PointTagSelectorTree();
        // Same confirm-or-switch rule, opening the point editor.
        groupedPointPickUpTree.addPointPickListener(point -> {
            if (lastChangedElement != null && lastChangedElement.isChanged()) {
                ConfirmWindow confirmWindow = new ConfirmWindow(toConfirm, (Button.ClickListener & Serializable) r -> processPointEditor(masterUser, pointTagSelectorTree, point));
                getUI().addWindow(confirmWindow);
            } else {
                processPointEditor(masterUser, pointTagSelectorTree, point);
            }
        });
        // Same confirm-or-switch rule, opening the process template editor.
        groupedPointPickUpTree.addProcessTemplatePickListener(processTemplate -> {
            if (lastChangedElement != null && lastChangedElement.isChanged()) {
                ConfirmWindow confirmWindow = new ConfirmWindow(toConfirm, (Button.ClickListener & Serializable) r -> processProcessTemplateEditor(masterUser, processTemplate));
                getUI().addWindow(confirmWindow);
            } else {
                processProcessTemplateEditor(masterUser, processTemplate);
            }
        });

    }

    /**
     * Добавить слушателя добавления шаблончика процесса
     */
    public void addProcessTemplateAddListener(ProcessTemplateAddListener processTemplateAddListener) {
        // Listeners are kept in order of registration and called in that order.
        processTemplateAddListeners.add(processTemplateAddListener);
    }

    /**
     * Reloads the part of the tree around the last picked group and moves divGroup to its parent.
     * For group G under P, P and all items below it are removed, P is reloaded by id and put back
     * under P's own parent, then P and G are expanded; a second refresh works from P's parent.
     * When there is no parent, or no group was picked, the whole tree is cleared and refilled.
     */
    private void refreshTree() {
        DivGroup sourceDivGroup = divGroup;
        if (divGroup != null) {
            // A group's tree parent is a group, hence the cast; a top-level group yields null
            // here.
            divGroup = (DivGroup) groupedPointPickUpTree.getParent(divGroup);
        }
        if (divGroup == null) {
            groupedPointPickUpTree.removeAllItems();
            if (groupedPointPickUpTree.getOpenType() != null) {
                // Methodology and production-card modes refill the tree with groups looked up by
                // their localized names; other modes, or no mode, use fillDefault.
                if (groupedPointPickUpTree.getOpenType() == GroupPointPickUpTreeOpenType.METHODOLOGY) {
                    groupedPointPickUpTree.addItems(DefaultService.getDivisionGroupManagementService().getDivGroupsByName(I18nSupport.i18n_str("методики")));
                } else if (groupedPointPickUpTree.getOpenType() == GroupPointPickUpTreeOpenType.PRODUCTION_CARDS) {
                    groupedPointPickUpTree.addItems(DefaultService.getDivisionGroupManagementService().getDivGroupsByName(I18nSupport.i18n_str("карты.приготовления")));
                } else {
                    fillDefault();
                }
            } else {
                fillDefault();
            }
        } else {
            Object parent = groupedPointPickUpTree.getParent(divGroup);
            Set<Object> itemsToRemove = new HashSet<>();
            itemsToRemove.add(divGroup);
            // Collects the group and every item below it, of any type, so the reload starts from a
            // clean branch; the Set absorbs the group being added twice.
            addChildrenDivGroup(divGroup, itemsToRemove);

            for (Object o : itemsToRemove) {
                groupedPointPickUpTree.removeItem(o);
            }
            // Reloaded by id so the re-added item reflects the current stored state rather than
            // the removed tree object.
            divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(divGroup.getId());
            groupedPointPickUpTree.addItem(divGroup);
            // Placed under the parent captured before removal, which is null for a top-level
            // group.
            groupedPointPickUpTree.setParent(divGroup, parent);
        }
        if (divGroup != null) {
            groupedPointPickUpTree.expandItem(divGroup);
        }
        // The originally picked group is expanded too, so the view returns to where the user was.
        if (sourceDivGroup != null) {
            groupedPointPickUpTree.expandItem(sourceDivGroup);
        }
    }

    /**
     * Without a root limit all root groups are loaded; with one, only that group, reloaded by id.
     */
    private void fillDefault() {
        if (rootGroup == null) {
            groupedPointPickUpTree.addItems(DefaultService.getDivisionGroupManagementService().getRootGroups());
        } else {
            groupedPointPickUpTree.addItem(DefaultService.getDivisionGroupManagementService().getDivGroupById(rootGroup.getId()));
        }
    }

    /**
     * Depth-first walk adding the item and everything below it to the set; leaves return because
     * getChildren gives null for them.
     */
    private void addChildrenDivGroup(Object divGroup, Set<Object> itemsToRemove) {
        itemsToRemove.add(divGroup);
        Collection<?> children = groupedPointPickUpTree.getChildren(divGroup);
        if (children != null) {
            for (Object o : children) {
                addChildrenDivGroup(o, itemsToRemove);
            }
        }
    }

    /**
     * The DivGroup parameter shadows the tree field, which is why the tree is reached through
     * EditorGroupedPointPickUpTree.this below.
     */
    private void processGroupEditor(GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator, DivGroup groupedPointPickUpTree) {
        editorContainer.removeAllComponents();

        GroupEditorImplementation groupEditorImplementation = new GroupEditorImplementation();
        groupEditorImplementation.setOpenType(opentType);
        groupEditorImplementation.setShowedTree(EditorGroupedPointPickUpTree.this.groupedPointPickUpTree);
        // Recorded as the current editor before editing starts, so later picks check this editor's
        // changes.
        lastChangedElement = groupEditorImplementation;
        groupEditorImplementation.edit(groupedPointPickUpTree);
        groupEditorImplementation.setDivGroupComponentCreator(divGroupComponentCreator);
        editorContainer.addComponent(groupEditorImplementation);
    }

    private void processDivisionEditor(DivisionEditorImplementation.DivisionComponentGenerator metadataGenerator, DivisionEditorImplementation.DivisionComponentGenerator resourceEditorGenerator, MasterUser masterUser, Division division) {
        // Remembered in the field; the add dialog reads it.
        this.division = division;

        editorContainer.removeAllComponents();

        // The editor gets whatever applicationContext holds now, possibly null.
        DivisionEditorImplementation divisionEditorImplementation = new DivisionEditorImplementation(applicationContext);
        divisionEditorImplementation.setTree(groupedPointPickUpTree);
        lastChangedElement = divisionEditorImplementation;
        divisionEditorImplementation.editDivision(division);
        divisionEditorImplementation.setMetedataSetupGenerator(metadataGenerator);
        divisionEditorImplementation.setResourceSetupGenerator(resourceEditorGenerator);
        editorContainer.addComponent(divisionEditorImplementation);

        // A division already in use is still shown but disabled, unless the user is an absolute
        // super user.
        if (division.getAlreadyUsed() && !masterUser.getAbsoluteSuperUser()) {
            Notification.show(I18nSupport.i18n_str("unabletoeditprocesselement"));
            divisionEditorImplementation.setEnabled(false);
        }
    }

    private void processPointEditor(MasterUser masterUser, PointTagSelectorTree pointTagSelectorTree, Point point) {

        editorContainer.removeAllComponents();
        PointEditorImplementation pointEditorImplementation = new PointEditorImplementation();
        lastChangedElement = pointEditorImplementation;
        // Tags are set up only when a context is available; otherwise the editor opens without
        // them and a debug line is logged.
        if (applicationContext != null) {
            pointEditorImplementation.setTags(applicationContext);
        } else {
            logger.debug("applicationContext is null in EditorGroupedPointPickUpTree");
        }
        pointEditorImplementation.setPointPickUpTree(pointTagSelectorTree);
        pointEditorImplementation.edit(point);
        editorContainer.addComponent(pointEditorImplementation);
        // A point is locked by its division's in-use flag, with the same super-user exception as
        // for divisions.
        if (point.getDivision().getAlreadyUsed() && !masterUser.getAbsoluteSuperUser()) {
            Notification.show(I18nSupport.i18n_str("unabletoeditparameter"));
            pointEditorImplementation.setEnabled(false);
        }
    }

    private void processProcessTemplateEditor(MasterUser masterUser, ProcessTemplate processTemplate) {

        editorContainer.removeAllComponents();
        ProcessTemplateEditorImplementation processTemplateEditor = new ProcessTemplateEditorImplementation(applicationContext);
        lastChangedElement = processTemplateEditor;
        processTemplateEditor.edit(processTemplate);
        editorContainer.addComponent(processTemplateEditor);

        // Used templates open disabled for everyone but absolute super users.
        if (processTemplate.getAlreadyUsed() && !masterUser.getAbsoluteSuperUser()) {
            Notification.show(I18nSupport.i18n_str("unabletoedittemplate"));
            processTemplateEditor.setEnabled(false);
        }
    }

    /**
     * Only divisions are checked, against running processes; every other type, and null, may be
     * removed.
     */
    private Boolean canRemove(Object itemToRemove) {
        boolean canRemove = true;
        if (itemToRemove instanceof Division) {
            List<ProcessInstance> processesByTemplate = getProcessesByTemplate((Division) itemToRemove);
            canRemove = processesByTemplate.isEmpty();
        }
        return canRemove;
    }

    /**
     * Scans all processes in RUN state and collects those with a task on the given division,
     * compared with equals. The break adds each process at most once even if several of its tasks
     * match; no match gives an empty list.
     */
    public List<ProcessInstance> getProcessesByTemplate(Division templateToCheck) {
        List<ProcessInstance> processInstanceByState = DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN);

        List<ProcessInstance> processesWithTemplate = new ArrayList<>();
        for (ProcessInstance process : processInstanceByState) {
            Set<DivisionTask> assignedUsers = process.getAssignedUsers();
            for (DivisionTask task : assignedUsers) {
                if (task.getDivision().equals(templateToCheck)) {
                    processesWithTemplate.add(process);
                    break;

                }
            }
        }
        return processesWithTemplate;
    }

    /**
     * Deletes the selected item according to its type and then takes it and its subtree out of the
     * tree. The finally block runs on every path, including after the catch returns, so the tree
     * items go away even when deletion threw.
     */
    private void clickOnRemove() {
        Object value = groupedPointPickUpTree.getValue();

        if (value == null) {
            Notification.show(I18nSupport.i18n_str("выберите.элемент"));
            return;
        }
        try {
            if (value instanceof Point) {
                Point point = (Point) value;
                // Audit entries linked to the point are deleted before the point itself is
                // deleted.
                for (AuditTrail auditTrail : DefaultService.getAuditTrailService().findByConnectedPoint(point)) {
                    DefaultService.getAuditTrailService().delete(auditTrail);
                }
                DefaultService.getPointManagementService().deletePoint(point, masterUser, "");
            } else if (value instanceof Division) {
                Division division = (Division) value;
                // The division is marked stashed and saved with that flag before removeDivision is
                // called, then a DELETE audit entry is written naming the division and its id.
                division.setStashed(true);
                DefaultService.getDivisionManagementService().addDivision(division);
                DefaultService.getDivisionManagementService().removeDivision(division);
                AuditTrail auditTrail = new AuditTrail();
                auditTrail.setOperationType(AuditTrailOperationType.DELETE);
                auditTrail.setConnectedDivision(division);
                auditTrail.setMasterUser(masterUser.toString());
                auditTrail.setOperation(String.format("Удаление методики %s с id %s ", division, division.getId()));
                DefaultService.getAuditTrailService().save(auditTrail);
            } else if (value instanceof ProcessTemplate) {
                ProcessTemplate processTemplate = (ProcessTemplate) value;
                // Same pattern as divisions: save with the stashed flag, then delete.
                processTemplate.setStashed(true);
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
                DefaultService.getProcessManagementService().delete(processTemplate);
            } else if (value instanceof DivGroup) {
                DivGroup divGroup = (DivGroup) value;
                // The stashed flag is saved first, so it stays stored even if removeDivGroup then
                // fails.
                divGroup.setStashed(true);
                DefaultService.getDivisionGroupManagementService().save(divGroup);

                try {
                    DefaultService.getDivisionGroupManagementService().removeDivGroup(divGroup);
                } catch (Exception ex) {
                    Notification notification = new Notification(I18nSupport.i18n_str("unabletodeleteelement"));
                    notification.setDelayMsec(-1);
                    notification.setHtmlContentAllowed(true);

                    notification.show(Page.getCurrent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Notification.show(I18nSupport.i18n_str("unabletodeleteelement"));
            return;
        } finally {
            removeChildren(value);
            groupedPointPickUpTree.removeItem(value);
        }

    }

    /**
     * Removes the item's whole subtree from the tree, children before parents; errors while
     * walking children are logged and the item itself is still removed.
     */
    private void removeChildren(Object value) {
        Collection<?> children = groupedPointPickUpTree.getChildren(value);
        if (children != null) {
            try {
                children.forEach(this::removeChildren);
            } catch (Exception exception) {
                logger.error("removeChildren error", exception);
            }
        }
        groupedPointPickUpTree.removeItem(value);
    }

    /**
     * Deep-copies a division into the chosen group: the division, its metadata, its points with
     * their parameters and files, and its resource properties, then rewrites point references in
     * formulas to the new point ids. With a null group only a message is shown and the window
     * stays open.
     */
    private void clickOnConfirmCopyButton(DivGroup divGroupRef, Division divisionRef, com.vaadin.ui.Window window) {
        if (divGroupRef != null) {

            // Both are reloaded by id so the copy starts from stored data, not tree objects.
            DivGroup divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(divGroupRef.getId());
            Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionRef.getId());


            Division newDivision = new Division(division);
            newDivision.setDivGroup(divGroup);
            // The metadata list is set aside and replaced by an empty one before the first save,
            // then each entry is saved and attached back after the new division exists.
            List<DivisionMetadata> metadatas = newDivision.getDivisionMetadatas();
            newDivision.setDivisionMetadatas(new ArrayList<>());
            DefaultService.getDivisionManagementService().addDivision(newDivision);
            divGroup.getDivisions().add(newDivision);
            DefaultService.getDivisionGroupManagementService().updateDivGroup(divGroup);

            metadatas.forEach((divisionMetadata -> {
                DefaultService.getDivisionManagementService().save(divisionMetadata);
            }));

            newDivision.getDivisionMetadatas().addAll(metadatas);
            DefaultService.getDivisionManagementService().updateDivision(newDivision);

            // Points that came with the copy constructor are pointed at the new division and
            // saved.
            newDivision.getPoints().forEach(point -> point.setDivision(newDivision));
            newDivision.getPoints().forEach(point -> DefaultService.getPointManagementService().savePoint(point));


            //Сохранение параметров ресурсов методики
            for (DivisionResourceProperties divisionResourceProperties : DefaultService.getDivisionManagementService().getResourceProperties(division)) {
                DivisionResourceProperties divisionResourceP = new DivisionResourceProperties();
                divisionResourceP.setResourcePropertyName(divisionResourceProperties.getResourcePropertyName());
                divisionResourceP.setDivision(newDivision);
                divisionResourceP.getPossibleTypes().addAll(divisionResourceProperties.getPossibleTypes());
                DefaultService.getDivisionManagementService().save(divisionResourceP);
            }

            // Division number is set from the new id; the double cast unboxes the Long and narrows
            // it to int, so ids above Integer.MAX_VALUE would wrap.
            newDivision.setDivisionNumber((int) (long) newDivision.getId());
            divGroup.addAsChild(newDivision);

            Map<Long, Long> oldPointToNewId = new HashMap<>();


            List<Point> points = division.getPoints();
            // Stashed source points are skipped, so their ids never enter the id map.
            List<Point> notStashedPoints = points.stream().filter(point -> !point.getStashed()).collect(Collectors.toList());

            for (Point point : notStashedPoints) {
                // Maps each old point id to the new point with the same name, taking the first
                // match. If no new point has that name, the fallback is the id of a fresh Point,
                // whatever its constructor leaves there.
                oldPointToNewId.put(point.getId(), newDivision.getPoints().stream().filter(p -> p.getName().equals(point.getName())).findFirst().orElse(new Point()).getId());
            }

            // For each mapped pair, the old point's parameters are duplicated onto the new point
            // the same way as in single-point copy.
            for (Long aLong : oldPointToNewId.keySet()) {
                Point pointToCopy = DefaultService.getPointManagementService().getPointById(aLong);
                Long id = oldPointToNewId.get(aLong);
                Point newPoint = DefaultService.getPointManagementService().getPointById(id);
                for (ParameterStringParameters toCopy : pointToCopy.getParameters()) {
                    ParameterStringParameters parameterStringParameters = new ParameterStringParameters(toCopy);
                    parameterStringParameters.setDefinedValue(toCopy.getDefinedValue());
                    DefaultService.getPointManagementService().save(parameterStringParameters);
                    newPoint.getParameters().add(parameterStringParameters);
                    DefaultService.getPointManagementService().savePoint(newPoint);
                }
            }

            for (Point point : newDivision.getPoints()) {
                String formula = point.getGroovyFormula();


                try {
                    String oldSpreadSheetPath = point.getSpreadSheetPath();
                    Date date = new Date();
                    String ext = FilenameUtils.getExtension(oldSpreadSheetPath);
                    // Every copied point gets a new spreadsheet file whose name is the current
                    // time in milliseconds plus a random unique part, whatever the point's type,
                    // so copies made in the same millisecond get different names. If the copy
                    // fails, it is logged and the point keeps its old path.
                    String newSpreadSheetPath = "/srv/assist/" + date.getTime() + "_" + UUID.randomUUID() + "." + ext;
                    Files.copy(Paths.get(oldSpreadSheetPath), Paths.get(newSpreadSheetPath), StandardCopyOption.REPLACE_EXISTING);
                    point.setSpreadSheetPath(newSpreadSheetPath);
                } catch (Exception ex) {
                    logger.error("Ошибка при копирование элемента процесса, ошибка с элементом типа таблица", ex);
                }

                // Points without a formula are saved right after their file copy and skip the
                // rewrite.
                if (formula == null) {
                    DefaultService.getPointManagementService().savePoint(point);
                    continue;
                }

                // Rewrites both reference forms, "<{id}>" and "<{id.", for each mapping. With 10
                // mapped to 31, "<{10}> + <{10.2}>" becomes "<{31}> + <{31.2}>"; "<{100}>" stays,
                // because the pattern needs "}>" or "." right after the id.
                for (Long aLong : oldPointToNewId.keySet()) {
                    formula = formula.replaceAll("<\\{" + aLong + "\\}>", "<{" + oldPointToNewId.get(aLong) + "}>");
                    formula = formula.replaceAll("<\\{" + aLong + "\\.", "<{" + oldPointToNewId.get(aLong) + ".");
                    point.setGroovyFormula(formula);
                    DefaultService.getPointManagementService().savePoint(point);
                }
            }
            Notification.show(I18nSupport.i18n_str("успешно.скопировано"));
            // The tree is patched directly: the new division under the group, then each of its
            // points under it.
            groupedPointPickUpTree.addItem(newDivision);
            groupedPointPickUpTree.setParent(newDivision, divGroup);
            newDivision.getPoints().forEach(groupedPointPickUpTree::addItem);
            newDivision.getPoints().forEach(point -> groupedPointPickUpTree.setParent(point, newDivision));
            window.close();
        } else {
            Notification.show(I18nSupport.i18n_str("выберите.группу"));
        }
    }

    /**
     * Adds a child to the selected item: a point to a division, or a group, division or template
     * to a group. Null gets a warning, and any other type does nothing.
     */
    private void addClickEvent() {
        Object value = groupedPointPickUpTree.getValue();
        if (value == null) {
            Notification.show(I18nSupport.i18n_str("выберите.элемент.из.дерева"), Notification.Type.WARNING_MESSAGE);
        }
        if (value instanceof Division) {
            GroupedPointSelectorLine.SelectorType selectorType = GroupedPointSelectorLine.SelectorType.POINT;
            // A point can be added only if POINT is among the editable types.
            if (checkForType(selectorType)) {
                addNewPoint(((Division) value));
            } else {
                Notification.show(I18nSupport.i18n_str("добавление.параметра.не.предусмотрено.данным.режимом.работы"));
            }
        } else if (value instanceof DivGroup) {
            DivGroup divGroup = (DivGroup) value;
            addNewGroupChildElement(divGroup);
        }
    }

    /**
     * A null type set allows every type.
     */
    private boolean checkForType(GroupedPointSelectorLine.SelectorType selectorType) {
        return (typesToEdit == null || typesToEdit.contains(selectorType));
    }

    /**
     * Opens a dialog to create a child of the group: a subgroup, a division, a process template,
     * or an import from file or pasted text. The element options are filtered by the editable
     * types.
     */
    private void addNewGroupChildElement(DivGroup value) {
        TextField nameField = new TextField(I18nSupport.i18n_str("str_name"));
        nameField.setId("nameFieldForNewGroupChildElement");
        nameField.setMaxLength(250);

        // Allows 0 to 249 characters and accepts null; the empty name is rejected separately on
        // confirm.
        nameField.addValidator(new StringLengthValidator(
                I18nSupport.i18n_str("длинна.должна.быть.меньше.250.символов"),
                0, 249, true));

        Button confirmButton = new Button(I18nSupport.i18n_str("подтвердить"));
        confirmButton.setId("confirmButtonForNewGroupChildElement");

        ComboBox comboBox = new ComboBox(I18nSupport.i18n_str("тип.элемента"));
        comboBox.setId("typeElemetComboboxForNewGroupChildElement");
        String group = I18nSupport.i18n_str("группа");
        String processEl = I18nSupport.i18n_str("элемент.процесса");
        String processTemplateStr = I18nSupport.i18n_str("шаблон.процесса");
        String fileImport = I18nSupport.i18n_str("импорт.из.фаила");
        String csvImport = I18nSupport.i18n_str("импорт.из.csv");
        comboBox.addItems(group, processEl, processTemplateStr, fileImport, csvImport);

        if (!checkForType(GroupedPointSelectorLine.SelectorType.DIV_GROUP)) {
            comboBox.removeItem(group);
        }
        if (!checkForType(GroupedPointSelectorLine.SelectorType.DIVISION)) {
            comboBox.removeItem(processEl);
        }
        // PROCESS_TEMPLATE governs three options at once: the template itself and both kinds of
        // import.
        if (!checkForType(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE)) {
            comboBox.removeItem(processTemplateStr);
            comboBox.removeItem(fileImport);
            comboBox.removeItem(csvImport);
        }
        comboBox.setValue(group);
        comboBox.setTextInputAllowed(false);
        // With null selection disabled and typing off, the user can only switch between the listed
        // options.
        comboBox.setNullSelectionAllowed(false);
        VerticalLayout content = new VerticalLayout(nameField, comboBox, confirmButton);
        content.setMargin(true);
        content.setSpacing(true);
        content.forEach((component) -> {
            component.setWidth("100%");
        });
        confirmButton.setStyleName("primary");
        confirmButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);

        com.vaadin.ui.Window window = new com.vaadin.ui.Window(I18nSupport.i18n_str("введите.имя"), new Panel(content));
        window.setModal(true);
        getUI().addWindow(window);

        confirmButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            if (comboBox.getValue() == null) {
                Notification.show(I18nSupport.i18n_str("выберите.тип.точки.из.списка"));
                return;
            }
            if (nameField.getValue().isEmpty()) {
                Notification.show(I18nSupport.i18n_str("введите.имя"));
                return;
            }
            // Reloaded on every confirm, so repeated confirms each see the group's latest stored
            // state.
            parentGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(value.getId());

            if (comboBox.getValue().equals(group)) {
                // New subgroups get an empty second argument and are linked to the parent both in
                // storage and in the tree.
                DivGroup divGroup = new DivGroup(nameField.getValue(), "", parentGroup);

                DefaultService.getDivisionGroupManagementService().save(divGroup);
                groupedPointPickUpTree.addItem(divGroup);
                groupedPointPickUpTree.setParent(divGroup, parentGroup);
                groupedPointPickUpTree.setItemIcon(divGroup, VaadinIcons.PLUS);
                DefaultService.getDivisionGroupManagementService().updateDivGroup(parentGroup);

            } else if (comboBox.getValue().equals(processEl)) {


                // The division is saved first to get an id, then audited, numbered with that id (0
                // if none), and saved again. E.g. id 42 gives division number 42.
                division = new Division();
                division.setName(nameField.getValue());
                division.setDivGroup(parentGroup);
                DefaultService.getDivisionManagementService().addDivision(division);
                DefaultService.getAuditTrailService().createDivision(division, masterUser.toString());
                division.setDivisionNumber(division.getId() != null ? division.getId().intValue() : 0);
                DefaultService.getDivisionManagementService().updateDivision(division);

                parentGroup.addAsChild(division);

                DefaultService.getDivisionGroupManagementService().updateDivGroup(parentGroup);
                groupedPointPickUpTree.addItem(division);
                groupedPointPickUpTree.setParent(division, parentGroup);
                groupedPointPickUpTree.setItemIcon(division, VaadinIcons.PLUS);

                // With an id present, a snapshot copy marked with its creator is saved, with its
                // metadata saved first, and added to the division's history; a property-change
                // audit entry follows.
                if (division.getId() != null) {

                    Division historyDivision = new Division(division);
                    historyDivision.setCreatedBy(masterUser);


                    for (DivisionMetadata metadata : historyDivision.getDivisionMetadatas()) {
                        DefaultService.getDivisionManagementService().save(metadata);
                    }
                    DefaultService.getDivisionManagementService().addDivision(historyDivision);
                    division.getDivisionHistory().add(historyDivision);
                    DefaultService.getDivisionManagementService().updateDivision(division);
                    DefaultService.getAuditTrailService().changeDivisionProperties(division, masterUser.toString());
                }
            } else if (comboBox.getValue().equals(processTemplateStr)) {
                ProcessTemplate processTemplate = new ProcessTemplate();
                processTemplate.setName(nameField.getValue());
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
                parentGroup.getProcessTemplates().add(processTemplate);
                groupedPointPickUpTree.addItem(processTemplate);
                groupedPointPickUpTree.setParent(processTemplate, parentGroup);
                groupedPointPickUpTree.setItemIcon(processTemplate, VaadinIcons.PLUS);
                // Templates are leaves in the tree, and registered add listeners hear about each
                // new one before the group is saved.
                groupedPointPickUpTree.setChildrenAllowed(processTemplate, false);
                processTemplateAddListeners.forEach((processTemplateAddListener -> processTemplateAddListener.templateAdded(processTemplate)));
                DefaultService.getDivisionGroupManagementService().updateDivGroup(parentGroup);
            } else if (comboBox.getValue().equals(fileImport)) {
                // File import is handed to its own window, which gets the current context and the
                // reloaded group.
                window.close();
                getUI().addWindow(new ProcessTemplateUploadWindow(applicationContext, parentGroup));

            } else if (comboBox.getValue().equals(csvImport)) {
                // Pasted text is tried as a JSON list, then as one JSON object, then as CSV lines.
                // If list parsing throws, the flag is still false and a single object is tried; if
                // that also throws, the outer catch falls to CSV. Once either parse succeeds the
                // flag is true, so a later persist failure shows the conversion error instead of
                // trying CSV.
                window.close();
                TextArea textArea = new TextArea();
                Button button = new Button(I18nSupport.i18n_str("вставить"));
                button.addClickListener((Button.ClickListener & Serializable) click -> {
                    String v = textArea.getValue();
                    boolean serializationContainer = false;
                    try {
                        try {
                            List<JsonDivisionSerializationContainer> data = JsonDivisionSerializationContainer.fromJsonList(v);
                            serializationContainer = true;
                            for (JsonDivisionSerializationContainer datum : data) {
                                datum.persist(parentGroup);
                            }
                        } catch (Exception e) {
                            if (!serializationContainer) {
                                JsonDivisionSerializationContainer data = JsonDivisionSerializationContainer.fromJson(v);
                                serializationContainer = true;
                                data.persist(parentGroup);
                            } else {
                                e.printStackTrace();
                                Notification.show(convertationError, Notification.Type.ERROR_MESSAGE);
                            }
                        }
                    } catch (Exception e) {
                        if (serializationContainer) {
                            e.printStackTrace();
                            Notification.show(convertationError, Notification.Type.ERROR_MESSAGE);
                        } else {
                            ArrayList<String> processedList = new ArrayList<>();
                            // The CSV path splits the text on newlines and passes every line on;
                            // the tree is not refreshed here, so the user is asked to reload the
                            // page.
                            Collections.addAll(processedList, v.split("\n"));
                            DivisionCsvPreparator preparator = new DivisionCsvPreparator();
                            preparator.fillDivisionMap(parentGroup, processedList);
                            Notification.show(I18nSupport.i18n_str("обновите.страницу"), Notification.Type.WARNING_MESSAGE);
                        }
                    }

                });
                VerticalLayout verticalLayout = new VerticalLayout(textArea, button);
                Panel components = new Panel(verticalLayout);
                components.setSizeFull();
                verticalLayout.setSizeFull();
                verticalLayout.setSpacing(true);
                verticalLayout.setMargin(true);
                com.vaadin.ui.Window importTxWindow = new com.vaadin.ui.Window(I18nSupport.i18n_str("вставьте.текст.для.импорта"), components);
                importTxWindow.setWidth("50%");
                importTxWindow.setHeight("50%");
                importTxWindow.setModal(true);

                textArea.setSizeFull();
                textArea.setWordwrap(false);
                verticalLayout.setExpandRatio(textArea, 1);
                button.setWidth("100%");
                getUI().addWindow(importTxWindow);
            }
            // The dialog closes after every branch except the two early returns for missing type
            // or name.
            window.close();

        }
        );
        // Runs once while the dialog is being built, before any confirm, and acts on the division
        // and parentGroup fields as they stand then.
        if (processEl.equals(comboBox.getValue())) {
            division = DefaultService.getDivisionManagementService().getDivisionById(division.getId());
            parentGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(parentGroup.getId());

            groupedPointPickUpTree.addItem(division);
            groupedPointPickUpTree.setParent(division, parentGroup);
            groupedPointPickUpTree.setItemIcon(division, VaadinIcons.PLUS);
        }
    }

    /**
     * Opens a dialog for a new point in the division with a name and a type, FLAG by default.
     */
    private void addNewPoint(Division value) {
        TextField nameField = new TextField(I18nSupport.i18n_str("str_name"));
        nameField.setId("nameFieldEditorGroupedPointPickUpTree");
        nameField.setMaxLength(250);
        nameField.addValidator(new StringLengthValidator(
                I18nSupport.i18n_str("длинна.должна.быть.меньше.250.символов"),
                0, 249, true));

        ComboBox pointType = new ComboBox(I18nSupport.i18n_str("тип.точки"));
        pointType.setId("combobox_EditorGroupedPointPickUpTree");
        pointType.addItems((Object[]) PointType.values());
        pointType.setValue(PointType.FLAG);
        pointType.setTextInputAllowed(false);
        pointType.setNullSelectionAllowed(false);

        Button confirmButton = new Button(I18nSupport.i18n_str("подтвердить"));
        confirmButton.setId("confirmBtnEditorGroupedPointPickUpTree");

        VerticalLayout content = new VerticalLayout(nameField, pointType, confirmButton);
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();
        content.forEach((component) -> {
            component.setWidth("100%");
        });

        confirmButton.setStyleName("primary");
        confirmButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);

        com.vaadin.ui.Window window = new com.vaadin.ui.Window(I18nSupport.i18n_str("введите.имя"), new Panel(content));
        window.setModal(true);
        getUI().addWindow(window);

        confirmButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Runs of whitespace collapse to one space and the ends are trimmed, so "  a   b "
            // becomes "a b"; a name of only spaces becomes empty and is refused.
            String nameValue = nameField.getValue().replaceAll("\\s+", " ").trim();
            if (!nameValue.equals("")) {
                Division division = DefaultService.getDivisionManagementService().getDivisionById(value.getId());
                // The highest existing point number is passed to the constructor, 0 when the
                // division has no points.
                int maxValue = division.getPoints().stream().mapToInt(Point::getNumber).max().orElse(0);
                Point point = new Point(maxValue, 0, nameValue);
                point.setTags(division.getTagsTemplate());
                point.setDivision(division);
                // Order is twice the current point count, e.g. 3 existing points give order 6.
                point.setOrderInDivision(division.getPoints().size() * 2);
                // With null selection disabled this is normally set; the check keeps the
                // constructor's type otherwise.
                if (!pointType.isEmpty()) {
                    point.setPointType((PointType) pointType.getValue());
                }
                // The point is saved and audited before being added to the reloaded division,
                // which is then saved.
                DefaultService.getPointManagementService().savePoint(point);
                DefaultService.getAuditTrailService().createPoint(point, masterUser.toString());
                division.getPoints().add(point);
                DefaultService.getDivisionManagementService().updateDivision(division);
                groupedPointPickUpTree.addItem(point);
                groupedPointPickUpTree.setParent(point, division);
                groupedPointPickUpTree.setChildrenAllowed(point, false);

                window.close();
                // References are updated after the window closes and the tree already shows the
                // point.
                updateDivisionReferences(division, point);
            } else {
                Notification notification = new Notification("Нельзя создать объект с именем только из пробелов");
                notification.setDelayMsec(-1);
                notification.show(Page.getCurrent());
            }
        });
    }

    /**
     * Only single-selection and float points are offered to references: each reference of the
     * division gets a new value for the point, marked used, with the point's name as pseudoname;
     * other types change nothing.
     */
    private void updateDivisionReferences(Division division, Point point) {
        PointType pointType = point.getPointType();
        if (pointType == PointType.SINGLE_SELECTION || pointType == PointType.FLOAT) {
            List<DivisionReferences> divisionReferenceByDivision = DefaultService.getDivisionManagementService().findDivisionReferenceByDivision(division);
            for (DivisionReferences divisionReferences : divisionReferenceByDivision) {
                ReferenceValue referenceValue = new ReferenceValue();
                referenceValue.setPoint(point);
                referenceValue.setDivision(division);
                referenceValue.setUsed(true);
                referenceValue.setPseudoname(point.getName());
                DefaultService.getDivisionManagementService().save(referenceValue);
                divisionReferences.getReferenceValue().add(referenceValue);
                DefaultService.getDivisionManagementService().save(divisionReferences);
            }
        }
    }

    /**
     * Needed by editors, file import and the session timer; when unset they get null or skip the
     * work.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
