/*
 * Builds a Word report of every master user on top of a classpath template. generateDocForAllUsers
 * loads the template into the doc field and appends, in order: a title, a criteria table with one
 * row per master user, a results table with one check row per user, and a closing block. In its
 * finally step it sets the width of every table. The document and the target File live in fields,
 * so saveDocument and getFile depend on generateDocForAllUsers having run first.
 * sendConvertedFileToUser offers a given file to the browser of a Vaadin UI as a .docx download.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.UI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.od.tableexport.TemporaryFileDownloadResource;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;

@UrsElement(description = "Возможность генерирования отчета по настройке пользователей:\"Логин\", \"Имя\", " +
        "\"Фамилия\", \"Отчество\", \"эл.почта\", \"Роль\", \"Дополнительная роль\", \"Подчиненные\"",
        ursType = UrsType.LOGIC
)
public class GenerateDownloadFile {
    /**
     * Document assembled by generateDocForAllUsers; null before that call.
     */
    private XWPFDocument doc;
    /**
     * Target file for saveDocument, set to a relative path by generateDocForAllUsers.
     */
    private File file;

    /**
     * Writes header[i] into cell i as a new run in that cell's first paragraph, so the row needs
     * at least header.length cells; rows from createRow on these tables take their cell count from
     * the table's first row.
     */
    public void fillRow(String[] header, XWPFTableRow row) {
        for (int i = 0; i < header.length; i++) {
            String value = header[i];
            // Appends a run rather than replacing text, so filling the same row twice joins both
            // values in each cell.
            row.getCell(i).getParagraphs().get(0).createRun().setText(value);
        }
    }

    /**
     * Needs doc and file set by generateDocForAllUsers; any failure is only printed, so callers
     * get no signal that nothing was written.
     */
    public void saveDocument() {
        //write the document into the OutputStream
        try (FileOutputStream fos = new FileOutputStream(file)){
            doc.write(fos);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public File getFile() {
        return file;
    }

    public XWPFDocument getDoc() {
        return doc;
    }

    /**
     * Appends the closing block: a centered bold conclusion, then two bold headings, each followed
     * by a paragraph of underscore lines. Only the emptiness of the map is read; its points and
     * exceptions are not used, and the doc parameter shadows the field.
     */
    public void addCompletenessBlock(XWPFDocument doc, Map<Point, Exception> exceptions) {
        XWPFParagraph paragraph = doc.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun paragraphRun = paragraph.createRun();
        paragraphRun.setBold(true);
        // An empty map selects the "соответствует" conclusion; generateDocForAllUsers passes a new
        // empty HashMap, so its report always gets this line.
        if (exceptions.isEmpty()) {
            paragraphRun.setText("Заключение: соответствует");
        } else {
            paragraphRun.setText("Заключение: не соответствует");
        }
        paragraph = doc.createParagraph();
        paragraphRun = paragraph.createRun();
        paragraphRun.setBold(true);
        paragraphRun.setText("Приложение:");

        paragraph = doc.createParagraph();
        paragraphRun = paragraph.createRun();
        paragraphRun.setText("___________________________________________________________________________" +
                "\n___________________________________________________________________________" +
                "\n___________________________________________________________________________" +
                "\n___________________________________________________________________________\n");

        paragraph = doc.createParagraph();
        paragraphRun = paragraph.createRun();
        paragraphRun.setBold(true);
        paragraphRun.setText("Примечание: ");

        paragraph = doc.createParagraph();
        paragraphRun = paragraph.createRun();
        paragraphRun.setText("___________________________________________________________________________" +
                "\n___________________________________________________________________________" +
                "\n___________________________________________________________________________" +
                "\n___________________________________________________________________________\n");
    }

    /**
     * Wraps fileToExport in a download resource with the .docx MIME type and opens it on the UI's
     * page with a null window name. Returns false only when building the resource throws
     * FileNotFoundException.
     */
    public boolean sendConvertedFileToUser(UI app, File fileToExport, String exportFileName) {
        try {
            final TemporaryFileDownloadResource resource = new TemporaryFileDownloadResource(app, exportFileName,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", fileToExport);

            app.getPage().open(resource, null, false);
            return true;
        } catch (FileNotFoundException ex) {
            return false;
        }
    }

    public void generateDocForAllUsers() {
        // Template is read from the classpath root; its content stays first, and everything below
        // is appended after it.
        InputStream resourceAsStream = this.getClass().getResourceAsStream("/template.docx");
        // Relative name, resolved against the JVM working directory; nothing is written here, only
        // by saveDocument.
        file = new File("users.docx");

        try {
            doc = new XWPFDocument(resourceAsStream);
            // Closed right after parsing, because the XWPFDocument constructor has already read
            // the whole stream.
            resourceAsStream.close();

            XWPFParagraph paragraph = doc.createParagraph();
            paragraph.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun paragraphRun = paragraph.createRun();
            paragraphRun.setBold(true);
            paragraphRun.setText("Валидация пользователей и ролей ");

            XWPFParagraph accreditabilityParagraph = doc.createParagraph();
            XWPFRun run = accreditabilityParagraph.createRun();
            run.setBold(true);
            paragraphRun.setItalic(true);
            run.setText("Критерий приемлимости: ");
            accreditabilityParagraph.createRun().setText("В системе должны быть следующие пользователи с соответствующими " +
                    "ролями ролями");
            // One row and eight columns, matching the eight header strings; each user row added
            // later copies this column count.
            XWPFTable criteriaTable = doc.createTable(1, 8);
            final String[] header = new String[]{"Логин", "Имя", "Фамилия", "Отчество",
                    "эл.почта", "Роль", "Дополнительная роль", "Подчиненные"};
            XWPFTableRow row = criteriaTable.getRow(0);
            fillRow(header, row);


            // One row per master user. The role goes through + "" so a null role prints as "null".
            // Sub-roles and controllable users are joined with ", ", and an empty list gives an
            // empty cell.
            for (MasterUser masterUser : DefaultService.getMasterUserManagementService().getMasterUsers()) {
                final String[] line = new String[]{
                        masterUser.getNickName(),
                        masterUser.getFirstName(),
                        masterUser.getSurname(),
                        masterUser.getSecondName(),
                        masterUser.getEmail(),
                        masterUser.getRole() + "",
                        masterUser.getUserSubRolesList().stream().map(role -> role.toString()).collect(Collectors.joining(", ")),
                        masterUser.getControllableUsers().stream().map(fieldUser -> fieldUser.getName()).collect(Collectors.joining(", ")),
                };
                fillRow(line, criteriaTable.createRow());
            }

            XWPFParagraph reuslt = doc.createParagraph();
            reuslt.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun run1 = reuslt.createRun();
            run1.setBold(true);
            run1.setText("Результаты".toUpperCase());
            XWPFTable resultTable = doc.createTable(1, 3);
            fillRow(new String[]{
                    "Критерии приемлемости",
                    "Результат",
                    "соответствие критерию приемлемости"
            }, resultTable.getRow(0));
            // The user list is fetched a second time, so this table lines up with the criteria
            // table only if both calls return the same users in the same order.
            for (MasterUser masterUser : DefaultService.getMasterUserManagementService().getMasterUsers()) {
                // The result column is left empty, and the compliance column holds both answer
                // options as plain text.
                fillRow(new String[]{
                                String.format("Проверка пользователя %s", masterUser.getNickName()),
                                "",
                                "ДА - НЕТ"
                        },
                        resultTable.createRow());
            }
            addCompletenessBlock(doc, new HashMap<>());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs even after an IOException, so every table created up to that point still gets
            // its width set.
            for (XWPFTable xwpfTable : doc.getTables()) {
                XDivisionBlockGenerator.setTableWidth(xwpfTable, doc);
            }
        }

    }
}
