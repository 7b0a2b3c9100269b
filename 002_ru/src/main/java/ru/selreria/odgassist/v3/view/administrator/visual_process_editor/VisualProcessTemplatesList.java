/*
 * Administrative view that lists process templates, either as a name-sorted grid with a name
 * search or as a tree of groups, and opens the picked template in an editor on the right of the
 * split panel. The constructor builds the left panel and routes clicks from both the grid and the
 * tree into clickOnProcessEditor. On attach the splitter is pushed fully right and switchView
 * runs. Because gridMode starts true, that first switch shows the tree; the switch button then
 * alternates between the two views. setNonToAdd makes every editor created afterwards start with
 * its selector disabled.
 */
package ru.selreria.odgassist.v3.view.administrator.visual_process_editor;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.od.bpmn.TaskReadyToExecuteListener;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class VisualProcessTemplatesList extends HorizontalSplitPanel implements View {
    public final static String NAME = "VPTLV";
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(TaskReadyToExecuteListener.class);
    /**
     * Tree configured for the process-template selector type; its pick listener receives templates
     * directly.
     */
    private final GroupedPointPickUpTree processEditorTree = new GroupedPointPickUpTree(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private final Grid processEditorGrid = new Grid();
    private final Button switchButton = new Button("Сменить вид");
    private final Button searchButton = new Button("Поиск");
    private final TextField searchTextField = new TextField("Введите имя шаблона");
    /**
     * Left component of the split panel, assigned once in the constructor; the editor becomes the
     * right component.
     */
    private final Panel gridPanel;
    private final String name = messages.getString("str_name");
    private VisualProcessEditor visualProcessEditor = null;
    /**
     * True while the grid view is current; switchView reads it to pick the other view and then
     * flips it.
     */
    private boolean gridMode = true;
    private final VerticalLayout gridLayout = new VerticalLayout();
    /**
     * Replaced by a new instance on each switch to the grid. The initial hidden instance keeps it
     * non-null for switchToTree and enter before the grid was ever built.
     */
    public VerticalLayout finalLayout = new VerticalLayout();
    public HorizontalLayout searchLayout = new HorizontalLayout();
    /**
     * Set only by setNonToAdd and never cleared here.
     */
    private boolean disableVisual;
    private MasterUser masterUser;


    public VisualProcessTemplatesList() {
        gridPanel = new Panel(gridLayout);
        gridPanel.setSizeFull();
        addComponent(gridPanel);
        gridLayout.setSizeUndefined();
        gridLayout.setWidth("100%");
        gridLayout.setSpacing(true);
        gridLayout.setMargin(true);
        switchButton.setWidth("100%");
        processEditorGrid.setWidth("100%");
        processEditorGrid.setId("processEditorGrid_ID");
        processEditorTree.setWidth("100%");
        gridLayout.addComponent(switchButton);
        gridLayout.addComponents(processEditorGrid);
        // The intersection cast makes the lambda serializable. The item id is the ProcessTemplate
        // bean itself, because the grid is fed by a BeanItemContainer.
        processEditorGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> clickOnProcessEditor((ProcessTemplate) e.getItemId()));
        processEditorTree.addProcessTemplatePickListener(cli -> clickOnProcessEditor(cli));
        searchButton.setIcon(VaadinIcons.SEARCH);
        switchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> switchView());
        searchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnSearchButton());
        searchButton.setId("visProcTemplateListSearchBtn");
        searchTextField.setId("visProcTemplateListSearchTextField");
        switchButton.setId("switch_button_vis_proc");
        finalLayout.setVisible(false);
    }

    /**
     * Forwards only template nodes; clicks on group nodes are ignored.
     */
    private void clickOnTreeItem(ItemClickEvent e) {
        if (e.getItemId() instanceof ProcessTemplate)
            clickOnProcessEditor((ProcessTemplate) e.getItemId());
    }

    private void resetSplitter() {
        // Only a splitter parked near the right edge is moved. After attach sets 100, the first
        // pick moves it to 25. A position the user dragged to 60 is kept.
        if (getSplitPosition() > 80)
            setSplitPosition(25);
    }

    private void clickOnProcessEditor(ProcessTemplate processTemplate) {
        resetSplitter();
        // A split panel holds one component per side, so the old editor must leave before
        // addComponent can fill the second slot.
        if (visualProcessEditor != null) {
            removeComponent(visualProcessEditor);
        }
        // A fresh editor per pick means nothing from the previous template carries over.
        visualProcessEditor = new VisualProcessEditor();
        // The selector is disabled before the template is set, so the editor is already restricted
        // when it loads.
        if(disableVisual)
            visualProcessEditor.disableSelector();
        visualProcessEditor.setProcessTemplate(processTemplate);
        addComponent(visualProcessEditor);
    }

    @Override
    public void attach() {
        super.attach();
        // 100 percent hides the editor pane until a template is picked.
        setSplitPosition(100);
        switchView();
    }

    /**
     * Fills an expanded group node with its subgroups and then its templates, each sorted by name.
     * The group is passed to the transaction service's attachObject before its collections are
     * read.
     */
    private void treeExpandListener(Tree.ExpandEvent expandListener) {
        DivGroup group = (DivGroup) expandListener.getItemId();//опасное приведение типов
        DefaultService.getTransactionService().attachObject(group);
        // A group with no subgroups and no templates loses its expand arrow.
        if (group.getGroups().isEmpty() && group.getProcessTemplates().isEmpty())
            processEditorTree.setChildrenAllowed(group, false);
        group.getGroups().stream().sorted(Comparator.comparing(DivGroup::getName)).forEach(gr -> {
            processEditorTree.addItem(gr);
            processEditorTree.setParent(gr, group);
        });
        group.getProcessTemplates().stream().sorted(Comparator.comparing(ProcessTemplate::getName)).forEach(processTemplate -> {
            processEditorTree.addItem(processTemplate);
            processEditorTree.setParent(processTemplate, group);
            processEditorTree.setChildrenAllowed(processTemplate, false);
        });
    }


    public void switchView() {
        if (gridMode) {
            switchToTree();
        } else {
            switchToGrid();
        }
        gridMode = !gridMode;
    }

    private void switchToGrid() {
        processEditorGrid.setVisible(true);
        gridLayout.removeComponent(processEditorTree);
        // New layouts are built on every switch to the grid. The search field and button are moved
        // into them, and the grid is moved into finalLayout.
        searchLayout = new HorizontalLayout(searchTextField, searchButton);
        searchLayout.setComponentAlignment(searchButton, Alignment.BOTTOM_RIGHT);
        searchLayout.setVisible(true);
        searchLayout.setSpacing(true);
        finalLayout = new VerticalLayout(searchLayout, processEditorGrid);
        finalLayout.setVisible(true);
        finalLayout.setSpacing(true);
        gridLayout.addComponent(finalLayout);
        // Ratio 1 lets the grid area take the remaining height below the switch button.
        gridLayout.setExpandRatio(finalLayout, 1);
        finalLayout.setSizeFull();
        processEditorGrid.setSizeFull();
        finalLayout.setExpandRatio(processEditorGrid, 1);
        fillProcessTemplateGrid();
    }

    private void fillProcessTemplateGrid() {
        Collection gridElements = DefaultService.getProcessManagementService().getProcessTemplates();
        // The raw collection is copied into a typed list so it can be sorted by name without
        // changing the service's collection.
        List<ProcessTemplate> elementList = new ArrayList<ProcessTemplate>(gridElements);
        elementList.sort((a, b) -> a.getName().compareTo(b.getName()));
        BeanItemContainer container = new BeanItemContainer<>(ProcessTemplate.class, elementList);
        // Property ids are copied before iterating so properties can be removed safely. For
        // properties id, name and description, only name survives as the single column.
        new ArrayList<>(container.getContainerPropertyIds()).forEach(item -> {
            if (!item.toString().equals("name"))
                container.removeContainerProperty(item);
        });
        // Old columns are cleared before the new container is set, so only the name column shows.
        processEditorGrid.removeAllColumns();
        processEditorGrid.setContainerDataSource(container);
        processEditorGrid.getColumn("name").setHeaderCaption(name);
    }

    private void switchToTree() {
        processEditorGrid.setVisible(false);
        gridLayout.removeComponent(finalLayout);
        gridLayout.addComponent(processEditorTree);
        gridLayout.setExpandRatio(processEditorTree, 1);
        // Only root groups are added here; nested content is added by treeExpandListener.
        DefaultService.getDivisionGroupManagementService().getRootGroups().forEach(rootGroup -> processEditorTree.addItem(rootGroup));
    }

    private void clickOnSearchButton() {
        // An empty field reloads the full sorted list. Any other text, including spaces, goes to
        // the service's name search.
        if (!"".equals(searchTextField.getValue()))
            fillProcessEditorGridByName(searchTextField.getValue());
        else
            fillProcessTemplateGrid();
    }

    /**
     * The parameter shadows the name field. fillProcessTemplate still reads the field, so the
     * header keeps the bundle caption.
     */
    private void fillProcessEditorGridByName(String name) {
        List<ProcessTemplate> processTemplates = DefaultService.getProcessManagementService().getProcessTemplatesByName(name);
        fillProcessTemplate(processTemplates);
    }

    /**
     * Same column setup as fillProcessTemplateGrid, but the list is shown in the order the caller
     * gives.
     */
    private void fillProcessTemplate(List<ProcessTemplate> processTemplates) {
        BeanItemContainer container = new BeanItemContainer<>(ProcessTemplate.class, processTemplates);
        new ArrayList<>(container.getContainerPropertyIds()).forEach(item -> {
            if (!item.toString().equals("name"))
                container.removeContainerProperty(item);
        });
        processEditorGrid.removeAllColumns();
        processEditorGrid.setContainerDataSource(container);
        processEditorGrid.getColumn("name").setHeaderCaption(name);
    }


    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        // Hides the search and grid block on each navigation into this view until the next switch
        // to the grid.
        finalLayout.setVisible(false);
    }

    /**
     * Affects only editors created after the call; an editor already on screen is unchanged.
     */
    public void setNonToAdd() {
        disableVisual=true;
    }
}
