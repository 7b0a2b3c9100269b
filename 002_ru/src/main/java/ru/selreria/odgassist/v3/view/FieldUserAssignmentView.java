/*
 * Every attach rebuilds the selector from the assignable: all potential users plus any already
 * added user missing from them, sorted by name, with the already added users preselected. The
 * assign button copies the selection and passes it to setUsers. It refuses an empty selection.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;

/**
 * Picks users out of the potential users of a {@link FieldUserAssignable} and hands the chosen ones
 * back to it.
 */
public class FieldUserAssignmentView extends CustomComponent {

    private final FieldUserAssignable fieldUserAssignable;
    private final TwinColSelect usersSelect = new TwinColSelect("Исполнители");
    private final Button assignButton = new Button("Назначить");

    public FieldUserAssignmentView(FieldUserAssignable fieldUserAssignable) {
        this.fieldUserAssignable = fieldUserAssignable;
        usersSelect.setLeftColumnCaption("Доступные пользователи");
        usersSelect.setRightColumnCaption("Назначенные пользователи");
        usersSelect.setWidth("100%");
        usersSelect.setRows(15);
        assignButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> assign());
        VerticalLayout layout = new VerticalLayout(usersSelect, assignButton);
        layout.setSpacing(true);
        layout.setMargin(true);
        setCompositionRoot(layout);
        setWidth("100%");
    }

    @Override
    public void attach() {
        super.attach();
        usersSelect.removeAllItems();
        // The potential users are copied so that adding already added users does not change the
        // assignable's own collection.
        List<FieldUser> potentialUsers = new ArrayList<>(fieldUserAssignable.getAllPotentialUsers());
        Set<FieldUser> alreadyAdded = fieldUserAssignable.getAlreadyAddedUsers();
        for (FieldUser user : alreadyAdded) {
            if (!potentialUsers.contains(user)) {
                potentialUsers.add(user);
            }
        }
        // Sorting by String.valueOf lets users with a null name sort as "null" instead of
        // throwing.
        potentialUsers.sort(Comparator.comparing(user -> String.valueOf(user.getName())));
        usersSelect.addItems(potentialUsers);
        usersSelect.setValue(new HashSet<>(alreadyAdded));
    }

    @SuppressWarnings("unchecked")
    private void assign() {
        // The selection is copied into a new set, so the assignable gets a set separate from the
        // selector's value. An empty selection stops here, so this view cannot remove every user
        // at once.
        Set<FieldUser> selected = new HashSet<>((Set<FieldUser>) usersSelect.getValue());
        if (selected.isEmpty()) {
            Notification.show("Выберите пользователей", Notification.Type.WARNING_MESSAGE);
            return;
        }
        fieldUserAssignable.setUsers(selected);
        Notification.show("Пользователи назначены");
    }
}
