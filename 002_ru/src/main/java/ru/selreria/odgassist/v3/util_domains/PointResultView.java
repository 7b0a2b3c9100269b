/*
 * Builds a grid row once, from a stored result. The constructor copies the parameter name, date,
 * maker and division name from the result and its parent point, and formats the value as text. All
 * fields are final, so the row shows the state at the moment it was built. Equality and hash use
 * only the wrapped result, so two rows made from the same result are equal. The column order set
 * by the annotations is division, name, value, user, date, and the result itself is hidden.
 */
package ru.selreria.odgassist.v3.util_domains;

import java.util.Date;
import java.util.Objects;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.annotations.GridNameProperty;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Grid row for a stored parameter value: parameter name, value as text, date and the user who filled it.
 */
public class PointResultView {

    @GridNameProperty(show = false)
    private final DesktopSweepPointV2 desktopSweepPointV2;

    @GridNameProperty(order = 1, caption = "Имя")
    private final String name;

    @GridNameProperty(order = 4, caption = "Дата")
    private final Date date;

    @GridNameProperty(order = 3, caption = "Добавил")
    private final FieldUser user;

    @GridNameProperty(order = 2, caption = "Значение")
    private final String value;

    @GridNameProperty(order = 0, caption = "Из")
    private final String divisionName;

    /**
     * A result with no parent point gives an empty name and an empty division name. The division
     * name is also empty when the point has no division.
     */
    public PointResultView(DesktopSweepPointV2 desktopSweepPointV2) {
        this.desktopSweepPointV2 = desktopSweepPointV2;
        Point parentPoint = desktopSweepPointV2.getParentPoint();
        this.name = parentPoint == null ? "" : parentPoint.getName();
        this.date = desktopSweepPointV2.getFixDate();
        this.user = desktopSweepPointV2.getMaker();
        this.value = valueOf(desktopSweepPointV2);
        this.divisionName = parentPoint == null || parentPoint.getDivision() == null ? "" : parentPoint.getDivision().getName();
    }

    /**
     * A stored string form that is not blank is used as it is. Otherwise the text is built from
     * the parent point's type, and a result with no parent point is handled as TEXT by the default
     * branch.
     */
    private static String valueOf(DesktopSweepPointV2 result) {
        String representation = result.getStringValueRepresentation();
        if (representation != null && !representation.trim().isEmpty()) {
            return representation;
        }
        Point parentPoint = result.getParentPoint();
        PointType pointType = parentPoint == null ? PointType.TEXT : parentPoint.getPointType();
        switch (pointType) {
            case FLAG:
                // Only a flag that is exactly TRUE shows "Да"; both false and null show "Нет".
                return Boolean.TRUE.equals(result.getFlagValue()) ? "Да" : "Нет";
            case FLOAT:
                if (result.getDoubleValue() == null) {
                    return "";
                }
                // The precision defaults to 4 places. For example, 3.14159 with precision 2 and
                // dimensions "mm" gives "3.14 mm". The trim removes the trailing space when there
                // are no dimensions. The decimal separator follows the default locale.
                Integer precision = parentPoint.getPrecision() == null ? 4 : parentPoint.getPrecision();
                String dimensions = parentPoint.getDimensions() == null ? "" : parentPoint.getDimensions();
                return String.format("%." + precision + "f %s", result.getDoubleValue(), dimensions).trim();
            case DATE:
                // DATE uses the date-time format and DATE_ONLY uses the date-only format. A null
                // date gives an empty string in both cases.
                return result.getDateValue() == null ? "" : DefaultService.getDateTimeFormatClass().format(result.getDateValue());
            case DATE_ONLY:
                return result.getDateValue() == null ? "" : DefaultService.getDateFormatClass().format(result.getDateValue());
            default:
                // Each selected parameter is followed by ", ", and then the free parameter is
                // appended. For example, A and B with free value C give "A, B, C". Without a free
                // value the text ends in ", ".
                StringBuilder text = new StringBuilder();
                if (result.getSelectedParameters() != null) {
                    result.getSelectedParameters().forEach(parameter -> text.append(parameter).append(", "));
                }
                if (result.getSelectedFreeParameter() != null) {
                    text.append(result.getSelectedFreeParameter());
                }
                return text.toString();
        }
    }

    public DesktopSweepPointV2 getDesktopSweepPointV2() {
        return desktopSweepPointV2;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public FieldUser getUser() {
        return user;
    }

    public String getValue() {
        return value;
    }

    public String getDivisionName() {
        return divisionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PointResultView that = (PointResultView) o;
        return Objects.equals(desktopSweepPointV2, that.desktopSweepPointV2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(desktopSweepPointV2);
    }
}
