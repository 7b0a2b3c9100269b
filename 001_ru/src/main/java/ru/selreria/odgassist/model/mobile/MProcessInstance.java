/*
 * Gathers the data of one process for the API: its divisions, which of them are complete and when,
 * the entry parameters for each division, the divisions open to the user, and text and HTML
 * descriptions. addChildInformation folds another instance into this one: it merges the
 * collections, appends the descriptions, and records the child's process id under each division
 * the child can access. equals and hashCode use processId alone.
 */
package ru.selreria.odgassist.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.FieldUser;

/**
 * Прикладные данные о процессе по API
 */
@XmlTransient
public class MProcessInstance implements Serializable {
	private static final long serialVersionUID = 0L;
	/**
	 * The only key for equals and hashCode, and the value a parent stores in its
	 * fakeProcessInstanceId when it absorbs this instance as a child.
	 */
	private long processId;
	/**
	 * Описание процесса
	 */
	private String processDescription;
	/**
	 * Дивизионы процесса
	 */
	@JsonIgnore
	private Set<MDivision> processDivisions = new HashSet<>();

	/**
	 * Список завершенных дивизионов в текущей процедуре
	 */
	private List<MDivision> completeDivision = new ArrayList<>();
	/**
	 * Время завершения дивизионов
	 */
	private Map<MDivision,Date> completionTime = new HashMap<>();
	
	/**
	 * Параметры входа в дивизион
	 */
	private Map<MDivision,MDivisionJoint> divisionJoints = new HashMap<>();

	/**
	 * Информация об искусственно созданном processInstanceId
	 */
	private Map<Long, Long> fakeProcessInstanceId = new HashMap<>();

	/**
	 * Дивизионы, доступные пользователю
	 */
	private Set<MDivision> accessibleDivisions = new HashSet<>();

	/**
	 * Has no setter logic of its own; addChildInformation merges it from children by set union.
	 */
	private Set<MDivision> highlyNotifiableIfNotComplete = new HashSet<>();

	/**
	 * Номер партии
	 */
	private String batchNumber;

	private boolean hasParent = false;

	/**
	 * addChildInformation does not merge this field, so the receiving instance keeps its own user.
	 */
	private FieldUser fieldUser;

	/**
	 * Null until it is set or until addChildInformation runs, which first turns null into an empty
	 * string and then appends to it.
	 */
	private String textDescription;

	private String htmlDescription;

	/**
	 * Sets merge by union, and maps merge by putAll, so when a division key exists on both sides
	 * the child's completion time and joint replace this one's. completeDivision is a list, so a
	 * division already listed is added again. For descriptions, a null on this side becomes "" and
	 * the child's text is appended only when it is non-null: "A" with a child null stays "A", and
	 * null with a child "B" becomes "B".
	 */
	public void addChildInformation(MProcessInstance mProcessInstance){

		processDivisions.addAll(mProcessInstance.getProcessDivisions());
		completeDivision.addAll(mProcessInstance.getCompleteDivision());
		completionTime.putAll(mProcessInstance.getCompletionTime());
		divisionJoints.putAll(mProcessInstance.getDivisionJoints());
		accessibleDivisions.addAll(mProcessInstance.getAccessibleDivisions());
		highlyNotifiableIfNotComplete.addAll(mProcessInstance.getHighlyNotifiableIfNotComplete());

		if (textDescription == null){
			textDescription = "";
		}
		if (htmlDescription == null){
			htmlDescription = "";
		}

		if (mProcessInstance.textDescription != null){
			textDescription = textDescription + mProcessInstance.textDescription;

		}

		if (mProcessInstance.htmlDescription != null){
			htmlDescription = htmlDescription + mProcessInstance.htmlDescription;
		}

		// Keys are the ids of the child's accessible divisions, and values are the child's
		// processId; a later child with the same division id overwrites the earlier entry.
		for (MDivision mDivision : mProcessInstance.getAccessibleDivisions()){
			fakeProcessInstanceId.put(mDivision.getId(),mProcessInstance.getProcessId());
		}



	}

	/**
	 * Stores the given map itself, so later addChildInformation calls write into the caller's map.
	 */
	public void setDivisionJoints(Map<MDivision, MDivisionJoint> divisionJoints) {
		this.divisionJoints = divisionJoints;
	}
		
	public Map<MDivision, MDivisionJoint> getDivisionJoints() {
		return divisionJoints;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getProcessDescription() {
		return processDescription;
	}

	public void setProcessDescription(String processDescription) {
		this.processDescription = processDescription;
	}

	public Set<MDivision> getProcessDivisions() {
		return processDivisions;
	}

	public void setProcessDivisions(Set<MDivision> processDivisions) {
		this.processDivisions = processDivisions;
	}

	public String getTextDescription() {
		return textDescription;
	}

	public void setTextDescription(String textDescription) {
		this.textDescription = textDescription;
	}

	public String getHtmlDescription() {
		return htmlDescription;
	}

	public void setHtmlDescription(String htmlDescription) {
		this.htmlDescription = htmlDescription;
	}

	public List<MDivision> getCompleteDivision() {
		return completeDivision;
	}

	public void setCompleteDivision(List<MDivision> completeDivision) {
		this.completeDivision = completeDivision;
	}

	public FieldUser getFieldUser() {
		return fieldUser;
	}

	public void setFieldUser(FieldUser fieldUser) {
		this.fieldUser = fieldUser;
	}

	public Map<MDivision,Date> getCompletionTime() {
		return completionTime;
	}

	public void setCompletionTime(Map<MDivision,Date> completionTime) {
		this.completionTime = completionTime;
	}

	public Set<MDivision> getAccessibleDivisions() {
		return accessibleDivisions;
	}

	public void setAccessibleDivisions(Set<MDivision> accessibleDivisions) {
		this.accessibleDivisions = accessibleDivisions;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public Map<Long, Long> getFakeProcessInstanceId() {
		return fakeProcessInstanceId;
	}

	public void setFakeProcessInstanceId(Map<Long, Long> fakeProcessInstanceId) {
		this.fakeProcessInstanceId = fakeProcessInstanceId;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public boolean isHasParent() {
		return hasParent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public Set<MDivision> getHighlyNotifiableIfNotComplete() {
		return highlyNotifiableIfNotComplete;
	}

	public void setHighlyNotifiableIfNotComplete(Set<MDivision> highlyNotifiableIfNotComplete) {
		this.highlyNotifiableIfNotComplete = highlyNotifiableIfNotComplete;
	}
	

	@Override
	public String toString() {
		// Concatenates a fixed prefix with the description; an unset description prints as null.
		return "Процесс " + processDescription;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MProcessInstance that = (MProcessInstance) o;

		// Only processId is compared, so instances with different divisions or descriptions are
		// still equal.
		return processId == that.processId;

	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of the id, so ids that differ by 2^32 share a hash, and
		// equals still tells them apart.
		return (int) processId;
	}

}
