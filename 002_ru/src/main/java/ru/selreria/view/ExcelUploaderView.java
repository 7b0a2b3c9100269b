package ru.selreria.view;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.v3.MainView;

/**
 * Import of specifications from an .xlsx sheet (view "xlsx_converter"). The first row is a header; each
 * further row is one reference value: specification name, specification number, version, block name,
 * parameter name, low action level, low warning level, high warning level, high action level, text value.
 * Rows of the same specification and version make one new version with one block reference per block.
 */
@SpringView(name = ExcelUploaderView.NAME)
public class ExcelUploaderView extends VerticalLayout implements View {
    public static final String NAME = "xlsx_converter";
    private static final Logger logger = LoggerFactory.getLogger(ExcelUploaderView.class);

    private final TextArea report = new TextArea("Результат импорта");
    private ByteArrayOutputStream uploaded;

    public ExcelUploaderView() {
        setMargin(true);
        setSpacing(true);
        Label hint = new Label("Загрузите файл .xlsx. Колонки: спецификация; номер; версия; блок; параметр; "
                + "нижний уровень действия; нижний уровень предупреждения; верхний уровень предупреждения; "
                + "верхний уровень действия; текстовое значение. Первая строка - заголовок.");
        hint.setWidth("100%");
        Upload upload = new Upload();
        upload.setButtonCaption("Загрузить спецификации");
        upload.setImmediate(true);
        upload.setReceiver((Upload.Receiver & Serializable) (fileName, mimeType) -> {
            uploaded = new ByteArrayOutputStream();
            return uploaded;
        });
        upload.addSucceededListener((Upload.SucceededListener & Serializable) event -> importFile(event.getFilename()));
        upload.addFailedListener((Upload.FailedListener & Serializable) event ->
                Notification.show("Ошибка загрузки файла", Notification.Type.ERROR_MESSAGE));
        Button back = new Button("Назад", (Button.ClickListener & Serializable) clickEvent ->
                getUI().getNavigator().navigateTo(MainView.NAME));
        report.setWidth("100%");
        report.setRows(15);
        report.setReadOnly(true);
        addComponents(back, hint, upload, report);
    }

    private void importFile(String fileName) {
        List<String> messages = new ArrayList<>();
        try (InputStream inputStream = new ByteArrayInputStream(uploaded.toByteArray());
             Workbook workbook = WorkbookFactory.create(inputStream)) {
            importSheet(workbook.getSheetAt(0), messages);
        } catch (Exception e) {
            logger.error("Specification import failed for {}", fileName, e);
            messages.add("Ошибка чтения файла " + fileName + ": " + e.getMessage());
        }
        report.setReadOnly(false);
        report.setValue(String.join("\n", messages));
        report.setReadOnly(true);
    }

    private void importSheet(Sheet sheet, List<String> messages) {
        DivisionManagementService service = DefaultService.getDivisionManagementService();
        MasterUser masterUser = MainView.getMasterUser(getSession());
        DataFormatter formatter = new DataFormatter();
        // the blocks of the hierarchy (their history copies, of the same name, are in no group)
        List<Division> divisions = DefaultService.getDivisionGroupManagementService().findAll().stream()
                .flatMap(group -> group.getDivisions().stream()).collect(Collectors.toList());
        Map<String, SpecificationVersion> versions = new LinkedHashMap<>();
        Map<String, DivisionReferences> references = new LinkedHashMap<>();
        int imported = 0;
        for (Row row : sheet) {
            if (row.getRowNum() == 0) {
                continue;
            }
            String[] cells = new String[10];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i)).trim();
            }
            if (cells[0].isEmpty()) {
                continue;
            }
            int rowNumber = row.getRowNum() + 1;
            Division division = divisions.stream().filter(d -> !d.getStashed() && cells[3].equals(d.getName())).findFirst().orElse(null);
            if (division == null) {
                messages.add("Строка " + rowNumber + ": блок \"" + cells[3] + "\" не найден");
                continue;
            }
            Point point = division.getPoints().stream().filter(p -> !p.getStashed() && cells[4].equals(p.getName())).findFirst().orElse(null);
            if (point == null) {
                messages.add("Строка " + rowNumber + ": параметр \"" + cells[4] + "\" не найден в блоке \"" + cells[3] + "\"");
                continue;
            }
            Double loLevel;
            Double loWarnLevel;
            Double hiWarnLevel;
            Double hiLevel;
            try {
                loLevel = number(cells[5]);
                loWarnLevel = number(cells[6]);
                hiWarnLevel = number(cells[7]);
                hiLevel = number(cells[8]);
            } catch (NumberFormatException e) {
                messages.add("Строка " + rowNumber + ": неверное число");
                continue;
            }

            String versionKey = cells[0] + "\u0000" + cells[2];
            SpecificationVersion version = versions.get(versionKey);
            if (version == null) {
                version = createVersion(service, cells[0], cells[1], cells[2], masterUser, messages);
                versions.put(versionKey, version);
            }
            String referenceKey = versionKey + "\u0000" + division.getId();
            DivisionReferences divisionReferences = references.get(referenceKey);
            if (divisionReferences == null) {
                divisionReferences = new DivisionReferences();
                divisionReferences.setDivision(division);
                divisionReferences.setPseudoname(division.getName());
                divisionReferences.setOrderInSpecification(version.getDivisionReferences().size());
                references.put(referenceKey, divisionReferences);
                version.getDivisionReferences().add(divisionReferences);
            }
            ReferenceValue referenceValue = new ReferenceValue();
            referenceValue.setDivision(division);
            referenceValue.setPoint(point);
            referenceValue.setPseudoname(point.getName());
            referenceValue.setLoLevel(loLevel);
            referenceValue.setLoWarnLevel(loWarnLevel);
            referenceValue.setHiWarnLevel(hiWarnLevel);
            referenceValue.setHiLevel(hiLevel);
            referenceValue.setOldTypeParameterValue(cells[9].isEmpty() ? null : cells[9]);
            service.save(referenceValue);
            divisionReferences.getReferenceValue().add(referenceValue);
            imported++;
        }
        for (DivisionReferences divisionReferences : references.values()) {
            service.save(divisionReferences);
        }
        for (SpecificationVersion version : versions.values()) {
            service.save(version);
            Specification specification = version.getSpecification();
            specification.setCurrentSpecification(version);
            service.save(specification);
            if (masterUser != null) {
                DefaultService.getAuditTrailService().createNewVersionOfSpecification(specification, version, masterUser.toString());
            }
        }
        messages.add(0, "Импортировано значений: " + imported + ", версий спецификаций: " + versions.size());
    }

    private SpecificationVersion createVersion(DivisionManagementService service, String name, String number, String versionNumber,
                                               MasterUser masterUser, List<String> messages) {
        Specification specification = service.findSpecificationsByDelete(false).stream()
                .filter(existing -> Objects.equals(existing.getNameOfSpecification(), name))
                .findFirst().orElse(null);
        if (specification == null) {
            specification = new Specification();
            specification.setNameOfSpecification(name);
            specification.setSpecificationNumber(number);
            service.save(specification);
            if (masterUser != null) {
                DefaultService.getAuditTrailService().createSpecification(specification, masterUser.toString());
            }
            messages.add("Создана спецификация \"" + name + "\"");
        }
        SpecificationVersion version = new SpecificationVersion();
        version.setSpecification(specification);
        version.setVersionNumber(versionNumber.isEmpty() ? String.valueOf(specification.getListOfSpecifications().size() + 1) : versionNumber);
        version.setCreator(masterUser);
        version.setChanges("Импорт из xlsx");
        service.save(version);
        specification.getListOfSpecifications().add(version);
        return version;
    }

    private static Double number(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return Double.valueOf(text.replace(',', '.').replace(" ", ""));
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        report.setReadOnly(false);
        report.clear();
        report.setReadOnly(true);
    }
}
