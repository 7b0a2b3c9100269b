/*
 * Builds a Word report of a user's overdue division tasks and CAPA actions. getInstance stores the
 * notification, the user and two flags in static fields shared by the single instance, so it must
 * be called right before createFile. createFile loads the classpath template and reads the web
 * host address. A task generator and a CAPA generator then add their blocks to the same document,
 * and each block appears only when its flag is set. The task generator writes the file. process
 * does nothing.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.odg_assist.resource_type_process_ui.util.XCapaOverdue;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionTaskOverdue;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public class CustomNotificationTasksStatus implements CustomNotificationToProcess {
    private final Logger logger = LoggerFactory.getLogger(CustomNotificationTasksStatus.class);
    private static final CustomNotificationToProcess instance = new CustomNotificationTasksStatus();
    private static Date currentDate;
    private static CustomNotification customNotification;
    private static MasterUser masterUser;
    private final CapaService capaService = DefaultService.getApplicationContext().getBean(CapaService.class); // Сервис для работы с CAPA.


    /**
     * Set by getInstance, these flags decide whether the task block and the CAPA block are
     * written.
     */
    private static boolean activeTasksExists;
    private static boolean activeActionsExists;

    public static CustomNotificationToProcess getInstance(CustomNotification customNotification,
                                                          MasterUser fieldUser,
                                                          boolean activeTasksExists,
                                                          boolean activeActionsExists) {
        CustomNotificationTasksStatus.customNotification = customNotification;
        masterUser = fieldUser;
        CustomNotificationTasksStatus.activeTasksExists = activeTasksExists;
        CustomNotificationTasksStatus.activeActionsExists = activeActionsExists;

        currentDate = CustomNotificationResetActualDocuments.dateTrim(new Date());
        return instance;
    }

    @Override
    public void process(CustomNotification customNotification) {
        return;
    }

    @Override
    public File createFile() throws IOException {


        InputStream resourceAsStream =
                this.getClass().getClassLoader().getResourceAsStream("basic_template.docx");
        XWPFDocument xwpfDocument = new XWPFDocument(resourceAsStream);
        // The property must be set and non-empty, because a null value or an empty string fails at
        // the trailing-character check below.
        String hostAddress = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.domain"); // Получить адрес хоста веб-приложения.

        // Если адрес хоста заканчивается на символ прямого или обратного слеша ('/' или '\'), обрезать этот символ.
        if (hostAddress.charAt(hostAddress.length()-1)=='/' || hostAddress.charAt(hostAddress.length()-1)=='\\') {
            // Only one trailing character is removed, so "host//" becomes "host/".
            hostAddress = hostAddress.substring(0, hostAddress.length() - 1);
        }
        XDivisionTaskOverdue generator = new XDivisionTaskOverdue(xwpfDocument, //Создание документа Списка текущих задач.
                masterUser.getAccessedUser(), hostAddress); //Заполнение документа данными, передача данных в генератор
        // The generator is built even when the task block is skipped, because its createFile
        // writes the document that the CAPA block also goes into.
        if (activeTasksExists) {
            generator.createBlock();
        }
        XCapaOverdue capaOverdue = new XCapaOverdue(xwpfDocument, hostAddress);

        // The CAPA map is fetched even when the flag is off and the block is skipped.
        HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> capaHashMap = createCapaHashMap();
        if ( activeActionsExists ) {
            capaOverdue.setCapaHashMap(capaHashMap );
            capaOverdue.createBlock();
        }

        // The file is written after both blocks, so it holds whichever of the task and CAPA blocks
        // were added to the shared document.
        File file = generator.createFile();

        logger.debug(file.getAbsolutePath());
        return file;


    }

    @NotNull
    private HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> createCapaHashMap() {
        UserForDev userForDev = DefaultService.getMasterUserManagementService()
                .findUserForDevByMasterUser(masterUser);
        HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> capaTaskStateEnumHashMap =
                capaService.findAllActiveCapaWithOverdueByResponsibleUser(userForDev);
        System.out.println(capaTaskStateEnumHashMap);
        return capaTaskStateEnumHashMap;
    }

}
