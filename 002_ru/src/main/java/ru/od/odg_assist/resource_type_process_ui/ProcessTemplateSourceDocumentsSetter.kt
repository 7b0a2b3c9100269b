/*
 * Vaadin layout for editing the source documents linked to a process instance: a grid shows
 * processInstance.sourceProcessDocuments, the add button opens a modal tree picker of process
 * instances, and the remove button clears or deletes the selected row. Each read or change of the
 * instance runs inside a transaction after attachProcessInstance, and then the grid is rebuilt
 * from the live collection. Entries that are created or filled here are gathered in
 * createdElementsToSave for the caller to persist. fullyComplete reports whether every required
 * template slot has a document, and the one-argument constructor first creates one empty slot per
 * template property.
 */
package ru.od.odg_assist.resource_type_process_ui

import com.vaadin.ui.Button
import com.vaadin.ui.HorizontalLayout
import com.vaadin.ui.Notification
import com.vaadin.ui.VerticalLayout
import com.vaadin.ui.Window

import java.util.ArrayList

import ru.selreria.odgassist.model.process.ProcessInstance
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance
import ru.selreria.odgassist.model.process.ProcessTemplate
import ru.selreria.odgassist.service.DefaultService.getProcessManagementService
import ru.selreria.odgassist.service.DefaultService.getTransactionService
import ru.selreria.odgassist.v3.components.AutoTranslateGrid
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessInstancePickListener

class ProcessTemplateSourceDocumentsSetter internal constructor(val processTemplate: ProcessTemplate,
                                                                val processInstance: ProcessInstance = ProcessInstance()) : VerticalLayout() {

    val addedDocumentsGrid = AutoTranslateGrid()
    val addOrSetDocument = Button("Добавить документ")
    val removeOrClearDocument = Button("Удалить документ")
    /**
     * Only entries added or filled in this component go here. A free entry that is removed is also
     * dropped from this list, and filling a slot checks contains first so it is not added twice.
     */
    val createdElementsToSave: MutableList<ProcessSourceInformationInstance> = ArrayList()

    /**
     * Stays null until fullyComplete() is first called. After that it holds the result of the most
     * recent check.
     */
    var fullyCompleteFlag: Boolean? = null
    private var currentItem: ProcessSourceInformationInstance? = null
    /**
     * Snapshot of currentItem taken when the picker opens. A non-null value means the picked
     * instance fills that row; null means a new free row is appended.
     */
    private var fixedCurrentItem: ProcessSourceInformationInstance? = null


    init {

        this.addComponents(addedDocumentsGrid,
                HorizontalLayout(addOrSetDocument, removeOrClearDocument))
        addedDocumentsGrid.setSizeFull()
        // An expand ratio of 1 gives the grid all spare height, while the button row keeps its
        // natural size.
        this.setExpandRatio(addedDocumentsGrid, 1F)
        fillGrid()
        setListeners()
    }

    internal constructor(processTemplate: ProcessTemplate) : this(processTemplate, ProcessInstance()) {
        // The init block has already run fillGrid on an empty list. Calling fillGrid again after
        // the slots are created makes them appear in the grid.
        initProcessInstance()
        fillGrid()
    }


    private fun initProcessInstance() {
        val processTemplateSourceInformationProperties = getProcessManagementService()
                .getProcessTemplateSourceInformationProperties(processTemplate)
        processTemplateSourceInformationProperties.forEach {
            val processSourceInformationInstance = ProcessSourceInformationInstance()
            processSourceInformationInstance.parentInstance = processInstance
            processSourceInformationInstance.processTemplateSourceInformationProperties = it
            processInstance.sourceProcessDocuments.add(processSourceInformationInstance)
        }
    }

    fun fullyComplete(): Boolean? {
        createFullyComplete()
        return fullyCompleteFlag
    }

    private fun createFullyComplete() {
        getTransactionService().wrapWithTransaction {
            attachProcessInstance()
            // A row counts as missing only if it has template properties, is not optional and has
            // no informationInstance. Example: two required slots with one filled gives a match,
            // so the flag is false. Free rows with null properties never block completion.
            fullyCompleteFlag = !processInstance.sourceProcessDocuments.stream()
                    .filter { p -> p.processTemplateSourceInformationProperties != null && !p.processTemplateSourceInformationProperties.isOptional && p.informationInstance == null }.findAny().isPresent
        }
    }

    private fun setListeners() {
        addOrSetDocument.addClickListener { drawAddSourceDocumentWindow() }
        removeOrClearDocument.addClickListener { removeOrClear() }
        // The container holds ProcessSourceInformationInstance beans, so each clicked item id is
        // cast to that type.
        addedDocumentsGrid.addItemClickListener { itemClickEvent ->
            currentItem = itemClickEvent.itemId as ProcessSourceInformationInstance
        }
    }

    private fun removeOrClear() {
        if (currentItem == null) {
            Notification.show("Выберите элемент");
            return
        }
        // Template slot rows stay in the list and only lose their document. Rows without template
        // properties are removed from the instance and from the save list.
        if (currentItem?.processTemplateSourceInformationProperties != null) {
            currentItem?.informationInstance = null
        } else {
            getTransactionService().wrapWithTransaction {
                attachProcessInstance()
                processInstance.sourceProcessDocuments.remove(currentItem)
                currentItem?.let { createdElementsToSave.remove(it) }
                currentItem = null
            }
        }

        fillGrid()

    }

    private fun drawAddSourceDocumentWindow() {
        this.fixedCurrentItem = this.currentItem
        val pickUpTree = GroupedPointPickUpTree()
        pickUpTree.fillFromDatabase()
        val addSourceDocumentWindow = Window("Добавить документ", pickUpTree)
        pickUpTree.setSelectorType(GroupedPointSelectorLine.SelectorType.PROCESS_INSTANCE)
        ui.addWindow(addSourceDocumentWindow)
        addSourceDocumentWindow.isModal = true
        addSourceDocumentWindow.setWidth("50%")
        addSourceDocumentWindow.setHeight("50%")
        // Closing the window fires the close listener, which refreshes the grid before the
        // selection is processed and refreshes it again.
        pickUpTree.addProcessInstancePickListener(ProcessInstancePickListener { processInstance ->
            addSourceDocumentWindow.close()
            processProcessInstanceSelection(processInstance)
        })
        addSourceDocumentWindow.addCloseListener { fillGrid() }
    }

    private fun processProcessInstanceSelection(selectedProcessInstance: ProcessInstance?) {
        if (fixedCurrentItem != null) {
            val processTemplateSourceInformationProperties = fixedCurrentItem?.processTemplateSourceInformationProperties
            // A rejected pick returns before either selection field is reset, so the same slot
            // stays targeted if the user picks again.
            if (processTemplateSourceInformationProperties != null && (!processTemplateSourceInformationProperties.typeOfInformationProcessTemplate.equals(selectedProcessInstance?.getTemplate()))) {
                Notification.show("Тип параметра не соответствует настройкам")
                return
            }

            fixedCurrentItem?.informationInstance = selectedProcessInstance
            if (!createdElementsToSave.contains(fixedCurrentItem!!)) {
                createdElementsToSave.add(fixedCurrentItem!!)
            }

        } else {
            // With no row selected, the pick becomes a new row with no template properties. Such a
            // row is treated as optional by the completeness check.
            getTransactionService().wrapWithTransaction {
                attachProcessInstance()
                val processSourceInformationInstance = ProcessSourceInformationInstance()
                processSourceInformationInstance.parentInstance = processInstance
                processSourceInformationInstance.informationInstance = selectedProcessInstance
                processInstance.sourceProcessDocuments.add(processSourceInformationInstance)
                createdElementsToSave.add(processSourceInformationInstance)
            }
        }
        // Both fields are cleared so the next add appends a new row unless the user clicks a row
        // first.
        currentItem = null
        fixedCurrentItem = null
        fillGrid()
    }

    private fun fillGrid() {
        getTransactionService().wrapWithTransaction {
            attachProcessInstance()
            // The container is rebuilt from the live collection inside the transaction, so rows
            // added or removed above show up at once.
            addedDocumentsGrid.containerDataSource = HibernateBeanItemContainer(ProcessSourceInformationInstance::class.java,
                    this.processInstance.sourceProcessDocuments)
        }
    }


    // Only an already persisted instance (non-zero id) is attached to the current session
    private fun attachProcessInstance() {
        processInstance.id
        // An unsaved instance is left detached. Its rows then live only in memory until the caller
        // saves them.
        if (processInstance.id != 0L) {
            getTransactionService().attachObject(processInstance)
        }
    }

}
