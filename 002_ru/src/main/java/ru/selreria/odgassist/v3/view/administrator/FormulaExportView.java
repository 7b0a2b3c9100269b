/*
 * Lets the user match each exported formula element string to a resource type. Clicking an element
 * stores it in exportElement and searches resource types whose names contain the element's trimmed
 * text, ignoring case. Clicking one of the found types assigns it to the stored element and
 * redraws the element grid. An element click must come before a type click, because
 * clickOnPossibleType writes to exportElement. The export button and the optional resource panel
 * button only signal the observers given to the constructor.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;

import java.io.Serializable;
import java.util.List;
import java.util.Observer;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class FormulaExportView extends FormulaExportDesign {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FormulaExportView.class);
    /**
     * Rows of the upper grid; the view never adds or removes entries, it only sets their
     * resourceType.
     */
    private final List<ExportElement> elementsToExport;
    /**
     * Last element clicked in the upper grid; it stays null until the first click and is the
     * target of the next type pick.
     */
    private ExportElement exportElement;

    public FormulaExportView(Observer completeObserver,Observer resourceBoardObserver,List<ExportElement> elementsToExport) {
        Observer completeObserverLocal=completeObserver;
        Observer resourceBoardObserverLocal=resourceBoardObserver;
        this.elementsToExport = elementsToExport;

        // Column ids match the getters of ExportElement, getElementString and getResourceType.
        exportedElements.setColumns("elementString","resourceType");
        exportedElements.getColumn("elementString").setHeaderCaption("Имя элемента");
        exportedElements.getColumn("resourceType").setHeaderCaption("Тип ресурса");

        redrawExportedElements();

        exportedElements.addItemClickListener(
                (ItemClickEvent.ItemClickListener & java.io.Serializable) itemClickEvent -> {
                    clickOnExportElement((ExportElement)itemClickEvent.getItemId());
                }
        );

        possibleTypes.setColumns("name", "divGroup");
        possibleTypes.getColumn("name").setHeaderCaption("Имя");
        possibleTypes.getColumn("divGroup").setHeaderCaption("Группа");

        possibleTypes.addItemClickListener((ItemClickEvent.ItemClickListener & java.io.Serializable) itemClickEvent -> {
            clickOnPossibleType((ResourceType)itemClickEvent.getItemId());
        });

        this.exportButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            // Both Observer.update arguments are null, so the observer receives only the signal
            // and reads the results elsewhere.
            completeObserverLocal.update(null,null);
        });

        // With no resource board observer, the button that opens the resource panel is hidden
        // rather than left without a listener.
        if (resourceBoardObserver!=null){
            this.openResourcePanel.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
                resourceBoardObserverLocal.update(null,null);
            });
        }else{
            openResourcePanel.setVisible(false);
        }

    }

    private void clickOnPossibleType(ResourceType itemId)
    {
        // The chosen type replaces any type set earlier on the same element.
        exportElement.setResourceType(itemId);
        redrawExportedElements();
    }

    private void redrawExportedElements()
    {
        // The grid is rebound to a new container over the same list so a changed resourceType
        // appears in the row.
        exportedElements.setContainerDataSource(new HibernateBeanItemContainer<ExportElement>(ExportElement.class,elementsToExport));
    }

    //клик по строке в не экспортированных
    private void clickOnExportElement(ExportElement itemId)
    {
        DefaultService.getTransactionService().wrapWithTransaction((p)->{
            exportElement=itemId;
            String elementString=itemId.getElementString();
            // Surrounding spaces are removed before the search, e.g. " coal " is searched as
            // "coal"; an empty string after trimming is still passed to the search.
            elementString=elementString.trim();
            List<ResourceType> types= DefaultService.getResourceManagementService().getResourceTypesByPartNameIgnoreCase(elementString);
            possibleTypes.setContainerDataSource(new HibernateBeanItemContainer<ResourceType>(ResourceType.class,types));
        });
    }

    /**
     * Row bean for the export grid: a fixed element string, a resource type that is null until the
     * user picks one, and a proportion that the constructor and setter set but no column shows.
     */
    public static class ExportElement
    {
        public final String elementString;
        public ResourceType resourceType;
        public float proportion;

        public ExportElement(String elementString, float proportion) {
            this.elementString = elementString;
            this.proportion = proportion;
        }

        public float getProportion() {
            return proportion;
        }

        public void setProportion(float proportion) {
            this.proportion = proportion;
        }

        public String getElementString() {
            return elementString;
        }

        public ResourceType getResourceType() {
            return resourceType;
        }

        public void setResourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
        }
    }
}
