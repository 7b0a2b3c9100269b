/*
 * Button that downloads a PDF from a fixed file path through FileDownloader, offered under the
 * given name with a .pdf suffix. hiddenDownloadCapa instead registers CAPA.pdf from the working
 * directory and opens it in the browser directly. setCapa passes a Capa to its own ReportDownload
 * instance so that it can take the capa's fields.
 */
package ru.od.deviation_control.services.downloader;

import com.vaadin.server.ClientConnector;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.ResourceReference;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.od.deviation_control.services.reports.ReportDownload;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;

public class PdfDownloadButton extends Button{

	private String filePath;
	private final ReportDownload reportDownload;
	private Capa capa;
	private DeviationsInvestigation investigation;
	private String nameOfFile;
	/**
	 * Absolute path of the working directory, captured when the button is created.
	 */
	private String filePaths = new File("").getAbsolutePath();
	
	public PdfDownloadButton(String caption, String filePath, String nameOfFile) {
		super(caption);
        reportDownload = new ReportDownload();
        this.filePath = filePath;
        this.nameOfFile = nameOfFile;
        Resource res = createResource();
        FileDownloader fd = new FileDownloader(res);
        fd.extend(this);
	}
	
	private StreamResource createResource() {
		return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                try {
                	// A new stream is opened for each download. A missing or unreadable file
                	// prints the trace and yields null.
                	FileInputStream fileInputStream = new FileInputStream(filePath);
                	return fileInputStream;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }, nameOfFile + ".pdf");
	}
	
	
	public void hiddenDownloadCapa(ClientConnector connector){
		
		File file = new File(filePaths + "/CAPA.pdf");
		FileResource res = new FileResource(file);
		String MYKEY = "CAPA.pdf";
		setResource(MYKEY, res);
		ResourceReference.create(res, connector, MYKEY);
		// The key also serves as the last segment of the opened path.
		Page.getCurrent().open("/pdf_file_capa/" + MYKEY, null);
	}
	
    public void setCapa(Capa capa) {
        // A null capa is ignored and leaves any earlier one in place.
        if(capa == null){
        	return;
        }
    	this.capa = capa;
        try {
			// Any exception from the report step is printed and swallowed, so the capa stays
			// stored even when that step fails.
			reportDownload.takeFieldsForCapa(capa);
		} catch (Exception e) {
			e.printStackTrace();
		}
       
    }

}
