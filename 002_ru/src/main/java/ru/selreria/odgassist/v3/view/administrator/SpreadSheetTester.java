/*
 * Admin panel for attaching an uploaded .xlsx workbook to a point and for turning selected cells
 * into derived points. An Upload writes the file to /tmp through receiveUpload, and
 * uploadSuccessed then loads it into the Spreadsheet. "Установить" (clickOnAddUp) copies that file
 * to the server directory and marks the point as SPREAD_SHEET. It then runs
 * SpreadsheetLabeledPointsController and may open SpreadSheetLabelsWindow. "В параметр..." adds a
 * workbook name for the selected cell, saves a timestamped copy and creates a FLOAT point that
 * references it. The handlers share the target pointToSave (set from outside or taken from the
 * selector), the uploaded filename and the canSave flag.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.google.common.io.Files;
import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.formula.eval.FunctionEval;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.controller.FormulaPointWrapper;
import ru.selreria.odgassist.controller.SpreadsheetLabeledPointsController;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class SpreadSheetTester extends VerticalLayout implements Upload.Receiver {

    private static final Logger logger = LoggerFactory.getLogger(SpreadSheetTester.class);
    private final Spreadsheet spreadsheet = new Spreadsheet();
    private final HorizontalLayout horizontalLayout = new HorizontalLayout();
    /**
     * Lets the user pick the target point when none was set through setPointToSave.
     */
    private GroupedPointSelectorLine groupedPointSelectorLine;
    private final Button setUp = new Button("Установить");
    private final Button saveBtn = new Button("Сохранить");
    /**
     * False after a cell edit, an upload or an attach step; true again after the save button or a
     * successful parameter add.
     */
    private boolean canSave = true;
    /**
     * Path of the last uploaded temporary file, set by receiveUpload before the success event
     * fires.
     */
    private String filename;
    private Point pointToSave;
    private Button cellTypeButton = new Button("Сгенерировать");
    private TextField cellTypeTextField = new TextField();
    private HorizontalLayout cellPositionHorizontalLayout = new HorizontalLayout();

    public SpreadSheetTester() {
        Upload upload = new Upload("Загрузка", this);
        upload.setButtonCaption("Загрузить");
        CssLayout layout = new CssLayout(cellPositionHorizontalLayout, upload, setUp, saveBtn);
        cellPositionHorizontalLayout.addComponents(cellTypeTextField, cellTypeButton);
        cellPositionHorizontalLayout.setSpacing(true);
        cellPositionHorizontalLayout.setVisible(true);
        cellTypeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> generateCellType());
        addComponents(layout, horizontalLayout, spreadsheet);
        spreadsheet.setSizeFull();
        setExpandRatio(spreadsheet, 1);

        upload.addSucceededListener((Upload.SucceededListener & Serializable) succeededEvent -> uploadSuccessed(succeededEvent));

        upload.addFailedListener((Upload.FailedListener & Serializable) failedEvent -> failedEvent());

        initLayout();
        canSave = true;
        // Any cell edit marks the workbook as changed.
        spreadsheet.addCellValueChangeListener((Spreadsheet.CellValueChangeListener & Serializable) cellValueChangeEvent -> {
            canSave = false;
        });
        saveBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (pointToSave != null) {
                // With unsaved changes the attach step runs first, so the point gets a stored file
                // path from the uploaded file.
                if (!canSave) {
                    clickOnAddUp();
                }
                if (pointToSave.getSpreadSheetPath() == null) {
                    Notification.show("Не установлен файл");
                    return;
                }

                File file = new File(pointToSave.getSpreadSheetPath());
                Date date = new Date();
                // A new name is built from the old file's directory plus the current milliseconds
                // and the old file name, e.g. dir/report.xlsx at time 1234 becomes
                // dir/1234report.xlsx.
                String name = file.getParentFile().getAbsolutePath() + "/" + date.getTime() + file.getName();
                // Writes the workbook as currently shown, edits included, and the point is then
                // switched to the new copy.
                saveFile(spreadsheet.getWorkbook(), name);
                pointToSave.setSpreadSheetPath(name);
                DefaultService.getPointManagementService().savePoint(pointToSave);
                canSave = true;
                Notification.show("Сохранено");
            }
        });
    }

    private void failedEvent() {
        Notification.show("Предварительно загрузите файл");
    }

    /**
     * Fills the text field with an identifier for the selected cell. Any exception, such as having
     * no cell selected, is swallowed, which leaves the field cleared or unchanged.
     */
    private void generateCellType() {
        try {
            CellReference reference = spreadsheet.getSelectedCellReference();
            cellTypeTextField.clear();
            String value = getType(spreadsheet.getActiveSheetIndex(), reference.getRow(), reference.getCol());
            cellTypeTextField.setValue(value);
        } catch (Exception e) {
        }
    }

    private String getType(int page, int row, int col) {
        // Turns zero-based indexes into one-based ones, e.g. sheet 0, row 2, col 1 gives
        // "page1row3col2".
        return String.format("page%srow%scol%s", page + 1, row + 1, col + 1);
    }

    @Override
    public void attach() {
        super.attach();
        // On attach, reopens the workbook already stored for the point; if it cannot be read, only
        // an error notification is shown.
        if (this.pointToSave != null && pointToSave.getSpreadSheetPath() != null) {
            try {
                spreadsheet.setWorkbook(new XSSFWorkbook(pointToSave.getSpreadSheetPath()));
            } catch (IOException e) {
                Notification.show("Невозможно открыть уже установленный документ ", Notification.Type.ERROR_MESSAGE);
            }
        }
    }

    public boolean isCanSave() {
        return canSave;
    }

    public void setPointToSave(Point pointToSave) {
        this.pointToSave = pointToSave;
        // The target is fixed from outside, so the selector is hidden. This relies on initLayout
        // having created it in the constructor.
        groupedPointSelectorLine.setVisible(false);
    }

    private void initLayout() {
        groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.POINT);
        Button toParamter = new Button("В параметр...");
        horizontalLayout.addComponents(groupedPointSelectorLine, new Label("В отчете выводятся только страницы начинающиеся с report "), toParamter);
        setUp.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAddUp());
        toParamter.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAddParametr());
    }

    /**
     * Asks for a parameter name in a modal window. On confirm the target is pointToSave, or else
     * the selector's point, which then becomes pointToSave for later actions.
     */
    private void clickOnAddParametr() {
        Button agree = new Button("Подтвердить");
        agree.setWidth("100%");
        TextField parameterName = new TextField("Введите имя параметра");
        VerticalLayout content = new VerticalLayout(parameterName, agree);
        content.setMargin(true);
        content.setSpacing(true);
        Window pNameWindow = new Window("Имя параметра", new Panel(content));
        getUI().addWindow(pNameWindow);
        agree.addClickListener((Button.ClickListener & Serializable) c -> {
            if (pointToSave != null) {
                addParameterProcess(parameterName.getValue());
            } else if (groupedPointSelectorLine.getPoint() != null) {
                pointToSave = groupedPointSelectorLine.getPoint();
                addParameterProcess(parameterName.getValue());
            } else {
                Notification.show("Нет параметра");
            }
        });
        // A second listener closes the window after every confirm, whatever the outcome.
        agree.addClickListener((Button.ClickListener & Serializable) c -> pNameWindow.close());
        pNameWindow.setModal(true);
    }

    /**
     * Builds a workbook name for the selected cell and a new point whose formula refers to that
     * name.
     */
    private void addParameterProcess(String value) {
        if (pointToSave.getSpreadSheetPath() == null) {
            Notification.show("Невозможно назначить ячейку! Не установлен файл!");
            return;
        }
        if (value == null || value.isEmpty()) {
            value = "Без имени";
        }
        // The untouched text becomes the point's display name, while value is rewritten to serve
        // as the workbook name.
        String nameToPoint = value;
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(value);
        // Digits are replaced through validName, then spaces and dots become underscores. For
        // example, "Cost 2.5" becomes "Cost II_.V_" and then "Cost_II__V_".
        if (m.find()) {
            value = validName(value);
        }
        value = value.replaceAll(" ", "_");
        value = value.replaceAll("\\.", "_");
        final Workbook workbook = spreadsheet.getWorkbook();
        CellReference reference = spreadsheet.getSelectedCellReference();
        // When no workbook is loaded, nothing is created and no message is shown.
        if (workbook != null) {
            if (reference == null) {
                Notification.show("Выберите ячейку в таблице");
                return;
            }
            final Sheet sheet = spreadsheet.getActiveSheet();
            final String referenceName = createReference(value, workbook, reference, sheet);
            File file = new File(pointToSave.getSpreadSheetPath());
            Date date = new Date();
            String name = file.getParentFile().getAbsolutePath() + "/" + date.getTime() + file.getName();
            saveFile(workbook, name);
            pointToSave.setSpreadSheetPath(name);
            Division division = pointToSave.getDivision();
            Point pointNew = new Point();
            pointNew.setName(nameToPoint);
            pointNew.setGroovyFormula(String.format("<{%d.%s}>", pointToSave.getId(), referenceName));
            pointNew.setPointType(PointType.FLOAT);
            // Places the new point two past the highest order in the division, e.g. orders 3 and 7
            // give 9, and an empty division gives 2.
            pointNew.setOrderInDivision(division.getPoints().stream().mapToInt(divisionPoint -> divisionPoint.getOrderInDivision()).max().orElse(0) + 2);
            division.addPoint(pointNew);
            DefaultService.getPointManagementService().savePoint(pointNew);
            DefaultService.getPointManagementService().savePoint(pointToSave);
            DefaultService.getDivisionManagementService().addDivision(division);
            canSave = true;
        }
    }

    /**
     * IOException is printed and rethrown unchecked, so callers stop before updating the point.
     */
    private void saveFile(Workbook workbook, String name) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(name)) {
            workbook.write(fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates a workbook-level name that refers to the given cell on the given sheet, and returns
     * the name unchanged. In the sheet name, apostrophes are doubled inside the quotes, e.g. sheet
     * Plan's and cell B3 give 'Plan''s'!B3.
     */
    public static String createReference(String value, Workbook workbook, CellReference reference, Sheet sheet) {
        reference.formatAsString();
        final Name name = workbook.createName();
        name.setNameName(value);
        final String sheetName = sheet.getSheetName();
        name.setRefersToFormula("'" + sheetName.replace("'", "''") + "'!" + reference.formatAsString());
        return value;
    }

    /**
     * Replaces each digit with a Roman-style token plus underscore, with 0 becoming "O_". It is
     * only called after a digit has been found.
     */
    public static String validName(String name) {
        Map<String, String> map = new HashMap<>();
        map.put("1", "I_");
        map.put("2", "II_");
        map.put("3", "III_");
        map.put("4", "IV_");
        map.put("5", "V_");
        map.put("6", "VI_");
        map.put("7", "VII_");
        map.put("8", "VIII_");
        map.put("9", "IX_");
        map.put("0", "O_");
        // A one-element array lets the lambda update the result.
        String[] s = new String[]{""};

        map.keySet().stream().forEach(key -> {
            if (name.contains(key)) {
                String reg = key;
                String replacement = map.get(key);
                // The first matching digit is replaced in the original name and later digits in
                // the running result. Because no replacement contains a digit, the map's key order
                // does not change the result.
                if (s[0].isEmpty()) {
                    s[0] = name.replaceAll(reg, replacement);
                } else s[0] = s[0].replaceAll(reg, replacement);
            }
        });
        return s[0];
    }

    private void clickOnAddUp() {
        Point point;
        // An explicitly set target point wins over the selector's choice.
        if (pointToSave == null) point = groupedPointSelectorLine.getPoint();
        else point = pointToSave;
        if (point == null) {
            Notification.show("Выберите точку для привязки шаблона");
            return;
        }
        if (filename == null) {
            Notification.show("Не загружен файл");
            return;
        }
        File file = new File(filename);
        if (!file.exists()) {
            Notification.show("Не загружен файл");
            return;
        }
        try {
            // Copies the uploaded file into the server directory under its file name prefixed by
            // the current time in milliseconds, so existing files are not replaced.
            File to = new File("/srv/assist/" + new Date().getTime() + file.getName());
            Files.copy(file, to);
            // The point is switched to spreadsheet type and pointed at the copied file before it
            // is saved.
            point.setPointType(PointType.SPREAD_SHEET);
            point.setSpreadSheetPath(to.getAbsolutePath());
            DefaultService.getPointManagementService().savePoint(point);
            Notification.show("Успешно добавлено", Notification.Type.WARNING_MESSAGE);
            // Scans the attached point for labeled cells. The review window opens only if some
            // were found, and errors while getting the results are printed but leave the attach
            // saved.
            SpreadsheetLabeledPointsController spreadsheetLabeledPointsController = new SpreadsheetLabeledPointsController();
            spreadsheetLabeledPointsController.processPoint(point);
            try {
                final List<FormulaPointWrapper> results = spreadsheetLabeledPointsController.getResult();
                if (!results.isEmpty()) {
                    getUI().addWindow(new SpreadSheetLabelsWindow(point, results));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            Notification.show("Ошибка при загрузке");
            e.printStackTrace();
        }
        // Reached after every copy attempt, whether or not it succeeded.
        canSave = false;

    }

    private void uploadSuccessed(Upload.SucceededEvent succeededEvent) {
        try {
            // The file name comes from receiveUpload; a read error is only printed, and the sheet
            // stays as it was.
            spreadsheet.read(new FileInputStream(filename));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Prints the formula functions the POI evaluator supports, then those it does not, to
        // standard output.
        FunctionEval.getSupportedFunctionNames().forEach(name -> System.out.println(name));
        System.out.println("---------------------------------------------------------------------------");
        FunctionEval.getNotSupportedFunctionNames().forEach(name -> System.out.println(name));
        canSave = false;
    }

    @Override
    public OutputStream receiveUpload(String filename, String contentType) {
        FileOutputStream fileOutputStream = null;
        try {
            // only the bare file name is used so the upload stays inside /tmp
            this.filename = "/tmp/" + new File(filename).getName();
            fileOutputStream = new FileOutputStream(this.filename);
            return fileOutputStream;
        } catch (FileNotFoundException e) {
            Notification.show("Предварительно загрузите файл");
            logger.error("Пользователем не был выбран файл - пункт меню Excel", e);
            return new ByteArrayOutputStream();
        }

    }

    /**
     * Exposed so an enclosing view can reach the save button.
     */
    public Button getSaveBtn() {
        return saveBtn;
    }
}
