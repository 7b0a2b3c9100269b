/*
 * Panel that edits an automated register: its caption, its load process template and an ordered
 * list of column elements. edit loads the register, copies its elements into columnsForRegister
 * and shows the form. Clicking a grid row loads that element into the column fields, where
 * saveColumn and deleteColumn persist one element at a time. The up and down buttons reorder the
 * list, and saveRegister writes the list back in that order, saves the register, hides the form
 * and asks the callback view to refresh. edit must run before the column and save actions, because
 * they use columnsForRegister and automateRegister, which edit sets. setCallBackView must be
 * called before saveRegister.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.model.register.RegisterElement;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.wordreportgenerator.domain.AnchorType;

public class AutomateRegisterEditor extends Panel {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final RegisterService registerService;
    private final VerticalLayout content;
    private final HorizontalLayout upAndDownButtonsHorizontalLayout;
    HorizontalLayout buttonLayout = new HorizontalLayout();
    /**
     * Receives updateRegisterGrid after a register is saved.
     */
    private AutomateRegisterView callBackView;
    private AutomateRegister automateRegister;
    /**
     * The element chosen in the grid, or null when none is chosen; saveColumn updates it in place
     * or creates a new one when it is null.
     */
    private RegisterElement registerElement;

    /**
     * A working copy of the register's elements whose order is the column order; edit replaces it
     * with a new list.
     */
    private List<RegisterElement> columnsForRegister;


    //main
    private TextField caption = new TextField("Имя таблицы");
    private GroupedPointSelectorLine processTemplateSelectorLine = new GroupedPointSelectorLine("Выберите шаблон", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private Grid columnGrid = new Grid("Элементы");

    //up and down buttons
    private Button upButton = new Button("Поднять");
    private Button downButton = new Button("Опустить");

    //column row
    private TextField columnName = new TextField("Имя колонки");
    private GroupedPointSelectorLine pointSelectorLine = new GroupedPointSelectorLine("Выберите параметр", GroupedPointSelectorLine.SelectorType.POINT);
    private GroupedPointSelectorLine pointProcessSelectorLine = new GroupedPointSelectorLine("Выберите шаблон", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private ComboBox anchorType = new ComboBox("Типы");

    //buttons
    private Button saveClmn = new Button("Колонку", FontAwesome.PLUS);
    private Button delClmn = new Button("Колонку",FontAwesome.MINUS);
    private Button saveButton = new Button("Сохранить");

    private MasterUser masterUser;



    public AutomateRegisterEditor(RegisterService registerService) {
        this.registerService = registerService;

        this.content = new VerticalLayout();
        setContent(content);
        setSizeFull();


        upButton.setIcon(VaadinIcons.ARROW_UP);
        downButton.setIcon(VaadinIcons.ARROW_DOWN);
        anchorType.addItems(AnchorType.values());
        upAndDownButtonsHorizontalLayout = new HorizontalLayout(upButton, downButton);
        // Iterates only the layout's direct children, so each button takes full width.
        upAndDownButtonsHorizontalLayout.forEach(
                component -> component.setWidth("100%")
        );
        buttonLayout.addComponents(saveClmn,delClmn);
        content.addComponents(caption, processTemplateSelectorLine, columnGrid, upAndDownButtonsHorizontalLayout, columnName, pointSelectorLine, pointProcessSelectorLine, anchorType, buttonLayout, saveButton);

        content.setWidth("100%");
        // Sets full width on every direct child of the content, including the two nested
        // horizontal layouts.
        content.forEach(
                component -> component.setWidth("100%")
        );
        buttonLayout.forEach(
                component -> component.setWidth("100%")
        );
        content.setSpacing(true);
        content.setMargin(true);

        columnGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnColumnsGrid(itemClickEvent));

        saveButton.addClickListener((Button.ClickListener & Serializable) click -> saveRegister());
        saveClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveColumn());
        delClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteColumn());

        // Up passes limit 0 and offset -1: the first row cannot move up, and any other row swaps
        // with the row before it.
        upButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(0,-1));
        // The size is read at click time, so limit is always the current last index; offset 1
        // swaps with the next row.
        downButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(columnsForRegister.size()-1,1));

        // Column captions need a container on the grid, which initColumnsGrid sets before
        // configuring columns.
        initColumnsGrid();
        // Everything stays hidden and disabled until edit calls enableView.
        blockView();

    }

    /**
     * Affects only the children of the content; the panel itself stays enabled and visible.
     */
    public void blockView() {
        content.forEach(
                component -> component.setEnabled(false)
        );
        content.forEach(
                component -> component.setVisible(false)
        );

    }

    /**
     * Also re-enables and shows the panel itself, not only its children.
     */
    private void enableView() {
        this.setEnabled(true);
        content.forEach(
                component -> component.setEnabled(true)
        );
        this.setVisible(true);
        content.forEach(
                component -> component.setVisible(true)
        );

    }

    /**
     * Finds the selected element's index and refuses the move when it equals limit. Example with
     * three rows and index 2 selected: down gives limit 2, so it is refused; up swaps indexes 2
     * and 1.
     */
    private void swapElement(int limit, int plase) {
        if (registerElement == null) {
            Notification.show("Выберите элемент из таблицы", Notification.TYPE_WARNING_MESSAGE);
        } else {
            final int startPosition = columnsForRegister.indexOf(registerElement);
            if (startPosition == limit) {
                Notification.show("Данный элемент находится вверху или внизу списка", Notification.TYPE_WARNING_MESSAGE);
                return;
            }
            logger.debug("Начальная позиция - {}", startPosition);
            logger.debug("Перед начальной позицией - {}", startPosition + plase);

            Collections.swap(columnsForRegister, startPosition, startPosition + plase);
        }
        // The grid is rebuilt even when nothing was selected.
        updateRegisterGrid();
    }


    private void clickOnColumnsGrid(ItemClickEvent itemClickEvent) {
        // Bean containers use the bean itself as the item id, so the clicked id is the
        // RegisterElement.
        RegisterElement rowItem = (RegisterElement) itemClickEvent.getItemId();
        fillParameters(rowItem);
    }

    /**
     * Copies the element into the column editors and makes it the selection, so a later saveColumn
     * updates this element rather than adding a new one.
     */
    private void fillParameters(RegisterElement registerElement) {
        // Checks the field's current value, not the element's caption; when the field holds null
        // it is cleared instead of being filled.
        if (columnName.getValue() == null) {
            columnName.clear();
        } else {
            columnName.setValue(registerElement.getCaption());
        }

        anchorType.select(registerElement.getAnchorType());
        pointSelectorLine.selectObject(registerElement.getPoint());
        pointSelectorLine.setPoint(registerElement.getPoint());

        pointProcessSelectorLine.selectObject(registerElement.getPoint());
        pointProcessSelectorLine.setProcessTemplate(registerElement.getProcessTemplate());

        this.registerElement = registerElement;
    }

    /**
     * Resets every column editor and drops the selection, so the next saveColumn starts a new
     * element.
     */
    private void clearParameters() {
        columnName.clear();
        anchorType.clear();
        pointSelectorLine.setPoint(null);
        pointSelectorLine.selectObject(null);
        pointSelectorLine.getPointNameView().clear();
        pointProcessSelectorLine.selectObject(null);
        pointProcessSelectorLine.setProcessTemplate(null);
        pointProcessSelectorLine.getPointNameView().clear();
        this.registerElement = null;
    }


    /**
     * Only non-null editor values overwrite the element, so an editor left empty keeps the
     * element's existing value for that property.
     */
    private void saveColumn() {
        if (registerElement == null) {
            this.registerElement = new RegisterElement();
        }

        if (columnName.getValue() != null) {
            registerElement.setCaption(columnName.getValue());
        }
        if (anchorType.getValue() != null) {
            registerElement.setAnchorType((AnchorType) anchorType.getValue());
        }
        if (pointSelectorLine.getPoint() != null) {
            registerElement.setPoint(pointSelectorLine.getPoint());
        }
        if (pointProcessSelectorLine.getProcessTemplate() != null) {
            registerElement.setProcessTemplate(pointProcessSelectorLine.getProcessTemplate());
        }

        // The element is saved on its own here; it joins the register only when saveRegister runs.
        registerService.save(registerElement);
        // A selected element is already in the list, so it is added only when new; this prevents
        // duplicate rows.
        if (!columnsForRegister.contains(registerElement)) {
            columnsForRegister.add(registerElement);
        }
        logger.info(columnsForRegister.toString());
        this.registerElement = null;

        updateRegisterGrid();
        clearParameters();
    }

    /**
     * Does nothing when no row is selected; otherwise it removes the element from the list and
     * deletes it through the service.
     */
    private void deleteColumn() {
        if (this.registerElement != null) {
            columnsForRegister.remove(registerElement);
            registerService.delete(registerElement);
            updateRegisterGrid();
            clearParameters();
        }
    }

    private void saveRegister() {
        // The register gets a fresh list holding the working list in its current order, so
        // reordering and removals carry over.
        this.automateRegister.setElements(new ArrayList<>());
        this.automateRegister.getElements().addAll(columnsForRegister);
        this.automateRegister.setLoadProcessTemplate(processTemplateSelectorLine.getProcessTemplate());
        registerService.save(automateRegister);
        blockView();
        // Requires setCallBackView to have been called first.
        callBackView.updateRegisterGrid();
    }

    public void setCallBackView(AutomateRegisterView callBackView) {
        this.callBackView = callBackView;
    }

    public void edit(AutomateRegister c) {
        final boolean persisted = c.getId() != null;
        if (persisted) {
            this.automateRegister = registerService.findByIdAutomateRegister(c.getId());
        } else {
            this.automateRegister = c;
        }

        columnsForRegister = new ArrayList<>();
        // Binds this editor's field members to register properties of the same name, unbuffered,
        // so typing writes straight to the bean.
        BeanFieldGroup.bindFieldsUnbuffered(automateRegister, this);

        if (automateRegister.getLoadProcessTemplate() != null) {
            processTemplateSelectorLine.setProcessTemplate(automateRegister.getLoadProcessTemplate());
            processTemplateSelectorLine.selectObject(automateRegister.getLoadProcessTemplate());
        }

        // Copies the elements so that reordering and removal change only the working list until
        // saveRegister runs.
        if (!automateRegister.getElements().isEmpty()) {
            if (!columnsForRegister.isEmpty()) {
                columnsForRegister.clear();
            }
            columnsForRegister.addAll(automateRegister.getElements());
        }

        columnGrid.setContainerDataSource(new BeanItemContainer<>(RegisterElement.class, columnsForRegister));

        // Replaces a null caption with the field's empty value.
        checkNullValue();
        enableView();
        clearParameters();
    }

    private void checkNullValue() {
        if (caption.getValue() == null) {
            caption.clear();
        }
    }

    /**
     * First assigns a container so that the columns exist. setColumns then limits the grid to four
     * properties, the map sets their captions, and id is dropped last. Any column not in the map
     * would be hidden.
     */
    public void initColumnsGrid() {
        updateRegisterGrid();
        Map<String,String> translate = new HashMap<>();
        // These captions are set again from the translate map after setColumns.
        columnGrid.getColumn("caption").setHeaderCaption("Имя");
        columnGrid.getColumn("anchorType").setHeaderCaption("Тип");
        columnGrid.getColumn("point").setHeaderCaption("Параметр");
        columnGrid.setColumns("id", "caption", "anchorType", "point");

        translate.put("caption","Имя");
        translate.put("anchorType","Тип");
        translate.put("point","Параметр");
        translate.put("id","ИД");

        columnGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)){
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
        // Removed only after the loop, so id gets a caption but is never displayed.
        columnGrid.removeColumn("id");

    }

    /**
     * A new container is built on each call, so the grid shows the list's current contents and
     * order after every add, delete or swap.
     */
    public void updateRegisterGrid() {
        columnGrid.setContainerDataSource(new HibernateBeanItemContainer<RegisterElement>(RegisterElement.class, columnsForRegister));

    }
}
