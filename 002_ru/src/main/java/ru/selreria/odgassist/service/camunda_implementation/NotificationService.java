/*
 * Declares notifications about Capa records, division tasks, inventory tasks, user accounts and
 * support requests. It also declares storage of custom notifications and a setter for the host
 * address.
 */
package ru.selreria.odgassist.service.camunda_implementation;

import java.io.File;
import java.util.List;
import java.util.Set;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.process.DivisionTask;

public interface NotificationService {

    void capaOverdue(Capa capa);

    List<CustomNotification> getAllCustomNotifications();

    void capaIsCloseToDeadline(Capa capa);

    void delegateGlobal(MasterUser masterUser, Set<FieldUser> delegates);

    void inventoryNotification(boolean reassign, InventoryTask inventoryTask);

    void newUserInform(MasterUser masterUser);

    void notifySupport(String text);

    /**
     * The two-argument form adds a subject, and both forms take plain Strings.
     */
    void notifySupport(String subject, String text);

    void save(CustomNotification customNotification);

    /**
     * Takes text, then subject, then address, the reverse of the subject-then-text order of
     * sendMessageWithFile. All three are Strings, so a swapped call still compiles.
     */
    void sendMessage(String text, String subject, String email);

    void sendMessageWithFile(MasterUser masterUser, String subject, String text, File file);

    void setHostAddress(String hostAddress);

    void taskIsCloseToDeadline(DivisionTask divisionTask);

    void taskNeedSecondCheck(DivisionTask divisionTask);

    void taskOverdue(DivisionTask divisionTask);

    void taskStart(DivisionTask divisionTask);

    void userCredentialsChangeInform(MasterUser masterUser);
}
