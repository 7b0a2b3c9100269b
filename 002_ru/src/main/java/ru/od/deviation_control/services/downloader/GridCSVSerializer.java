/*
 * Turns the visible contents of a Vaadin Grid into semicolon-separated text with CRLF line ends.
 * The text holds a header of column captions, one line of quoted cells per container item, and a
 * signature with the creation time and author. generate builds and caches the text, and getResult
 * returns it but throws until generate has run. generateHeader records the property ids of the
 * visible columns in acceptedIds, and processItem reads only those ids, so the header must be
 * built before the body.
 */
package ru.od.deviation_control.services.downloader;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Grid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Данный класс отвечает за генерацию строкового представления содержимого грида для последующего преобразования его в CSV-файл
 * Для того, чтобы использовать класс, необходимо передать ему на вход грид в конструкторе, вызвать generate(),
 * а потом уже getResult(), который отдаст строку в формате CSV, коллекцию для Excel
 */
public class GridCSVSerializer {

    private final Grid grid;
    /**
     * Property ids of the visible columns, in column order. The list is rebuilt on each header
     * pass and used to pick the cells of every row.
     */
    private final List<Object> acceptedIds = new ArrayList<>();
    private String result;
    /**
     * Shared pattern of day.month.year hours:minutes:seconds, used for date cells and the
     * signature timestamp.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private UserForDev userForDev;
	private List<Capa> capaPlanElements;

    public GridCSVSerializer(Grid grid) {
        this.grid = grid;
    }

    /**
     * Writes each Capa's string form followed by a semicolon, on one line ending in CRLF.
     * setCapaPlanElements must be called first, and generate does not include this line.
     */
    public String generateCapaPlan(){
    	StringBuilder stringBuilder = new StringBuilder();
    	for(Capa capa : capaPlanElements){
    		stringBuilder.append(capa).append(";");
    	}
    	
    	return stringBuilder.append("\r\n").toString();
    }
    
    private String generateHeader() {
        StringBuilder stringBuilder = new StringBuilder();
        // Cleared so that repeated generate calls do not pile up ids from earlier passes.
        acceptedIds.clear();
        grid.getColumns().forEach(column -> {
            if (!column.isHidden()) {
                stringBuilder.append(column.getHeaderCaption()).append(";");
                acceptedIds.add(column.getPropertyId());
            }
        });
        return stringBuilder.append("\r\n").toString();
    }

    private String generateBody() {
        StringBuilder body = new StringBuilder();
        Container.Indexed beanItemContainer = grid.getContainerDataSource();
        // Rows are written in the container's item id order.
        beanItemContainer.getItemIds().forEach(id -> {
            body.append(processItem(beanItemContainer.getItem(id)));
        });
        return body.append("\r\n").toString();
    }

    
    private String generateSignature() {
        StringBuilder signuture = new StringBuilder();
        Date date = new Date();
        String dateFormat = sdf.format(date);
        signuture.append("Дата создания таблицы " + dateFormat).append(";");
        try {
			// If userForDev was never set, this call throws and the exception is printed. The
			// signature then holds only the date.
			signuture.append("Автор " + userForDev.getFirstName() + " " + userForDev.getLastName());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return signuture.toString();
    }
    
    
    public void generate() {
        // Java evaluates the + operands left to right, so generateHeader fills acceptedIds before
        // generateBody reads them.
        result = generateHeader() + generateBody() + generateSignature();
    }


    public String getResult() {
        if (result == null) {
            throw new RuntimeException("Run generate first");
        }
        return result;
    }
    
    public String getGridName(){
    	// Falls back to a fixed name when there is no grid or it has no caption.
    	if(grid == null || grid.getCaption() == null) return "файл";
    	return grid.getCaption();
    }

    private String processItem(Item item) {
        StringBuilder result = new StringBuilder();

        // Worked cases: a value whose text parses as a double has its dots turned into commas, so
        // 3.5 becomes "3,5";. A Date is formatted with sdf. Semicolons are dropped, double quotes
        // are doubled so a"b becomes a""b, and line breaks become spaces. Jsoup then strips HTML
        // tags before the cell is quoted.
        acceptedIds.forEach((id) -> {
            Property element = item.getItemProperty(id);
            Object value = element.getValue();
            String str = "" + value;
            
            boolean isNumber = checkNumber(str);
            
            if(isNumber){
            	str = str.replace(".", ",");
            }
            if(value instanceof Date){
            	if(value != null){
            		str = sdf.format(value);
            	}else str = "";
            }
            
            // The concatenation above turned null into the text null, so it is reset to empty
            // here.
            if(value == null){
            	str = "";
            }
  
            str = str.replaceAll(";", "");
            str = str.replaceAll("\"", "\"\"");
            str = str.replace('\n', ' ');
            str = str.replace('\r', ' ');
            
            // strip HTML tags
            str = Jsoup.parse(str).text();
            
            StringBuilder append = result.append("\"").append(str).append("\"");
            append.append(";");
        });

        result.append("\r\n");
        return result.toString();
    }

    
    /**
     * Any string that Double.parseDouble accepts counts as a number, and any parse failure returns
     * false.
     */
    private boolean checkNumber(String str){
        try { 
            Double.parseDouble(str); 
            return true; 
        } 
        catch (Exception e) { 
          return false; 
        } 
    }
    
    
	public void setUserForDev(UserForDev userForDev) {
		this.userForDev = userForDev;
	}


	public void setCapaPlanElements(List<Capa> capaPlanElements) {
		this.capaPlanElements = capaPlanElements;
		
	}
}
