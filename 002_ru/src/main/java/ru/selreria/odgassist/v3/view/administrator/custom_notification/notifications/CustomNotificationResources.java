/*
 * Builds an Excel report on resource stock. createFile collects raw material, prepared material
 * and equipment types that have a non-zero balance. It sums the current values of each type's live
 * installations and sorts the types into a below-balance map and an in-purchase map. Three
 * generators then write into one workbook created by the first: the shortage block, the
 * in-purchase block and a shelf-life block. The first generator then writes the file. process does
 * nothing, and the instance holds no state.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.XResourceShelfLifeGeneratorExcel;
import ru.od.odg_assist.resource_type_process_ui.util.XResourceTypeBalanceGeneratorExcel;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.service.DefaultService;

public class CustomNotificationResources implements CustomNotificationToProcess {
    private final Logger logger = LoggerFactory.getLogger(CustomNotificationResources.class);
    private static final CustomNotificationToProcess instance = new CustomNotificationResources();

    public static CustomNotificationToProcess getInstance() {
        return instance;
    }

    /**
     * Keeps only types with a non-null, non-zero balance; the null check also lets createFile
     * unbox the balance in its comparison.
     */
    public List<ResourceType> cleanResourceTypeList(List<ResourceType> resourceTypesForClean){
        List<ResourceType> resourceTypes = resourceTypesForClean
                .stream()
                .filter(resourceType -> resourceType.getBalance() != null)
                .filter(resourceType -> resourceType.getBalance() != 0.0)
                .collect(Collectors.toList());
        return resourceTypes;
    }


    @Override
    public File createFile() throws IOException {
        List<ResourceType> resourceTypes = new ArrayList<>();

        for(ResourceSupertype resourceSupertype : Arrays.asList(ResourceSupertype.RAW_MATERIAL,
                ResourceSupertype.PREPARED_MATERIAL,
                ResourceSupertype.EQUIPMENT)) {
            List<ResourceType> resourceTypesBySuperType = DefaultService.getResourceManagementService().getResourceTypesBySuperType(resourceSupertype);
            List<ResourceType> resourceTypeList = cleanResourceTypeList(resourceTypesBySuperType);
            resourceTypes.addAll(resourceTypeList);
        }

        HashMap<ResourceType, Double> resourceTypeDoubleHashMap = new HashMap<>();
        HashMap<ResourceType, Double> resourceTypeInPurchase = new HashMap<>();
        for (ResourceType resourceType : resourceTypes) {
            ResourceTypeStatus resourceTypeStatus = resourceType.getResourceTypeStatus();
            if (resourceTypeStatus == ResourceTypeStatus.INVALID){
                continue;
            }

            // Only installations that are not hidden, are enabled and have an actuality date later
            // than now count toward the stock; a null actuality date excludes the installation.
            List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getResourceInstallations(resourceType)
                    .stream()
                    .filter(resourceInstallation -> !resourceInstallation.getHidden())
                    .filter(ResourceInstallation::getEnabled)
                    .filter(resourceInstallation -> resourceInstallation.getActualityDate() != null)
                    .filter(resourceInstallation -> resourceInstallation.getActualityDate().after(new Date()))
                    .collect(Collectors.toList());

            // With no counted installations the sum is 0.0.
            Double sum = resourceInstallations.stream()
                    .map(ResourceInstallation::getCurrentValue)
                    .reduce(0.0, Double::sum);
            // Types in purchase and all equipment go to the in-purchase map with their sum,
            // whether or not they fall below the balance.
            if (resourceTypeStatus == ResourceTypeStatus.PURCHASE || resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                resourceTypeInPurchase.put(resourceType, sum);
                continue;
            }
            // Example: a balance of 10 and installations of 4 and 3 give a sum of 7, so the type
            // is reported as below its balance.
            if (sum < resourceType.getBalance()) {
                resourceTypeDoubleHashMap.put(resourceType, sum);
                logger.info("Превышен неснижамый остаток для ресурса: " + resourceType);
            }
        }

        XResourceTypeBalanceGeneratorExcel generatorExcel = new XResourceTypeBalanceGeneratorExcel(resourceTypeDoubleHashMap);
        generatorExcel.createBlock();

        // Passing the first generator's workbook puts the in-purchase block into the same file.
        XResourceTypeBalanceGeneratorExcel inPurchase = new XResourceTypeBalanceGeneratorExcel(resourceTypeInPurchase, "В закупке", generatorExcel.getXssfWorkbook());
        inPurchase.createBlock();

        // The shelf-life block is added to that same workbook and takes no data from this method.
        XResourceShelfLifeGeneratorExcel xResourceShelfLifeGeneratorExcel = new XResourceShelfLifeGeneratorExcel(generatorExcel.getXssfWorkbook());
        xResourceShelfLifeGeneratorExcel.createBlock();

        return generatorExcel.createFile();
    }

    @Override
    public void process(CustomNotification customNotification) {

    }

}
