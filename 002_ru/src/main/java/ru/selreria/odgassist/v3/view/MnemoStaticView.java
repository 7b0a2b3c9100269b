/*
 * Shows a schematic page in a browser frame beside two grids: the latest value and fault state of
 * every point in the container's parent group, and the alarm periods recorded for those points.
 * draw() refills two shared lists from ResultsManagementService, sorts the elements and passes the
 * lists to setGridElements, which wraps them in fresh containers with generated columns. A
 * background thread started from the constructor calls draw() through UI.access once a minute
 * until detach() clears the run flag or the view loses its UI. No data is loaded before the first
 * tick.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.fast_results.FastFloatResult;
import ru.selreria.odgassist.model.fast_results.FastResultAlarmState;
import ru.selreria.odgassist.model.fast_results.LastFastFloatResult;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResultsManagementService;
import ru.selreria.odgassist.v3.PropertyUtil;

public class MnemoStaticView extends Panel {

    private final HorizontalSplitPanel root = new HorizontalSplitPanel();
    private final MnemoSchematicContainer mnemoSchematicContainer;
    private final Grid elements = new Grid();
    private final GridDownloadButton elementsDownloadButton = new GridDownloadButton(elements, "Загрузить элементы в файл", "windows-1251");
    private final Grid alarms = new Grid();
    private final GridDownloadButton alarmsDownloadButton = new GridDownloadButton(alarms, "Загрузить отклонения в файл", "windows-1251");
    private final VerticalLayout elementsContainer = new VerticalLayout(elements, elementsDownloadButton);
    private final ResultsManagementService resultManagementService;
    private BrowserFrame image;
    private final List<LastFastFloatResult> elementsForShow = new ArrayList<>();
    private final List<FastResultAlarmState> alarmsForShow = new ArrayList<>();
    private final VerticalLayout verticalLayout = new VerticalLayout();
    /**
     * Written by detach() on the UI side and read by the update thread's loop; volatile makes the
     * cleared flag visible to that thread without locking.
     */
    private volatile boolean run = true;

    public MnemoStaticView(MnemoSchematicContainer mnemoSchematicContainer) {
        setContent(verticalLayout);
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        setSizeFull();
        verticalLayout.setSizeFull();
        root.setSizeFull();
        Label label = new Label("Интервал обновлений одна минута");
        label.addStyleName("h4");
        verticalLayout.addComponents(label, root);
        verticalLayout.setExpandRatio(root, 1f);
        verticalLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        this.mnemoSchematicContainer = mnemoSchematicContainer;
        setSizeFull();
        elementsContainer.addComponent(alarms);
        elementsContainer.addComponent(alarmsDownloadButton);
        alarmsDownloadButton.setWidth("100%");
        elementsDownloadButton.setWidth("100%");

        URL url = null;
        String host = PropertyUtil.readProperty("host");
        if (host == null) {
            host = "10.3.34.100";
        }

        // The relative URL makes the frame load the schematic from the same server, picked by the
        // container's id.
        image = new BrowserFrame("", new ExternalResource("/mnemo?id=" + mnemoSchematicContainer.getId()));
        Panel panel = new Panel(elementsContainer);
        panel.setSizeFull();
        root.addComponents(image, panel);
        elementsContainer.setMargin(true);
        elementsContainer.setSpacing(true);
        image.setSizeFull();
        elements.setSizeFull();
        alarms.setSizeFull();
        // Replaces the full height set above with the container's pixel height; the width stays at
        // 100%.
        image.setHeight(mnemoSchematicContainer.getHeight(), Sizeable.Unit.PIXELS);
        // Builds the grid columns over the still empty lists, so both grids have their captions
        // and hidden columns before the first refresh.
        setGridElements();
        startViewUpdate();
        // Assigned after the update thread starts; the thread sleeps a full minute before its
        // first draw(), and draw() is the first code to use this service.
        resultManagementService = DefaultService.getResultManagementService();
    }

    /**
     * BeanItemContainer takes the beans present when it is built, so this must run after the lists
     * are refilled; each call replaces both grid data sources and redoes the column setup.
     */
    private void setGridElements() {
        BeanItemContainer alarmsContainer = new BeanItemContainer(FastResultAlarmState.class, alarmsForShow);
        alarmsForShow.sort((a, b) -> a.getStartByFastFloatResult().getDate().compareTo(b.getStartByFastFloatResult().getDate()));
        GeneratedPropertyContainer alarmsgpc = new GeneratedPropertyContainer(alarmsContainer);
        alarmsgpc.addGeneratedProperty("fromDate", new PropertyValueGenerator<Date>() {
            @Override
            public Date getValue(Item item, Object itemId, Object o1) {
                return ((FastResultAlarmState) itemId).getStartByFastFloatResult().getDate();
            }

            @Override
            public Class<Date> getType() {
                return Date.class;
            }
        });
        // Returns null when the alarm has no end result, which leaves the "to" cell empty.
        alarmsgpc.addGeneratedProperty("toDate", new PropertyValueGenerator<Date>() {
            @Override
            public Date getValue(Item item, Object itemId, Object o1) {
                FastFloatResult endByFastFloatResult = ((FastResultAlarmState) itemId).getEndOnFastFloatResult();
                if (endByFastFloatResult == null) {
                    return null;
                }
                return endByFastFloatResult.getDate();
            }

            @Override
            public Class<Date> getType() {
                return Date.class;
            }
        });
        alarms.setContainerDataSource(alarmsgpc);
        // Only the two generated dates and the point property stay visible; every other bean
        // property is hidden.
        alarms.getColumns().forEach((column) -> {
            if (column.getPropertyId().equals("fromDate")) {
                column.setHeaderCaption("С даты");
            } else if (column.getPropertyId().equals("toDate")) {
                column.setHeaderCaption("По дату");
            } else if (column.getPropertyId().equals("point")) {
                column.setHeaderCaption("Имя параметра");
            } else
                column.setHidden(true);

        });

        BeanItemContainer container = new BeanItemContainer(LastFastFloatResult.class, elementsForShow);
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        generatedPropertyContainer.addGeneratedProperty("value", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                // Two decimals, e.g. 3.14159 becomes "3.14"; String.format uses the default
                // locale, so the separator may be a comma.
                return String.format("%.2f", ((LastFastFloatResult) o).getLastResult().getValue());
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        generatedPropertyContainer.addGeneratedProperty("state", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                // An element without an alarm state gets an empty string, otherwise the fault
                // type's enum name, e.g. "ALARM".
                FastResultAlarmState fastResultAlarmState = ((LastFastFloatResult) o).getFastResultAlarmState();
                String name = "";
                if (fastResultAlarmState != null) {
                    name = fastResultAlarmState.getFaultType().name();
                }
                return name;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        // Properties missing from this map are hidden in the elements grid, so a column shows only
        // if it has a caption here.
        Map<String, String> translate = new HashMap<>();
        translate.put("value", "Значение");
        translate.put("state", "Состояние");
        translate.put("parentPoint", "Имя");
        elements.setContainerDataSource(generatedPropertyContainer);
        elements.getColumns().forEach(column -> {
            String o = column.getPropertyId().toString();
            if (translate.keySet().contains(o)) {
                column.setHeaderCaption(translate.get(o));
            } else
                column.setHidden(true);
        });
    }


    /**
     * Rebuilds both lists from scratch on each call, walking every point of every division in the
     * parent group. On a missing group it warns and returns before setGridElements, so the grids
     * keep the items from the last rebuild.
     */
    public void draw() {
        elementsForShow.clear();
        alarmsForShow.clear();
        DivGroup searchInDivGroup = mnemoSchematicContainer.getSearchInDivGroup();
        if (searchInDivGroup == null) {
            Notification.show("Отсутствует информация о родительской группе", Notification.Type.WARNING_MESSAGE);
            return;
        }
        searchInDivGroup.getDivisions().forEach((division) -> division.getPoints().forEach(point -> {
            processPoint(resultManagementService.getLastFloatResultByPoint(point));
        }));
        // alarms first, then warnings, then the rest; ties ordered by point name
        elementsForShow.sort((a, b) -> {
            FastResultAlarmState stateA = a.getFastResultAlarmState();
            FastResultAlarmState stateB = b.getFastResultAlarmState();
            int stateAIndex = obtainStateA(stateA);
            int stateBIndex = obtainStateA(stateB);
            // Subtracting A's rank from B's sorts in descending order: an alarm (2) against a
            // point with no state (0) gives 0 - 2 = -2, so the alarm comes first.
            int result = stateBIndex - stateAIndex;
            if (result == 0) {
                result = a.getParentPoint().getName().compareTo(b.getParentPoint().getName());
            }
            return result;
        });
        setGridElements();
    }

    /**
     * Ranks a state for sorting: ALARM is 2, WARNING is 1, and null or any other fault type is 0.
     */
    private int obtainStateA(FastResultAlarmState stateA) {
        int stateAIndex = 0;
        if (stateA != null && stateA.getFaultType().equals(FaultTypeEnum.ALARM)) {
            stateAIndex = 2;
        } else if (stateA != null && stateA.getFaultType().equals(FaultTypeEnum.WARNING)) {
            stateAIndex = 1;
        }
        return stateAIndex;
    }

    /**
     * Points with no latest result are skipped together with their alarms; a null alarm list adds
     * nothing.
     */
    private void processPoint(LastFastFloatResult lastFloatResultByPoint) {
        if (lastFloatResultByPoint == null)
            return;
        elementsForShow.add(lastFloatResultByPoint);
        List<FastResultAlarmState> pointAlarms = resultManagementService.getAlarmsForPoint(lastFloatResultByPoint.getParentPoint());
        if (pointAlarms != null) {
            alarmsForShow.addAll(pointAlarms);
        }
    }

    @Override
    public void detach() {
        // The update thread checks the flag only at the top of its loop, after a full sleep, so it
        // stops within about a minute.
        run = false;
        super.detach();
    }

    public void startViewUpdate() {
        // Each call starts its own thread. The loop sleeps 60000 ms, one minute as the label says,
        // before each refresh.
        Thread thread = new Thread(() -> {
            while (run) {
                try {
                    Thread.sleep(60000);
                    // A view with no UI can no longer be updated, so the flag is cleared and
                    // continue drops out of the loop.
                    if (getUI() == null) {
                        run = false;
                        continue;
                    }
                    // access runs draw() with the session locked, as Vaadin requires for changes
                    // made from a background thread.
                    getUI().access(() -> {
                        draw();
                        Notification.show("Обновление данных", DefaultService.getDateTimeFormatClass().format(new Date()), Notification.Type.TRAY_NOTIFICATION);
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
