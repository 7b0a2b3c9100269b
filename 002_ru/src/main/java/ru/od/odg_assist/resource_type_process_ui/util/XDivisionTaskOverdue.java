/*
 * Builds a Word status list of one user's open tasks and writes documents to temporary .docx
 * files. createBlock fetches the user's open tasks from the shared process management service,
 * ranks them by state against the deadline and then by deadline, and adds a heading and a
 * five-column table. getTaskState and its enum also drive the state column and ordering of the
 * CAPA list, and the document list generator reuses writeToTemporaryFile. createFile writes
 * whatever the document holds at that moment, so blocks must be created before it.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Status list of a user's open tasks for the e-mail notification: every task with its process, deadline,
 * state against the deadline and the link that opens it.
 */
public class XDivisionTaskOverdue {

    /**
     * State of a task (or CAPA) against its deadline.
     */
    public enum TaskStateEnum {
        /**
         * The declaration order is the sort order in both status lists: overdue first, valid last.
         */
        OVERDUE("Просрочено"),
        CLOSE_TO_DEAD_LINE("Приближается срок"),
        VALID("В срок");

        private final String caption;

        TaskStateEnum(String caption) {
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }

        @Override
        public String toString() {
            // Printing a state gives its caption, the same text as getCaption.
            return caption;
        }
    }

    private final XWPFDocument document;
    private final FieldUser fieldUser;
    private final String hostAddress;

    public XDivisionTaskOverdue(XWPFDocument document, FieldUser fieldUser, String hostAddress) {
        this.document = document;
        this.fieldUser = fieldUser;
        this.hostAddress = hostAddress;
    }

    /**
     * Overdue when the deadline has passed, close to the deadline when the notification time has come.
     */
    public static TaskStateEnum getTaskState(DivisionTask divisionTask, Date now) {
        // Overdue is checked first, so a task past its deadline stays overdue even when its
        // notification time has also passed. Both checks are strict, so a deadline equal to now is
        // not yet overdue, and a task with neither date set is valid.
        if (divisionTask.getDeadLine() != null && divisionTask.getDeadLine().before(now)) {
            return TaskStateEnum.OVERDUE;
        }
        if (divisionTask.getNotificationTime() != null && divisionTask.getNotificationTime().before(now)) {
            return TaskStateEnum.CLOSE_TO_DEAD_LINE;
        }
        return TaskStateEnum.VALID;
    }

    public void createBlock() {
        // One timestamp serves the whole block, so the ordering and the state column agree even if
        // a deadline passes while the list is built.
        Date now = new Date();
        List<DivisionTask> tasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(fieldUser)
                .stream()
                .sorted(Comparator.comparing((DivisionTask task) -> getTaskState(task, now))
                        .thenComparing(task -> task.getDeadLine() == null ? new Date(Long.MAX_VALUE) : task.getDeadLine()))
                .collect(Collectors.toList());

        XDivisionBlockGenerator.addHeading(document, "Текущие задачи" + (fieldUser == null ? "" : ": " + fieldUser.getName()));
        XWPFTable table = XDivisionBlockGenerator.createTable(document,
                new String[]{"Задача", "Процесс", "Срок", "Состояние", "Ссылка"});
        for (DivisionTask task : tasks) {
            String processName = "";
            if (task.getProcess() != null) {
                processName = task.getProcess().getTemplate() == null ? "" : task.getProcess().getTemplate().getName();
                if (task.getProcess().getBatchNumber() != null) {
                    // Trimmed so that a task whose process has no template shows only the batch
                    // number.
                    processName = (processName + " " + task.getProcess().getBatchNumber()).trim();
                }
            }
            XDivisionBlockGenerator.addRow(table,
                    task.getDivision() == null ? "" : task.getDivision().getName(),
                    processName,
                    XDivisionBlockGenerator.formatDate(task.getDeadLine()),
                    getTaskState(task, now).getCaption(),
                    String.format("%s/#!external_process_open/%d", hostAddress, task.getId()));
        }
        XDivisionBlockGenerator.setTableWidth(table, document);
    }

    /**
     * Writes the document (with every block added to it so far) to a new temporary .docx file.
     */
    public File createFile() throws IOException {
        return writeToTemporaryFile(document, "tasks_status");
    }

    static File writeToTemporaryFile(XWPFDocument document, String prefix) throws IOException {
        // The file is created in the system temporary directory and is not deleted here, so the
        // caller owns it; the stream is closed even when writing fails.
        File file = File.createTempFile(prefix, ".docx");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            document.write(outputStream);
        }
        return file;
    }
}
