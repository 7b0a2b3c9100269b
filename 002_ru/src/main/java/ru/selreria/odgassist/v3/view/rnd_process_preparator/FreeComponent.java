/*
 * Shows one division task as a feed of its results, newest first. It lets the user add results of
 * several kinds, pick resources for the task's process, or mark the task complete. The constructor
 * loads the task and builds the menu, and attach reads the current user and draws the feed. Each
 * add command creates a new Point of the chosen type, wraps it in a result, attaches that result
 * to the task, saves, then redraws. The divisionTask field is reloaded from the services inside
 * transactions, so each step works on a fresh copy.
 */
package ru.selreria.odgassist.v3.view.rnd_process_preparator;

import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

public class FreeComponent extends FreeView {

	private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
	private static final Logger logger = LoggerFactory.getLogger(FreeComponent.class);
	private DivisionTask divisionTask;
	private final MenuBar.MenuItem add;
	private DatabaseExecutorInterface datasource;
	/**
	 * Set in attach; the commands that use it rely on the component being attached.
	 */
	private MasterUser masterUser;
	private final ApplicationContext applicationContext;

	public FreeComponent(DivisionTask divGroup, ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		// Reloads the task by id rather than keeping the object passed in, so the menu works on
		// the stored copy.
		DefaultService.getTransactionService().wrapWithTransaction(sess -> {
			divisionTask = DefaultService.getProcessManagementService().getDivisionTask(divGroup.getId());
		});

		add = addMenu.addItem("Добавить", VaadinIcons.PLUS, null);
		titleLabel.setValue(divGroup.getDivision().getName());
		add.addItem("Таблица", VaadinIcons.TABLE, (MenuBar.Command & Serializable) s -> {
			addTable();
		});
		add.addItem("Рисование", VaadinIcons.NOTEBOOK, (MenuBar.Command & Serializable) s -> {
			addNotes();
		});
		add.addItem("Текст с форматированием", VaadinIcons.FILE_TEXT, (MenuBar.Command & Serializable) s -> {
			addTextRedactor();
		});
		add.addItem("Загрузка файлов", VaadinIcons.FILE, (MenuBar.Command & Serializable) s -> {
			addFiles();
		});
		add.addItem("Ресурс", VaadinIcons.REFRESH, (MenuBar.Command & Serializable) s -> {
			takeResource();
		});
		addMenu.addItem("Завершено", FontAwesome.ARROW_CIRCLE_DOWN, (MenuBar.Command & Serializable) s -> {
			setComplete();
		});
		// Built from the task loaded above and passed to every result editor drawn later.
		datasource = new DatabaseExecutorInterface(divisionTask);

	}

	private void addFiles() {
		createNewPointTypeResult(PointType.FILE);
	}

	private void setComplete() {
		DefaultService.getTransactionService().wrapWithTransaction(sess -> {
			// Completes a freshly loaded copy and then saves it explicitly, because the completing
			// call does not persist.
			DivisionTask findDivisionTaskById = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
			DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(findDivisionTaskById, masterUser);
			DefaultService.getResultManagementService().save(findDivisionTaskById);
			Notification.show("Успешно завершено");
		});
	}

	private void takeResource() {
		Window resourceWindow = new Window("Отбор ресурса");
		resourceWindow.setWidth("60%");
		resourceWindow.setHeight("60%");
		MainResourceBoard mainResourceBoard = new MainResourceBoard(applicationContext);
		// The resource board starts on this task's process.
		mainResourceBoard.setDefaultProcessInstance(divisionTask.getProcess());
		resourceWindow.setContent(mainResourceBoard);
		getUI().addWindow(resourceWindow);
	}

	private void drawItems() {
		// Clears the feed first, so repeated calls rebuild it rather than append to it.
		layoutPlace.removeAllComponents();
		DefaultService.getTransactionService().wrapWithTransaction(sess -> {
			divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
			// Sorts by fix date, descending: a result fixed at 12:00 is shown above one fixed at
			// 10:00.
			divisionTask.getTaskResults().stream().sorted((o1, o2) -> {
				return o2.getFixDate().compareTo(o1.getFixDate());
			}).forEach((taskResult) -> {
				try {
					layoutPlace.addComponent(new Label(DefaultService.getDateTimeFormatClass().format(taskResult.getFixDate())));
					PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(taskResult.getParentPoint(), divisionTask, datasource, masterUser);
					pointResultEditor.setWidth("100%");
					pointResultEditor.setHeight("70%");
					pointResultEditor.setValue(taskResult);
					layoutPlace.addComponent(pointResultEditor);
				} catch (Exception e) {
					logger.info("error in draw items - {}", e);
				}
			});
		});
	}

	private void addNotes() {
		createNewPointTypeResult(PointType.NOTES);
	}

	private void addTextRedactor() {
		createNewPointTypeResult(PointType.RTF_TEXT);
	}

	private void addTable() {
		createNewPointTypeResult(PointType.SPREAD_SHEET);
	}

	private void createNewPointTypeResult(PointType pointType) {
		DefaultService.getTransactionService().wrapWithTransaction(sess -> {
			String pointKey = null;
			Point point;
			if (pointKey == null) {
				point = new Point();
				point.setName(pointKey);
				point.setPointType(pointType);
				DefaultService.getPointManagementService().savePoint(point);
			} else {
				point = DefaultService.getPointManagementService().getPointById(Long.parseLong(pointKey));
			}
			// The result links the new point to the current user as its maker.
			DesktopSweepPointV2 pointResponse = new DesktopSweepPointV2();
			pointResponse.setParentPoint(point);
			pointResponse.setMaker(masterUser.getAccessedUser());
			if (pointType == PointType.NOTES) {
				// Notes only get a file path, built from the current time in milliseconds; for
				// example, 1000 gives /srv/assist/1000.once. No file is written here.
				String spreadSheetPath = "/srv/assist/" + new Date().getTime() + ".once";
				pointResponse.setSpreadSheetPath(spreadSheetPath);
			} else if (pointType == PointType.SPREAD_SHEET) {
				String spreadSheetPath = "/srv/assist/" + new Date().getTime() + ".xls";
				pointResponse.setSpreadSheetPath(spreadSheetPath);
				// Tables get an empty spreadsheet, written at once to the path stored on the
				// result.
				Spreadsheet spreadsheet = new Spreadsheet();
				try {
					spreadsheet.write(spreadSheetPath);
				} catch (IOException e) {
					logger.error("error in write spreadsheet - {}", spreadSheetPath, e);
					Notification.show("Не удалось создать таблицу", Notification.Type.ERROR_MESSAGE);
					// Leaves the transaction body early, so after a failed write no result is
					// saved or attached.
					return;
				}
			}
			// File and formatted-text results reach this point with no path set.
			DefaultService.getResultManagementService().saveResult(pointResponse);
			// Reloads the task before adding the saved result, so the list is changed on the
			// stored copy, which is then saved and redrawn.
			divisionTask = DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId());
			divisionTask.getTaskResults().add(pointResponse);
			DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
			drawItems();
		});
	}

	@Override
	public void attach() {
		super.attach();
		masterUser = MainView.getMasterUser(getSession());
		drawItems();
	}

}
