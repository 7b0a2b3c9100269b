/*
 * Lets a user view and change the resource group of one Point. A button opens a modal window
 * holding a GroupPicker limited to the LIMS resource group tag. A choice made there, whether from
 * its combo box, its grouped point line or one of its group buttons, goes through pickUpGroup.
 * pickUpGroup writes the group into the point and refreshes the label beside the button. The point
 * passed in is changed in place.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor

import com.vaadin.data.Property
import com.vaadin.ui.Alignment
import com.vaadin.ui.Button
import com.vaadin.ui.Component
import com.vaadin.ui.HorizontalLayout
import com.vaadin.ui.Label
import com.vaadin.ui.UI
import com.vaadin.ui.VerticalLayout
import com.vaadin.ui.Window

import ru.selreria.odgassist.model.DivGroup
import ru.selreria.odgassist.model.DivGroupTagsEnum
import ru.selreria.odgassist.model.Point
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupPickEventListener
import ru.selreria.odgassist.v3.view.resource_view.GroupPicker

class PointResourceGroupSelector(private val point: Point) : VerticalLayout() {

    private val horizontalLayout: HorizontalLayout = HorizontalLayout()
    private val selectBtn: Button = Button("Выберите группу")
    private val currentDivGroup: Label = Label()

    init {
        // A new window and picker are built on every click, so listeners from an earlier window
        // are never reused.
        selectBtn.addClickListener {
            val window: Window = Window("Выбор группы ресурсов")
            window.center()
            window.setWidth("70%")
            window.setModal(true)
            val picker: Component = getPicker(window)
            window.setContent(picker)
            UI.getCurrent().addWindow(window)
        }
    }


    /**
     * The row is assembled on attach rather than in init, and the label is read from the point at
     * that moment, so a group set on the point before attaching is shown.
     */
    override fun attach() {
        super.attach()
        horizontalLayout.setWidth("100%")
        horizontalLayout.addComponents(selectBtn, currentDivGroup)
        horizontalLayout.setExpandRatio(currentDivGroup, 1.0f)
        horizontalLayout.setSpacing(true)
        horizontalLayout.setComponentAlignment(currentDivGroup, Alignment.BOTTOM_LEFT)
        updateCurrentDivGroup()
        addComponent(horizontalLayout)
    }

    private fun updateCurrentDivGroup() {
        // With no group set, the label repeats the button's prompt text.
        val groupTitle: String = point.getResourceGroup()?.toString() ?: "Выберите группу"
        currentDivGroup.setValue(groupTitle)
    }

    /** Создаем GroupPicker  */
    fun getPicker(window: Window): Component {
        val picker = GroupPicker(DivGroupTagsEnum.LIMS_RESOURCE_GROUP, false)
        picker.divGroupGroupBox.addValueChangeListener(object : Property.ValueChangeListener {
            override fun valueChange(valueChangeEvent: Property.ValueChangeEvent) {
                // A null value or one that is not a DivGroup, such as a cleared selection, is
                // ignored and the window stays open.
                val divGroup: DivGroup = valueChangeEvent.getProperty().getValue() as? DivGroup ?: return
                // The group is reloaded by id from the service instead of using the selected item,
                // so the point receives the service's instance.
                val newDivGroup: DivGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(divGroup.getId())
                pickUpGroup(newDivGroup)
                window.close()
            }
        })
        // Unlike the other two paths, a pick from this line does not close the window.
        picker.getGroupedPointSelectorLine().addGroupPickListener(object : GroupPickEventListener {
            override fun groupPicked(divGroup: DivGroup) {
                pickUpGroup(divGroup)
            }
        })

        for (button: GroupPicker.ButtonWrapper in picker.getButtonWrappers()) {
            button.addClickListener(object : Button.ClickListener {
                override fun buttonClick(event: Button.ClickEvent) {
                    // The clicked button is highlighted in the picker before the window closes.
                    picker.setStyleForClickedButton(button)
                    val newDivGroup: DivGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(button.getDivGroup().getId())
                    pickUpGroup(newDivGroup)
                    window.close()
                }
            })
        }
        picker.setMargin(true)
        return picker
    }

    private fun pickUpGroup(divGroup: DivGroup) {
        point.setResourceGroup(divGroup)
        updateCurrentDivGroup()
    }
}
