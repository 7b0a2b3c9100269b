/*
 * Applies user edits to resource operations and persists them through the resource management
 * service. It also keeps the owning installation's enabled flag and the current division task's
 * linked operations in step with each edit. editResourceOperation sets only a few fields and hands
 * the operation to the service together with a given installation. changeResourceOperation updates
 * an existing operation, toggles the installation flag by operation type, saves the operation,
 * links it to the task, and then records an audit trail entry. addResourceOperation builds a new
 * operation the same way. The class holds no state besides its logger, and every persistence call
 * goes through DefaultService's static accessors.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceOperationEditor  {

    private final Logger logger = LoggerFactory.getLogger(ResourceOperationEditor.class);

    public ResourceOperationEditor() {
    }

    /**
     * Only series, amount, date and process instance are set here; the type, user and installation
     * flag are left as they are, and the given installation is passed to the service's
     * addResourceOperation together with the operation.
     */
    public void editResourceOperation(final ResourceOperation resourceOperation, String serialNumber, double amount,
                                      Date date, ResourceInstallation resourceInstallation,
                                      ProcessInstance processInstance) {
        resourceOperation.setSeriesNumber(serialNumber);
        resourceOperation.setAmount(amount);
        resourceOperation.setOperationDate(date);
        resourceOperation.setProcessInstance(processInstance);
        DefaultService.getResourceManagementService().addResourceOperation(resourceInstallation,
                resourceOperation);
    }

    public void changeResourceOperation(final ResourceOperation resourceOperation, String serialNumber, double amount,
                                        Date date, ResourceOperationType resourceOperationType,
                                        FieldUser fieldUser, Mixture mixture, DivisionTask currentTask, String description,
                                        String linkToFile) {
        resourceOperation.setDescription(description);
        resourceOperation.setSeriesNumber(serialNumber);
        resourceOperation.setAmount(amount);
        resourceOperation.setOperationDate(date);
        resourceOperation.setResourceOperationType(resourceOperationType);
        resourceOperation.setFieldUser(fieldUser);

        resourceOperation.setPathToFile(linkToFile);
        resourceOperation.setMixture(mixture);

        // The installation is read from the operation itself, so for the four flag-changing types
        // the operation must already carry an installation, or setEnabled throws a
        // NullPointerException.
        ResourceInstallation resourceInstallation = resourceOperation.getResourceInstallation();

        // REPAIR and OTHER disable the installation, and REPAIRED and BACK_TO_ACTIONING re-enable
        // it, each with its own save of the installation; any other type, SELECTIVE_CONTROL
        // included, leaves the flag unchanged and skips that save.
        if (resourceOperationType == ResourceOperationType.REPAIR ||
                resourceOperationType == ResourceOperationType.OTHER) {
            resourceInstallation.setEnabled(false);
            DefaultService.getResourceManagementService().save(resourceInstallation);

        } else if (resourceOperationType == ResourceOperationType.REPAIRED ||
                resourceOperationType == ResourceOperationType.BACK_TO_ACTIONING) {
            resourceInstallation.setEnabled(true);
            DefaultService.getResourceManagementService().save(resourceInstallation);
        }

        // Without a task, the operation keeps whatever process instance it already had.
        if (currentTask != null) {
            resourceOperation.setProcessInstance(currentTask.getProcess());
        }
        DefaultService.getResourceManagementService().save(resourceOperation);

        if (currentTask != null) {
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(currentTask.getId());
            // The task is reloaded by id and the contains check keeps a re-edited operation from
            // being linked twice; the task is re-attached so a new link is kept.
            if (!divisionTask.getConnectedResourceOperations().contains(resourceOperation)) {
                divisionTask.getConnectedResourceOperations().add(resourceOperation);
                DefaultService.getTransactionService().attachObject(divisionTask);
            }
        }

        // Audit failures are caught and only logged, so the operation save and task link above
        // stay in effect; for example, if getMasterUser returns null, the toString call throws and
        // is logged here.
        try {
            AuditTrail auditTrail = new AuditTrail();
            auditTrail.setOperationType(AuditTrailOperationType.CREDENTIALS_CHANGE);
            auditTrail.setOperation("Изменение Операции " + resourceOperation);
            MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(fieldUser);
            auditTrail.setMasterUser(masterUser.toString());
            DefaultService.getAuditTrailService().save(auditTrail);
        } catch (Exception e) {
            logger.error("Ошибка создания аудиторского следа для Операции " + resourceOperation, e);
        }
    }

    /**
     * Builds a new operation from the arguments and stores it through the service, linking it to
     * the current task when one is given.
     */
    public void addResourceOperation(String serialNumber,
                                     double amount,
                                     Date date,
                                     ResourceInstallation resourceInstallation,
                                     ResourceOperationType resourceOperationType,
                                     FieldUser fieldUser,
                                     Mixture mixture,
                                     DivisionTask currentTask,
                                     String description,
                                     String linkToFile,
                                     String mixtureSerialNumber,
                                     Double operatingTime) throws InterruptedException {
        ResourceOperation newResourceOperation = new ResourceOperation();

        newResourceOperation.setDescription(description);
        newResourceOperation.setSeriesNumber(serialNumber);
        newResourceOperation.setAmount(amount);
        newResourceOperation.setOperationDate(date);
        newResourceOperation.setResourceOperationType(resourceOperationType);
        newResourceOperation.setResourceInstallation(resourceInstallation);
        newResourceOperation.setFieldUser(fieldUser);
        newResourceOperation.setMixtureSerialNumber(mixtureSerialNumber);
        // For an EQUIPMENT supertype the amount is replaced by the operating time, so amount 5.0
        // with operatingTime 120.0 stores 120.0; the installation must have a resource type, or
        // this line throws.
        ResourceType resourceType = resourceInstallation.getResourceType();
        if (resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
            newResourceOperation.setAmount(operatingTime);
        }
        newResourceOperation.setPathToFile(linkToFile);
        newResourceOperation.setMixture(mixture);

        // Unlike changeResourceOperation, SELECTIVE_CONTROL also disables the installation here,
        // and no separate installation save is made; the changed installation is passed to
        // addResourceOperation below.
        if (resourceOperationType == ResourceOperationType.REPAIR ||
                resourceOperationType == ResourceOperationType.OTHER ||
                resourceOperationType == ResourceOperationType.SELECTIVE_CONTROL) {
            resourceInstallation.setEnabled(false);
        } else if (resourceOperationType == ResourceOperationType.REPAIRED ||
                resourceOperationType == ResourceOperationType.BACK_TO_ACTIONING) {
            resourceInstallation.setEnabled(true);
        }

        if (currentTask != null) {
            newResourceOperation.setProcessInstance(currentTask.getProcess());
        }
        // This runs after the flag and the process instance are set, so the service receives the
        // operation and the installation in their final state.
        DefaultService.getResourceManagementService().addResourceOperation(resourceInstallation, newResourceOperation);

        if (currentTask != null) {
            // The task is reloaded by id before linking; no contains check is made because the
            // operation was just created.
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(currentTask.getId());
            divisionTask.getConnectedResourceOperations().add(newResourceOperation);
            DefaultService.getTransactionService().attachObject(divisionTask);
        }
    }

}
