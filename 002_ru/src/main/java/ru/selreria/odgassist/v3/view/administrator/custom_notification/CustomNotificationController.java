/*
 * Runs administrator-triggered jobs described by a CustomNotification: some types e-mail a
 * generated file or text to users, and others repair or recalculate stored resource and division
 * data. createNotification passes the notification's role to processNotification, which resolves
 * recipients through getMasterUsers and then switches on the notification type. Mail always ends
 * in sendMessageToMasterUser, reached through processCustomNotificationForUsers or
 * processCustomNotificationForUser. The testRun flag, fixed at construction, and the masterUser
 * field, set through setMasterUser, decide who receives mail: the resolved recipients, or only
 * that single user. In a test run nothing is mailed unless setMasterUser has supplied a user
 * first.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.notification.CustomNotificationType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications.CustomNotificationDocumentOutOfOrder;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications.CustomNotificationResetActualDocuments;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications.CustomNotificationResources;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications.CustomNotificationTasksStatus;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public class CustomNotificationController {

    private final Logger logger = LoggerFactory.getLogger(CustomNotificationController.class);

    /**
     * Looked up from the Spring application context while the controller is being constructed, so
     * that context must already be available when the object is created.
     */
    private final CapaService capaService = DefaultService.getApplicationContext().getBean(CapaService.class);

    /**
     * Single recipient used only when testRun is true; it stays null until setMasterUser is
     * called.
     */
    private MasterUser masterUser;

    /**
     * Boxed flag that is unboxed in each check, so it must be non-null for any branch that reads
     * it.
     */
    private Boolean testRun;

    public CustomNotificationController(Boolean testRun) {
        this.testRun = testRun;
    }

    public void createNotification(CustomNotification customNotification) {
        MasterUserRole masterUserRole = customNotification.getRole();
        processNotification(customNotification, masterUserRole);
    }

    /**
     * Recipients are resolved once, before the switch, even for maintenance types that never send
     * mail. An unknown type matches no case and does nothing. Failures inside a try block are
     * logged and are not rethrown to the caller.
     */
    private void processNotification(CustomNotification customNotification, MasterUserRole masterUserRole) {
        CustomNotificationType customNotificationType = customNotification.getNotificationType();

        List<MasterUser> masterUsers = getMasterUsers(masterUserRole);

        switch (customNotificationType) {

            case RESOURCES:

                try {
                    // The generated file is attached unchanged for every recipient of the role.
                    File file = CustomNotificationResources.getInstance().createFile();
                    processCustomNotificationForUsers(customNotification, masterUsers, file);
                } catch (Exception e) {
                    logger.error("Ошибка отправки уведомления по остаткам ресурсов", e);
                }

                break;

            case RESET_ACTUAL_DOCUMENTS:
                // This type delegates all of its work, including any mailing, to the singleton and
                // never uses the resolved recipients.
                CustomNotificationResetActualDocuments.getInstance().process(customNotification);
                break;

            case DOCUMENT_OUT_OF_ORDER:

                try {
                    // Unlike the resources case, the file builder is given the notification
                    // itself.
                    File file = CustomNotificationDocumentOutOfOrder.getInstance(customNotification).createFile();
                    processCustomNotificationForUsers(customNotification, masterUsers, file);
                } catch (Exception e) {
                    logger.error("Ошибка отправки уведомления по остаткам ресурсов");
                }

                break;

            case TASKS_STATUS:

                try {
                    // Outside a test run the role is ignored: every user who is not blocked gets
                    // an individual message based on that user's own tasks and actions.
                    if (!testRun) {
                        List<MasterUser> activeMasterUsers = DefaultService.getMasterUserManagementService().getMasterUsers().stream()
                                .filter(masterUser -> !masterUser.isBlocked()).collect(Collectors.toList());
                        for (MasterUser masterUser : activeMasterUsers) {
                            sendMessageAboutTasksStatusWithHtmlTableInBody(customNotification, masterUser);
                        }
                    }
                    else {
                        // In a test run only the field user is checked; if setMasterUser was never
                        // called, the failure is caught and logged below.
                        sendMessageAboutTasksStatusWithHtmlTableInBody(customNotification, masterUser);
                    }
                } catch (Exception e) {
                    logger.error("Ошибка отправки уведомления по статусу задач", e);
                }

                break;

            case RESET_RESOURCE_TYPE_STORAGE_CONDITION:
                List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes();
                for (ResourceType resourceType : resourceTypes) {
                    // Only types that have a storage type but no storage condition are touched.
                    // The storage type's toString value is used as the name to look up.
                    if (resourceType.getStorageCondition() == null && resourceType.getResourceStorageType() != null) {
                        String name = resourceType.getResourceStorageType().toString();
                        List<StorageCondition> storageConditionsByName = DefaultService.getResourceManagementService().findStorageConditionsByName(name);
                        // The first match is taken when several conditions share the name; with no
                        // match the type is left unsaved and unchanged.
                        StorageCondition storageCondition = storageConditionsByName.isEmpty() ? null : storageConditionsByName.get(0);
                        if (storageCondition != null) {
                            resourceType.setStorageCondition(storageCondition);
                            DefaultService.getResourceManagementService().save(resourceType);
                        }
                    }
                }
                break;

            case FIX_RESOURCE_INSTALLATIONS_WITHOUT_GROUPS:
                // The cast selects the DivGroup overload and passes a null group. Each returned
                // installation whose resource type has a group is given that group and saved, and
                // the others are skipped.
                List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getResourceInstallations((DivGroup) null);
                for (ResourceInstallation resourceInstallation : resourceInstallations) {
                    ResourceType resourceType_ = resourceInstallation.getResourceType();
                    if (resourceType_ != null) {
                        DivGroup divGroup = resourceType_.getDivGroup();
                        if (divGroup != null) {
                            resourceInstallation.setDivGroup(divGroup);
                            DefaultService.getResourceManagementService().save(resourceInstallation);
                        }
                    }
                }
                break;
            case DEFAULT:
                //вызываем стандартную рассылку для всей роли
                processCustomNotificationForUsers(customNotification, masterUsers, null);
                break;

            case RECALCULATE_RESOURCES_EXPIRE_TIME:

                recalculateActualityDate();

                break;

            case FIX_RESOURCE_INSTALLATIONS_INTERNAL_IDENTIFIER:

                List<DivGroup> divGroups = new ArrayList<>();

                // Only groups whose tags contain the LIMS_RESOURCE_GROUP name are processed;
                // groups without tags are filtered out first, so contains is never called on null.
                List<DivGroup> groups = DefaultService.getDivisionGroupManagementService().findAll().stream()
                        .filter(divGroup -> divGroup.getTags() != null)
                        .filter(divGroup -> divGroup.getTags().contains(DivGroupTagsEnum.LIMS_RESOURCE_GROUP.name()))
                        .collect(Collectors.toList());

                divGroups.addAll(groups);

                for (DivGroup group : groups) {
                    // Keeps enabled installations whose internal identifier is still null, so
                    // installations that already have one are never overwritten.
                    List<ResourceInstallation> collect = DefaultService.getResourceManagementService().getResourceInstallations(group).stream()
                            .filter(ResourceInstallation::getEnabled)//все установленные ресурсы
                            .filter(installation -> installation.getInternalIdentifier() == null)//отфильтровываем те, у которых заполнен внутренний идентификатор
                            .collect(Collectors.toList());

                    for (ResourceInstallation resourceInstallation : collect) {//определяем задачи, для которых этот ресурс является ресурсом результатом

                        // An installation with no creation process instance is skipped.
                        ProcessInstance startedCreationProcessInstance = resourceInstallation.getStartedCreationProcessInstance();

                        if(startedCreationProcessInstance != null) {
                            Set<DivisionTask> tasks = startedCreationProcessInstance.getTasks();

                            for (DivisionTask divisionTask : tasks) {//определяем задачи

                                // A task result qualifies when its parent point's tags contain
                                // "internalIdentifier"; a null tag collection is excluded before
                                // contains is called.
                                List<DesktopSweepPointV2> internalIdentifier = divisionTask.getTaskResults().stream()
                                        .filter(taskResult -> taskResult.getParentPoint().getTags() != null)//отфильтровываем результаты цикла по тегу internalIdentifier
                                        .filter(taskResult -> taskResult.getParentPoint().getTags().contains("internalIdentifier"))
                                        .collect(Collectors.toList());

                                if(!internalIdentifier.isEmpty()){
                                    // When several results qualify, the free parameter of the
                                    // first one becomes the identifier.
                                    String selectedFreeParameter = internalIdentifier.get(0).getSelectedFreeParameter();

                                    //обновляем текущий ресурс
                                    ResourceInstallation reloadInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());

                                    // The value is written to a freshly loaded copy fetched by id,
                                    // not to the instance from the filtered list.
                                    reloadInstallation.setInternalIdentifier(selectedFreeParameter);

                                    DefaultService.getResourceManagementService().save(reloadInstallation);

                                    // Stops after the first task that yields an identifier. Which
                                    // task counts as first depends on the iteration order of the
                                    // task set.
                                    break;
                                }
                            }
                        }
                    }
                }

                break;

            case SET_DEFAULT_ROLE_TO_DIVISION_REFERENCES:

                try {
                    // The repository is fetched from the Spring context on each run. Any failure,
                    // even partway through the list, is caught once, so references handled before
                    // it stay saved.
                    DivisionReferenceRepository divisionReferenceRepository = DefaultService.getApplicationContext().getBean(DivisionReferenceRepository.class);

                    List<DivisionReferences> references = divisionReferenceRepository.findAll();

                    for (DivisionReferences divisionReferences : references) {
                        DefaultService.getDivisionManagementService().setDefaultRoleToDivisionReference(divisionReferences);
                        DefaultService.getDivisionManagementService().save(divisionReferences);
                    }

                } catch (Exception e) {
                    logger.error("Ошибка установки роли в элементы спецификаций", e);
                }


                break;

            case UPDATE_RESOURCE_TYPE_INSTRUCTION_TEXT:

                // Each type gets its own try block, so one failing type is logged and the loop
                // goes on with the next.
                List<ResourceType> list = DefaultService.getResourceManagementService().getResourceTypeWithEmptyFullInstructionsText();

                for (ResourceType resourceType1 : list) {

                    try {
                        // Types whose instruction text is null or empty are skipped and keep an
                        // empty full text.
                        if(resourceType1.getInstructionsText() != null && !resourceType1.getInstructionsText().isEmpty() && !resourceType1.getInstructionsText().equals("")) {
                            // The text read back through StringHelper, built with the instruction
                            // text and 256, becomes the full instruction text.
                            StringHelper helper = new StringHelper(resourceType1.getInstructionsText(), 256);

                            String instructionText = helper.readText();

                            resourceType1.setFullInstructionsText(instructionText);

                            DefaultService.getResourceManagementService().save(resourceType1);
                        }
                    } catch (Exception e) {
                        logger.error("Ошибка обновления поля fullInstructionsText", e);
                    }
                }

                break;
        }
    }

    /**
     * Moves the actuality date forward by one period for installations whose expiration counts
     * from the opening date and that have no recorded operations.
     */
    public void recalculateActualityDate() {

        List<ResourceInstallation> resourceInstallationByExpirationType = DefaultService.getResourceManagementService()
                .findResourceInstallationByExpirationType(ExpirationTypeEnum.FROM_OPENING_DATE);

        for (ResourceInstallation resourceInstallation : resourceInstallationByExpirationType) {
            Expiration expiration = resourceInstallation.getExpiration();

            // This repeats the type filter from the query, guarding against rows the query returns
            // with another type.
            if (expiration.getExpirationType() == ExpirationTypeEnum.FROM_OPENING_DATE) {

                ResourceInstallation reloadedInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());

                // Operations are counted on the reloaded installation; any existing operation
                // leaves the date untouched.
                boolean noOperations = DefaultService.getResourceManagementService().getResourceOperations(reloadedInstallation).size() == 0;

                if (noOperations) {

                    // With a maximum date, the shifted date is computed from the original
                    // instance, not the reloaded one. The date moves only if the result does not
                    // pass the maximum: actuality day 10 plus 30 days gives day 40, so a maximum
                    // of day 40 allows the move and day 39 blocks it.
                    if (expiration.getHasMaxDate()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(resourceInstallation.getActualityDate());
                        calendar.add(Calendar.DATE, expiration.getDaysFromFromOpening());
                        if (!calendar.getTime().after(expiration.getMaxDate())) {
                            recalculateActualityDate(expiration, reloadedInstallation);
                        }
                    } else {
                        // Without a maximum, only dates already in the past are moved, each by a
                        // single period per run. A date 100 days old with a 30-day period is still
                        // in the past afterwards and needs more runs.
                        if (reloadedInstallation.getActualityDate().before(new Date())) {
                            recalculateActualityDate(expiration, reloadedInstallation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds getDaysFromFromOpening calendar days to the current actuality date, saves the
     * installation, then logs it. Calendar.add rolls months and years as needed, so day 20 of a
     * 30-day month plus 15 days lands on day 5 of the next month.
     */
    public void recalculateActualityDate(Expiration expiration, ResourceInstallation reloadedInstallation) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(reloadedInstallation.getActualityDate());
        calendar.add(Calendar.DATE, expiration.getDaysFromFromOpening());
        reloadedInstallation.setActualityDate(calendar.getTime());
        DefaultService.getResourceManagementService().save(reloadedInstallation);

        // A failure while building or writing the log message is caught here, after the save, so
        // it cannot undo the saved date.
        try {
            String message = String.format("Выполнен пересчет сроков годности ресурса группа %s место %s ресурс %s",
                    reloadedInstallation.getDivGroup(), reloadedInstallation.getResourceStoragePosition(), reloadedInstallation);
            logger.info(message);
        } catch (Exception e) {
            logger.error("test", e);
        }
    }

    /**
     * Sends one user a task-status message only when that user has active division tasks or active
     * overdue CAPA actions; with neither, nothing is sent.
     */
    private void sendMessageAboutTasksStatusWithHtmlTableInBody(CustomNotification customNotification, MasterUser masterUser) throws IOException {
        boolean activeTaskExists = false;

        List<DivisionTask> fieldUserActiveFilteredDivisionTasks = DefaultService.getProcessManagementService().getFieldUserActiveFilteredDivisionTasks(masterUser.getAccessedUser());

        if (fieldUserActiveFilteredDivisionTasks.size() != 0) {
            activeTaskExists = true;
        }

        boolean activeActionsExists = false;

        // The CAPA lookup uses the deviation-module user matched to this master user, not the
        // master user itself.
        UserForDev userForDevByParams = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);

        Map<?, ?> activeCapaWithOverdueByResponsibleUser = capaService.findAllActiveCapaWithOverdueByResponsibleUser(userForDevByParams);
        if (activeCapaWithOverdueByResponsibleUser.size() != 0) {
            activeActionsExists = true;
        }

        if (activeTaskExists || activeActionsExists) {
            // The two flags are passed to the file builder so the file can cover tasks, actions or
            // both.
            File file = CustomNotificationTasksStatus.getInstance(customNotification, masterUser, activeTaskExists, activeActionsExists).createFile();

            try {
                // The generated Word file is parsed with Apache POI and converted to XHTML in
                // memory. ByteArrayOutputStream.toString decodes the bytes with the platform
                // default charset.
                InputStream in = new FileInputStream(file);
                XWPFDocument document = new XWPFDocument(in);
                XHTMLOptions options = XHTMLOptions.getDefault();
                OutputStream out = new ByteArrayOutputStream();
                XHTMLConverter.getInstance().convert(document, out, options);
                String html = out.toString();

                // The shared notification object is changed here, so in the all-users loop each
                // user's HTML replaces the previous user's text before sending.
                customNotification.setMessageText(html);

                processCustomNotificationForUser(customNotification, masterUser, file);

            } catch (Exception e) {
                logger.error("Ошибка отправки уведомления по статусу задач c таблицей в теле письма. Отправка в обычном режиме (только файл)", e);
                // If parsing or conversion fails, the message falls back to a fixed short text and
                // the same file is still attached.
                customNotification.setMessageText("Статус задач");
                processCustomNotificationForUser(customNotification, masterUser, file);
            }
        }
    }

    /**
     * In a test run, a null user means no message is sent; outside a test run every given user is
     * mailed.
     */
    private void processCustomNotificationForUser(CustomNotification customNotification, MasterUser masterUser, File file) {
        if (testRun && masterUser != null) {
            sendMessageToMasterUser(customNotification, masterUser, file);
        } else if (!testRun) {
            sendMessageToMasterUser(customNotification, masterUser, file);
        }
    }

    /**
     * In a test run the list argument is ignored and only the field user is mailed, if one is set.
     */
    private void processCustomNotificationForUsers(CustomNotification customNotification, List<MasterUser> masterUsers, File file) {
        if (testRun && masterUser != null) {
            sendMessageToMasterUser(customNotification, masterUser, file);
        } else if (!testRun) {
            // This loop variable hides the masterUser field, so each listed user is mailed in
            // turn.
            for (MasterUser masterUser : masterUsers) {
                sendMessageToMasterUser(customNotification, masterUser, file);
            }
        }
    }

    /**
     * Users without an e-mail address are only logged; sending is left to the notification
     * service, with a null file meaning no attachment.
     */
    private void sendMessageToMasterUser(CustomNotification customNotification, MasterUser masterUser, File file) {
        if (masterUser.getEmail() != null) {
            DefaultService.getNotificationService().sendMessageWithFile(masterUser, customNotification.getSubject(), customNotification.getMessageText(), file);
        } else {
            logger.info(String.format("у пользователя %s нет почты", masterUser));
        }
    }

    /**
     * Must be called before a test-run notification is processed for any mail to go out.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Merges users who hold the role directly and are not blocked with users who hold it as a
     * sub-role. Users found through the sub-role lookup are added without the blocked check.
     * Duplicates are dropped through contains, which relies on MasterUser equality. With the
     * direct list [A, B] and the sub-role list [B, C], the result is [A, B, C].
     */
    @NotNull
    public List<MasterUser> getMasterUsers(MasterUserRole masterUserRole) {

        List<MasterUser> masterUserBySubRoles = DefaultService.getMasterUserManagementService().getMasterUserBySubRoles(Collections.singletonList(masterUserRole));

        // Collectors.toList returns a list that is appended to below, so the loop adds to this
        // list in place.
        List<MasterUser> masterUsers = DefaultService.getMasterUserManagementService().getMasterUserByRole(masterUserRole).stream()
                .filter(masterUser -> !masterUser.isBlocked()).collect(Collectors.toList());

        for (MasterUser masterUser : masterUserBySubRoles) {
            if (!masterUsers.contains(masterUser)) {
                masterUsers.add(masterUser);
            }
        }

        return masterUsers;
    }
}
