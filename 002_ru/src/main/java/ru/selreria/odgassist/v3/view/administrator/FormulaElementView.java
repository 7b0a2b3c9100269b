/*
 * Edits one formula element: its pseudoname, its proportion and the list of resource types
 * attached to it. Each edit writes to the element, saves it inside a transaction, then redraws
 * either the local grid of attached types or the parent FormulaView's grid. Handlers that change
 * the type list first reload the element by id and store the result back in the field, so later
 * handlers use that instance. setFormulaView must be called before the user edits the proportion,
 * pseudoname or type list, because those handlers call formulaView.redrawGrid().
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.resource.FormulaElement;
import ru.selreria.odgassist.model.resource.FormulaVersion;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class FormulaElementView extends FormulaElementDesign{
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FormulaElementView.class);

    /**
     * Selector line used to pick a resource type; it fills the expanding slot of the grouped
     * layout.
     */
    private final GroupedPointSelectorLine groupedPointSelectorLine;
    private FormulaElement formulaElement;
    private FormulaVersion formulaVersion;
    private FormulaView formulaView;

    public FormulaElementView(FormulaElement formulaElemen) {
        this.formulaElement = formulaElemen;
        groupedPointSelectorLine = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.RESOURCE_TYPE);
        groupedPointSelectorLine.setWidth("100%");
        grouped.addComponent(groupedPointSelectorLine);
        grouped.setExpandRatio(groupedPointSelectorLine, 1.0f);

        // The intersection cast makes the lambda Serializable, as the Vaadin session may be
        // serialized; the other listeners use the same cast.
        this.remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnRemove());

        this.pseudoname.setValue(this.formulaElement.getPseudoname());
        // String concatenation turns the numeric proportion into field text, e.g. 0.5 becomes
        // "0.5".
        this.proportion.setValue(this.formulaElement.getProportion()+"");

        proportion.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            try {
                // Parsing happens before setProportion, so input such as "abc" throws
                // NumberFormatException, the element keeps its old proportion and "Неверный формат
                // числа" is shown.
                this.formulaElement.setProportion(Double.parseDouble(proportion.getValue()));
                DefaultService.getTransactionService().wrapWithTransaction(t -> {
                    DefaultService.getResourceManagementService().save(this.formulaElement);
                    formulaView.redrawGrid();
                });
            } catch (Exception e) {
                Notification.show("Неверный формат числа");
            }
        });

        // Unlike proportion, a failure here is logged and reported as a save error.
        pseudoname.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            try {
                this.formulaElement.setPseudoname(pseudoname.getValue());
                DefaultService.getTransactionService().wrapWithTransaction(t -> {
                    DefaultService.getResourceManagementService().save(this.formulaElement);
                    formulaView.redrawGrid();
                });
            } catch (Exception e) {
                logger.error("Failed to save pseudoname", e);
                Notification.show("Не удалось сохранить");
            }
        });

        // Picking a type appends it to the element's list, saves, and refreshes only the local
        // grid; the parent grid is not redrawn here.
        groupedPointSelectorLine.addResourceTypePickListener(resourceType -> {
            DefaultService.getTransactionService().wrapWithTransaction(t -> {
                // The element is reloaded by id inside this transaction and the field is replaced
                // with the fresh instance before the list is changed.
                this.formulaElement = DefaultService.getResourceManagementService().findFormulaElementById(formulaElement.getId());
                this.formulaElement.getDivisionResourceProperties().add(resourceType);
                DefaultService.getResourceManagementService().save(this.formulaElement);
                redrawLocalGrid();
            });
        });

        // Fills the local grid once at construction so the attached types show before any edit.
        DefaultService.getTransactionService().wrapWithTransaction(t->{
            redrawLocalGrid();
        });
    }

    private void clickOnRemove()
    {
        // The grid's selected row is its item id, cast to ResourceType; it is null when nothing is
        // selected, which the check below turns into a prompt.
        ResourceType resourceTypeSelected=(ResourceType)elements.getSelectedRow();
        if (resourceTypeSelected==null)
        {
            Notification.show("Выберите тип ресурса");
            return;
        }

        DefaultService.getTransactionService().wrapWithTransaction((p)->{
            // Both the type and the element are loaded anew in this transaction, so the removal
            // acts on the stored list and not on objects held by the grid.
            ResourceType resourceType= DefaultService.getResourceManagementService().getResourceType(resourceTypeSelected.getId());
            this.formulaElement=DefaultService.getResourceManagementService().findFormulaElementById(formulaElement.getId());
            this.formulaElement.getDivisionResourceProperties().remove(resourceType);
            DefaultService.getResourceManagementService().save(this.formulaElement);
            // After removal only the parent view's grid is redrawn.
            formulaView.redrawGrid();
        });

    }

    /**
     * Reloads the element, limits the grid to the single "name" column, and binds it to a
     * container built from the element's current type list.
     */
    private void redrawLocalGrid()
    {
        DefaultService.getTransactionService().wrapWithTransaction((p)->{
            this.formulaElement=DefaultService.getResourceManagementService().findFormulaElementById(formulaElement.getId());
            elements.setColumns("name");
            elements.getColumn("name").setHeaderCaption("Имя");
            List<ResourceType> types=formulaElement.getDivisionResourceProperties();
            elements.setContainerDataSource(new HibernateBeanItemContainer<>(ResourceType.class,types));
            DefaultService.getResourceManagementService().save(formulaElement);
        });
    }

    /**
     * Adds the type currently chosen in the selector line, using the same reload, add and save
     * steps as the pick listener, then redraws the parent grid.
     */
    private void clickOnAdd()
    {
        DefaultService.getTransactionService().wrapWithTransaction((p)->{
            ResourceType resourceType=groupedPointSelectorLine.getResourceType();
            this.formulaElement=DefaultService.getResourceManagementService().findFormulaElementById(formulaElement.getId());
            this.formulaElement.getDivisionResourceProperties().add(resourceType);
            DefaultService.getResourceManagementService().save(formulaElement);
            formulaView.redrawGrid();
        });
    }

    public void setFormulaView(FormulaView formulaView) {
        this.formulaView = formulaView;
    }
}
