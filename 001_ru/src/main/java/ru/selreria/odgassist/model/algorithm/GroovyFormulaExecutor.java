/*
 * Turns a point formula into a Groovy script and runs it against one process and, optionally, one
 * task. Each call to calculate, calculateString or prepareMap scans the formula again. findPoint
 * resolves names, findResult picks the newest uncorrected result from the task before the process,
 * and resultValue or cellValue converts it, with cellValue opening the spreadsheet file each time.
 * evaluate swaps each reference for a variable bound to its value. The only mutable state is the
 * point set through setPointResultGoing, which must be called first for point to be non-null in
 * the script.
 */
package ru.selreria.odgassist.model.algorithm;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Вычисляет формулу параметра на Groovy. Ссылка {@code <{id}>} подставляет результат параметра с
 * этим id в процессе, ссылка {@code <{id.pageNrowNcolN}>} - значение ячейки таблицы, сохранённой
 * в результате параметра (лист, строка и столбец считаются с единицы). В скрипте доступны также
 * переменные point (вычисляемый параметр), division, process и task.
 */
public class GroovyFormulaExecutor {

    /**
     * Example: in <{12}> group 1 is 12 and group 2 is null; in <{12.page1row2col3}> group 2 is
     * page1row2col3. A label holds only letters, digits and underscores.
     */
    private static final Pattern REFERENCE = Pattern.compile("<\\{(\\d+)(?:\\.([A-Za-z0-9_]+))?\\}>");

    /**
     * Matched against the whole label; page1row2col3 gives sheet index 0, row index 1 and column
     * index 2 once each one-based number is lowered by one.
     */
    private static final Pattern CELL_LABEL = Pattern.compile("page(\\d+)row(\\d+)col(\\d+)");

    private final String formula;
    private final Division division;
    private final ProcessInstance processInstance;
    private final DivisionTask divisionTask;
    private Point pointResultGoing;

    public GroovyFormulaExecutor(String formula, Division division, ProcessInstance processInstance) {
        this(formula, division, processInstance, null);
    }

    public GroovyFormulaExecutor(String formula, Division division, ProcessInstance processInstance, DivisionTask divisionTask) {
        // A null formula becomes empty so the matchers never see null; an empty formula evaluates
        // to null.
        this.formula = formula == null ? "" : formula;
        this.division = division;
        this.processInstance = processInstance;
        this.divisionTask = divisionTask;
    }

    /**
     * The point whose value the formula computes; the script sees it as point.
     */
    public void setPointResultGoing(Point pointResultGoing) {
        this.pointResultGoing = pointResultGoing;
    }

    /**
     * The formula value as a number; null when the formula gives nothing.
     */
    public Double calculate() {
        Object value = evaluate();
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1d : 0d;
        }
        // Anything else goes through its text, with a comma taken as the decimal point: "3,5"
        // gives 3.5, and text that is not a number throws NumberFormatException.
        return Double.valueOf(value.toString().trim().replace(',', '.'));
    }

    /**
     * The formula value as text; empty when the formula gives nothing.
     */
    public String calculateString() {
        Object value = evaluate();
        return value == null ? "" : value.toString();
    }

    /**
     * The formula with every reference shown by the referenced point's name.
     */
    public String prepareWithNames() {
        Matcher matcher = REFERENCE.matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Point point = findPoint(Long.valueOf(matcher.group(1)));
            // An id with no point found keeps the number itself as the shown name.
            String name = point != null ? point.getName() : matcher.group(1);
            String label = matcher.group(2) != null ? "." + matcher.group(2) : "";
            // quoteReplacement keeps a $ or \ in a point name from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement("<{" + name + label + "}>"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * One line "name = value" per reference of the formula, with the values found in the process.
     */
    public String prepareMap() {
        StringBuilder result = new StringBuilder();
        // Unlike evaluate, this collects values without failing, so a reference with no result is
        // listed with null.
        for (Map.Entry<String, Object> entry : referenceValues(false).entrySet()) {
            result.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        return result.toString();
    }

    private Object evaluate() {
        // Collects all values first, so a reference with no result throws IllegalStateException
        // before the script is built.
        Map<String, Object> values = referenceValues(true);
        Binding binding = new Binding();
        binding.setVariable("point", pointResultGoing);
        binding.setVariable("division", division);
        binding.setVariable("process", processInstance);
        binding.setVariable("task", divisionTask);
        Matcher matcher = REFERENCE.matcher(formula);
        StringBuffer script = new StringBuffer();
        while (matcher.find()) {
            // Example: <{12}> becomes variable p12 and <{12.page1row2col3}> becomes
            // p12_page1row2col3, so the script reads them as ordinary Groovy names.
            String variable = variableName(matcher.group(1), matcher.group(2));
            binding.setVariable(variable, values.get(variable));
            // Variable names hold only letters, digits and underscores, so they need no quoting in
            // appendReplacement.
            matcher.appendReplacement(script, variable);
        }
        matcher.appendTail(script);
        // A formula of only whitespace gives null instead of running an empty script.
        if (script.toString().trim().isEmpty()) {
            return null;
        }
        // Returns the value of the script's last expression; compile and runtime errors propagate
        // to the caller.
        return new GroovyShell(binding).evaluate(script.toString());
    }

    /**
     * Values of the references, keyed by script variable (forScript) or by the shown name.
     */
    private Map<String, Object> referenceValues(boolean forScript) {
        Map<String, Object> values = new LinkedHashMap<>();
        Matcher matcher = REFERENCE.matcher(formula);
        while (matcher.find()) {
            Long pointId = Long.valueOf(matcher.group(1));
            String label = matcher.group(2);
            Point point = findPoint(pointId);
            String name = (point != null ? point.getName() : String.valueOf(pointId)) + (label != null ? "." + label : "");
            // Script mode keys by variable name and display mode by shown name, so in display mode
            // two references that show the same name keep only the first value.
            String key = forScript ? variableName(matcher.group(1), label) : name;
            // A reference repeated in the formula is resolved once, so a spreadsheet cell is read
            // once per distinct key.
            if (values.containsKey(key)) {
                continue;
            }
            DesktopSweepPointV2 result = findResult(pointId);
            if (result == null) {
                if (forScript) {
                    // Only script mode throws; prepareMap still lists the reference, with a null
                    // value.
                    throw new IllegalStateException("Нет результата параметра " + name);
                }
                values.put(key, null);
            } else {
                // The label is parsed as a cell address only here, after a result was found.
                values.put(key, label != null ? cellValue(result, label, name) : resultValue(result));
            }
        }
        return values;
    }

    private static String variableName(String pointId, String label) {
        return "p" + pointId + (label != null ? "_" + label : "");
    }

    private Point findPoint(Long pointId) {
        // Division points are searched by id first; the point service is asked only when none
        // matches.
        if (division != null && division.getPoints() != null) {
            for (Point point : division.getPoints()) {
                if (pointId.equals(point.getId())) {
                    return point;
                }
            }
        }
        return DefaultService.getPointManagementService().getPointById(pointId);
    }

    /**
     * The latest uncorrected result of the point, first in the task, then in the whole process.
     */
    private DesktopSweepPointV2 findResult(Long pointId) {
        List<DesktopSweepPointV2> candidates = new ArrayList<>();
        if (divisionTask != null && divisionTask.getTaskResults() != null) {
            candidates.addAll(divisionTask.getTaskResults());
        }
        DesktopSweepPointV2 inTask = latest(candidates, pointId);
        // The process is searched only when the task has no matching result, so a task's value
        // takes priority over any result elsewhere in the process.
        if (inTask != null || processInstance == null || processInstance.getPoints() == null) {
            return inTask;
        }
        return latest(processInstance.getPoints(), pointId);
    }

    private static DesktopSweepPointV2 latest(List<DesktopSweepPointV2> results, Long pointId) {
        // Corrected results are skipped, so a point whose every result is corrected counts as
        // having none; nullsFirst ranks a result without fixDate below any dated one, so of two
        // dated results and one undated, the later dated one wins.
        return results.stream()
                .filter(result -> result.getParentPoint() != null && pointId.equals(result.getParentPoint().getId()))
                .filter(result -> !result.getCorrected())
                .max(Comparator.comparing(DesktopSweepPointV2::getFixDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    private static Object resultValue(DesktopSweepPointV2 result) {
        Point point = result.getParentPoint();
        if (point.getPointType() != null) {
            // Numeric, flag, date and list types return the matching typed value; every other
            // type, and a null type, falls through to the text below.
            switch (point.getPointType()) {
                case FLOAT:
                case DAYS_FROM_CURRENT_DATE:
                    return result.getDoubleValue();
                case FLAG:
                    return result.getFlagValue();
                case DATE:
                case DATE_ONLY:
                case TIME_ONLY:
                    return result.getDateValue();
                case SINGLE_SELECTION:
                case MULTIPLE_SELECTION:
                case AGREEMENT:
                    return selectionValue(result);
                default:
                    break;
            }
        }
        String representation = result.getStringValueRepresentation();
        // Blank text is passed over for the free-text answer, which may itself be null.
        if (representation != null && !representation.trim().isEmpty()) {
            return representation;
        }
        return result.getSelectedFreeParameter();
    }

    /**
     * The sum of the defined values of the chosen options when they all have one, else their names.
     */
    private static Object selectionValue(DesktopSweepPointV2 result) {
        Set<ParameterStringParameters> selected = result.getSelectedParameters();
        // Example: options weighted 2.0 and 3.5 give 5.5; if one has no weight, the result is
        // their names joined, such as A, B. An empty selection takes the names branch and yields
        // only the free text or an empty string.
        if (!selected.isEmpty() && selected.stream().allMatch(parameter -> parameter.getDefinedValue() != null)) {
            return selected.stream().mapToDouble(ParameterStringParameters::getDefinedValue).sum();
        }
        StringBuilder names = new StringBuilder();
        for (ParameterStringParameters parameter : selected) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(parameter.getName());
        }
        // The free-text answer, if any, is appended after the option names.
        String free = result.getSelectedFreeParameter();
        if (free != null && !free.isEmpty()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(free);
        }
        return names.toString();
    }

    private static Object cellValue(DesktopSweepPointV2 result, String label, String name) {
        Matcher matcher = CELL_LABEL.matcher(label);
        if (!matcher.matches()) {
            // Thrown before the file is opened, so it is not wrapped like the read errors below.
            throw new IllegalArgumentException("Неверная ссылка на ячейку " + name);
        }
        int sheetIndex = Integer.parseInt(matcher.group(1)) - 1;
        int rowIndex = Integer.parseInt(matcher.group(2)) - 1;
        int columnIndex = Integer.parseInt(matcher.group(3)) - 1;
        if (result.getSpreadSheetPath() == null) {
            throw new IllegalStateException("Нет таблицы в результате параметра " + name);
        }
        // Opens the file read-only with no password on every call; try-with-resources closes it
        // even when reading fails.
        try (Workbook workbook = WorkbookFactory.create(new File(result.getSpreadSheetPath()), null, true)) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            Row row = sheet.getRow(rowIndex);
            // A missing row or cell gives null rather than an error, while a sheet index past the
            // last sheet throws and is wrapped below.
            Cell cell = row == null ? null : row.getCell(columnIndex);
            if (cell == null) {
                return null;
            }
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            // Formula cells are evaluated, so the script gets the computed value rather than the
            // formula text.
            CellValue value = evaluator.evaluate(cell);
            if (value == null) {
                return null;
            }
            switch (value.getCellTypeEnum()) {
                case NUMERIC:
                    return value.getNumberValue();
                case BOOLEAN:
                    return value.getBooleanValue();
                case STRING:
                    return value.getStringValue();
                // Error and other cell types give null.
                default:
                    return null;
            }
        } catch (Exception e) {
            // Wraps any read failure, such as a missing file, and keeps it as the cause.
            throw new IllegalStateException("Не удалось прочитать ячейку " + name + ": " + e.getMessage(), e);
        }
    }
}
