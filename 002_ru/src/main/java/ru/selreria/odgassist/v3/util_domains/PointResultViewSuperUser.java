/*
 * Turns one DesktopSweepPointV2 into a grid row for super users: the constructor copies the
 * display values that PointResultView derives and adds two ids. The annotations set column order 0
 * to 6 as division, name, value, user and date, then the two ids, and they hide the wrapped
 * object.
 */
package ru.selreria.odgassist.v3.util_domains;

import java.util.Date;
import java.util.Objects;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.annotations.GridNameProperty;

public class PointResultViewSuperUser extends PointResultView {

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

    @GridNameProperty(order = 5, caption = "Id параметра")
    private final Long desktopSweepPointV2_Id;

    @GridNameProperty(order = 6, caption = "Id значения параметра")
    private final Long point_id;

    /**
     * The parent point must be non-null; point_id takes the object's own id, while
     * desktopSweepPointV2_Id takes the parent point's id.
     */
    public PointResultViewSuperUser(DesktopSweepPointV2 desktopSweepPointV2) {
        super(desktopSweepPointV2);
        this.desktopSweepPointV2 = super.getDesktopSweepPointV2();
        this.name = super.getName();
        this.date = super.getDate();
        this.user = super.getUser();
        this.value = super.getValue();
        this.divisionName = super.getDivisionName();
        Point parentPoint = desktopSweepPointV2.getParentPoint();
        this.point_id = desktopSweepPointV2.getId();
        this.desktopSweepPointV2_Id = parentPoint.getId();
    }

    public Long getDesktopSweepPointV2_Id() {
        return desktopSweepPointV2_Id;
    }

    public Long getPoint_id() {
        return point_id;
    }

    /**
     * Equality adds name, date, user and value to the parent class check; the two ids are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PointResultViewSuperUser that = (PointResultViewSuperUser) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(date, that.date) &&
                Objects.equals(user, that.user) &&
                Objects.equals(value, that.value);
    }

    /**
     * Hashes the same fields that equals compares, so rows that are equal get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, date, user, value);
    }

    /**
     * Prints only the two ids.
     */
    @Override
    public String toString() {
        return "PointResultViewSuperUser{" +
                "desktopSweepPointV2_Id=" + desktopSweepPointV2_Id +
                ", point_id=" + point_id +
                '}';
    }
}
