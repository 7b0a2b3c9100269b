/*
 * Shows an Excel workbook from the file at the reference's path in a Vaadin spreadsheet and,
 * unless view mode is on, saves it again after every cell edit. Each save writes the whole
 * workbook to a new timestamped file and points the stored reference at that file. It also adds a
 * history entry carrying the current user and re-points the download button. The history button
 * opens a modal window with ExcelHistoryBrowse for the same reference. View mode must be set
 * before the component is attached, because attach is the only place that reads it.
 */
package ru.selreria.odgassist.v3.excel;

import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.v3.components.utils.SingleFileDownloader;
import ru.selreria.odgassist.model.ExcelReference;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;

public class ExcelEditor extends VerticalLayout {

    private final Logger logger = LoggerFactory.getLogger(ExcelEditor.class);

    private final Spreadsheet spreadsheet = new Spreadsheet();

    /**
     * Read only in attach, so setViewMode has to be called before attaching; true hides the
     * history button and turns off saving on edit.
     */
    private boolean viewMode = false;

    private final Button showHistory = new Button("Отобразить историю изменений");
    private final Button downloadButton = new Button("Скачать");

    private final HorizontalLayout buttonsLayout = new HorizontalLayout();

    /**
     * The record this editor was built for; saveChanges never replaces it and looks the stored
     * record up again by its id, so later saves still find it.
     */
    private ExcelReference excelReference;
    /**
     * Filled from the session in attach; saveChanges stamps it on every history entry, so it is
     * only set once the component has been attached.
     */
    private MasterUser masterUser;

    public ExcelEditor(ExcelReference excelReference) {
        this.excelReference = excelReference;
    }


    @Override
    public void attach() {
        super.attach();
        setSizeFull();
        setSpacing(true);

        spreadsheet.setSizeFull();
        masterUser = MainView.getMasterUser(getSession());
        if (!viewMode) {
            // Any single cell change triggers a full save, so each edit produces one new file and
            // one new history entry.
            spreadsheet.addCellValueChangeListener((Spreadsheet.CellValueChangeListener & Serializable) cellValueChangeEvent -> {
                saveChanges();
            });

            showHistory.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                // Reloads the reference by id so the history list includes entries added by saves
                // made after this editor was created.
                ExcelHistoryBrowse browse = new ExcelHistoryBrowse(DefaultService.getResultManagementService().getExcelReferenceById(excelReference.getId()));
                Window window = new Window("История изменений");
                window.setHeight("60%");
                window.setWidth("60%");
                window.setContent(browse);
                window.center();
                window.setModal(true);
                getUI().addWindow(window);
            });

            buttonsLayout.addComponent(showHistory);
        }

        // At first the download serves the file the editor was opened with; saveChanges re-points
        // it to each newer file.
        extendDownloadButton(excelReference);
        buttonsLayout.addComponent(downloadButton);
        buttonsLayout.setSpacing(true);

        addComponent(buttonsLayout);
        addComponent(spreadsheet);
        setExpandRatio(spreadsheet, 1.0f);

        // The workbook is loaded after the layout is built; if reading fails, the error is only
        // logged and attach still completes.
        try {
            spreadsheet.setWorkbook(new XSSFWorkbook(excelReference.getPath()));
        } catch (IOException e) {
            logger.error("Пустой файл", e);
        }
    }

    public void saveChanges() {
        Date date = new Date();
        // For name "report" and a save time of 1700000000000 ms the file is
        // /srv/assist/excelReferences/report/1700000000000.xlsx; FileOutputStream does not create
        // the per-name directory, so it must already exist.
        String path = "/srv/assist/excelReferences/" + excelReference.getName() + "/" + date.getTime() + ".xlsx";
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            spreadsheet.getWorkbook().write(outputStream);

            // The stored record is fetched fresh rather than reusing the field, and its path and
            // edit date are moved to the file just written.
            ExcelReference toUpdate = DefaultService.getResultManagementService().getExcelReferenceById(excelReference.getId());
            toUpdate.setPath(path);
            toUpdate.setEditDate(new Date());
            DefaultService.getResultManagementService().save(toUpdate);

            // A history entry is a separate reference that points at the same file and records who
            // saved it; it is saved before being added to the history list.
            ExcelReference historyReference = new ExcelReference();
            historyReference.setPath(toUpdate.getPath());
            historyReference.setName(toUpdate.getName());
            historyReference.setMasterUser(masterUser);
            DefaultService.getResultManagementService().save(historyReference);

            toUpdate.getHistory().add(historyReference);
            DefaultService.getResultManagementService().save(toUpdate);

            // Any failure above is logged and stops the remaining steps, but steps already done
            // (file written, record saved) stay in place.
            extendDownloadButton(toUpdate);
        } catch (Exception exception) {
            logger.error("Ошибка при изменении excel файла", exception);
        }
    }

    /**
     * Sets the download resource only when the path is set and the file exists; otherwise the
     * button keeps its previous resource, if it has one.
     */
    private void extendDownloadButton(ExcelReference excelReference) {
        if (excelReference.getPath() != null) {
            File file = new File(excelReference.getPath());
            if (file.exists()) {
                Resource res = new FileResource(file);
                SingleFileDownloader.setDownloadResource(downloadButton, res);
            }
        }
    }

    @Override
    public void detach() {
        super.detach();
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }
}
