/*
 * Edits one MenuGroupProperty in a side form with a name field, an ordered list of subgroup names
 * and an icon combo box with a preview label. edit loads the bean, binds the form fields to it,
 * and turns its stored "index_name" strings into StringBeanItem rows kept in columnsForGrid. The
 * subgroup buttons add, rename, delete and reorder rows in that list, and each change rebuilds the
 * grid over it. saveProp writes the rows back with index prefixes, saves through the view service,
 * hides the form and asks the owning MenuGroupPropertyView to reload its grid. The form stays
 * hidden from construction until edit is called.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ViewService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

/**
 * One instance per UI; MenuGroupPropertyView receives it through constructor injection.
 */
@UIScope
@SpringComponent
public class MenuGroupPropertyEditor extends Panel {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Set by the owning view; saveProp calls its updateRegisterGrid, so it must be set before the
     * first save.
     */
    private MenuGroupPropertyView callBackView;
    /**
     * Bean shown in the form: a freshly loaded copy for a persisted group, the passed object
     * itself for a new one.
     */
    private MenuGroupProperty menuGroupProperty;
    private final ViewService viewService;
    private TextField name = new TextField("Имя группы");
    private Grid columnGrid = new Grid("Подгруппы");
    private TextField columnName = new TextField("Имя подгруппы");
    private Button saveClmn = new Button("Подгруппу", FontAwesome.PLUS);
    private Button delClmn = new Button("Подгруппу", FontAwesome.MINUS);
    private Button up = new Button("", FontAwesome.ANGLE_UP);
    private Button down = new Button("", FontAwesome.ANGLE_DOWN);
    HorizontalLayout buttonLayout = new HorizontalLayout();
    HorizontalLayout moveBtnsLayout = new HorizontalLayout();
    ComboBox vaadinIcons = new ComboBox("Значек группы");
    Label label = new Label();
    HorizontalLayout comboboxLayout = new HorizontalLayout();
    /**
     * Working list of subgroup rows in display order; edit replaces it with a new list, and the
     * grid is rebuilt from it after every change.
     */
    private List<StringBeanItem> columnsForGrid = new ArrayList<>();
    private Button saveButton = new Button("Сохранить");
    private final VerticalLayout content;
    /**
     * Row last clicked in the grid, or null; null makes saveColumn create a new row, and
     * saveColumn and deleteColumn reset it to null.
     */
    private StringBeanItem stringBeanItem;

    /**
     * Only the children are disabled and hidden while the panel keeps its own state, so showing
     * the form again must go through enableView.
     */
    public void blockView() {
        content.forEach(component -> component.setEnabled(false));//блокирую все компоненты формы
        content.forEach(component -> component.setVisible(false));//скрываю все компоненты формы
    }

    /**
     * Turns on the panel itself as well as its children before the form is shown.
     */
    private void enableView() {
        this.setEnabled(true);
        content.forEach(component -> component.setEnabled(true));//разблокирую все компоненты формы
        this.setVisible(true);
        content.forEach(component -> component.setVisible(true));//показываю все компоненты формы
    }

    public MenuGroupPropertyEditor() {
        this.viewService = DefaultService.getViewService();
        content = new VerticalLayout();
        setContent(content);
        setSizeFull();
        buttonLayout.addComponents(saveClmn, delClmn);
        moveBtnsLayout.addComponents(up, down);
        comboboxLayout.addComponents(vaadinIcons, label);
        content.addComponents(name, columnGrid, columnName, buttonLayout, moveBtnsLayout, comboboxLayout, saveButton);
        content.setWidth("100%");
        content.forEach(component -> component.setWidth("100%"));
        buttonLayout.forEach(component -> component.setWidth("100%"));
        moveBtnsLayout.forEach(component -> component.setWidth("100%"));
        vaadinIcons.setWidth("100%");
        label.setWidth("10%");
        comboboxLayout.setMargin(false);
        comboboxLayout.setSpacing(false);
        comboboxLayout.setExpandRatio(label, 0.0f);
        content.setSpacing(true);
        content.setMargin(true);
//Добавление элементов в комбобокс иконок
        columnGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnColumnsGrid(itemClickEvent));
        vaadinIcons.addItems((Object[]) VaadinIcons.values());
        vaadinIcons.setTextInputAllowed(false);

        // Shows the selected icon on the label next to the combo box as a preview.
        vaadinIcons.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> label.setIcon((Resource) e.getProperty().getValue()));
        saveButton.addClickListener((Button.ClickListener & Serializable)click-> saveProp() );
        saveClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveColumn());
        delClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteColumn());
        up.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(0, -1));
        // size() is read on each click, so the lower limit follows the current list; with 3 rows
        // the limit is index 2.
        down.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(columnsForGrid.size() - 1, 1));
        initColumnsGrid();
        blockView();
    }


    private void clickOnColumnsGrid(ItemClickEvent itemClickEvent) {
        fillParameters((StringBeanItem) itemClickEvent.getItemId());
    }

    /**
     * Remembers the clicked row as the selection used by saveColumn, deleteColumn and swapElement;
     * the text field is filled with its name only when the field's current value is not null,
     * otherwise it is cleared.
     */
    private void fillParameters(StringBeanItem itemId) {
        if (columnName.getValue() == null) {
            columnName.clear();
        } else {
            columnName.setValue(itemId.getName());
        }
        this.stringBeanItem = itemId;
    }

    private void clearParameters() {
        columnName.clear();
    }

    /**
     * With a selected row this renames it in place, because contains finds that same object; with
     * no selection a new row is appended at the end. The text is trimmed first, so " Stock " is
     * stored as "Stock".
     */
    private void saveColumn() {
        if(stringBeanItem == null) {
            stringBeanItem = new StringBeanItem();
        }
        String value = columnName.getValue().trim();
        stringBeanItem.setName(value);
        if (!columnsForGrid.contains(stringBeanItem)){
            columnsForGrid.add(stringBeanItem);
        }
       logger.info(columnsForGrid.toString());
        // Dropping the selection makes the next save create a new row instead of renaming this
        // one.
        stringBeanItem = null;
        updateRegisterGrid();
        clearParameters();

    }

    /**
     * Does nothing without a selection; contains and remove match by object identity, since
     * StringBeanItem does not override equals.
     */
    private void deleteColumn() {
        if (stringBeanItem != null) {
            if (columnsForGrid.contains(stringBeanItem)) {
                columnsForGrid.remove(stringBeanItem);
            }
            stringBeanItem = null;
            updateRegisterGrid();
            clearParameters();
        }
    }
    /**
     * Each name gets its current list position as prefix, so rows A, B become "0_A", "1_B". The
     * strings are then sorted as text, so with eleven rows "10_K" lands before "2_C" in the stored
     * list; edit reorders by the numeric prefix, so the displayed order still comes back.
     */
    private void saveProp() {
        // префикс с индексом сохраняет порядок подгрупп
        List<String> strings = columnsForGrid.stream().map(stringBeanItem1 -> {
            String s = columnsForGrid.indexOf(stringBeanItem1) + "_" + stringBeanItem1.getName();
            return s;
        }).sorted().collect(Collectors.toList());
        menuGroupProperty.setNamesForGroups(strings);
        viewService.save(menuGroupProperty);
        logger.info("Saved");
        blockView();
        // Reloads the group list in the owning view so a new or renamed group shows up there.
        callBackView.updateRegisterGrid();
    }

    /**
     * limit is the index past which the row cannot move and place is the step: up passes 0 and -1,
     * down passes the last index and +1. Example: rows A, B, C with B selected, down swaps indices
     * 1 and 2 giving A, C, B; the selection stays on B, so a second down click meets the limit and
     * only warns.
     */
    private void swapElement(int limit, int place) {
        if (stringBeanItem == null) {
            Notification.show("Выберите подгруппу в таблице", Notification.Type.WARNING_MESSAGE);
            return;
        }
        if (columnsForGrid != null) {
            int startPosition = columnsForGrid.indexOf(stringBeanItem);
            if (startPosition == limit) {
                Notification.show("Данный элемент находится вверху или внизу списка", Notification.Type.WARNING_MESSAGE);
                return;
            }
            logger.debug("Начальная позиция - {}", startPosition);
            logger.debug("Перед начальной позицией - {}", startPosition + place);
            Collections.swap(columnsForGrid, startPosition, startPosition + place);
        } else {
            Notification.show("Выберите элемент из таблицы", Notification.Type.WARNING_MESSAGE);
        }
        // Rebuilds the grid so the new order is visible; the selection is kept for further moves.
        updateRegisterGrid();
    }

    public void setCallBackView(MenuGroupPropertyView callBackView) {
        this.callBackView = callBackView;
    }

    /**
     * A bean with an id is fetched again through the view service, so the form edits the stored
     * state; one without an id, such as from the Add button, is edited as passed. Previous rows
     * and selection are discarded before the new rows are built.
     */
    public void edit(MenuGroupProperty c) {
        boolean persisted = c.getId() != null;
        if (persisted) {
            menuGroupProperty = viewService.findById(c.getId());
        } else {
            menuGroupProperty = c;
        }
        columnsForGrid = new ArrayList<>();
        stringBeanItem = null;
        // Binds form fields to bean properties of the same name without buffering, so typing in
        // the name field changes the bean at once.
        BeanFieldGroup.bindFieldsUnbuffered(menuGroupProperty, this);
        // Sorting by the numeric index prefix of the stored "index_name" strings brings back the
        // saved order.
        List<String> list = menuGroupProperty.getNamesForGroups().stream()
                .sorted(Comparator.comparingInt(MenuGroupPropertyEditor::prefixIndex))
                .collect(Collectors.toList());
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                StringBeanItem item = new StringBeanItem();
                String nameOfGroup = list.get(i);
                // отбрасываю префикс с индексом
                if (nameOfGroup.contains("_")){
                    // The limit of 2 splits only at the first underscore, so "3_Main_Hall" yields
                    // "Main_Hall"; the text before the first underscore is dropped whether or not
                    // it is a number.
                    String[] arrOfStr = nameOfGroup.split("_", 2);
                    nameOfGroup = arrOfStr[1];
                }
                item.setName(nameOfGroup);
                columnsForGrid.add(item);
            }
        }
        // This first container is a plain BeanItemContainer; later changes replace it through
        // updateRegisterGrid.
        columnGrid.setContainerDataSource(new BeanItemContainer<>(StringBeanItem.class, columnsForGrid));
        checkNullValue();
        enableView();
    }

    /**
     * Returns the number before the first underscore: "3_Name" gives 3. No underscore, a leading
     * "_" or a non-numeric prefix such as "x_Name" gives Integer.MAX_VALUE, so such entries sort
     * after all numbered ones and keep their relative order, since Stream.sorted is stable on an
     * ordered list.
     */
    public static int prefixIndex(String s) {
        int cut = s.indexOf('_');
        if (cut > 0) {
            try {
                return Integer.parseInt(s.substring(0, cut));
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Clears the name field when its bound value is null; with unbuffered binding the cleared
     * value is written to the bean as well.
     */
    private void checkNullValue() {
        if (name.getValue() == null){
            name.clear();
        }
    }


    public void initColumnsGrid() {
        // The container must be set first, because getColumn("name") below needs the
        // StringBeanItem property to exist.
        updateRegisterGrid();
        Map<String, String> translate = new HashMap<>();

        columnGrid.getColumn("name").setHeaderCaption("Имя");
        // Leaves name as the only column; the loop below then just sets its caption again and
        // would hide any other column.
        columnGrid.setColumns("name");
        translate.put("name", "Имя");


        columnGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
    }

    /**
     * Builds a new container over the current columnsForGrid on each call rather than updating the
     * old one, so every list change must be followed by this call to appear.
     */
    public void updateRegisterGrid() {
        columnGrid.setContainerDataSource(new HibernateBeanItemContainer<>(StringBeanItem.class, columnsForGrid));
    }



    /**
     * Rows compare by name through compareTo, but equality stays object identity, which contains,
     * indexOf and remove in this editor rely on. As a non-static inner class each row is tied to
     * the editor instance.
     */
    public class StringBeanItem implements Comparable {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(@NotNull Object o) {
            StringBeanItem stringBeanItem = (StringBeanItem) o;
            return this.getName().compareTo(stringBeanItem.getName());
        }
    }
}
