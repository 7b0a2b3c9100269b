/*
 * Panel for setting which master-user roles may read, write or execute within a DivGroup. Call
 * edit to choose the group; until then group is an empty DivGroup. Each button acts on the grid's
 * selected RoleAccessProperties row. It changes the group's list or one flag, saves the group
 * through the division-group service, and rebuilds the grid from that list. Layout and listeners
 * are built once, guarded by inited, while the role combo box is filled again on every attach.
 */
package ru.selreria.odgassist.v3.components

import com.vaadin.ui.ComboBox
import com.vaadin.ui.Grid
import com.vaadin.ui.HorizontalLayout
import com.vaadin.ui.Notification
import com.vaadin.ui.Button
import com.vaadin.ui.Panel
import com.vaadin.ui.VerticalLayout
import org.vaadin.teemu.VaadinIcons
import ru.selreria.odgassist.model.DivGroup
import ru.selreria.odgassist.model.RoleAccessProperties
import ru.selreria.odgassist.model.master_user.MasterUserRole
import ru.selreria.odgassist.service.DefaultService

class AccessRolePropertiesEditorView : Panel() {
    private val grid = Grid()
    private val verticalLayout = VerticalLayout()
    private val comboBox = ComboBox()
    private val plus = Button("", VaadinIcons.PLUS)
    private val minus = Button("", VaadinIcons.MINUS)
    private val read = Button("", VaadinIcons.BOOK)
    private val write = Button("", VaadinIcons.PENCIL)
    private val execute = Button("", VaadinIcons.PLAY)
    /**
     * Set after the first init so a later attach only refreshes the roles instead of adding
     * components and listeners again.
     */
    var inited = false
    private val masterUserManagementService = DefaultService.getMasterUserManagementService()
    private val divisionGroupManagementService = DefaultService.getDivisionGroupManagementService()
    private var group = DivGroup()

    override fun attach() {
        super.attach()
        init()
    }

    private fun init() {
        if (!inited) {
            grid.setColumns("roleName", "read", "write", "execute")
            content = verticalLayout
            verticalLayout.addComponent(grid)
            val horizontalLayout = HorizontalLayout(comboBox, plus, minus, read, write, execute)
            horizontalLayout.setSpacing(true)
            verticalLayout.addComponent(horizontalLayout)
            plus.addClickListener {
                checkAvailabilityAndAddRole()
            }

            minus.addClickListener { checkAndRemove() }
            read.addClickListener {
                clickRead()
            }
            write.addClickListener {
                clickWrite()
            }
            execute.addClickListener {
                clickExecute()
            }
            grid.isEditorEnabled = true

            inited = true
            verticalLayout.setMargin(true)
            verticalLayout.setSpacing(true)

            // Every column becomes editable in the inline editor except roleName, which names the
            // role the row belongs to.
            for (col in grid.columns) {
                col.setEditable(true)
            }
            grid.getColumn("roleName").setEditable(false)
        }
        comboBox.clear()
        comboBox.addItems(masterUserManagementService.masterUserRoles)
    }

    /**
     * Toggles execute on the selected entry; with no row selected nothing happens. The entry is
     * saved through its group, not on its own.
     */
    private fun clickExecute() {
        val propertie = grid.selectedRow
        if (propertie is RoleAccessProperties) {
            // The flag must be non-null, since !! throws on null.
            propertie.execute = !propertie.execute!!
            divisionGroupManagementService.save(group)
            drawGrid()
        }
    }

    /**
     * Same as clickExecute, but for the write flag.
     */
    private fun clickWrite() {
        val propertie = grid.selectedRow
        if (propertie is RoleAccessProperties) {
            propertie.write = !propertie.write!!
            divisionGroupManagementService.save(group)
            drawGrid()
        }
    }

    /**
     * Same as clickExecute, but for the read flag.
     */
    private fun clickRead() {
        val propertie = grid.selectedRow
        if (propertie is RoleAccessProperties) {
            propertie.read = !propertie.read!!
            divisionGroupManagementService.save(group)
            drawGrid()
        }

    }

    /**
     * Sets the group that all buttons act on from now on and shows its entries.
     */
    fun edit(group: DivGroup) {
        this.group = group
        drawGrid()
    }

    private fun drawGrid() {
        // The grid shows the group's list through a fresh container, so changes to the list appear
        // only after this is called again.
        grid.setContainerDataSource(HibernateBeanItemContainer(RoleAccessProperties::class.java, group.roleAccessPropertiesList))
    }

    private fun checkAndRemove() {
        if (grid.selectedRow is RoleAccessProperties) {
            val propertie = grid.selectedRow
            if (propertie != null) {
                // The selected object is removed by equality from the group's list, then the group
                // is saved.
                group.roleAccessPropertiesList.remove(propertie)
                divisionGroupManagementService.save(group)
            }
            drawGrid()
        }
    }

    /**
     * Saves each entry now shown in the grid on its own through the master-user service. The
     * buttons do not call this; they save the group instead.
     */
    fun save() {
        for (element in grid.containerDataSource.itemIds) {
            if (element is RoleAccessProperties) {
                DefaultService.getMasterUserManagementService().save(element)
            }
        }
    }

    private fun checkAvailabilityAndAddRole() {
        // Does nothing unless a MasterUserRole is chosen in the combo box.
        val selectedRole = comboBox.value
        if (selectedRole is MasterUserRole) {
            // An entry counts as a match when its roleName equals the chosen role object; one
            // match is enough to refuse adding it.
            val hasAlready = group.roleAccessPropertiesList.stream().filter {
                it.roleName == selectedRole
            }.count() > 0

            if (hasAlready) {
                Notification.show("Для данной роли уже настроены уровни доступа")
            } else {
                // reload the group so the new role is added to its current state
                group = DefaultService.getDivisionGroupManagementService().getDivGroupById(group.id)
                // The new entry starts with a null id and all three flags false. It is saved
                // first, then added to the reloaded group, which is saved in turn.
                val propertie = RoleAccessProperties(null, selectedRole, false, false, false)
                masterUserManagementService.save(propertie)

                group.roleAccessPropertiesList.add(propertie)
                divisionGroupManagementService.save(group)
                drawGrid()
            }
        }
    }
}
