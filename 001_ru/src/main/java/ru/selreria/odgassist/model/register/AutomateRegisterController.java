/*
 * Builds the table of an automatic register in memory. rerun loads the template's process
 * instances created in the from..to period through the process management service. It makes one
 * row per instance, keyed by the instance id, with one cell per register element, filled by
 * findValue from the instance and its direct child instances. Headers and values are rebuilt into
 * fresh collections and swapped in at the end, so the getters return either the previous or the
 * new table. Changing the period has no effect until the next rerun.
 */
package ru.selreria.odgassist.model.register;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.util_domains.PointResultView;
import ru.selreria.wordreportgenerator.domain.AnchorType;

/**
 * Автоматический реестр: строка - экземпляр процесса шаблона loadProcessTemplate, начатый в
 * период from..to; колонка - элемент реестра, значение - последний результат его параметра в
 * экземпляре (или в его дочерних экземплярах).
 */
public class AutomateRegisterController implements RegisterControllerInterface {

    private static final long serialVersionUID = 0L;

    private final AutomateRegister register;

    private Date from;

    private Date to;

    private List<String> headers = new ArrayList<>();

    /**
     * Row key is the instance id as a string; a LinkedHashMap keeps the rows in the order the
     * service returned them.
     */
    private Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * The default period is the last month up to now; built at 10:00 on 15 March it runs from
     * 10:00 on 15 February.
     */
    public AutomateRegisterController(AutomateRegister register) {
        this.register = register;
        Calendar calendar = Calendar.getInstance();
        this.to = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        this.from = calendar.getTime();
    }

    /**
     * The automatic register reads process results through the services, so the connection is
     * not used.
     */
    @Override
    public void run(Connection connection, ApplicationContext applicationContext) throws SQLException {
        rerun();
    }

    @Override
    public void rerun() throws SQLException {
        // Fresh collections are filled first and only assigned at the end, so an exception while
        // loading leaves the previous table in place.
        List<String> newHeaders = new ArrayList<>();
        Map<String, List<String>> newValues = new LinkedHashMap<>();
        for (RegisterElement element : register.getElements()) {
            newHeaders.add(element.getCaption());
        }
        if (register.getLoadProcessTemplate() != null) {
            List<ProcessInstance> instances = DefaultService.getProcessManagementService()
                    .getProcessInstanceByProcessTemplateAndCreationDateBetween(register.getLoadProcessTemplate(), from, to);
            for (ProcessInstance instance : instances) {
                List<String> row = new ArrayList<>();
                for (RegisterElement element : register.getElements()) {
                    row.add(findValue(instance, element));
                }
                // Keys are the instance ids, which are distinct for distinct instances, so no row
                // replaces another.
                newValues.put(String.valueOf(instance.getId()), row);
            }
        }
        headers = newHeaders;
        values = newValues;
    }

    /**
     * The value of the column's anchor type in the instance: its batch number or start date, or,
     * from the last result of the column's point (of any point when none is set) in the instance
     * or its child instances, the value, the fix date or the maker.
     */
    private String findValue(ProcessInstance instance, RegisterElement element) {
        // An element with no anchor type is treated as a point-value column.
        AnchorType anchorType = element.getAnchorType() == null ? AnchorType.POINT_VALUE : element.getAnchorType();
        if (anchorType == AnchorType.BATCH_NUMBER) {
            return instance.getBatchNumber();
        }
        if (anchorType == AnchorType.PROCESS_START_DATE) {
            return instance.getStartDate() == null ? null : DefaultService.getDateTimeFormatClass().format(instance.getStartDate());
        }
        // A point-value column needs a point; FIX_DATE and MAKER columns without a point instead
        // take the latest result of any point.
        if (anchorType == AnchorType.POINT_VALUE && element.getPoint() == null) {
            return null;
        }
        // Only the instance's own results and those of its direct children are searched;
        // grandchildren are not included.
        List<DesktopSweepPointV2> results = new ArrayList<>(instance.getPoints());
        for (ProcessInstance child : instance.getChildInstances()) {
            results.addAll(child.getPoints());
        }
        // Picks the result with the latest fix date; null dates sort first, so a dated result
        // always wins over an undated one.
        DesktopSweepPointV2 last = results.stream()
                .filter(result -> element.getPoint() == null || Objects.equals(result.getParentPoint(), element.getPoint()))
                .max(Comparator.comparing(DesktopSweepPointV2::getFixDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
        if (last == null) {
            return null;
        }
        if (anchorType == AnchorType.FIX_DATE) {
            return last.getFixDate() == null ? null : DefaultService.getDateTimeFormatClass().format(last.getFixDate());
        }
        if (anchorType == AnchorType.MAKER) {
            return last.getMaker() == null ? null : last.getMaker().getName();
        }
        // Every remaining anchor type, POINT_VALUE included, gets the result's value as
        // PointResultView renders it.
        return new PointResultView(last).getValue();
    }

    @Override
    public List<String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, List<String>> getValues() {
        return values;
    }

    @Override
    public boolean hasDates() {
        // The register is always filtered by the creation-date period, so the period controls are
        // always offered.
        return true;
    }

    @Override
    public Date getFrom() {
        return from;
    }

    @Override
    public void setFrom(Date from) {
        // Only stores the bound; the table changes on the next rerun.
        this.from = from;
    }

    @Override
    public Date getTo() {
        return to;
    }

    @Override
    public void setTo(Date to) {
        this.to = to;
    }
}
