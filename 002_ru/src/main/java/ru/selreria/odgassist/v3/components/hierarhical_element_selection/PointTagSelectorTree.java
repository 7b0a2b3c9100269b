/*
 * Point-only tree that loads its data once, on first attach. On each point pick it inserts that
 * point's first tag into the attached text field at the cursor and leaves the cursor right after
 * it. Without a text field, picks are ignored.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import ru.selreria.odgassist.model.Point;

/**
 * Point tree for the formula field of the point editor: a picked point puts its tag at the cursor
 * position of the attached text field.
 */
public class PointTagSelectorTree extends GroupedPointPickUpTree {

    private TextField textField;
    /**
     * Keeps later re-attaches from loading the data again.
     */
    private boolean filled;

    public PointTagSelectorTree() {
        super(GroupedPointSelectorLine.SelectorType.POINT);
        addPointPickListener(this::insertTag);
    }

    @Override
    public void attach() {
        super.attach();
        if (!filled) {
            fillFromDatabase();
            filled = true;
        }
    }

    private void insertTag(Point point) {
        if (textField == null) {
            return;
        }
        String tags = point.getTags();
        if (tags == null || tags.trim().isEmpty()) {
            Notification.show("У параметра \"" + point.getName() + "\" не задан тег", Notification.Type.WARNING_MESSAGE);
            return;
        }
        // The first tag is taken, splitting on commas, semicolons and whitespace: " T1, T2" gives
        // "T1".
        String tag = tags.trim().split("[,;\\s]+")[0];
        String value = textField.getValue() == null ? "" : textField.getValue();
        int position = textField.getCursorPosition();
        // A cursor outside the text appends at the end: for value "ab" and cursor 5, the position
        // becomes 2.
        if (position < 0 || position > value.length()) {
            position = value.length();
        }
        // For example, value "a+b", position 2 and tag "X" give "a+Xb" with the cursor at 3.
        textField.setValue(value.substring(0, position) + tag + value.substring(position));
        textField.setCursorPosition(position + tag.length());
    }

    public void setTextField(TextField textField) {
        this.textField = textField;
    }
}
