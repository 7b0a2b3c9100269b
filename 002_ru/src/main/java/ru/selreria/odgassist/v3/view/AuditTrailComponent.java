/*
 * The constructor presets the period to the last seven days and wires the buttons and the double
 * click. Both attach and the show button call fillGrid. That method loads the records in the
 * chosen period, sorts them newest first, and rebuilds the container, the columns and the filter
 * row. The export button passes the current container to the static export method. That method
 * builds an XLSX file in memory and opens a modal window with a download button. A double click
 * opens the record in an AuditTrailView inside a modal window.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.annotation.Scope;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.AuditTrailRepository;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

/**
 * Audit trail journal: the records of a period, newest first, with a filter row; a double click shows
 * the record and the elements it refers to. Also offers the Excel export of any container.
 */
@SpringComponent
@Scope("prototype")
public class AuditTrailComponent extends CustomComponent {

    private final AuditTrailRepository auditTrailRepository;
    private final DateField fromDate = new DateField("С");
    private final DateField toDate = new DateField("По");
    private final Button showButton = new Button("Показать");
    private final Button exportButton = new Button("Экспорт в Excel");
    private final Grid grid = new Grid();
    /**
     * The container is null until the first fill and is replaced on every fill. The export
     * listener reads whatever container is current.
     */
    private BeanItemContainer<AuditTrail> container;

    public AuditTrailComponent(AuditTrailRepository auditTrailRepository) {
        this.auditTrailRepository = auditTrailRepository;
        // The end date is now, and the start date is exactly seven days earlier at the same time
        // of day.
        Calendar calendar = Calendar.getInstance();
        toDate.setValue(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        fromDate.setValue(calendar.getTime());

        grid.setSizeFull();
        // The cast adds Serializable to the lambda so the listener can be serialized with the
        // session.
        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick() && event.getItemId() != null) {
                Window window = new Window("Запись аудиторского следа", new AuditTrailView((AuditTrail) event.getItemId()));
                window.setWidth("80%");
                window.setHeight("80%");
                window.setModal(true);
                window.center();
                getUI().addWindow(window);
            }
        });
        showButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> fillGrid());
        // The layout is created before the export listener because the listener captures it, to
        // find the UI for the export window.
        VerticalLayout layout = new VerticalLayout();
        exportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // A missing or empty container shows a notification and builds no file.
            if (container == null || container.size() == 0) {
                Notification.show("Нет элементов для экспорта");
            } else {
                generateConvertWindow(container, layout, AuditTrail.class);
            }
        });

        HorizontalLayout filterLine = new HorizontalLayout(fromDate, toDate, showButton, exportButton);
        filterLine.setSpacing(true);
        filterLine.setComponentAlignment(showButton, com.vaadin.ui.Alignment.BOTTOM_LEFT);
        filterLine.setComponentAlignment(exportButton, com.vaadin.ui.Alignment.BOTTOM_LEFT);
        layout.addComponents(filterLine, grid);
        layout.setExpandRatio(grid, 1.0f);
        layout.setSizeFull();
        layout.setSpacing(true);
        layout.setMargin(true);
        setCompositionRoot(layout);
    }

    @Override
    public void attach() {
        super.attach();
        // The grid is refilled on every attach, so opening the component again reloads the data.
        fillGrid();
    }

    private void fillGrid() {
        if (fromDate.getValue() == null || toDate.getValue() == null) {
            Notification.show("Укажите период", Notification.Type.WARNING_MESSAGE);
            return;
        }
        // The range is from <= eventDate < toDate + 1 day. For example, from the 3rd at 9:00 to
        // the 10th at 9:00 keeps records up to, but not including, the 11th at 9:00.
        Calendar end = Calendar.getInstance();
        end.setTime(toDate.getValue());
        end.add(Calendar.DATE, 1);
        Date from = fromDate.getValue();
        Date to = end.getTime();
        // Every record is loaded and filtered in memory. Records without an event date are dropped
        // before the comparison, which would otherwise hit a null.
        List<AuditTrail> records = auditTrailRepository.findAll().stream()
                .filter(record -> record.getEventDate() != null)
                .filter(record -> !record.getEventDate().before(from) && record.getEventDate().before(to))
                .sorted(Comparator.comparing(AuditTrail::getEventDate).reversed())
                .collect(Collectors.toList());
        container = new BeanItemContainer<>(AuditTrail.class, records);
        // Any second header row left by the previous fill is removed before GridFilter runs again,
        // so header rows do not pile up.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        grid.setContainerDataSource(container);
        // setColumns limits the visible columns and sets their order. The names must match
        // properties of AuditTrail.
        grid.setColumns("eventDate", "masterUser", "operationType", "operation");
        grid.getColumn("eventDate").setHeaderCaption("Дата");
        grid.getColumn("eventDate").setRenderer(new DateRenderer(DefaultService.getDateTimeFormatClass(), ""));
        grid.getColumn("masterUser").setHeaderCaption("Пользователь");
        grid.getColumn("operationType").setHeaderCaption("Тип операции");
        grid.getColumn("operation").setHeaderCaption("Операция");
        new GridFilter(grid, container).fillingGrid();
    }

    /**
     * Converts the rows of the container (all its properties, as text) to an Excel file and opens a
     * window, over the UI of the given layout, to download it.
     */
    public static void generateConvertWindow(Container.Indexed container, AbstractOrderedLayout layout, Class<?> beanClass) {
        // The header row writes the property ids as text, in container order. Data cells use the
        // same index, so every column stays under its header.
        List<Object> propertyIds = new ArrayList<>(container.getContainerPropertyIds());
        byte[] content;
        // try-with-resources closes the workbook and the buffer. An IOException is rethrown
        // unchecked, so no window is opened.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(beanClass.getSimpleName());
            Row header = sheet.createRow(0);
            for (int column = 0; column < propertyIds.size(); column++) {
                header.createCell(column).setCellValue(String.valueOf(propertyIds.get(column)));
            }
            SimpleDateFormat dateFormat = DefaultService.getDateTimeFormatClass();
            int rowNumber = 1;
            for (Object itemId : container.getItemIds()) {
                Item item = container.getItem(itemId);
                Row row = sheet.createRow(rowNumber++);
                for (int column = 0; column < propertyIds.size(); column++) {
                    Property<?> property = item.getItemProperty(propertyIds.get(column));
                    Object value = property == null ? null : property.getValue();
                    Cell cell = row.createCell(column);
                    // Numbers become numeric cells, dates become text in the date-time format, and
                    // other values become their string form. A null value leaves the cell created
                    // but empty.
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Date) {
                        cell.setCellValue(dateFormat.format((Date) value));
                    } else if (value != null) {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
            workbook.write(outputStream);
            // The bytes are taken before the resources close. The download resource serves these
            // same bytes, so every click on the button downloads the same content.
            content = outputStream.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Excel export failed", e);
        }

        // The file name is the bean's simple name, then a yyyyMMdd_HHmmss timestamp of the moment
        // of export, then .xlsx.
        String fileName = beanClass.getSimpleName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".xlsx";
        Button download = new Button("Скачать " + fileName);
        new FileDownloader(new StreamResource((StreamResource.StreamSource & Serializable) () -> new ByteArrayInputStream(content), fileName))
                .extend(download);
        VerticalLayout windowContent = new VerticalLayout(new Label("Строк: " + container.size()), download);
        windowContent.setSpacing(true);
        windowContent.setMargin(true);
        Window window = new Window("Экспорт", windowContent);
        window.setModal(true);
        window.center();
        // Falls back to the current UI when the layout is not attached to a UI.
        UI ui = layout.getUI() != null ? layout.getUI() : UI.getCurrent();
        ui.addWindow(window);
    }

    @Override
    public String toString() {
        return "Журнал аудиторского следа";
    }
}
