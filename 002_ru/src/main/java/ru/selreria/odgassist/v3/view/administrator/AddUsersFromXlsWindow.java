/*
 * Imports users from an uploaded spreadsheet in a Vaadin window. receiveUpload writes the file
 * under /tmp and keeps its path. When the upload succeeds, uploadSuccess hands that path to
 * AddUsersFromXlsController. It saves each parsed MasterUser whose nickname is not yet stored,
 * then mirrors users with a nonzero id into field-user, role, UserForDev and PrintControl records.
 * setCallBack must be called before an upload finishes, because the callback view is refreshed
 * after every import.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.MasterUserManagementService;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Acts as its own Upload.Receiver, so the file bytes and the success event are both handled by
 * this window.
 */
public class AddUsersFromXlsWindow extends Window implements Upload.Receiver {

    /**
     * Written by receiveUpload and read by uploadSuccess, so it holds only the most recent upload.
     */
    private String filePath;
    private static final Logger logger = LoggerFactory.getLogger(AddUsersFromXlsWindow.class);
    private MasterUserView callBack;

    public AddUsersFromXlsWindow() {
        super("Загрузка пользователей из xls");
        Upload content = new Upload();
        setContent(new Panel(content));
        content.setReceiver(AddUsersFromXlsWindow.this);
        // The lambda is cast to an intersection with Serializable so the listener can be
        // serialized along with the component.
        content.addSucceededListener((Upload.SucceededListener & Serializable) succeededEvent -> uploadSuccess());
    }

    private void uploadSuccess() {
        try {
            MasterUserManagementService masterUserManagementService = DefaultService.getMasterUserManagementService();
            AddUsersFromXlsController addUsersFromXlsController = new AddUsersFromXlsController(filePath, masterUserManagementService);
            addUsersFromXlsController.calculate();
            List<MasterUser> userList = addUsersFromXlsController.getMasterUsers();
            for (MasterUser masterUser : userList) {
                // Each parsed user gets a random UUID string as its password before saving, so no
                // password comes from the spreadsheet.
                masterUser.setPassword(UUID.randomUUID().toString());
                try {
                    // Users are matched by nickname: a user whose nickname already exists is not
                    // saved again. Any exception for one user is logged and the loop moves on to
                    // the next.
                    if (masterUserManagementService.getMasterUser(masterUser.getNickName()) == null) {
                        masterUserManagementService.save(masterUser);
                    }
                } catch (Exception e) {
                    logger.error("Error during save ", e);
                }
            }
            // Only users whose id is nonzero after the save loop are mirrored into the other user
            // stores.
            userList.stream().filter(usr -> usr.getId() != 0L).forEach(masterUser -> addSurroundedUsers(masterUser));
        } catch (IOException e) {
            logger.error("Error during user add controller", e);
        }
        // Reached after an IOException as well, so the view is refreshed and the window closed
        // whatever the outcome.
        callBack.initElements();
        close();
    }

    /**
     * Creates a field user from the master user, puts it in the role matching the master role,
     * saves UserForDev and PrintControl records, then links the field user back to the master
     * user.
     */
    private void addSurroundedUsers(MasterUser masterUser) {
        FieldUser fieldUser = new FieldUser();
        fieldUser.setName(masterUser.getNickName());
        fieldUser.setFirstName(masterUser.getFirstName());
        fieldUser.setSecondName(masterUser.getSecondName());
        fieldUser.setSurname(masterUser.getSurname());
        fieldUser.setPasswordHash(masterUser.getPasswordHash());

        DefaultService.getFieldUserManagementService().saveUser(fieldUser);

        MasterUserRole masterUserRole = masterUser.getRole();
        // With no master role, the field user is removed from whatever role the service reports
        // for it, and that role is re-attached.
        if (masterUserRole == null) {
            FieldUserRole fieldUserRole = DefaultService.getFieldUserManagementService().getRole(fieldUser);
            if (fieldUserRole != null) {
                fieldUserRole.getUsers().remove(fieldUser);
                DefaultService.getTransactionService().attachObject(fieldUserRole);
            }
        } else {
            // Roles are matched by exact name and the first match is used; if none matches, a new
            // role with that name is created and saved.
            List<FieldUserRole> fieldUserRoleList = DefaultService.getFieldUserManagementService().getAllRoles().stream().filter(f -> f.getName().equals(masterUserRole.getName())).collect(Collectors.toList());
            FieldUserRole fieldUserRole;
            if (fieldUserRoleList.size() > 0) {
                fieldUserRole = fieldUserRoleList.get(0);
            } else {
                fieldUserRole = new FieldUserRole();
                fieldUserRole.setName(masterUserRole.getName());
                DefaultService.getFieldUserManagementService().save(fieldUserRole);
            }
            fieldUserRole.getUsers().add(fieldUser);
            DefaultService.getTransactionService().attachObject(fieldUserRole);
        }

        //Обновляем пользователя для чекапа
        UserForDev persistedUserForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);
        if (persistedUserForDev == null) {
            persistedUserForDev = new UserForDev();
            persistedUserForDev.setMasterUser(masterUser); //Устанавливаем связь между мастер пользователем и пользователем для чекапа
        }
        persistedUserForDev.setEmail(masterUser.getEmail());
        persistedUserForDev.setFirstName(masterUser.getFirstName());
        persistedUserForDev.setSuperUser(masterUser.isSuperUser());
        persistedUserForDev.setLastName(masterUser.getSecondName());
        // The login is first and second name joined by a space, while the full name holds the
        // nickname.
        persistedUserForDev.setLogin(masterUser.getFirstName() + " " + masterUser.getSecondName());
        persistedUserForDev.setFullName(masterUser.getNickName());
        // A new random hashed password is set on every import, replacing any stored one.
        persistedUserForDev.setPassword(DigestUtils.md5DigestAsHex(UUID.randomUUID().toString().getBytes()));
        DefaultService.getMasterUserManagementService().save(persistedUserForDev);

        //Теперь обновим пользователя в PrintControl
        User user = DefaultService.getPrintControlService().findUserByMasterUser(masterUser);
        if (user == null) {
            user = new User(masterUser.getFirstName(), masterUser.getSecondName(), masterUser.getEmail(), DigestUtils.md5DigestAsHex(UUID.randomUUID().toString().getBytes()));
            user.setMasterUser(masterUser);
        }
        user.setFirstName(masterUser.getFirstName());
        // Here the last name comes from the surname, whereas UserForDev takes it from the second
        // name.
        user.setLastName(masterUser.getSurname());
        user.setEmail(masterUser.getEmail());
        // A blocked master user is marked as not used in PrintControl.
        user.setNotUsed(masterUser.isBlocked());
        user.setSuperAdmin(masterUser.isSuperUser());
        user.setPasswordHash(DigestUtils.md5DigestAsHex(UUID.randomUUID().toString().getBytes()));
        DefaultService.getPrintControlService().save(user);

        //Теперь нужно связать мастер пользователя с полевым пользователем
        masterUser.setAccessedUser(fieldUser);
        DefaultService.getMasterUserManagementService().save(masterUser);
    }

    @Override
    public OutputStream receiveUpload(String filename, String mime) {
        FileOutputStream outputStream;
        try {
            // getName keeps only the final path part, so "dir/users.xls" becomes "/tmp/users.xls";
            // a null filename becomes "null".
            filePath = "/tmp/" + new File(String.valueOf(filename)).getName();
            outputStream = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            logger.error("File not found in temp", e);
            Notification.show("Ошибка загрузки");
            // On failure the user sees an error notification and no stream is returned.
            return null;
        }
        return outputStream;
    }

    /**
     * Must be called before the upload succeeds, because uploadSuccess calls initElements on this
     * view.
     */
    public void setCallBack(MasterUserView callBack) {
        this.callBack = callBack;
    }
}
