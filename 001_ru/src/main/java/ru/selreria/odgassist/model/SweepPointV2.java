/*
 * Persistent JPA entity that holds one answer recorded for a point during a routine walk: a
 * yes/no, numeric or date value, a fault type with chosen sub-parameters, free text, photo file
 * names, and who made it and when. Setting the flag or the numeric answer restamps fixDate with
 * the current time. The parent point object is transient, so pointId is the value that gets stored
 * for it. Equality and hashing rest only on fixDate, maker, flagValue and doubleValue.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlType;

import ru.selreria.odgassist.model.mobile.MPoint;

@Entity
@Table(name = "sweep_point_v2")
@XmlType(namespace = "http://odgassist.ru/odgassist",
         name = "mobile_result")
public class SweepPointV2 implements Serializable {

    private static final long serialVersionUID = 0;

    @Transient
    private transient long id = Math.round(Math.random() * Long.MAX_VALUE);
    /**
     * Автоинкрементное поле для базы данных
     */
    @Id
    @GeneratedValue
    @Column(name = "db_id")
    private Long dbId;

    /**
     * Мобильный идентификатор обхода роутины.
     */
    @Column(name = "process_id")
    private long processId;

    /**
     * routineId and obtainedSecCode are stored as given, with no checks here; they appear in
     * toString but take no part in equals or hashCode.
     */
    @Column(name = "routine_id")
    private int routineId;

    @Column(name = "obtained_sec_code")
    private int obtainedSecCode;
    /**
     * Родительская точка в виде ссылки на исходную, задаётся методом {@link SweepPointV2#setParentPoint(ru.selreria.odgassist.model.mobile.MPoint)},
     * который также заполняет идентификатор точки.
     */
    @Transient
    private MPoint parentPoint;
    /**
     * Мобильный идентификатор той точки, для которой предназначен обход.
     */
    @Column(name = "point_id")
    private long pointId;
    /**
     * Время обходы точки
     */
    @Column(name = "fix_date")
    private Date fixDate;
    /**
     * Обходчик
     */
    @ManyToOne
    @JoinColumn(name = "maker")
    private FieldUser maker;
    /**
     * Ответ типа Да/нет
     */
    @Column(name = "flag_value")
    private Boolean flagValue = false;
    /**
     * Числовой ответ
     */
    @Column(name = "double_value")
    private Double doubleValue = null;

    /**
     * Ответ в виде даты
     */
    @Column(name = "date_value")
    private Date dateValue = null;

    /**
     * Тип неисправности
     */
    @Enumerated
    private FaultTypeEnum faultType;
    /**
     * Выбранные подпараметры в неисправности
     */
    @ManyToMany
    private List<ParameterStringParameters> selectedParameters = new ArrayList<>();
    /**
     * Свободный параметр
     */
    private String selectedFreeParameter = "";

    /**
     * Комментарий от пользователя
     */
    private String description = "";

    /**
     * Флаг отправки результата в базу
     */
    private Boolean sended = false;

    /**
     * Коллекция имен файлов
     */
    @ElementCollection
    private List<String> photoFileNames = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public int getRoutineId() {
        return routineId;
    }

    public void setRoutineId(int routineId) {
        this.routineId = routineId;
    }

    public int getObtainedSecCode() {
        return obtainedSecCode;
    }

    public void setObtainedSecCode(int obtainedSecCode) {
        this.obtainedSecCode = obtainedSecCode;
    }

    public MPoint getParentPoint() {
        return parentPoint;
    }

    /**
     * When the argument is null, the reference is cleared but the pointId set by an earlier call
     * stays as it was.
     */
    public void setParentPoint(MPoint parentPoint) {
        if (parentPoint != null)
            setPointId(parentPoint.getId());
        this.parentPoint = parentPoint;
    }

    public Date getFixDate() {
        return fixDate;
    }

    public void setFixDate(Date fixDate) {
        this.fixDate = fixDate;
    }

    public FieldUser getMaker() {
        return maker;
    }

    public void setMaker(FieldUser maker) {
        this.maker = maker;
    }

    public Boolean getFlagValue() {
        return flagValue;
    }

    /**
     * Every call stamps fixDate with the current time, so calling setFixDate before this
     * overwrites the chosen date; call setFixDate afterwards to keep an explicit time. Because
     * fixDate takes part in equals and hashCode, each call also changes the hash.
     */
    public void setFlagValue(Boolean flagValue) {
        this.flagValue = flagValue;
        fixDate = new Date();
    }

    public Double getDoubleValue() {
        return doubleValue;
    }

    /**
     * Stamps fixDate the same way as setFlagValue, even when the value passed is null.
     */
    public void setDoubleValue(Double doubleValue) {
        this.doubleValue = doubleValue;
        fixDate = new Date();
    }

    public FaultTypeEnum getFaultType() {
        return faultType;
    }

    public void setFaultType(FaultTypeEnum faultType) {
        this.faultType = faultType;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes the entity's many-to-many
     * selection directly.
     */
    public List<ParameterStringParameters> getSelectedParameters() {
        return selectedParameters;
    }

    public void setSelectedParameters(List<ParameterStringParameters> selectedParameters) {
        this.selectedParameters = selectedParameters;
    }

    public String getSelectedFreeParameter() {
        return selectedFreeParameter;
    }

    public void setSelectedFreeParameter(String selectedFreeParameter) {
        this.selectedFreeParameter = selectedFreeParameter;
    }

    public Date getDateValue() {
        return dateValue;
    }

    /**
     * Unlike the flag and numeric setters, this one leaves fixDate untouched.
     */
    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    /**
     * Two results are equal when fixDate, maker, flagValue and doubleValue all match, with null
     * matching null. Ids, pointId, fault data, description and photos are ignored, so answers for
     * different points with the same time, maker and values compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SweepPointV2 pointV2 = (SweepPointV2) o;

        if (fixDate != null ? !fixDate.equals(pointV2.fixDate) : pointV2.fixDate != null) return false;
        if (maker != null ? !maker.equals(pointV2.maker) : pointV2.maker != null) return false;
        if (flagValue != null ? !flagValue.equals(pointV2.flagValue) : pointV2.flagValue != null) return false;
        return doubleValue != null ? doubleValue.equals(pointV2.doubleValue) : pointV2.doubleValue == null;

    }

    /**
     * Combines the same four fields as equals using a multiplier of 31, with null contributing 0,
     * so equal objects hash alike. The value setters move fixDate, so don't change an instance
     * while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (fixDate != null ? fixDate.hashCode() : 0);
        result = 31 * result + (maker != null ? maker.hashCode() : 0);
        result = 31 * result + (flagValue != null ? flagValue.hashCode() : 0);
        result = 31 * result + (doubleValue != null ? doubleValue.hashCode() : 0);
        return result;
    }

    public long getId() {
        return id;
    }

    /**
     * Prints the random id rather than dbId, and leaves out pointId, dateValue, sended and
     * photoFileNames.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SweepPointV2{");
        sb.append("id=").append(id);
        sb.append(", processId=").append(processId);
        sb.append(", routineId=").append(routineId);
        sb.append(", obtainedSecCode=").append(obtainedSecCode);
        sb.append(", parentPoint=").append(parentPoint);
        sb.append(", fixDate=").append(fixDate);
        sb.append(", maker=").append(maker);
        sb.append(", flagValue=").append(flagValue);
        sb.append(", doubleValue=").append(doubleValue);
        sb.append(", faultType=").append(faultType);
        sb.append(", selectedParameters=").append(selectedParameters);
        sb.append(", selectedFreeParameter='").append(selectedFreeParameter).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public long getPointId() {
        return pointId;
    }

    public void setPointId(long pointId) {
        this.pointId = pointId;
    }

    /**
     * Starts as false for a new instance; only setSended changes it.
     */
    public Boolean getSended() {
        return sended;
    }

    public void setSended(Boolean sended) {
        this.sended = sended;
    }

    /**
     * Returns the live element collection, so callers can add file names without calling the
     * setter.
     */
    public List<String> getPhotoFileNames() {
        return photoFileNames;
    }

    public void setPhotoFileNames(List<String> photoFileNames) {
        this.photoFileNames = photoFileNames;
    }
}
