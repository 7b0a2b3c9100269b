/*
 * Edits a RoleViewCleaner in a panel: its accepted and removed labels, each held as a list of
 * ValueForGrid and shown in its own grid, plus the name, role type and leaders of its role. edit
 * must run first: it loads the cleaner, copies its labels into the lists, fills the role fields,
 * sets up the leader grid and shows the form. The plus and minus buttons change only the lists and
 * redraw the grids. Save writes the lists back into the cleaner and saves it, then saves the role
 * with the leaders selected in the leader grid, blocks the form and asks the callback view to
 * reload.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.RoleViewCleanerService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;

@UIScope
@SpringComponent
public class RoleCleanerEditor extends Panel {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Must be set before saving, because saveRoleView ends by calling updateRegisterGrid on it.
     */
    private RoleCleanerViewForAdmin callBackView;
    private RoleViewCleaner roleViewCleaner;
    private final RoleViewCleanerService service;
    /**
     * Entry last clicked in the accepted grid; the next plus press removes it after adding the
     * typed value, so a click followed by plus works as an edit.
     */
    private ValueForGrid valueForAcc;
    private ValueForGrid valueForRm;
    private final TextField name = new TextField("Название роли");
    private final Grid acceptedGrid = new Grid("Разрешенные");
    private final TextField acceptedName = new TextField("Название");
    private final Button saveClmn = new Button("Название", FontAwesome.PLUS);
    private final Button delClmn = new Button("Название", FontAwesome.MINUS);
    private final Grid removedGrid = new Grid("Запрещенные");
    private final TextField removedName = new TextField("Название");
    private final Button saveRmClmn = new Button("Название", FontAwesome.PLUS);
    private final Button delRmClmn = new Button("Название", FontAwesome.MINUS);
    final HorizontalLayout buttonLayout = new HorizontalLayout();
    final HorizontalLayout buttonRmLayout = new HorizontalLayout();
    /**
     * Working copies of the labels; the cleaner gets them only in saveRoleView.
     */
    private List<ValueForGrid> acceptedForRole = new ArrayList<>();
    private List<ValueForGrid> removedForRole = new ArrayList<>();
    private final Button saveButton = new Button("Сохранить");
    private final ComboBox roleType = new ComboBox("Тип роли");
    private final TextField leadersFilter = new TextField();
    private final Grid leadersGrid = new SettingsStoringGrid("Руководители");
    private final VerticalLayout roleTypeVerticalLayout = new VerticalLayout();
    private final VerticalLayout content;
    /**
     * Role of the edited cleaner, or null, in which case save skips the role part.
     */
    private MasterUserRole masterUserRole;
    /**
     * Last value picked in the role type combo; saveRoleView writes it to the role.
     */
    private RoleType selectedRoleType;
    /**
     * Selection model of the leader grid, assigned in setUpLeaderGrid, so the filter listener
     * relies on edit having run.
     */
    private Grid.MultiSelectionModel selection;

    /**
     * Hides and disables each child of the content layout while the panel itself stays.
     */
    public void blockView() {
        content.forEach(component -> component.setEnabled(false));
        content.forEach(component -> component.setVisible(false));
    }

    /**
     * Also enables and shows the panel itself, undoing any outside disabling.
     */
    private void enableView() {
        this.setEnabled(true);
        this.content.forEach(component -> component.setEnabled(true));
        this.setVisible(true);
        this.content.forEach(component -> component.setVisible(true));
    }

    private void setUpRoleTypeVerticalLayout() {
        leadersFilter.setWidth("100%");
        leadersFilter.setInputPrompt("Поиск руководителей по логину");
        leadersFilter.setImmediate(true);

        // Every text change rebuilds the leader grid from the filtered users plus the selected
        // leaders, and keeps the selection and the column setup.
        leadersFilter.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) textChangeEvent -> {
            List<Object> selectedLeaders = new ArrayList<>(leadersGrid.getSelectedRows());
            List<MasterUser> shownLeaders = new ArrayList<>(filterLeaders(textChangeEvent.getText()));
            // Example: with "petrov" selected and filter "iv", petrov is appended to the matching
            // users, so he stays in the list and selected.
            selectedLeaders.stream().filter(leader -> !shownLeaders.contains(leader)).forEach(leader -> shownLeaders.add((MasterUser) leader));
            leadersGrid.setContainerDataSource(new BeanItemContainer<>(MasterUser.class, shownLeaders));
            initLeaderGrid();
            // initLeaderGrid must run before this, because the new container gives the grid a
            // fresh set of columns.
            selection.setSelected(selectedLeaders);
        });

        leadersFilter.setId("leadersFilterTextField_id");

        leadersGrid.setWidth("100%");
        //adding role types
        roleType.setWidth("100%");
        roleType.setNullSelectionAllowed(false);
        // The combo lists every RoleType and its listener only records the choice, so changing it
        // doesn't show or hide the leader grid; that is decided in setUpLeaderGrid from the role's
        // stored type.
        roleType.addItems(RoleType.values());

        //adding listeners to role types
        roleType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> selectedRoleType = (RoleType) valueChangeEvent.getProperty().getValue());
        //adding components to layout
        roleTypeVerticalLayout.addComponents(roleType, leadersFilter, leadersGrid);
        roleTypeVerticalLayout.setSpacing(true);
    }

    @Autowired
    public RoleCleanerEditor(RoleViewCleanerService service) {
        this.service = service;
        content = new VerticalLayout();
        setContent(content);
        this.setSizeFull();
        buttonLayout.addComponents(saveClmn, delClmn);
        buttonRmLayout.addComponents(saveRmClmn, delRmClmn);
        setUpRoleTypeVerticalLayout();
        // Order on screen: name, role section, accepted grid with its field and buttons, removed
        // grid with its field and buttons, then Save.
        content.addComponents(name, roleTypeVerticalLayout, acceptedGrid, acceptedName, buttonLayout,
                removedGrid, removedName, buttonRmLayout, saveButton);
        content.setWidth("100%");
        content.forEach(component -> component.setWidth("100%"));
        buttonLayout.forEach(component -> component.setWidth("100%"));
        buttonRmLayout.forEach(component -> component.setWidth("100%"));
        content.setSpacing(true);
        content.setMargin(true);

        acceptedGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::clickOnColumnsGrid);
        removedGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::clickOnColumnsRmGrid);
        // Bind save button
        saveButton.addClickListener((Button.ClickListener & Serializable) click -> saveRoleView());
        saveClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveColumn());
        delClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteColumn());

        saveRmClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveRmColumn());
        delRmClmn.addClickListener((Button.ClickListener & Serializable) clickEvent -> deleteRmColumn());

        // Containers of ValueForGrid must exist before the "value" columns can be set; the form
        // then stays hidden until edit.
        this.initColumnsGrid();
        this.blockView();
    }

    private void clickOnColumnsGrid(ItemClickEvent itemClickEvent) {
        this.fillParameters((ValueForGrid) itemClickEvent.getItemId());
    }

    private void clickOnColumnsRmGrid(ItemClickEvent itemClickEvent) {
        // When the field holds null it is only cleared and the clicked entry isn't recorded;
        // otherwise the entry is remembered and its text copied into the field.
        if (removedName.getValue() == null) this.removedName.clear();
        else {
            this.valueForRm = (ValueForGrid) itemClickEvent.getItemId();
            this.removedName.setValue(this.valueForRm.getValue());
        }
    }

    /**
     * The clicked entry is recorded even when the field holds null and is only cleared.
     */
    private void fillParameters(ValueForGrid itemId) {
        this.valueForAcc = itemId;
        if (acceptedName.getValue() == null) this.acceptedName.clear();
        else {
            acceptedName.setValue(this.valueForAcc.getValue());
        }
    }

    private void clearParameters() {
        acceptedName.clear();
    }

    private void saveColumn() {
        // A null or empty field does nothing.
        if (acceptedName.getValue() == null || acceptedName.getValue().equals("")) return;
        if (!acceptedForRole.contains(acceptedName.getValue()))
            acceptedForRole.add(new ValueForGrid(acceptedName.getValue()));
        // the edited entry is replaced by the newly added one
        if (valueForAcc != null) {
            // Removal matches by text and takes the first hit: list [A, C], click A, type A, plus
            // gives [A, C, A], then [C, A].
            acceptedForRole.remove(valueForAcc);
            valueForAcc = null;
        }
        logger.info(acceptedForRole.toString());
        updateRegisterGrid();
        clearParameters();
    }

    private void deleteColumn() {
        // Removes the first entry whose text equals the field, whether typed or filled by a click;
        // with no match the list stays as is.
        if (acceptedName.getValue() == null) return;
        ValueForGrid valueForGrid = acceptedForRole.stream().filter(
                e -> e.getValue().equals(acceptedName.getValue())
        ).findFirst().orElse(null);
        if (valueForGrid != null) acceptedForRole.remove(valueForGrid);
        updateRegisterGrid();
        clearParameters();

    }

    private void deleteRmColumn() {
        // Same as deleteColumn but for the removed labels.
        if (removedName.getValue() == null) return;
        ValueForGrid valueForGrid = removedForRole.stream().filter(
                e -> e.getValue().equals(removedName.getValue())
        ).findFirst().orElse(null);
        if (valueForGrid != null) removedForRole.remove(valueForGrid);
        updateRegisterGrid();
        clearRmParameters();

    }

    private void saveRmColumn() {
        if (removedName.getValue() == null || removedName.getValue().equals("")) return;
        if (!removedForRole.contains(removedName.getValue()))
            removedForRole.add(new ValueForGrid(removedName.getValue()));
        logger.info(removedName.getValue());
        // Same edit-by-replace as in saveColumn, for the removed list.
        if (valueForRm != null) {
            removedForRole.remove(valueForRm);
            valueForRm = null;
        }
        updateRegisterGrid();
        clearRmParameters();
    }

    private void clearRmParameters() {
        removedName.clear();
    }

    /**
     * Needs edit to have set roleViewCleaner and setCallBackView to have run.
     */
    private void saveRoleView() {
        List<String> listAcc = acceptedForRole.stream().map(ValueForGrid::getValue).collect(Collectors.toList());
        List<String> listRm = removedForRole.stream().map(ValueForGrid::getValue).collect(Collectors.toList());
        roleViewCleaner.setAcceptedLabels(listAcc);
        roleViewCleaner.setRemovedLabels(listRm);
        logger.info(roleViewCleaner.getAcceptedLabels().toString());
        logger.info(roleViewCleaner.getRemovedLabels().toString());
        // The cleaner is saved before the role, and the form is blocked before the role is saved.
        service.save(roleViewCleaner);
        logger.info("Saved");
        blockView();
        if (masterUserRole != null) {
            masterUserRole.setName(name.getValue());
            masterUserRole.setRoleType(selectedRoleType);
            // Leaders are rebuilt from the grid's current selection, so an empty selection leaves
            // the role with no leaders; the contains check keeps duplicates out.
            masterUserRole.getLeaders().clear();
            for (Object leader : leadersGrid.getSelectedRows()) {
                if (!masterUserRole.getLeaders().contains(leader))
                    masterUserRole.getLeaders().add((MasterUser) leader);
            }
            // The role is saved through DefaultService, apart from the cleaner's service.
            DefaultService.getMasterUserManagementService().save(masterUserRole);
        }
        // Reloading the admin view comes last, after both saves.
        callBackView.updateRegisterGrid();
    }

    public void setCallBackView(RoleCleanerViewForAdmin callBackView) {
        this.callBackView = callBackView;
    }

    /**
     * A cleaner with an id is reloaded from the service by that id; one without an id is edited as
     * given.
     */
    public void edit(RoleViewCleaner c) {
        final boolean persisted = c.getId() != null;
        if (persisted) this.roleViewCleaner = service.findById(c.getId());
        else {
            roleViewCleaner = c;
        }
        acceptedForRole = new ArrayList<>();
        removedForRole = new ArrayList<>();

        // Binds this editor's Field members to bean properties with the same names, unbuffered, so
        // field edits go straight into the cleaner.
        BeanFieldGroup.bindFieldsUnbuffered(roleViewCleaner, this);
        // The label lists must not be null; an empty list shrinks its grid to three rows.
        if (!roleViewCleaner.getAcceptedLabels().isEmpty()) {
            roleViewCleaner.getAcceptedLabels().forEach(e -> acceptedForRole.add(new ValueForGrid(e)));
        } else acceptedGrid.setHeightByRows(3);

        if (!roleViewCleaner.getRemovedLabels().isEmpty()) {
            roleViewCleaner.getRemovedLabels().forEach(e -> removedForRole.add(new ValueForGrid(e)));
        } else removedGrid.setHeightByRows(3);

        // masterUserRole is the cleaner's role, or null when the cleaner has no role.
        if (roleViewCleaner.getRole() != null) {
            masterUserRole = roleViewCleaner.getRole();
            name.setValue(roleViewCleaner.getRole().getName());
            // Selecting in the combo fires its listener, which sets selectedRoleType to the role's
            // type.
            roleType.select(masterUserRole.getRoleType());
        } else {
            // selectedRoleType keeps its old value here, but save ignores it while masterUserRole
            // is null.
            masterUserRole = null;
            name.clear();
        }

        this.setUpLeaderGrid();
        updateRegisterGrid();
        acceptedName.clear();
        removedName.clear();
        enableView();
    }

    private void setUpLeaderGrid() {
        // Setting the mode on each edit installs a new multi-selection model, which the field then
        // holds.
        leadersGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        selection = (Grid.MultiSelectionModel) leadersGrid.getSelectionModel();

        // Only a DEPARTMENT role shows the leader filter and grid, listing users who aren't
        // blocked.
        if (masterUserRole != null && masterUserRole.getRoleType() == RoleType.DEPARTMENT) {
            List<MasterUser> masterUsers = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(masterUser -> !masterUser.isBlocked()).collect(Collectors.toList());
            BeanItemContainer<MasterUser> container = new BeanItemContainer<>(MasterUser.class, masterUsers);
            leadersGrid.setContainerDataSource(container);
            initLeaderGrid();
            selectLeaders();
            leadersFilter.setVisible(true);
            leadersGrid.setVisible(true);
        } else {
            leadersFilter.setVisible(false);
            leadersGrid.setVisible(false);
        }
    }

    private void selectLeaders() {
        if (!masterUserRole.getLeaders().isEmpty()) {
            try {
                // Only leaders that the container holds get selected, so a blocked leader isn't
                // selected; a failure is logged and the selection is left as it is.
                selection.setSelected(masterUserRole.getLeaders().stream().filter(leadersGrid.getContainerDataSource()::containsId).collect(Collectors.toList()));
            } catch (Exception ex) {
                logger.error("error during selection of leaders", ex);
            }
        }
    }

    /**
     * Empty text returns all unblocked users; otherwise the nickname must contain the text, case
     * ignored, so "Iv" matches "ivanov".
     */
    public List<MasterUser> filterLeaders(String text) {
        List<MasterUser> masterUsers;
        if (text.isEmpty())
            masterUsers = DefaultService.getMasterUserManagementService().getMasterUsers().stream().filter(masterUser -> !masterUser.isBlocked()).collect(Collectors.toList());
        else masterUsers = DefaultService.getMasterUserManagementService().getMasterUsers().stream()
                .filter(masterUser -> !masterUser.isBlocked())
                .filter(masterUser -> masterUser.getNickName().toLowerCase().contains(text.toLowerCase())).collect(Collectors.toList());

        return masterUsers;
    }

    /**
     * Needs the containers from updateRegisterGrid, since setGridColumns looks up the "value"
     * column.
     */
    public void initColumnsGrid() {
        updateRegisterGrid();
        setGridColumns(acceptedGrid);
        setGridColumns(removedGrid);
    }

    private void setGridColumns(Grid grid) {
        //Set col names
        Map<String, String> translate = new HashMap<>();
        grid.getColumn("value").setHeaderCaption("Значение");
        grid.setColumns("value");
        translate.put("value", "Имя");
        // Only "value" remains, and this loop sets its final caption to "Имя", replacing the one
        // set above.
        grid.getColumns().stream().forEach(column1 -> {
            String colHeader = column1.getPropertyId().toString();
            if (translate.containsKey(colHeader))
                column1.setHeaderCaption(translate.get(colHeader));
            else column1.setHidden(true);
        });
    }

    /**
     * Called after each new container, since replacing the container gives new columns; it keeps
     * four name columns in a fixed order.
     */
    public void initLeaderGrid() {
        Map<String, String> translate = new HashMap<>();
        leadersGrid.setColumns("nickName", "firstName", "secondName", "surname");
        translate.put("nickName", "Логин");
        translate.put("firstName", "Имя");
        translate.put("secondName", "Отчество");
        translate.put("surname", "Фамилия");
        leadersGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.containsKey(colHeader))
                column.setHeaderCaption(translate.get(colHeader));
            else column.setHidden(true);
        });
        leadersGrid.setColumnOrder("nickName", "firstName", "secondName", "surname");
        leadersGrid.setId("masterUserGrid");

    }

    /**
     * Builds new containers from the lists, so grids show list changes only after this call.
     */
    public void updateRegisterGrid() {
        acceptedGrid.setContainerDataSource(new HibernateBeanItemContainer<>(ValueForGrid.class, acceptedForRole));
        removedGrid.setContainerDataSource(new HibernateBeanItemContainer<>(ValueForGrid.class, removedForRole));

    }


    /**
     * Wraps one label string so it can be a bean item with a "value" property; equality by text
     * lets list remove find entries by value.
     */
    public static class ValueForGrid {
        private String value;

        /**
         * No-argument constructor for bean use.
         */
        public ValueForGrid() {
        }

        public ValueForGrid(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ValueForGrid that = (ValueForGrid) o;
            return Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // Matches equals: a null value hashes to 0, otherwise the string's hash.
            return value != null ? value.hashCode() : 0;
        }
    }
}
