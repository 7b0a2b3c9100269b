/*
 * Builds the download button for a grid. setUpGridDownloadButton replaces the button passed to the
 * constructor with a new GridDownloadButton for the same grid, using Windows-1251 encoding and a
 * download icon. Call it before getGridDownloadButton to get the configured button.
 */
package ru.od.deviation_control.services.for_tab_view;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Grid;

import ru.od.deviation_control.services.downloader.GridDownloadButton;

public class GridDownloadButtonPreparator {

    private GridDownloadButton gridDownloadButton;
    private Grid gridToDownload;
    private String encoding;

    public GridDownloadButtonPreparator(GridDownloadButton gridDownloadButton, Grid gridToDownload) {
        this.gridDownloadButton = gridDownloadButton;
        this.gridToDownload = gridToDownload;
        // The encoding is fixed here and passed to the button on every setup.
        this.encoding = "Windows-1251";
    }

    public GridDownloadButton getGridDownloadButton() {
        return gridDownloadButton;
    }

    /**
     * Discards whatever button the constructor stored, so earlier references to that button are
     * not updated.
     */
    public void setUpGridDownloadButton(){
        gridDownloadButton = new GridDownloadButton(gridToDownload,"Скачать таблицу", encoding);
        gridDownloadButton.setIcon(FontAwesome.DOWNLOAD);
    }
}
