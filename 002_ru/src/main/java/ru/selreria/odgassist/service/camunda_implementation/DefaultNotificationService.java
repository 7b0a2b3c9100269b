/*
 * Sends HTML e-mail notices about division tasks, CAPA actions, inventories, accounts and support
 * requests. Every send ends in the four-argument mail, which fetches the SslSender bean from the
 * Spring context on each call and logs any Exception instead of throwing it, so a failed send is
 * not passed to the caller. Notices addressed to a MasterUser pass through an overload that drops
 * null and blocked users. Task notices are muted for process ids held in ignoredProcesses. Links
 * and addresses embed hostAddress, which stays empty until setHostAddress is called. Custom
 * notifications are listed and stored through the JPA support base.
 */
package ru.selreria.odgassist.service.camunda_implementation;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.SslSender;
import ru.selreria.odgassist.service.spring_implementation.JpaServiceSupport;

/**
 * E-mail notifications of users about their tasks, CAPA, inventories and accounts, sent through
 * the SslSender bean. Task notifications of processes put on the ignore list are not sent.
 */
public class DefaultNotificationService extends JpaServiceSupport implements NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultNotificationService.class);

    /**
     * Prefix of every task link and the address shown in account and inventory mails; volatile so
     * a value set on one thread is seen by the threads sending mail. While it is empty, task links
     * come out relative, as /?task=7.
     */
    private volatile String hostAddress = "";
    /**
     * Ids of processes whose task notices are muted; a concurrent key set lets add, remove and
     * contains run on different threads without extra locking.
     */
    private final Set<Long> ignoredProcesses = ConcurrentHashMap.newKeySet();

    public DefaultNotificationService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * The sender is looked up on every call, so a missing bean fails here and is logged like any
     * other send error, with subject and address, and is not rethrown. Callers pass a null file
     * when there is no attachment.
     */
    private void mail(String email, String subject, String html, File file) {
        try {
            applicationContext.getBean(SslSender.class).send(email, subject, html, file);
        } catch (Exception ex) {
            logger.error("Mail '{}' to {} was not sent", subject, email, ex);
        }
    }

    /**
     * A null user, or one flagged blocked, is skipped without a log entry; every notice addressed
     * by MasterUser goes through here except sendMessageWithFile.
     */
    private void mail(MasterUser masterUser, String subject, String html) {
        if (masterUser != null && !masterUser.isBlocked()) {
            mail(masterUser.getEmail(), subject, html, null);
        }
    }

    private String taskLink(DivisionTask divisionTask) {
        return String.format("<a href=\"%s/?task=%s\">%s</a>", hostAddress, divisionTask.getId(),
                divisionTask.getPseudoname() != null ? divisionTask.getPseudoname() : divisionTask.getDivision().getName());
    }

    /**
     * The ignore check runs first, so a muted process costs no user lookups; a task with no
     * process is never muted and shows an empty batch number.
     */
    private void mailTaskUsers(DivisionTask divisionTask, String subject, String text) {
        if (divisionTask.getProcess() != null && ignoredProcesses.contains(divisionTask.getProcess().getId())) {
            return;
        }
        String html = String.format("%s<br/>%s<br/>Процесс: %s", text, taskLink(divisionTask),
                divisionTask.getProcess() == null ? "" : divisionTask.getProcess().getBatchNumber());
        // Each accessed field user is mapped to its master user; a lookup that yields null or a
        // blocked user is dropped by the mail overload, and the same html goes to everyone.
        for (FieldUser fieldUser : divisionTask.getAccessedUsers()) {
            mail(DefaultService.getMasterUserManagementService().findByFieldUser(fieldUser), subject, html);
        }
    }

    private void mailCapaResponsible(Capa capa, String subject, String text) {
        // With no responsible user nothing is sent; the body appends the CAPA id and description
        // after the text.
        if (capa.getResponsibleUserForDev() == null) {
            return;
        }
        mail(capa.getResponsibleUserForDev().getMasterUser(), subject,
                String.format("%s<br/>CAPA %s: %s", text, capa.getId(), capa.getDescription()));
    }

    public void addProcessToIgnore(ProcessInstance processInstance) {
        // Keyed by process id, so adding an id twice, or removing one that is not held, changes
        // nothing.
        ignoredProcesses.add(processInstance.getId());
    }

    public void removeProcessFromIgnore(ProcessInstance processInstance) {
        ignoredProcesses.remove(processInstance.getId());
    }

    @Override
    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    @Override
    public void capaOverdue(Capa capa) {
        mailCapaResponsible(capa, "Просрочено выполнение CAPA", "Срок выполнения CAPA истек.");
    }

    @Override
    public void capaIsCloseToDeadline(Capa capa) {
        mailCapaResponsible(capa, "Приближается срок выполнения CAPA", "Срок выполнения CAPA скоро истекает.");
    }

    @Override
    public List<CustomNotification> getAllCustomNotifications() {
        return all(CustomNotification.class);
    }

    @Override
    public void save(CustomNotification customNotification) {
        store(customNotification);
    }

    @Override
    public void delegateGlobal(MasterUser masterUser, Set<FieldUser> delegates) {
        // An empty delegate set still mails the owner, with an empty name list.
        String names = delegates.stream().map(FieldUser::getName).collect(Collectors.joining(", "));
        mail(masterUser, "Назначены заместители", "Ваши задачи могут выполнять заместители: " + names);
        // Each delegate gets a separate mail naming the owner's nick; delegates without a master
        // user are dropped by the overload.
        for (FieldUser delegate : delegates) {
            mail(DefaultService.getMasterUserManagementService().findByFieldUser(delegate), "Вы назначены заместителем",
                    "Вы назначены заместителем пользователя " + masterUser.getNickName());
        }
    }

    @Override
    public void inventoryNotification(boolean reassign, InventoryTask inventoryTask) {
        String subject = reassign ? "Изменены исполнители инвентаризации" : "Новая инвентаризация";
        // The body holds the address as plain text, not a task link.
        String html = String.format("%s №%s<br/>%s", subject, inventoryTask.getId(), hostAddress);
        // Copying into a LinkedHashSet drops repeated users, so nobody gets two mails, and keeps
        // their order.
        for (MasterUser masterUser : new LinkedHashSet<>(inventoryTask.getAccessedUsers())) {
            mail(masterUser, subject, html);
        }
    }

    @Override
    public void newUserInform(MasterUser masterUser) {
        mail(masterUser, "Учетная запись создана", String.format("Для вас создана учетная запись %s.<br/>Адрес системы: %s",
                masterUser.getNickName(), hostAddress));
    }

    @Override
    public void userCredentialsChangeInform(MasterUser masterUser) {
        mail(masterUser, "Изменены данные учетной записи", String.format("Данные для входа учетной записи %s изменены.<br/>Адрес системы: %s",
                masterUser.getNickName(), hostAddress));
    }

    /**
     * Support requests go to the administrators (super users).
     */
    @Override
    public void notifySupport(String subject, String text) {
        // Scans all master users; blocked super users are still skipped by the mail overload.
        for (MasterUser masterUser : DefaultService.getMasterUserManagementService().getMasterUsers()) {
            if (masterUser.isSuperUser()) {
                mail(masterUser, subject, text);
            }
        }
    }

    @Override
    public void notifySupport(String text) {
        notifySupport("Сообщение в поддержку", text);
    }

    @Override
    public void sendMessage(String text, String subject, String email) {
        // Goes straight to the raw address, with no user or blocked check.
        mail(email, subject, text, null);
    }

    @Override
    public void sendMessageWithFile(MasterUser masterUser, String subject, String text, File file) {
        // A null user is ignored; the address overload is called directly, so the blocked flag is
        // not checked here.
        if (masterUser != null) {
            mail(masterUser.getEmail(), subject, text, file);
        }
    }

    @Override
    public void taskStart(DivisionTask divisionTask) {
        // The four task notices differ only in subject and text; all share the mute check and
        // recipient lookup of mailTaskUsers.
        mailTaskUsers(divisionTask, "Новая задача", "Вам назначена задача.");
    }

    @Override
    public void taskIsCloseToDeadline(DivisionTask divisionTask) {
        mailTaskUsers(divisionTask, "Приближается срок выполнения задачи", "Срок выполнения задачи скоро истекает.");
    }

    @Override
    public void taskOverdue(DivisionTask divisionTask) {
        mailTaskUsers(divisionTask, "Просрочена задача", "Срок выполнения задачи истек.");
    }

    @Override
    public void taskNeedSecondCheck(DivisionTask divisionTask) {
        mailTaskUsers(divisionTask, "Задача ожидает проверки", "Задача выполнена и ожидает проверки.");
    }
}
