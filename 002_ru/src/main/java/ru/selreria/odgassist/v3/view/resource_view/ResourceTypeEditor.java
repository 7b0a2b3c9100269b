/*
 * Applies form values to resource types, saves them through the resource management service and
 * writes audit entries with the stored user's name. Durations come in as day and hour strings and
 * are stored twice: as milliseconds, and as a total-hours string that the grid column formatter
 * turns back into days and hours. On a new type, a total shelf life of zero is stored as a text
 * label in place of the hours. Apart from the saving methods, it answers two checks: whether a
 * name is already used in a group and whether an installation's shelf life has run out.
 * setMasterUser has to be called before editing or creating, because both read the user for the
 * audit record.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.ValidityCheckType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStorageType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceTypeEditor {
    private static final Logger logger = LoggerFactory.getLogger(ResourceTypeEditor.class);

    /**
     * Holds the type built by the latest addNewResourceType call; each call replaces it.
     */
    private ResourceType resourceTypeNew;

    /**
     * Its toString is the user name in audit records; creation calls it outside any try, so it
     * must be set before a new type is created.
     */
    private MasterUser masterUser;


    /**
     * Overwrites the fields of the passed type in place and saves it. A non-numeric day or hour
     * string throws NumberFormatException at the first parse, after the name is already set but
     * before anything is saved.
     */
    public final void editResourceType(ResourceType resourceType,
                                       String name,
                                       String shelfLifeDays,
                                       String shelfLifeHours,
                                       String preparationDays,
                                       String preparationHours,
                                       String receiptValue,
                                       ResourceStorageType value,
                                       ResourceTypeStatus resourceTypeStatus,
                                       ProcessTemplate processTemplate,
                                       DivGroup divGroup,
                                       Division division,
                                       ValidityCheckType validityTypeComboBoxValue,
                                       Double balance,
                                       String dimensions,
                                       String casNumber,
                                       Purity purity,
                                       StorageCondition storageCondition,
                                       ResourceSupertype resourceSupertype,
                                       String fullInstructionsText){
        // устанавливаем новые параметры
        resourceType.setName(name);
        // Days and hours become milliseconds: "2" days and "5" hours give 2*86400000 + 5*3600000 =
        // 190800000.
        resourceType.setShelfLife(Long.parseLong(shelfLifeDays) * 24 * 3600 * 1000 + Long.parseLong(shelfLifeHours) * 3600 * 1000 );
        // The same input as a total-hours string: 2*24 + 5 = "53".
        resourceType.setShelfLifeHours(String.valueOf(Integer.valueOf(shelfLifeDays) * 24 + Long.parseLong(shelfLifeHours)));
        Long days = Long.parseLong(preparationDays);
        Long hours = Long.parseLong(preparationHours);
        // Preparation time follows the same rule: "1" day and "6" hours give 108000000 ms and "30"
        // hours.
        resourceType.setPreparationTime(days * 24 * 3600 * 1000 + hours * 3600 * 1000 );
        resourceType.setPreparationTimeHours(String.valueOf(hours + days*24));
        resourceType.setDivGroup(divGroup);
        resourceType.setInstructionsText(receiptValue);
        resourceType.setFullInstructionsText(fullInstructionsText);
        resourceType.setResourceStorageType(value);
        resourceType.setResourceTypeStatus(resourceTypeStatus);
        resourceType.setProcessTemplateForCreationRegistration(processTemplate);
        resourceType.setSpecifiedDivision(division);
        resourceType.setValidityCheckType(validityTypeComboBoxValue);
        resourceType.setBalance(balance);
        resourceType.setDimensions(dimensions);
        resourceType.setCasNumber(casNumber);
        resourceType.setPurity(purity);
        resourceType.setStorageCondition(storageCondition);
        resourceType.setResourceSupertype(resourceSupertype);
        // сохраняем
        DefaultService.getResourceManagementService().save(resourceType);

        // Any exception from the audit call, including one thrown by a null masterUser, is only
        // logged, so the saved change stays in place.
        try {
            DefaultService.getAuditTrailService().changeResourceType(resourceType, masterUser.toString());
        }
        catch (Exception e ){
            logger.error(" DefaultService.getAuditTrailService() null - TEST CASE");
        }

    }
    /**
     * Builds a new type from form values, saves it, and then records its creation in the audit
     * trail.
     */
    public final void addNewResourceType(String name,
                                         DivGroup divGroup,
                                         String shelfLifeDays,
                                         String shelfLifeHours,
                                         String preparationDays,
                                         String preparationHours,
                                         ResourceSupertype value,
                                         ResourceTypeStatus resourceTypeStatus,
                                         String receiptValue,
                                         ResourceStorageType resourceStorageType,
                                         ProcessTemplate processTemplate,
                                         String nonStandardResourcePrepareDateLabelValue,
                                         Division division,
                                         ValidityCheckType validityTypeComboBoxValue,
                                         Double balance,
                                         String dimensions,
                                         String casNumber,
                                         Purity purity,
                                         StorageCondition storageCondition,
                                         String fullInstructionsText)  {


        resourceTypeNew = new ResourceType();
        // Устанавливаем шаблон для процесс обработки жизни ресурса - по созданию новой регистрации
        resourceTypeNew.setProcessTemplateForCreationRegistration(processTemplate);
        // устанавливаем группу
        resourceTypeNew.setDivGroup(divGroup);
        // устанавливаем название
        resourceTypeNew.setName(name);
        // устанавливаем название нестандартной даты
        resourceTypeNew.setNonStandardStartDateLabel(nonStandardResourcePrepareDateLabelValue);
        // устанавливаем подразделение, если выбрано
        resourceTypeNew.setSpecifiedDivision(division);
        // устанавливаем тип проверки годности
        resourceTypeNew.setValidityCheckType(validityTypeComboBoxValue);
        // устанавливаем срок годности
        Long shelfLifeHoursValue;
        Long preparationHoursValue;
        // Parsed outside any try, so non-numeric shelf-life strings throw here before anything is
        // saved; the catch below covers only the setter.
        long shelfLife = Long.parseLong(shelfLifeDays) * 24 * 3600 * 1000 + Long.parseLong(shelfLifeHours) * 3600 * 1000;

        try{
            resourceTypeNew.setShelfLife(shelfLife);

        }
        catch (Exception e){
            resourceTypeNew.setShelfLife(0L);

        }
        // устанавливаем супертип ресурса
        resourceTypeNew.setResourceSupertype(value);
        // устанавливаем статус типа ресурса
        resourceTypeNew.setResourceTypeStatus(resourceTypeStatus);
        // устанавливаем способ хранения
        resourceTypeNew.setResourceStorageType(resourceStorageType);
        // If a preparation string fails to parse, both hour values fall back to 0, including the
        // shelf-life hours, although the milliseconds above were already computed.
        try {

            shelfLifeHoursValue = Long.parseLong(shelfLifeDays) * 24 + Long.parseLong(shelfLifeHours);
            preparationHoursValue = Long.parseLong(preparationDays) * 24 + Long.parseLong(preparationHours);
        }
        catch (Exception e){
            shelfLifeHoursValue = 0L;
            preparationHoursValue = 0L;
        }
        // A total shelf life of 0 ms, for example "0" days and "0" hours, is stored as the label
        // "unlimited shelf life" in place of hours; the column formatter cannot parse that label
        // and shows its own unlimited text.
        if (shelfLife == 0)
            resourceTypeNew.setShelfLifeHours("Неограниченный срок годности");
        else resourceTypeNew.setShelfLifeHours(String.valueOf(shelfLifeHoursValue));

        // устанавливаем время приготовления
        try{
            // Preparation milliseconds fall back to 0 if either string is not a number.
            resourceTypeNew.setPreparationTime(Long.parseLong(preparationDays) * 24 * 3600 * 1000 + Long.parseLong(preparationHours) * 3600 * 1000);

        }
        catch (Exception e){
            resourceTypeNew.setPreparationTime(0L);

        }
        resourceTypeNew.setPreparationTimeHours(String.valueOf(preparationHoursValue));

        // устанавливаем инструкции
        resourceTypeNew.setInstructionsText(receiptValue);
        // устанавливаем полные инструкции
        resourceTypeNew.setFullInstructionsText(fullInstructionsText);
        resourceTypeNew.setBalance(balance);
        resourceTypeNew.setDimensions(dimensions);
        resourceTypeNew.setCasNumber(casNumber);
        resourceTypeNew.setPurity(purity);
        resourceTypeNew.setStorageCondition(storageCondition);
        // сохраняем его в базу
        DefaultService.getResourceManagementService().save(resourceTypeNew);
        // No catch here, unlike the edit path, so a null masterUser throws after the type is
        // already saved.
        DefaultService.getAuditTrailService().createResourceType(resourceTypeNew, masterUser.toString());


    }

    /**
     * True when the service finds at least one type with this exact name argument in the given
     * group.
     */
    public boolean isDivGroupContainsResourceType(String resourceType, DivGroup divGroup){
        boolean value = false;
        if (!DefaultService.getResourceManagementService().getResourceTypesByNameAndDivGroup(resourceType, divGroup).isEmpty()) value = true;
        return value;
    }

    /**
     * Returns true once the elapsed time since installation reaches the shelf life. A shelf life
     * of 0 means unlimited and never counts as ended.
     */
    public boolean ifShelfLifeEnded(ResourceInstallation resourceInstallation){
        // Elapsed time is now minus the installation date, in milliseconds.
        Date date = new Date();
        Long dateLong = date.getTime();
        Long installationDateLong = resourceInstallation.getInstallationDate().getTime();
        Long timeFromInstallation = dateLong - installationDateLong;
        // With a shelf life of 3600000 ms and an installation two hours old, 3600000 > 7200000 is
        // false, so the method returns true.
        if (resourceInstallation.getResourceType().getShelfLife() == 0
                || resourceInstallation.getResourceType().getShelfLife() > timeFromInstallation)
        return false;
        return true;
    }

    /**
     * Only changes the object; nothing here saves it.
     */
    public final void changeShelfLife(ResourceType resourceType, Long shelfLife){
        resourceType.setShelfLife(shelfLife);
        // Milliseconds become whole hours by integer division, so 5400000 ms (1.5 h) is stored as
        // "1".
        resourceType.setShelfLifeHours(String.valueOf(shelfLife/1000/60/60));
    }

    public final void addNewPointToResourceType(ResourceType resourceType, Point point){
        // The point is added before the save, so it reaches storage with this resourceType.
        resourceType.addResourceParameter(point);
        DefaultService.getResourceManagementService().save(resourceType);

    }

    /**
     * метод, устанавливающий передаваемый как выбранный для создания ресурс как зависимый для текущего типа ресурса
     * - то есть, если вы подготавливаете некий ресурс для использования в текущем типе ресурса
     * @param resourceType
     */
    public final void addNewPreparationResourceTypeSource(ResourceType resourceType, ResourceType preparationResourceType){
        // The source is added on the object first and the save writes it together with the type.
        resourceType.addPreparationResourceTypeSource(preparationResourceType);
        DefaultService.getResourceManagementService().save(resourceType);
    }

    /**
     * Метод по удалению зависимого вида ресурса
     */

    public void removeDependentResourceType(ResourceType resourceType, ResourceType deletingResourceType) {
        // Unlinks on the object, then saves the owning type so the removal is written to storage.
        resourceType.removePreparationResourceType(deletingResourceType);
        DefaultService.getResourceManagementService().save(resourceType);

    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
