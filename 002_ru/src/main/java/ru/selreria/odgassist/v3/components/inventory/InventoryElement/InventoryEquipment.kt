/*
 * A Vaadin layout that shows one inventory element's equipment data as read-only fields and lets
 * the current user either record the inventory check or approve it. attach builds the form, fills
 * it from the element and its resource installation, and picks which button to show from the
 * user's roles and task assignment. save writes the checker, in-stock flag, description and match
 * result. confirmChanges goes through processInventoryElement to stamp the check date and
 * approver. Both close the window held in the window field, so setWindow has to be called before a
 * button is clicked for that to happen. resourceOperation has to be set before attach for the
 * operation button to appear.
 */
package ru.selreria.odgassist.v3.components.inventory.InventoryElement

import com.vaadin.data.Property
import com.vaadin.ui.AbstractOrderedLayout
import com.vaadin.ui.Button
import com.vaadin.ui.CheckBox
import com.vaadin.ui.ComboBox
import com.vaadin.ui.DateField
import com.vaadin.ui.HorizontalLayout
import com.vaadin.ui.Notification
import com.vaadin.ui.TextArea
import com.vaadin.ui.TextField
import com.vaadin.ui.UI
import com.vaadin.ui.VerticalLayout
import com.vaadin.ui.Window

import java.util.Date
import java.util.stream.Collectors

import ru.selreria.odgassist.model.DesktopSweepPointV2
import ru.selreria.odgassist.model.inventory.InventoryElement
import ru.selreria.odgassist.model.inventory.InventoryTask
import ru.selreria.odgassist.model.inventory.MatchEnum
import ru.selreria.odgassist.model.master_user.MasterUser
import ru.selreria.odgassist.model.master_user.RoleType
import ru.selreria.odgassist.model.process.DivisionTask
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.model.resource.ResourceOperation
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.v3.MainView
import ru.selreria.odgassist.v3.components.ConfirmWindow
import ru.selreria.odgassist.v3.view.resource_view.AddResourceOperationWindowGenerator

class InventoryEquipment(var inventoryElement: InventoryElement, var inventoryTask: InventoryTask) : VerticalLayout() {
    /**
     * Read once during attach: when it is non-null at that point, a button captioned with its
     * operation type is added that opens a read-only operation window.
     */
    var resourceOperation: ResourceOperation? = null
    private val name = TextField("Наименование")
    private val resourceStoragePosition = TextField("Место хранения")
    private val storagePosition = TextField("Место расположения")
    private val serialNumber = TextField("Серийный номер")
    private val actualityDate = DateField("Дата следующей поверки/калибровки")
    private val lastQualificationDate = DateField("Дата следующей квалификации")
    private val matchComboBox = ComboBox("Соответствует")
    private val inStock = CheckBox("Оборудование в наличии")
    private val descriptionTextArea = TextArea("Описание")
    private val resourceOperationButton = Button()
    private val acceptChangesButton = Button("Подтвердить")
    private val saveChangesButton = Button("Сохранить")
    /**
     * Window closed after a successful save or approval; it stays null until setWindow is called,
     * and then nothing is closed.
     */
    private var window: Window? = null

    override fun attach() {
        super.attach()
        isSpacing = true

        val resourceInstallation: ResourceInstallation = inventoryElement.resourceInstallation

        val datesHorizontalLayout = HorizontalLayout(actualityDate, lastQualificationDate)
        datesHorizontalLayout.isSpacing = true
        datesHorizontalLayout.setHeightUndefined()
        // setWith100Percent widens each child of the row rather than the row itself, so the two
        // date fields share the row's width.
        setWith100Percent(datesHorizontalLayout)

        val checkBoxHorizontalLayout = HorizontalLayout(inStock, matchComboBox)
        checkBoxHorizontalLayout.isSpacing = true
        checkBoxHorizontalLayout.setHeightUndefined()
        setWith100Percent(checkBoxHorizontalLayout)

        val storagePositionHorizontalLayout = HorizontalLayout(resourceStoragePosition, storagePosition)
        storagePositionHorizontalLayout.isSpacing = true
        storagePositionHorizontalLayout.setHeightUndefined()
        setWith100Percent(storagePositionHorizontalLayout)

        val verticalLayout = VerticalLayout(
                name,
                storagePositionHorizontalLayout,
                serialNumber,
                datesHorizontalLayout,
                checkBoxHorizontalLayout,
                descriptionTextArea
        )

        if (resourceOperation != null) {
            val masterUser = MainView.getMasterUser(session)
            val fieldUser = masterUser.accessedUser
            resourceOperationButton.caption = resourceOperation?.resourceOperationType.toString()
            // Index 1 places the operation button right after the name field, before the storage
            // position row.
            verticalLayout.addComponent(resourceOperationButton, 1)
            resourceOperationButton.addClickListener {
                // Open process instances are fetched on every click, so the window reflects
                // current state rather than the state at attach time.
                val userRelatedOpenInstances = DefaultService.getProcessManagementService().getUserRelatedOpenInstances(masterUser)
                val addResourceOperationWindowGenerator = AddResourceOperationWindowGenerator(
                        resourceOperation,
                        userRelatedOpenInstances,
                        fieldUser
                )
                // The non-null check happened at attach time; the !! throws if resourceOperation
                // has been set to null since then.
                addResourceOperationWindowGenerator.setResourceInstallation(resourceOperation!!.getResourceInstallation())
                addResourceOperationWindowGenerator.setDefaultProcessInstance(null)
                addResourceOperationWindowGenerator.setDefaultDivisionTask(null)
                addResourceOperationWindowGenerator.setReadOnly(true)
                // The generator object is called directly to build the window.
                val addResourceOperationWindow = addResourceOperationWindowGenerator()
                addResourceOperationWindow.addCloseListener {
                }
                UI.getCurrent().addWindow(addResourceOperationWindow)
            }
        }

        verticalLayout.isSpacing = true
        verticalLayout.setHeight("100%")
        addComponent(verticalLayout)
        setWith100Percent(verticalLayout)

        // The description stays hidden unless the match is NO. The listener below is registered
        // before the stored match is applied, so an element already stored with NO opens with its
        // description visible.
        descriptionTextArea.isVisible = false
        descriptionTextArea.value = inventoryElement.description

        matchComboBox.addValueChangeListener { valueChangeEvent: Property.ValueChangeEvent -> descriptionTextArea.isVisible = valueChangeEvent.property.value == MatchEnum.NO }

        matchComboBox.addItem(MatchEnum.YES)
        matchComboBox.addItem(MatchEnum.NO)
        // The stored nullable Boolean maps true to YES and false to NO, and null leaves the combo
        // box empty.
        val match = if (inventoryElement.getMatch() == true) MatchEnum.YES else if (inventoryElement.getMatch() == false) MatchEnum.NO else null
        matchComboBox.value = match

        name.value = resourceInstallation.getResourceType().toString()
        // A missing storage position gives a null field value through the safe call, while a
        // missing serial number below becomes an empty string.
        resourceStoragePosition.value = resourceInstallation.getResourceStoragePosition()?.toString()
        storagePosition.value = getStoragePosition(resourceInstallation)
        serialNumber.value = resourceInstallation.getSerialNumber() ?: ""
        actualityDate.value = resourceInstallation.getActualityDate()
        inStock.value = inventoryElement.getInStock()
        lastQualificationDate.value = resourceInstallation.getLastQualificationDate()

        // Fields are made read-only only after their values are set, since a read-only Vaadin
        // field rejects setValue.
        name.isReadOnly = true
        resourceStoragePosition.isReadOnly = true
        storagePosition.isReadOnly = true
        serialNumber.isReadOnly = true
        actualityDate.isReadOnly = true
        lastQualificationDate.isReadOnly = true

        addStyleName("v-scrollable")

        val horizontalLayout = HorizontalLayout(acceptChangesButton, saveChangesButton)
        addComponent(horizontalLayout)
        horizontalLayout.setHeight("100%")
        setWith100Percent(horizontalLayout)
        // Widens the direct children of this layout, which are the form column and the button row,
        // not the layout itself.
        setWith100Percent(this)
        setMargin(true)

        acceptChangesButton.setId("acceptButton")
        acceptChangesButton.addClickListener { clickEvent: Button.ClickEvent? ->
            if (inventoryElement.getChecked() != null) {
                val confirmWindow: Window = ConfirmWindow("Вы уверены?",
                        Button.ClickListener {
                            // Uses the window field as it is when the user confirms, so a window
                            // set after attach is still closed.
                            confirmChanges(window)
                        },
                        Button.ClickListener {
                        }
                )
                ui.addWindow(confirmWindow)
            } else {
                Notification.show("Элемент еще не обработан")
            }
        }
        saveChangesButton.addClickListener {
            // Saving is allowed only while the element has no checker; after one successful save
            // the element is locked against further saves.
            if (inventoryElement.getChecked() == null) {
                val confirmWindow: Window = ConfirmWindow("Вы уверены?",
                        Button.ClickListener {
                            save(window)
                        },
                        Button.ClickListener {
                        }
                )
                ui.addWindow(confirmWindow)
            } else {
                // The checker is shown through its string form in the refusal message.
                Notification.show(String.format("Уже проверено %s. Уже невозможно внести изменения.", inventoryElement.getChecked()))
            }
        }

        val currentUser = MainView.getMasterUser(session)
        // True for an absolute super user or for anyone with the inventory administrator role.
        val userIsLimsAdministratorOrSuperUser = currentUser.getAbsoluteSuperUser()
            || DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.INVENTORY_ADMINISTRATOR)
        val userAssignedToTaskAndHaveLimsEmployeeRole = inventoryTask.getAccessedUsers().contains(currentUser)
            && DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.LIMS_EMPLOYEE)
        // Administrators and super users only approve; assigned users with the employee role only
        // save. A user matching neither sees neither button.
        if (userIsLimsAdministratorOrSuperUser) {
            acceptChangesButton.isVisible = true
            saveChangesButton.isVisible = false
        } else if (userAssignedToTaskAndHaveLimsEmployeeRole) {
            acceptChangesButton.isVisible = false
            saveChangesButton.isVisible = true
        } else {
            acceptChangesButton.isVisible = false
            saveChangesButton.isVisible = false
        }
    }

    /**
     * Sets width 100% on each direct child of the given layout; the layout's own width is not
     * changed.
     */
    private fun setWith100Percent(layout: AbstractOrderedLayout) {
        for (i in 0 until layout.componentCount) {
            layout.getComponent(i).setWidth("100%")
        }
    }

    fun save(window: Window?) {
        // Nothing is stored while no match value is selected in the combo box.
        val value = matchComboBox.value as MatchEnum?
        if (value == null) {
            Notification.show("Проверьте введенные данные")
            return
        }
        // Recording the current user as checker is what later blocks another save and unlocks
        // approval.
        inventoryElement.setChecked(MainView.getMasterUser(session))
        inventoryElement.setInStock(inStock.value)
        inventoryElement.setDescription(descriptionTextArea.value)
        // Match is stored as a Boolean, true for YES and false for NO, which attach maps back into
        // the combo box.
        inventoryElement.setMatch(value === MatchEnum.YES)
        DefaultService.getInventoryService().save(inventoryElement)
        window?.close()
    }

    fun confirmChanges(window: Window?) {
        // Nothing is approved while no match value is selected in the combo box.
        val value = matchComboBox.value as MatchEnum?
        if (value == null) {
            Notification.show("Проверьте введенные данные")
            return
        }
        val aBoolean = processInventoryElement(inventoryElement, inventoryTask, value, MainView.getMasterUser(session))
        // The window is closed only when one was set and processing reported success; every other
        // case ends in the notification.
        if (window != null && aBoolean) {
            window.close()
        } else {
            Notification.show("Проверьте введенные данные")
        }
    }

    /**
     * Stamps the current time as check date and the given user as approver, then saves. Unlike
     * save, it leaves the checker unchanged and does not copy the in-stock checkbox. It always
     * returns true.
     */
    private fun processInventoryElement(inventoryElement: InventoryElement, inventoryTask: InventoryTask, match: MatchEnum, masterUser: MasterUser): Boolean {
        inventoryElement.setCheckDate(Date())
        inventoryElement.setApprovedBy(masterUser)
        inventoryElement.setDescription(descriptionTextArea.value)
        inventoryElement.setMatch(match === MatchEnum.YES)
        DefaultService.getInventoryService().save(inventoryElement)
        return true
    }

    fun setWindow(window: Window?) {
        this.window = window
    }

    // Value of the first task result whose parent point is tagged as a storage position, or "" if none.
    fun getStoragePosition(resourceInstallation: ResourceInstallation): String {
        var result = ""
        // Without a creation process instance, the result stays the empty string.
        val startedCreationProcessInstance = resourceInstallation.startedCreationProcessInstance
        if (startedCreationProcessInstance != null) {
            val tasks = startedCreationProcessInstance.tasks
            for (divisionTask in tasks) {
                // Each task is cast to DivisionTask, and results whose parent point has null tags
                // are skipped. The tag test lowercases first, so tags such as
                // "Main,Storage_Position" match "storage_position".
                val internalIdentifier1 = (divisionTask as DivisionTask).taskResults.stream()
                        .filter { a: DesktopSweepPointV2 -> a.parentPoint.tags != null }
                        .filter { a: DesktopSweepPointV2 -> a.parentPoint.tags.toLowerCase().contains("storage_position") }
                        .collect(Collectors.toList())
                if (internalIdentifier1.isNotEmpty()) {
                    // Only the first match in the earliest task that has any match is used, and
                    // the loop stops there.
                    result = internalIdentifier1[0].selectedFreeParameter
                    break
                }
            }
        }
        return result
    }
}
