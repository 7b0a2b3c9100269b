/*
 * Shows a fishbone tree of cause elements for a process instance, with a browser frame beside it
 * that loads a page keyed by the root element's id. getComponent must come first:
 * setProcessInstance loads the root saved for the process, or creates and saves a root with five
 * default children, and records its id. attach then builds the tree once from the root's JSON, and
 * later getComponent calls rebuild it. The add button puts a named child under the selected tree
 * node, writes the whole tree back as JSON on the root, and rebuilds the tree and frame. The
 * parent class supplies menuTree, browserLayout, browser, nameTextField and addChildrenBtn.
 */
package ru.od.deviation_control.services.v2_clean_components.v2_view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.services_Interface.IsikawaService;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskElement;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

/**
 * UI-scoped Spring component, so each Vaadin UI gets its own instance and the fields below persist
 * across getComponent calls within that UI.
 */
@SpringComponent
@UIScope
public class IsikawaDiagramView extends IsikawaView implements DivisionTaskElement {
    private static final ResourceBundle messages;
    private static final Logger logger;

    static {
        messages = ResourceBundle.getBundle("MessagesBundle");
        logger = LoggerFactory.getLogger(IsikawaDiagramView.class);
    }

    private final ProcessManagementService processManagementService;
    private ProcessInstance processInstance;
    private final IsikawaService isikawaDataElementRepository;
    /**
     * Root element of the diagram for the current process; its JSON string holds the whole tree
     * and is what gets stored.
     */
    private IsikawaDataElementJson parentIs;
    /**
     * Database id of the root, kept apart from parentIs because the add handler replaces parentIs
     * with isiFromJson and must put this id back.
     */
    private Long id;
    private IsikawaDataElementJson selectedIsikawaDataElementJson;
    /**
     * Tree decoded from parentIs's JSON; its nodes are the very objects put into menuTree, so a
     * node picked in the tree is edited in place within this structure.
     */
    private IsikawaDataElementJson isiFromJson;
    private final String portAddress;
    /**
     * False until attach has built the tree the first time; getComponent rebuilds the tree only
     * after that.
     */
    private boolean inited;

    @Autowired
    public IsikawaDiagramView(ProcessManagementService processManagementService, IsikawaService isikawaDataElementRepository, String portAddress) {
        this.processManagementService = processManagementService;
        this.isikawaDataElementRepository = isikawaDataElementRepository;
        this.portAddress = portAddress;
        // Only wires the add button here; no data is loaded until getComponent supplies a process
        // instance.
        init();
    }

    private void setUpTree() {
        // Needs parentIs set by setProcessInstance; the decoded tree replaces any earlier one.
        isiFromJson = IsikawaDataElementJson.convertFromJsonString(parentIs.getJsonString());
        drawLeafs(isiFromJson, isiFromJson.getChildren());

        // A click only records the node; the add button reads it later.
        menuTree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            selectedIsikawaDataElementJson = (IsikawaDataElementJson) e.getItemId();

        });
        // Expands every node so the whole hierarchy is visible at once.
        for (Object o : menuTree.getItemIds()) {
            menuTree.expandItem(o);
        }
    }

    /**
     * Adds nodes depth-first, each under the node that holds it; the node passed in first is never
     * added as an item itself, only its descendants are.
     */
    private void drawLeafs(IsikawaDataElementJson isikawaDataElementJson, List<IsikawaDataElementJson> children) {
        children.forEach(e -> {
            menuTree.addItem(e);
            menuTree.setParent(e, isikawaDataElementJson);
            if (e.getChildren().size() != 0) {

                drawLeafs(e, e.getChildren());
            }

        });
    }

    private void setUpBrowser() {
        // When the layout already holds a component, it is cleared and a fresh frame is built, so
        // the page reloads after a child is added; otherwise the inherited browser frame is
        // reused.
        if (browserLayout.getComponent(0) != null) {

            browserLayout.removeAllComponents();
            BrowserFrame browserFrame = new BrowserFrame();
            browserFrame.setSizeFull();
            // For a root id of 42 the source is portAddress followed by /isi/indexY42Y.html.
            ExternalResource resource = new ExternalResource(portAddress + "/isi/indexY" + id + "Y.html");
            browserFrame.setSource(resource);
            browserLayout.addComponent(browserFrame);
        } else {
            ExternalResource resource = new ExternalResource(portAddress + "/isi/indexY" + id + "Y.html");
            browser.setSource(resource);
            browserLayout.addComponent(browser);
        }
        browserLayout.setSizeFull();
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    private void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
        // Looks up the saved root for this process; null means none exists yet, so a default
        // diagram is created.
        IsikawaDataElementJson isikawaDataElementJson = processManagementService.findByProcessInstance(processInstance);
        if (isikawaDataElementJson == null) {
            parentIs = new IsikawaDataElementJson();

            // Keys into MessagesBundle, resolved below into the five default child captions.
            List<String> nameOfChild = new ArrayList<>();
            nameOfChild.add("str_isikawa_child1_name");
            nameOfChild.add("str_isikawa_child2_name");
            nameOfChild.add("str_isikawa_child3_name");
            nameOfChild.add("str_isikawa_child4_name");
            nameOfChild.add("str_isikawa_child5_name");

            parentIs = new IsikawaDataElementJson(messages.getString("str_isikawa_parent_name"));
            // Each element is passed to the service before the JSON is built, and the root is
            // passed again after its children are attached and again after its JSON string is set.
            isikawaDataElementRepository.add(parentIs);
            for (String s : nameOfChild) {
                IsikawaDataElementJson children = new IsikawaDataElementJson(messages.getString(s));
                isikawaDataElementRepository.add(children);
                parentIs.getChildren().add(children);

            }
            isikawaDataElementRepository.add(parentIs);
            parentIs.setJsonString(parentIs.convertToJsonString());
            isikawaDataElementRepository.add(parentIs);
            // The process link is set last and the root saved through the process service, which
            // is where findByProcessInstance later looks it up.
            parentIs.setParentProcessInstance(this.processInstance);
            processManagementService.save(parentIs);
        } else {
            parentIs = isikawaDataElementJson;
        }
        // Taken from whichever root was chosen, so the frame URL and later saves use it.
        id = parentIs.getId();

    }

    private void init() {
        addChildrenBtn.addClickListener((Button.ClickListener & Serializable) e -> {
            if (nameTextField.isEmpty()) {
                Notification.show(messages.getString("str_notification_null_isicawa"));
                return;
            }
            if (selectedIsikawaDataElementJson == null) {
                Notification.show(messages.getString("str_notification_null_isi_isicawa"));
                return;
            }
            // Refuses new children once the stored JSON reaches 4600 characters; a 4599-character
            // string still passes.
            if (parentIs.getJsonString().length() >= 4600) {
                Notification.show(messages.getString("str_notification_length_of_string_isicawa"));
                return;
            }
            IsikawaDataElementJson newChildren = new IsikawaDataElementJson(nameTextField.getValue());
            isikawaDataElementRepository.add(newChildren);
            selectedIsikawaDataElementJson.getChildren().add(newChildren);
            isikawaDataElementRepository.add(selectedIsikawaDataElementJson);
            // The edited node lives inside isiFromJson, so that tree becomes the root; its id is
            // restored from the field, its JSON rebuilt and the root stored with its process link.
            parentIs = isiFromJson;
            parentIs.setId(id);
            parentIs.setJsonString(parentIs.convertToJsonString());
            parentIs.setParentProcessInstance(processInstance);
            isikawaDataElementRepository.add(parentIs);
            // Items are cleared before setUpTree rebuilds them from the fresh JSON, and the
            // selection is reset so the next add needs a new pick.
            menuTree.removeAllItems();
            setUpBrowser();
            setUpTree();
            selectedIsikawaDataElementJson = null;
        });
        nameTextField.setSizeFull();
    }

    @Override
    public void attach() {
        super.attach();
        // Builds the tree only on the first attach and relies on getComponent having set parentIs
        // before it.
        if (!inited) {
            setUpTree();
            inited = true;
        }
    }

    @Override
    public Component getComponent(DivisionTask divisionTask) {
        // Loads or creates the root first because both the tree rebuild and the frame URL depend
        // on it.
        setProcessInstance(divisionTask.getProcess());
        if (inited) {
            menuTree.removeAllItems();
            selectedIsikawaDataElementJson = null;
            setUpTree();
        }
        this.setSizeFull();
        setUpBrowser();
        return this;
    }

    @Override
    public boolean isValid(Runnable runnable) {
        return true;
    }

    @Override
    public boolean isEnabled(DivisionTask divisionTask) {
        return false;
    }

    /**
     * Children are stored as soon as they are added, so there is nothing left to save here.
     */
    @Override
    public void saveChanges() {
        //         Do nothing here
    }

    @Override
    public boolean isTransient() {
        return false;
    }


    @Override
    public boolean showSaveLine() {
        return false;
    }


}
