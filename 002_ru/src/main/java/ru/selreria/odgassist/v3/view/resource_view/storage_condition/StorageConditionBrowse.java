/*
 * Lists every storage condition in a grid and opens a modal editor to add or change one.
 * prepareGrid fills the grid. It runs on attach and again whenever an editor window closes, so
 * saved changes show up without reloading the view. A row click stores the chosen item, and the
 * edit button needs that selection. The add button needs no selection and opens the editor on a
 * new empty object.
 */
package ru.selreria.odgassist.v3.view.resource_view.storage_condition;

import com.vaadin.data.util.converter.Converter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class StorageConditionBrowse extends BaseBrowse implements BaseBrowseInterface {

	private final Logger logger = LoggerFactory.getLogger(StorageConditionBrowse.class);

	private List<StorageCondition> storageConditionList;
	/**
	 * Null until the first row click, and it keeps the old object after the grid is refilled.
	 */
	private StorageCondition selectedStorageCondition;

	public StorageConditionBrowse() {
		this.storageConditionList = DefaultService.getResourceManagementService().findAllStorageConditions();
	}

	public StorageConditionBrowse(List<StorageCondition> storageConditionList) {
		this.storageConditionList = storageConditionList;
	}

	@Override
	public void prepareGrid() {
		 // Empties whatever list is held before it is replaced by a new query. After the second
		 // constructor, that is the caller's own list.
		 storageConditionList.clear();
		storageConditionList = DefaultService.getResourceManagementService()
				.findAllStorageConditions();
		setGridId("storageConditionGrid");
		HashMap<String, String> columnAndTranslation = new HashMap<>();
		columnAndTranslation.put("name", "Название");
		columnAndTranslation.put("description", "Описание");
		setUpGrid(StorageCondition.class, storageConditionList, columnAndTranslation);
		setColumnOrder("name", "description");
		// The description is rich text: its formatting is shown, scripts are cleaned out of it.
		getGrid().getColumn("description").setRenderer(new HtmlRenderer(), new Converter<String, String>() {
			@Override
			public String convertToModel(String value, Class<? extends String> targetType, Locale locale) {
				// Model values are never changed; only the text that is displayed is cleaned.
				return value;
			}

			@Override
			public String convertToPresentation(String value, Class<? extends String> targetType, Locale locale) {
				// A null description stays null; otherwise the relaxed whitelist keeps common
				// formatting tags such as bold, lists and tables.
				return value == null ? null : Jsoup.clean(value, Whitelist.relaxed());
			}

			@Override
			public Class<String> getModelType() {
				return String.class;
			}

			@Override
			public Class<String> getPresentationType() {
				return String.class;
			}
		});

	}

	/**
	 * Wraps the editor in a panel inside a modal window. Closing the window, whether after a save
	 * or by the user, reloads the grid so it matches the stored data.
	 */
	@Override
	public void showEditorWindow(Object selectedItem) {
		StorageCondition storageCondition = (StorageCondition) selectedItem;
		Window window = new Window("Редактор");
		window.setModal(true);
		window.center();
		StorageConditionEdit storageConditionEdit = new StorageConditionEdit(storageCondition);
		storageConditionEdit.setWindow(window);
		Panel panel = new Panel();
		panel.setContent(storageConditionEdit);
		window.setContent(panel);
		UI.getCurrent().addWindow(window);
		window.addCloseListener((Window.CloseListener & Serializable) e -> {
				prepareGrid();
		});

	}

	@Override
	public void attach() {
		super.attach();
		prepareGrid();
		setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
		setMargin(false);

		setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) ev -> {
			// A click without an item id leaves the previous selection in place.
			if(ev.getItemId() != null){
				selectedStorageCondition = (StorageCondition) ev.getItemId();
			}
		});


		setUpEditButtonListener((Button.ClickListener & Serializable) ev -> {
			if (selectedStorageCondition != null) {
				showEditorWindow(selectedStorageCondition);
			} else {
				Notification.show("Выберите запись из списка");
			}
		});

		setUpAddButtonListener((Button.ClickListener &Serializable) ev -> {
			// A new, unsaved object; the editor's save hands it to the service.
			showEditorWindow(new StorageCondition());
		});

	}

}
