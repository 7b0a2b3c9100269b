/*
 * Builds a Word report for one process instance. It first runs SpecificationChecker over a fresh
 * CheckResult, then walks the result's specifications, their blocks and their points: a heading
 * for each specification, a caption and a table for each block, and a row for each point. Every
 * point's accepted flag is folded into one conclusion, written as the last heading. All content
 * goes into the XWPFDocument passed in, through XDivisionBlockGenerator helpers.
 */
package ru.od.report;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.controller.CheckResult;
import ru.selreria.odgassist.controller.DivisionResult;
import ru.selreria.odgassist.controller.SpecificationChecker;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.util_domains.PointResultView;

/**
 * The report of a process instance against its specifications: per applying specification and block, a
 * table of the parameters with the required value, the value found and whether it conforms, and a
 * conclusion for the whole process.
 */
public class SpecificationReport {

    private final ProcessInstance processInstance;
    private final XWPFDocument document;

    public SpecificationReport(ProcessInstance processInstance, XWPFDocument document) {
        this.processInstance = processInstance;
        this.document = document;
    }

    public void createData() {
        // check() fills this object, which is read afterwards, so it must be created first and
        // shared with the checker; the empty map is its starting state.
        CheckResult checkResult = new CheckResult(processInstance, new HashMap<>());
        SpecificationChecker checker = new SpecificationChecker(processInstance, DefaultService.getDivisionManagementService(), checkResult);
        checker.check();

        // A process without a template gets an empty name, and a null batch number is left out of
        // the heading; for example, template "X" with batch 5 gives a heading ending in "X 5".
        String processName = processInstance.getTemplate() == null ? "" : processInstance.getTemplate().getName();
        XDivisionBlockGenerator.addHeading(document, "Отчет по спецификации: " + processName
                + (processInstance.getBatchNumber() == null ? "" : " " + processInstance.getBatchNumber()));

        // Starts true, so a report with no specifications, blocks or points concludes that the
        // process conforms.
        boolean allAccepted = true;
        // Only a note is written here; the loop below then runs zero times, and the conclusion is
        // still added.
        if (checkResult.getPerSpecificationResult().isEmpty()) {
            XDivisionBlockGenerator.addText(document, "Для процесса нет действующих спецификаций");
        }
        for (Map.Entry<Specification, CheckResult.SpecificationResult> specificationEntry : checkResult.getPerSpecificationResult().entrySet()) {
            Specification specification = specificationEntry.getKey();
            String specificationName = specification.getNameOfSpecification() == null ? "" : specification.getNameOfSpecification();
            // Puts the number in front when present; for example, number "12" and name "A" give
            // "12 A", and with no name the trim removes the trailing space.
            if (specification.getSpecificationNumber() != null) {
                specificationName = specification.getSpecificationNumber() + " " + specificationName;
            }
            XDivisionBlockGenerator.addHeading(document, specificationName.trim());
            for (Map.Entry<DivisionReferences, DivisionResult> divisionEntry : specificationEntry.getValue().getPerDivisionResult().entrySet()) {
                DivisionReferences references = divisionEntry.getKey();
                // A block without a division gets an empty caption line instead of failing.
                XDivisionBlockGenerator.addText(document, references.getDivision() == null ? "" : references.getDivision().getName());
                XWPFTable table = XDivisionBlockGenerator.createTable(document,
                        new String[]{"Параметр", "Требование", "Результат", "Соответствие"});
                for (Map.Entry<Point, DivisionResult.PointResult> pointEntry : divisionEntry.getValue().getPerPointResult().entrySet()) {
                    DivisionResult.PointResult pointResult = pointEntry.getValue();
                    // Once false, the flag stays false, because &= never sets it back to true; a
                    // single failing point therefore makes the whole conclusion non-conforming.
                    allAccepted &= pointResult.getAccepted();
                    // Columns follow the header order: point name, required value, measured value
                    // formatted by PointResultView, and the conformance verdict.
                    XDivisionBlockGenerator.addRow(table,
                            pointEntry.getKey().getName(),
                            requirement(pointResult.getReferenceValue()),
                            new PointResultView(pointResult.getValue()).getValue(),
                            pointResult.getAccepted() ? "соответствует" : "не соответствует");
                }
                // The width is set once for each table, after all of its rows.
                XDivisionBlockGenerator.setTableWidth(table, document);
            }
        }
        XDivisionBlockGenerator.addHeading(document, allAccepted ? "Заключение: соответствует" : "Заключение: не соответствует");
    }

    /**
     * Picks the first form that applies, in this order: an exact value, a range when both limits
     * exist, a lower limit alone ("не менее"), an upper limit alone ("не более"), then the
     * free-text description, otherwise empty; for example, lo 2 and hi 5 give "2 - 5".
     */
    private static String requirement(ReferenceValue referenceValue) {
        if (referenceValue.getParameterValue() != null) {
            return referenceValue.getParameterValue().toString();
        }
        if (referenceValue.getLoLevel() != null && referenceValue.getHiLevel() != null) {
            return referenceValue.getLoLevel() + " - " + referenceValue.getHiLevel();
        }
        if (referenceValue.getLoLevel() != null) {
            return "не менее " + referenceValue.getLoLevel();
        }
        if (referenceValue.getHiLevel() != null) {
            return "не более " + referenceValue.getHiLevel();
        }
        return referenceValue.getReferenceDescription() == null ? "" : referenceValue.getReferenceDescription();
    }
}
