/*
 * Provides a Vaadin panel for editing one register and its ordered list of columns. The edit
 * method loads the stored copy when the register has an id, binds the top fields to it, copies its
 * columns sorted by position into a working list and reads the description text from a file.
 * Clicking a column row fills the lower fields and marks that column as selected. The column
 * buttons save, delete or move the selection within the working list, rebuilding the grid each
 * time. Saving renumbers the columns by list order, stores them and the register, writes the
 * description file and refreshes the callback view, so setCallBackView must be called before any
 * save.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterColumns;
import ru.selreria.odgassist.service.RegisterColumnsService;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

/**
 * UI scope gives each Vaadin UI its own instance, so the selection and working list below belong
 * to one browser UI.
 */
@SpringComponent
@UIScope
@SuppressWarnings("deprecation")
public class RegisterEditor extends Panel {
    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RegisterService registerService;
    private final RegisterColumnsService registerColumnsService;


    private final VerticalLayout content;
    private final HorizontalLayout upAndDownButtonsHorizontalLayout;
    final HorizontalLayout buttonLayout = new HorizontalLayout();
    /**
     * Asked to refresh its grid at the end of each register save; it stays null until
     * setCallBackView is called.
     */
    private RegistersViewForAdmin callBackView;

    /**
     * The register being edited, set by edit; every method that reads it assumes edit has run.
     */
    private Register register;
    /**
     * Fields whose names match register properties are bound by name through BeanFieldGroup in
     * edit, so renaming one of these fields breaks its binding.
     */
    private final TextField id = new TextField("\u0418\u0414");
    private final TextField registerName = new TextField("\u0418\u043c\u044f");
    private final TextField sqlString = new TextField("\u0417\u0430\u043f\u0440\u043e\u0441 (sql String)");
    private final TextField keyColumnName = new TextField("\u041a\u043b\u044e\u0447\u0435\u0432\u043e\u0435 \u0441\u043b\u043e\u0432\u043e");
    private final TextField valueColumnName = new TextField("\u041f\u043e\u043b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f");
    private final Grid columnGrid = new Grid("\u041a\u043e\u043b\u043e\u043d\u043a\u0438");


    private final Button upButton = new Button("\u041f\u043e\u0434\u043d\u044f\u0442\u044c");
    private final Button downButton = new Button("\u041e\u043f\u0443\u0441\u0442\u0438\u0442\u044c");

    private final TextField columnName = new TextField("\u0418\u043c\u044f \u043a\u043e\u043b\u043e\u043d\u043a\u0438");
    private final TextField clmnSqlString = new TextField("\u0417\u0430\u043f\u0440\u043e\u0441 (sql String) \u0434\u043b\u044f \u043a\u043e\u043b\u043e\u043d\u043a\u0438");
    private final TextField clmnKeyColumnName = new TextField("\u041a\u043b\u044e\u0447\u0435\u0432\u043e\u0435 \u0441\u043b\u043e\u0432\u043e");
    private final TextField clmnValueColumnName = new TextField("\u041f\u043e\u043b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u043a\u043e\u043b\u043e\u043d\u043a\u0438");
    private final Button saveClmn = new Button("\u041a\u043e\u043b\u043e\u043d\u043a\u0443", FontAwesome.PLUS);
    private final Button delClmn = new Button("\u041a\u043e\u043b\u043e\u043d\u043a\u0443", FontAwesome.MINUS);
    /**
     * The column chosen in the grid, or null; when it is null, saveColumn creates a new column
     * instead of changing an existing one.
     */
    private RegisterColumns registerColumns;
    /**
     * Working copy of the register's columns in display order; saveRegister turns each index into
     * that column's position.
     */
    private List<RegisterColumns> columnsForRegister;
    private final Button saveButton = new Button("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
    private MasterUser masterUser;
    private final RichTextArea description = new RichTextArea("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0440\u0435\u0435\u0441\u0442\u0440\u0430");
    /**
     * Set by writeDescriptionInFile to the full path of the last file written; null before any
     * write.
     */
    private String pathToDescription;
    private StringBuilder descriptionFromFile;


    @Autowired
    public RegisterEditor(RegisterService registerService, RegisterColumnsService registerColumnsService) {
        this.registerService = registerService;
        this.registerColumnsService = registerColumnsService;
        content = new VerticalLayout();
        this.setContent(content);
        this.setSizeFull();

        upButton.setIcon(VaadinIcons.ARROW_UP);
        downButton.setIcon(VaadinIcons.ARROW_DOWN);

        upAndDownButtonsHorizontalLayout = new HorizontalLayout(upButton, downButton);
        upAndDownButtonsHorizontalLayout.forEach(component -> component.setWidth("100%"));

        id.setEnabled(false);
        buttonLayout.addComponents(saveClmn, delClmn);

        content.addComponents(id, registerName, description, sqlString, keyColumnName, valueColumnName,
                columnGrid, upAndDownButtonsHorizontalLayout, columnName, clmnSqlString,
                clmnKeyColumnName, clmnValueColumnName, buttonLayout, saveButton);
        content.setWidth("100%");
        content.forEach(component -> component.setWidth("100%"));
        buttonLayout.forEach(component -> component.setWidth("100%"));
        content.setSpacing(true);
        content.setMargin(true);
        // The intersection cast with Serializable makes the lambda serializable, so the listener
        // can be stored with the session.
        columnGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::clickOnColumnsGrid);
        saveButton.addClickListener((Button.ClickListener & Serializable) (click) -> saveRegister());
        saveClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveColumn());
        delClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteColumn());
        // Limit 0 with step -1 means a column already at the top is refused instead of moved.
        upButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(0, -1));
        // The limit is computed at click time from the current list size; with 3 columns it is 2,
        // so the last row cannot move down.
        downButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> swapElement(columnsForRegister.size() - 1, 1));
        initColumnsGrid();
        // Everything stays hidden until edit shows it.
        blockView();
    }

    /**
     * Only the children of the content layout are disabled and hidden; enableView turns both the
     * panel and the children back on.
     */
    public void blockView() {
        content.forEach(component -> component.setEnabled(false));
        content.forEach(component -> component.setVisible(false));

    }

    private void enableView() {
        this.setEnabled(true);
        content.forEach(component -> component.setEnabled(true));
        this.setVisible(true);
        content.forEach(component -> component.setVisible(true));
    }


    // Moves the selected column by "place" positions unless it already sits at index "limit"
    private void swapElement(int limit, int place) {
        if (registerColumns != null) {
            // Example: with list [A, B, C] and B selected, moving up gives startPosition 1, swaps
            // indexes 1 and 0 and yields [B, A, C].
            int startPosition = columnsForRegister.indexOf(registerColumns);
            if (startPosition == limit) {
                Notification.show("\u0414\u0430\u043d\u043d\u044b\u0439 \u044d\u043b\u0435\u043c\u0435\u043d\u0442 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432\u0432\u0435\u0440\u0445\u0443 \u0438\u043b\u0438 \u0432\u043d\u0438\u0437\u0443 \u0441\u043f\u0438\u0441\u043a\u0430", Notification.Type.WARNING_MESSAGE);
                return;
            }
            logger.debug("\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u0430\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f - {}", startPosition);
            logger.debug("\u041f\u0435\u0440\u0435\u0434 \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u043e\u0439 \u043f\u043e\u0437\u0438\u0446\u0438\u0435\u0439 - {}", startPosition + place);
            Collections.swap(
                    columnsForRegister,
                    startPosition,
                    startPosition + place
            );
        } else {
            Notification.show("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u044d\u043b\u0435\u043c\u0435\u043d\u0442 \u0438\u0437 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", Notification.Type.WARNING_MESSAGE);
        }
        // Runs even when nothing moved; the grid is rebuilt from the list and the selected column
        // is highlighted again.
        updateRegisterGrid();
    }


    private void clickOnColumnsGrid(ItemClickEvent itemClickEvent) {
        fillParameters((RegisterColumns) itemClickEvent.getItemId());
    }

    private void fillParameters(RegisterColumns itemId) {
        // A field is cleared when the clicked row has no value for it.
        if (itemId.getColumnName() == null) {
            columnName.clear();
        } else {
            columnName.setValue(itemId.getColumnName());
        }
        if (itemId.getSqlString() == null) {
            clmnSqlString.clear();
        } else {
            clmnSqlString.setValue(itemId.getSqlString());
        }
        if (itemId.getKeyColumnName() == null) {
            clmnKeyColumnName.clear();
        } else {
            clmnKeyColumnName.setValue(itemId.getKeyColumnName());
        }
        if (itemId.getValueColumnName() == null) {
            clmnValueColumnName.clear();
        } else {
            clmnValueColumnName.setValue(itemId.getValueColumnName());
        }
        // Storing the clicked object makes the next saveColumn update this column instead of
        // creating a new one.
        registerColumns = itemId;
    }

    private void clearParameters() {
        columnName.clear();
        clmnSqlString.clear();
        clmnKeyColumnName.clear();
        clmnValueColumnName.clear();
    }


    /**
     * Copies each non-null field value into the selected or new column, stores it, adds it to the
     * working list if absent, then drops the selection and empties the fields.
     */
    private void saveColumn() {
        if (registerColumns == null) {
            registerColumns = new RegisterColumns();
        }
        if (columnName.getValue() != null)
            registerColumns.setColumnName(columnName.getValue());
        if (clmnValueColumnName.getValue() != null)
            registerColumns.setValueColumnName(clmnValueColumnName.getValue());
        if (clmnSqlString.getValue() != null)
            registerColumns.setSqlString(clmnSqlString.getValue());
        if (clmnKeyColumnName.getValue() != null)
            registerColumns.setKeyColumnName(clmnKeyColumnName.getValue());
        // Only a column without an id gets a position, equal to the list size; with 3 columns it
        // gets 3, the index it takes when appended below.
        if (registerColumns.getId() == null)
            registerColumns.setPosition(columnsForRegister.size());
        registerColumnsService.save(registerColumns);
        // An edited column already in the list is not added a second time.
        if (!columnsForRegister.contains(registerColumns))
            columnsForRegister.add(registerColumns);
        logger.info(columnsForRegister.toString());
        // Clearing the selection before the grid rebuild leaves no row highlighted, and the next
        // save starts a new column.
        registerColumns = null;
        updateRegisterGrid();
        clearParameters();
    }

    /**
     * Does nothing when no column is selected.
     */
    private void deleteColumn() {
        if (registerColumns != null) {
            columnsForRegister.remove(registerColumns);
            // The stored link is removed first, so the join row does not block the delete.
            if (register.getRegisterColumns().remove(registerColumns) && register.getId() != null) {
                registerService.save(register);
            }
            registerColumnsService.delete(registerColumns);
            registerColumns = null;
            updateRegisterGrid();
            clearParameters();
        }
    }

    /**
     * Columns are renumbered and stored first, then the register is saved twice around the file
     * write.
     */
    private void saveRegister() {
        register.getRegisterColumns().clear();
        columnsForRegister.forEach(columnName -> {
            // Position becomes the list index; after C is moved up in [A, B, C], the list [A, C,
            // B] gives positions 0, 1, 2.
            columnName.setPosition(columnsForRegister.indexOf(columnName));
           registerColumnsService.save(columnName);
        });
        register.setRegisterColumns(columnsForRegister);
        // getFileName prefers the register's id, so the file is written only after this save, and
        // a second save stores the path produced by that write.
        register.setPathToDescription(getPathToDescription());
        registerService.save(register);
        writeDescriptionInFile(description.getValue());
        register.setPathToDescription(pathToDescription);
        registerService.save(register);
        logger.info("Saved");
        blockView();
        callBackView.updateRegisterGrid();
    }

    public void setCallBackView(RegistersViewForAdmin callBackView) {
        this.callBackView = callBackView;
    }

    public void edit(Register c) {
        final boolean persisted = c.getId() != null;
        if (persisted) {
            this.register = registerService.findById(c.getId());
        } else {
            this.register = c;
        }
        // A fresh list on each edit keeps column changes from an earlier register out of this one.
        columnsForRegister = new ArrayList<>();
        try {
            // Any exception from binding is ignored, so the rest of edit still runs.
            BeanFieldGroup.bindFieldsUnbuffered(register, this);
        } catch (Exception ignored) {
        }
        if (!register.getRegisterColumns().isEmpty()) {
            // Columns are sorted by ascending position, which restores the order saved by
            // saveRegister.
            List<RegisterColumns> list = register.getRegisterColumns()
                    .stream()
                    .sorted(Comparator.comparing(RegisterColumns::getPosition))
                    .collect(Collectors.toList());
            columnsForRegister.addAll(list);
        }
        String value = readDescriptionFromFile(this.register).toString();
        description.setValue(value);
        columnGrid.setContainerDataSource(new BeanItemContainer<RegisterColumns>(RegisterColumns.class, columnsForRegister));
        // A column selected while editing a previous register is dropped, together with its values
        // in the fields.
        if (registerColumns != null) {
            registerColumns = null;
            clearParameters();
        }
        checkNullValue();
        enableView();
        // Needed because enableView has just enabled every field, including the read-only id.
        id.setEnabled(false);
    }

    /**
     * Each bound field that reports a null value is cleared.
     */
    private void checkNullValue() {
        if (registerName.getValue() == null) registerName.clear();
        if (sqlString.getValue() == null) sqlString.clear();
        if (keyColumnName.getValue() == null) keyColumnName.clear();
        if (valueColumnName.getValue() == null) valueColumnName.clear();
    }

    /**
     * Example names: a register with id 42 gives reg_id42.txt; an unsaved register named X gives
     * reg_idX.txt; with no register at all, the current time in milliseconds is used.
     */
    public String getFileName() {
        if (this.register == null) {
            return "reg_id" + new Date().getTime() + ".txt";
        } else if (this.register.getId() != null) {
            return "reg_id" + register.getId() + ".txt";
        } else {
            return "reg_id" + register.getRegisterName() + ".txt";
        }

    }

    /**
     * mkdir creates only the last directory level, so the parent directory must already exist.
     */
    public void writeDescriptionInFile(String value) {
        String pathToAllDescriptionFiles = "/srv/assist/register_descriptions";
        File file = new File(pathToAllDescriptionFiles);
        if (!file.exists()) {
            file.mkdir();
        }
        this.pathToDescription = pathToAllDescriptionFiles + "/" + getFileName();
        // FileOutputStream opened this way replaces any earlier content of the file, so each save
        // rewrites the whole description.
        try (OutputStreamWriter writer =
                     new OutputStreamWriter(new FileOutputStream(pathToDescription), StandardCharsets.UTF_8)) {
            // A write failure is logged and rethrown, so the caller does not store the path.
            writer.write(value);
        } catch (IOException e) {
            logger.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u043f\u0438\u0441\u0438 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f \u0434\u043b\u044f \u0440\u0435\u0435\u0441\u0442\u0440\u0430", e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns an empty builder when the register has no path; when the file is missing, the error
     * is printed and an empty builder is returned.
     */
    public static StringBuilder readDescriptionFromFile(Register register) {
        StringBuilder stringBuilder = new StringBuilder();
        if (register.getPathToDescription() != null) {
            File descriptionFile = new File(register.getPathToDescription());
            try (Scanner myReader = new Scanner(descriptionFile)) {
                stringBuilder = new StringBuilder();
                while (myReader.hasNextLine()) {
                    String data = myReader.nextLine();
                    // Lines are appended one after another with no separator between them.
                    stringBuilder.append(data);
                }
            } catch (FileNotFoundException e) {
                System.out.println("An error occurred.");
                e.printStackTrace();
            }
        } else {
            stringBuilder = new StringBuilder();
        }
        return stringBuilder;
    }

    public String getPathToDescription() {
        return pathToDescription;
    }

    /**
     * The container must be set before columns can be looked up by property name, so the grid is
     * filled first.
     */
    public void initColumnsGrid() {
        updateRegisterGrid();
        Map<String, String> translate = new HashMap<String, String>();
        columnGrid.getColumn("columnName").setHeaderCaption("\u0418\u043c\u044f");
        // After this, only id, columnName and position stay as grid columns; the loop gives them
        // captions from the map and hides any other.
        columnGrid.setColumns("id", "columnName", "position");
        translate.put("columnName", "\u0418\u043c\u044f");
        translate.put("id", "\u0418\u0414");
        translate.put("position", "\u041f\u043e\u0437\u0438\u0446\u0438\u044f");
        columnGrid.getColumns().forEach(column -> {
                    String colHeader = column.getPropertyId().toString();
                    if (translate.keySet().contains(colHeader)) {
                        column.setHeaderCaption(translate.get(colHeader));
                    } else {
                        column.setHidden(true);
                    }
                }
        );
        // Only the column name stays visible; with sorting off, the rows keep the order of the
        // working list.
        columnGrid.removeColumn("id");
        columnGrid.getColumn("position").setSortable(false);
        columnGrid.getColumn("columnName").setSortable(false);
        columnGrid.getColumn("position").setHidden(true);
        columnGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
    }

    public void updateRegisterGrid() {
        // A new container over the working list on each call shows any reordering at once.
        columnGrid.setContainerDataSource(new HibernateBeanItemContainer<RegisterColumns>(RegisterColumns.class, columnsForRegister));
        if (registerColumns != null) {
            // Reselecting keeps the moved or edited column highlighted after the rebuild.
            columnGrid.select(registerColumns);
        }
    }

}
