/*
 * A Vaadin panel that lists every stored fast-result alarm state in a grid, with a button to
 * acknowledge the selected alarm and a button that exports the grid to a file. The constructor
 * lays out the grid and the two buttons, loads the alarms into the shared alarmsForShow list, and
 * then builds the grid's container from that list. Because of this, prepareData must run before
 * setGridElements. Acknowledging records the session's master user on the selected alarm and saves
 * it through the result management service.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.DateRenderer;
import com.vaadin.ui.renderers.Renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.selreria.odgassist.model.fast_results.FastFloatResult;
import ru.selreria.odgassist.model.fast_results.FastResultAlarmState;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;

public class FastPointDeviationsView extends Panel {

    /**
     * The backing list for the grid, reused rather than replaced: prepareData clears it and
     * refills it from the service.
     */
    private final List<FastResultAlarmState> alarmsForShow = new ArrayList<FastResultAlarmState>();
    private final Grid alarms = new Grid();
    /**
     * Exports the rows of the alarms grid, using windows-1251 as the file encoding.
     */
    private final GridDownloadButton alarmsDownload = new GridDownloadButton(alarms,
            "Загрузить в файл", "windows-1251");
    private final DateRenderer dateRendererFrom = new DateRenderer("dd.MM.yyyy HH:mm:ss");
    private final Button quittung = new Button("Квитировать");
    private Renderer<?> dateRendererTo = new DateRenderer("dd.MM.yyyy HH:mm:ss");
    private final VerticalLayout content = new VerticalLayout();

    public FastPointDeviationsView() {

        content.setWidth("100%");
        setContent(content);
        content.addComponents(new Component[]{alarms, quittung, alarmsDownload});

        alarmsDownload.setWidth("100%");
        quittung.setWidth("100%");

        setSizeFull();

        content.setSpacing(true);
        content.setMargin(true);

        alarms.setSizeFull();

        prepareData();
        setGridElements();

        // The lambda is cast to an intersection with Serializable so the listener can be
        // serialized along with the session's UI.
        quittung.addClickListener((Button.ClickListener & Serializable) click -> quittung());

    }

    private void prepareData() {
        alarmsForShow.clear();
        alarmsForShow.addAll(getAlarms());
    }

    private void quittung() {
        // With no row selected, only a notification is shown and nothing is saved.
        if (alarms.getSelectedRow() == null) {
            Notification.show("Выберите элемент из списка");
        } else {
            String.valueOf(getSession().getAttribute("user"));
            // The acknowledging user is taken from the session and not from the grid.
            MasterUser quittedBy = MainView.getMasterUser(getSession());
            FastResultAlarmState fras = (FastResultAlarmState) alarms.getSelectedRow();
            DefaultService.getResultManagementService().save(fras);
            fras.setQuittedBy(quittedBy);
            // If the session has no master user, quittedBy is set to null and the quitted flag is
            // left as it was, so the alarm does not count as acknowledged.
            if (quittedBy != null) {
                fras.setQuitted(true);
            }
            DefaultService.getResultManagementService().save(fras);
        }
    }


    /**
     * Returns the service's list of all alarm states as it comes, with no filtering by point or
     * state.
     */
    private List<FastResultAlarmState> getAlarms() {

        List<FastResultAlarmState> fastResultAlarmStateList = new ArrayList<FastResultAlarmState>();
        fastResultAlarmStateList = DefaultService.getResultManagementService().findAllFastResultAlarmState();

        return fastResultAlarmStateList;
    }


    private void setGridElements() {
        BeanItemContainer<FastResultAlarmState> alarmsContainer = new BeanItemContainer<>(
                FastResultAlarmState.class, alarmsForShow);
        // Orders alarms by ascending start date, taken from the date of the fast result that
        // opened each alarm.
        alarmsForShow.sort((o1, o2) -> o1.getStartByFastFloatResult().getDate().compareTo(o2.getStartByFastFloatResult().getDate()));

        GeneratedPropertyContainer alarmsgpc = new GeneratedPropertyContainer(alarmsContainer);
        // A computed column, because the start date sits on a nested result object and not
        // directly on the bean.
        alarmsgpc.addGeneratedProperty("fromDate", new PropertyValueGenerator<Date>() {
            @Override
            public Date getValue(Item item, Object itemId, Object propertyId) {
                return ((FastResultAlarmState) itemId).getStartByFastFloatResult().getDate();
            }

            @Override
            public Class<Date> getType() {
                return Date.class;
            }
        });
        alarmsgpc.addGeneratedProperty("toDate", new PropertyValueGenerator<Date>() {
            @Override
            public Date getValue(Item item, Object itemId, Object propertyId) {
                // When an alarm has no end result, the toDate cell is left empty (null), and no
                // exception is thrown.
                FastFloatResult FFR = ((FastResultAlarmState) itemId).getEndOnFastFloatResult();
                if (FFR == null) {
                    return null;
                } else {
                    return FFR.getDate();
                }
            }

            @Override
            public Class<Date> getType() {
                return Date.class;
            }
        });
        alarms.setContainerDataSource(alarmsgpc);

        // Only four columns stay visible, fromDate, toDate, point and quittedBy, each with a
        // Russian header; every other bean property is hidden. For example, a property such as
        // "quitted" matches none of the branches, so its column is hidden.
        alarms.getColumns().forEach(column -> {
            if (column.getPropertyId().equals("fromDate")) {
                column.setHeaderCaption("С даты");
            } else if (column.getPropertyId().equals("toDate")) {
                column.setHeaderCaption("По дату");
            } else if (column.getPropertyId().equals("point")) {
                column.setHeaderCaption("Имя параметра");
            } else if (column.getPropertyId().equals("quittedBy")) {
                column.setHeaderCaption("Ознакомился");
            } else {
                column.setHidden(true);
            }
        });
    }

}
