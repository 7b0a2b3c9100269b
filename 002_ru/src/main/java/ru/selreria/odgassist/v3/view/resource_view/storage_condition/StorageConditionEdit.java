/*
 * Edits the name and rich-text description of one storage condition and saves it through the
 * resource service. The fields are bound to the bean on attach. The save button closes the window
 * given by setWindow, so that window must be set before a save.
 */
package ru.selreria.odgassist.v3.view.resource_view.storage_condition;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;

public class StorageConditionEdit extends VerticalLayout {


	private final StorageCondition storageCondition;
	private final TextField name = new TextField("Название");
	private final RichTextArea description = new RichTextArea("Описание");
	private Window window;

	public StorageConditionEdit(StorageCondition storageCondition) {
		this.storageCondition = storageCondition;
	}


	public void setWindow(Window window) {
		this.window = window;
	}

	@Override
	public void attach() {
		super.attach();
		setSpacing(true);
		setMargin(true);
		addComponent(name);
		addComponent(description);
		Button saveButton = new Button("Сохранить", (Button.ClickListener & Serializable) ev -> {
			// A null or empty name blocks the save and only shows a warning.
			if ((name.getValue() != null) && !name.getValue().isEmpty()) {
				String nameValue = name.getValue();
				storageCondition.setName(nameValue);
				storageCondition.setDescription(description.getValue());
				DefaultService.getResourceManagementService().save(storageCondition);
				window.close();
			}else {
				Notification.show("Проверьте введенные данные");
			}
		});
		addComponent(saveButton);

		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setWidth("100%");
		}
		// Binds the fields by member name, name and description, to the bean's properties. Binding
		// is unbuffered, so each edit goes straight to the object even before save.
		BeanFieldGroup.bindFieldsUnbuffered(storageCondition, this);
	}
}
