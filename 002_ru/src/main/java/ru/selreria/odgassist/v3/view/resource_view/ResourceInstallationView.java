/*
 * Shows one resource installation as a read-only form. On attach it adds a field only for each
 * property that is non-null and fills it, then disables every added child and stretches it to full
 * width. Every field gets a fixed component id, and the name field's caption depends on whether
 * the resource type's supertype is EQUIPMENT. Numbers go through convertDouble, which gives a
 * dot-separated string with at most four fraction digits.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.DateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;

public class ResourceInstallationView extends VerticalLayout {
    private final TextField resourceInstallationId = new TextField("Id для быстрого перехода");
    private final DateField installationDate = new DateField("Дата установки");
    private final DateField removalDate = new DateField("Дата утилизации");
    private final DateField lastQualificationDate = new DateField("Дата следующей квалификации");
    private final DateField actualityDate = new DateField("Годен до");
    private final TextField resourceStoragePosition = new TextField("Позиция");
    private final TextField startedCreationProcessInstance = new TextField("Процесс");
    private final TextField resourceType = new TextField("Тип");
    private final TextField currentValue = new TextField("Текущее значение");
    private final TextField dimensions = new TextField("Единицы измерения");
    private final TextField developer = new TextField("Производитель");
    private final TextField nameOfResource = new TextField("Имя ресурса");
    private final TextField serialNumber = new TextField("Серийный номер");
    private final TextField activeMaterial = new TextField("Активного вещества");
    private final TextField waterComponent = new TextField("Воды");
    private final TextField purity = new TextField("Степень чистоты");
    /**
     * Read in attach; the view never re-reads it from a service.
     */
    private ResourceInstallation resourceInstallation;


    public ResourceInstallationView(ResourceInstallation resourceInstallation){
        this.resourceInstallation = resourceInstallation;
    }

    @Override
    public void attach() {
        super.attach();
        // Fields must be added before disableAllComponents runs, because that method only walks
        // the children already in the layout.
        addComponentsToLayout();
        disableAllComponents();
        // The ids are set on every field, including fields that were not added for lack of a
        // value.
        resourceInstallationId.setId("resourceInstallationId");
        installationDate.setId("installationDateRInsView");
        removalDate.setId("removalDateRInsView");
        lastQualificationDate.setId("lastQualificationDateRInsView");
        actualityDate.setId("actualityDateRInsView");
        resourceStoragePosition.setId("resourceStoragePositionRInsView");
        startedCreationProcessInstance.setId("startedCreationProcessInstanceRInsView");
        resourceType.setId("resourceTypeRInsView");
        currentValue.setId("currentValueRInsView");
        dimensions.setId("dimensionsRInsView");
        developer.setId("developerRInsView");
        nameOfResource.setId("nameOfResourceRInsView");
        serialNumber.setId("serialNumberRInsView");
        activeMaterial.setId("activeMaterialRInsView");
        waterComponent.setId("waterComponentRInsView");
        purity.setId("purityRInsView");
        // A null resource type falls to the general caption.
        if (resourceInstallation.getResourceType() != null && resourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT){
            nameOfResource.setCaption("Название оборудования");
        } else {
            nameOfResource.setCaption("Наименование");
        }
    }

    /**
     * Returns a boxed Boolean that is unboxed in each if test below.
     */
    private Boolean objectNotNull(Object object){
        return object != null;
    }

    private void addComponentsToLayout(){
        if (objectNotNull(resourceInstallation.getId())) { // Код
            addComponent(resourceInstallationId);
            // The field is shown when the id is non-null, but it displays the code text rather
            // than the id.
            resourceInstallationId.setValue(resourceInstallation.getCodeText());
        }
        if (objectNotNull(resourceInstallation.getInstallationDate())) { //Дата установки
            addComponent(installationDate);
            installationDate.setValue(resourceInstallation.getInstallationDate());
        }
        if (objectNotNull(resourceInstallation.getActualityDate())) { //Срок годности
            addComponent(actualityDate);
            actualityDate.setValue(resourceInstallation.getActualityDate());
        }
        if (objectNotNull(resourceInstallation.getRemovalDate())) { //Дата утилизации
            addComponent(removalDate);
            removalDate.setValue(resourceInstallation.getRemovalDate());
        }
        if (objectNotNull(resourceInstallation.getLastQualificationDate())) { //Дата следующей квалификации
            // This local shadows the resourceType text field for the rest of this block.
            final ResourceType resourceType = resourceInstallation.getResourceType();
            // The next qualification date is shown only for EQUIPMENT; for other types, or a null
            // type, it stays hidden even when set.
            if (resourceType != null && resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                addComponent(lastQualificationDate);
                lastQualificationDate.setValue(resourceInstallation.getLastQualificationDate());
            }
        }
        if (objectNotNull(resourceInstallation.getResourceStoragePosition())) { //Позиция
            addComponent(resourceStoragePosition);
            // Storage position, process and type are shown by their toString.
            resourceStoragePosition.setValue(resourceInstallation.getResourceStoragePosition().toString());
        }
        if (objectNotNull(resourceInstallation.getStartedCreationProcessInstance())) { //Процесс создания
            addComponent(startedCreationProcessInstance);
            startedCreationProcessInstance.setValue(resourceInstallation.getStartedCreationProcessInstance().toString());
        }
        if (objectNotNull(resourceInstallation.getResourceType())) { //Тип
            addComponent(resourceType);
            resourceType.setValue(resourceInstallation.getResourceType().toString());
        }
        if (objectNotNull(resourceInstallation.getCurrentValue())) { //Остаток
            addComponent(currentValue);
            // The value goes through convertDouble, so 2.50 is shown as "2.5".
            currentValue.setValue(convertDouble(resourceInstallation.getCurrentValue()));
        }
        if (objectNotNull(resourceInstallation.getDimensions())) { //Единицы измерения
            addComponent(dimensions);
            dimensions.setValue(resourceInstallation.getDimensions());
        }
        if (objectNotNull(resourceInstallation.getDeveloper())) { //Производитель
            addComponent(developer);
            developer.setValue(resourceInstallation.getDeveloper());
        }
        if (objectNotNull(resourceInstallation.getNameOfResource())) { //Наименование
            addComponent(nameOfResource);
            nameOfResource.setValue(resourceInstallation.getNameOfResource());
        }
        if (objectNotNull(resourceInstallation.getSerialNumber())) { //Серийный номер
            addComponent(serialNumber);
            serialNumber.setValue(resourceInstallation.getSerialNumber());
        }
        if (objectNotNull(resourceInstallation.getActiveMaterial())) { //Активного вещества
            addComponent(activeMaterial);
            activeMaterial.setValue(resourceInstallation.getActiveMaterial().toString());
        }
        if (objectNotNull(resourceInstallation.getWaterComponent())) { //Воды
            addComponent(waterComponent);
            waterComponent.setValue(resourceInstallation.getWaterComponent().toString());
        }
        if (objectNotNull(resourceInstallation.getPurity())) { //Степень чистоты
            addComponent(purity);
            purity.setValue(resourceInstallation.getPurity().toString());
        }
    }
    public String convertDouble(Double value){
        // With "#.####" there is no grouping, trailing fraction zeros are dropped and up to four
        // fraction digits are kept, for example 3.0 gives "3" and 1.234567 gives "1.2346".
        DecimalFormat df = new DecimalFormat("#.####");
        // Locale.ENGLISH fixes the decimal separator as a dot, whatever the JVM's default locale
        // is.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // A null value yields this empty string.
        String s = "";
        if (value != null){
            s = df.format(value);
        } else {
            df.format(0.0);
        }
        return s;
    }

    private void disableAllComponents(){
        // Indexes over the current child count, so each field added in addComponentsToLayout is
        // disabled and set to 100 percent width.
        for (int i=0; i<getComponentCount(); i++){
            getComponent(i).setEnabled(false);
            getComponent(i).setWidth(100f, Sizeable.Unit.PERCENTAGE);
        }
    }
}
