/*
 * Builds a vertical menu of buttons from a Vaadin Tree once, at construction. Every root item, and
 * recursively each of its children, becomes a borderless button, and children sit in an indented
 * layout under their parent. A group button shows or hides that layout. Every button, group or
 * leaf, then replays an item click to the listeners registered on the tree, so code written for
 * tree clicks works unchanged. Later changes to the tree's items do not show up in the menu.
 */
package ru.od.jsmenu.firjs;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Accordion-like menu drawn from the items of a menu {@link Tree}: a group opens and closes its
 * children, and a click on an entry is passed to the tree's item click listeners, as a click in the
 * tree itself would be.
 */
public class JsTreeMenu extends CustomComponent {

    private final Tree tree;

    public JsTreeMenu(Tree tree) {
        this.tree = tree;
        VerticalLayout menu = new VerticalLayout();
        menu.setWidth("100%");
        menu.addStyleName("js-tree-menu");
        for (Object rootId : new ArrayList<>(tree.rootItemIds())) {
            addEntry(menu, rootId);
        }
        Panel panel = new Panel(menu);
        panel.setSizeFull();
        panel.addStyleName(ValoTheme.PANEL_BORDERLESS);
        setCompositionRoot(panel);
        setSizeFull();
    }

    private void addEntry(VerticalLayout parentLayout, Object itemId) {
        String caption = tree.getItemCaption(itemId);
        // An item with no caption falls back to the string of its id; for example, an item with id
        // 7 shows as 7.
        Button entry = new Button(caption == null ? String.valueOf(itemId) : caption);
        entry.setIcon(tree.getItemIcon(itemId));
        entry.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        entry.addStyleName(ValoTheme.BUTTON_SMALL);
        entry.setWidth("100%");
        parentLayout.addComponent(entry);
        parentLayout.setComponentAlignment(entry, Alignment.MIDDLE_LEFT);

        Collection<?> children = tree.getChildren(itemId);
        if (children != null && !children.isEmpty()) {
            VerticalLayout childrenLayout = new VerticalLayout();
            childrenLayout.setWidth("100%");
            childrenLayout.setMargin(new com.vaadin.shared.ui.MarginInfo(false, false, false, true));
            // Starting visibility follows the tree's expansion state at construction; after that,
            // only this button toggles it.
            childrenLayout.setVisible(tree.isExpanded(itemId));
            for (Object childId : new ArrayList<>(children)) {
                addEntry(childrenLayout, childId);
            }
            parentLayout.addComponent(childrenLayout);
            // A folder icon is supplied only when the tree gives the item none, and it is picked
            // from the starting visibility.
            if (entry.getIcon() == null) {
                entry.setIcon(childrenLayout.isVisible() ? FontAwesome.FOLDER_OPEN : FontAwesome.FOLDER);
            }
            entry.addStyleName(ValoTheme.BUTTON_PRIMARY);
            // The intersection cast makes the lambda serializable, because Vaadin components and
            // their listeners are serialized with the session.
            entry.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                childrenLayout.setVisible(!childrenLayout.isVisible());
                click(itemId);
            });
        } else {
            entry.addClickListener((Button.ClickListener & Serializable) clickEvent -> click(itemId));
        }
    }

    private void click(Object itemId) {
        // The synthetic event carries no property id and default mouse details, so it names only
        // the tree and the item.
        ItemClickEvent event = new ItemClickEvent(tree, tree.getItem(itemId), itemId, null, new MouseEventDetails());
        // Listeners are called from a copy of the list, so one that adds or removes listeners does
        // not disturb the loop.
        for (Object listener : new ArrayList<>(tree.getListeners(ItemClickEvent.class))) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(event);
        }
    }
}
