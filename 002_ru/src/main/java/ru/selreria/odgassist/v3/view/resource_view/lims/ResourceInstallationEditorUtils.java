/*
 * Helpers for Vaadin forms. One turns a combo box into an editor that accepts typed values,
 * normalizes them and adds them to a shared list of names. The two setMaxWidth overloads stretch
 * the children of an ordered layout or a grid layout to full width.
 */
package ru.selreria.odgassist.v3.view.resource_view.lims;

import com.vaadin.server.Page;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.List;

public class ResourceInstallationEditorUtils {

    /**
     * The caller's uniqueNames list is changed in place, so it must be mutable, and it becomes the
     * combo box's full item list.
     */
    public void prepareComboBox(List<String> uniqueNames,
                                ComboBox comboBox) {
        comboBox.setNewItemHandler((AbstractSelect.NewItemHandler & Serializable) input -> {
            // Collapses each whitespace run to one space and trims the ends, so "  Шкаф   2 "
            // becomes "Шкаф 2".
            String processedValue = input.replaceAll("\\s+", " ").trim();
            // A value is accepted only if it has 1 to 254 characters after normalization; a value
            // of only spaces becomes "" and is rejected.
            if (processedValue.equals("") || processedValue.length() > 254) {
                final Notification errorMessage = new Notification("Значение не может состоять только из пробелов и быть длиннее 255 символов.");
                errorMessage.setDelayMsec(-1); // Не скрывать автоматически
                errorMessage.setHtmlContentAllowed(true); // Разрешить HTML-содержимое
                errorMessage.show(Page.getCurrent());
            } else {
                // The contains check keeps the list free of duplicates when a value is entered
                // again.
                if (!uniqueNames.contains(processedValue)) {
                    uniqueNames.add(processedValue);
                }
                // The items are rebuilt from the list, in list order, so that select can find the
                // new value among them.
                comboBox.removeAllItems();
                comboBox.addItems(uniqueNames);
                comboBox.select(processedValue);
            }
        });
    }

    /**
     * Also turns on spacing, and widens only the children present when it is called.
     */
    public static void setMaxWidth(final AbstractOrderedLayout layout) {
        layout.setSpacing(true);
        for (int i = 0; i < layout.getComponentCount(); i++) {
            layout.getComponent(i).setWidth("100%");
        }
    }

    public static void setMaxWidth(final GridLayout layout) {
        for (int row = 0; row < layout.getRows(); row++) {
            for (int column = 0; column < layout.getColumns(); column++) {
                // getComponent returns null for an empty cell, so the check skips cells with no
                // component.
                Component cell = layout.getComponent(column, row);
                if (cell != null) {
                    cell.setWidth("100%");
                }
            }
        }
    }
}
