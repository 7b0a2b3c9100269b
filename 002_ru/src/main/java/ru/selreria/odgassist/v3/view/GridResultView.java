/*
 * Shows the results of a task or process as grid rows, taken from one of three sources given to
 * the constructors: a process instance, a ready list of points, or a division task that supplies
 * both. Each time the grid is attached, fillGrid reloads the process through the service, picks
 * the point list, sorts it by fix date and flattens each point's replacement chain into row beans.
 * The bean class depends on whether the current master user is an absolute super user. A row click
 * opens a modal window: a spreadsheet for SPREAD_SHEET and TABLE points, otherwise a disabled
 * editor, plus correction history for RTF_TEXT points.
 */
package ru.selreria.odgassist.v3.view;

import com.google.common.io.Files;
import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.AutoTranslateGrid;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.RtfPointResultEditor;
import ru.selreria.odgassist.v3.util_domains.PointResultView;
import ru.selreria.odgassist.v3.util_domains.PointResultViewSuperUser;

/**
 * Таблица отображения результатов задачи или процесса
 * */
public class GridResultView extends AutoTranslateGrid {
    /**
     * Set only by the DivisionTask constructor; otherwise it stays null and is passed as null to
     * the editor factory and to DatabaseExecutorInterface.
     */
    private DivisionTask divisionTask;
    /**
     * Not final because fillGrid replaces it with a copy reloaded by id on every attach.
     */
    private ProcessInstance processInstance;
    /**
     * When non-null, this list is the row source and the process's own points are ignored.
     */
    private final List<DesktopSweepPointV2> pointV2;
    private final Logger logger = LoggerFactory.getLogger(GridResultView.class);

    /**
     * No point list is given, so rows come from the points of the process reloaded at attach time.
     */
    public GridResultView(ProcessInstance processInstance) {
        this.processInstance = processInstance;
        pointV2 = null;
    }

    /**
     * No process is given, so fillGrid uses this list directly and skips the reload.
     */
    public GridResultView(List<DesktopSweepPointV2> pointV2) {
        this.pointV2 = pointV2;
        processInstance = null;
    }

    /**
     * Because the task results fill pointV2, they become the rows; the process is still reloaded
     * but its points are not shown.
     */
    public GridResultView(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
        pointV2 = divisionTask.getTaskResults();
        processInstance = divisionTask.getProcess();
    }

    @Override
    public void attach() {
        // The parent attach runs first. fillGrid then rebuilds the container from fresh data each
        // time the grid is attached again.
        super.attach();
        fillGrid();
    }

    private void fillGrid() {
        List<PointResultView> list = new ArrayList<>();
        List<PointResultViewSuperUser> list1 = new ArrayList<>();
        // With neither source set, only a notification is shown, and no container or click
        // listener is added.
        if (processInstance != null || pointV2 != null) {
            if (processInstance != null) {
                // Reloading by id makes the grid show the stored state rather than the object
                // captured at construction.
                processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());
            }
            List<DesktopSweepPointV2> points;
            if (pointV2 == null) {
                // The reloaded process's points are copied into a new list.
                points = new ArrayList<>(processInstance.getPoints());
            } else {
                points = pointV2;
            }
            // With no current session, no container is set, but the click listener below is still
            // added.
            VaadinSession session = VaadinSession.getCurrent();
            if (session != null) {
                MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(session);
                // Absolute super users get PointResultViewSuperUser beans and everyone else gets
                // PointResultView. Both use the same ordering.
                if (currentUser.getAbsoluteSuperUser()) {
                    // Only top-level points are sorted, oldest fix date first, and each is
                    // followed by its replacement chain. For example, A (day 1, replaced by A2)
                    // and B (day 2) give rows A, A2, B, whatever A2's own date is.
                    points.stream()
                            .sorted(Comparator.comparing(DesktopSweepPointV2::getFixDate))
                            .forEach(result -> {
                                preparePointForSuperUser(list1, result);
                            });
                    setContainerDataSource(new BeanItemContainer<>(PointResultViewSuperUser.class, list1));
                } else {
                    points.stream()
                            .sorted(Comparator.comparing(DesktopSweepPointV2::getFixDate))
                            .forEach(result -> {
                                preparePoint(list, result);
                            });
                    setContainerDataSource(new BeanItemContainer<>(PointResultView.class, list));
                }
            }
            // The intersection cast makes the lambda Serializable, so it can be stored with the
            // serializable Vaadin session state.
            addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                // BeanItemContainer uses the row bean itself as the item id, so the id is cast
                // back to the bean.
                PointResultView id = (PointResultView) itemClickEvent.getItemId();
                DesktopSweepPointV2 pointResult = id.getDesktopSweepPointV2();
                // The type comes from the parent point, the parameter definition this result
                // belongs to, not from the result itself.
                PointType pointType = pointResult.getParentPoint().getPointType();
                if (pointType.equals(PointType.SPREAD_SHEET) || pointType.equals(PointType.TABLE)) {
                    String spreadSheetPath = pointResult.getSpreadSheetPath();
                    if (spreadSheetPath == null) {
                        Notification.show("Нет сохраненной таблицы");
                    } else {
                        try {
                            // The Spreadsheet constructor reads the file, so an unreadable or
                            // malformed file raises the IOException handled below.
                            Window sheetWindow = new Window("Таблица", new Spreadsheet(new File(spreadSheetPath)));
                            sheetWindow.setWidth("80%");
                            sheetWindow.setHeight("80%");
                            sheetWindow.center();
                            sheetWindow.setModal(true);
                            getUI().addWindow(sheetWindow);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Notification.show("Невозможно открыть");
                        }
                    }
                } else {
                    // For other types, the factory chooses the editor from the parent point. It is
                    // disabled, so the window only displays the value.
                    PointResultEditor pointResultEditor = PointResultEditorFactory.getPointResultEditor(
                            pointResult.getParentPoint(), divisionTask, new DatabaseExecutorInterface(divisionTask));
                    pointResultEditor.setValue(pointResult);
                    pointResultEditor.setEnabled(false);
                    VerticalLayout windowContent = new VerticalLayout(pointResultEditor);
                    windowContent.setMargin(true);
                    Window editorWindow = new Window("Файлы", new Panel(windowContent));
                    editorWindow.center();
                    editorWindow.setModal(true);
                    // The history heading is added for every type, but entries follow it only for
                    // RTF_TEXT points.
                    windowContent.addComponent(new Label("История исправлений:"));
                    if (pointType.equals(PointType.RTF_TEXT)) {
                        // Corrections are listed oldest first by fix date.
                        List<DesktopSweepPointV2> corrList = pointResult.getCorrectionsHistory().stream()
                                .sorted(Comparator.comparing(DesktopSweepPointV2::getFixDate))
                                .collect(Collectors.toList());
                        windowContent.addComponent(new Label("Все изменения:" + corrList.size()));
                        for (DesktopSweepPointV2 point : corrList) {
                            try {
                                String pathToSpreadSheet = point.getSpreadSheetPath();
                                // For corrections, the spreadsheet path holds a text file. Its
                                // lines are read as UTF-8, joined with <br> and passed through
                                // safeHtml before being shown in HTML mode.
                                List<String> stringList = Files.readLines(new File(pathToSpreadSheet), StandardCharsets.UTF_8);
                                Label spreadSheetContent = new Label(RtfPointResultEditor.safeHtml(String.join("<br>", stringList)) + "\n");
                                spreadSheetContent.setContentMode(ContentMode.HTML);
                                // Автор и дата изменения
                                FieldUser maker = point.getMaker();
                                String date = DefaultService.getDateTimeFormatClass().format(point.getFixDate());
                                // The author is shown through its string form, next to the date
                                // formatted by the service's shared formatter.
                                Label changesContent = new Label(String.format("%s %s", maker, date));
                                HorizontalLayout componentsHolder = new HorizontalLayout();
                                componentsHolder.setSizeFull();
                                componentsHolder.addComponents(spreadSheetContent, changesContent);
                                windowContent.addComponent(componentsHolder);
                                windowContent.addComponent(new Label("<hr />", ContentMode.HTML));
                            } catch (IOException e) {
                                e.printStackTrace();
                                logger.error("Возникла ошибка при попытке отобразить историю изменений паратметра типа ФОРМАТИРОВАННЫЙ ТЕКСТ", e);
                            }
                        }
                    }
                    getUI().addWindow(editorWindow);
                }
            });
        } else {
            Notification.show("У процесса нет параметров");
        }
    }

    /**
     * The current result is added before the recursive call on its replacement, so the list keeps
     * chain order and the recursion depth equals the chain length.
     */
    private void preparePointForSuperUser(List<PointResultViewSuperUser> list, DesktopSweepPointV2 result) {
        list.add(new PointResultViewSuperUser(result));
        if (result.getReplacementPoint() != null) {
            preparePointForSuperUser(list, result.getReplacementPoint());
        }
    }

    /**
     * Same chain flattening as the super-user variant, but it builds PointResultView beans.
     */
    private void preparePoint(List<PointResultView> list, DesktopSweepPointV2 result) {
        list.add(new PointResultView(result));
        if (result.getReplacementPoint() != null) {
            preparePoint(list, result.getReplacementPoint());
        }
    }
}
