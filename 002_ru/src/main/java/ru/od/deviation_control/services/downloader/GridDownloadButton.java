/*
 * Button that downloads a grid as a CSV file through Vaadin's FileDownloader, using a
 * GridCSVSerializer to produce the text. The content is rebuilt on each download, encoded in the
 * charset given to the constructor, with the author read from the session at that moment.
 * hiddenDownload writes the same text as UTF-8 to a temporary file and opens it in the browser
 * without a click.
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
import com.vaadin.ui.Grid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public class GridDownloadButton extends Button {

    private final GridCSVSerializer gridCSVSerializer;
	private String charsetName;

    public GridDownloadButton(Grid grid, String caption, String charsetName) {
        super(caption);
        gridCSVSerializer = new GridCSVSerializer(grid);
        this.charsetName = charsetName;
        // The file name comes from the grid caption at construction time, so a later caption
        // change does not rename the download.
        Resource res = createResource();
        FileDownloader fd = new FileDownloader(res);
        fd.extend(this);
    }

    private StreamResource createResource() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {

				try {
					// The session attribute is read on every download, and it overwrites any user
					// passed to setUser.
					gridCSVSerializer.setUserForDev((UserForDev) GridDownloadButton.this.getUI().getSession().getAttribute("userForDev"));
					gridCSVSerializer.generate();
	            	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                // OutputStream.write declares IOException, which the catch below handles by
	                // printing it and returning null.
	                bos.write(gridCSVSerializer.getResult().getBytes(Charset.forName(charsetName)));
					return new ByteArrayInputStream(bos.toByteArray());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
            }
        }, getFilename());
    }
    
    private String getFilename(){
    	return gridCSVSerializer.getGridName() + ".csv";
    }
    
    public void setUser(UserForDev userForDev){
    	this.gridCSVSerializer.setUserForDev(userForDev);
    }
    
    
    public void hiddenDownload(ClientConnector connector){
    	try {
            // The millisecond timestamp names the file, and the same name serves as the resource
            // key and the last segment of the opened path.
            String filename = new Date().getTime() + ".csv";
            File file = new File("/tmp/" + filename);
            FileOutputStream bos = new FileOutputStream(file);
            gridCSVSerializer.generate();
            bos.write(gridCSVSerializer.getResult().getBytes(StandardCharsets.UTF_8));
			bos.flush(); bos.close();
			
			FileResource res = new FileResource(file);
			String MYKEY = filename;
			// Registers the file resource on this button under the key, then opens /file/ followed
			// by the name in the current page.
			setResource(MYKEY, res);
			ResourceReference.create (res, connector, MYKEY);
			Page.getCurrent().open("/file/" + filename, null);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void setCapaPlanElements(List<Capa> capaPlanElements){
    	this.gridCSVSerializer.setCapaPlanElements(capaPlanElements);
    }
}
