/*
 * Division in the mobile model: an id, a name, a deprecated number, the points that belong to it,
 * an optional reglament division and the owning group. setReglament keeps the reglamented flag in
 * step with whether a reglament is linked. The points, reglament and group links are transient and
 * ignored by JSON, so only id, name, divisionNumber and reglamented reach serialized output.
 */
package ru.selreria.odgassist.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public class MDivision implements Serializable, Comparable<MDivision> {

	private static final long serialVersionUID = 0;

	public Long id;
	public String name;

	@Deprecated
	public Integer divisionNumber;

	/**
	 * Starts as false. setReglament overwrites it to match whether a link is present, while
	 * setReglamented sets it freely.
	 */
	public Boolean reglamented = false;

	@JsonIgnore
	public transient List<MPoint> points = new ArrayList<>();
	
	
	@JsonIgnore
	public transient MDivision reglament;
	@JsonIgnore
	public transient MDivGroup divGroup;


	public Boolean getReglamented() {
		return reglamented;
	}

	public MDivGroup getDivGroup() {
		return divGroup;
	}

	public void setDivGroup(MDivGroup divGroup) {
		this.divGroup = divGroup;
	}

	public void setReglamented(Boolean reglamented) {
		this.reglamented = reglamented;
	}

	public MDivision getReglament() {
		return reglament;
	}

	/**
	 * A non-null reglament sets reglamented to true and null sets it to false, before the link is
	 * stored.
	 */
	public void setReglament(MDivision reglament) {
		if (reglament != null) {
			this.reglamented = true;
		} else {
			this.reglamented = false;
		}
		this.reglament = reglament;
	}

	/**
	 * Sets the id; the two-argument constructor below leaves id null, and compareTo needs a
	 * non-null id.
	 */
	public MDivision(Long id, String name, Integer divisionNumber) {
		this.id = id;
		this.name = name;
		this.divisionNumber = divisionNumber;
	}

	public MDivision() {
	}

	@Override
	public String toString() {
		
		String result ="";
		
		result += "Имя: " + name ;
		
		return result;
	}

	public MDivision(String name, Integer divisionNumber) {
		this.name = name;
		this.divisionNumber = divisionNumber;
	}
	
	/**
	 * Returns the literal "НЕТ" when no reglament is linked, otherwise the reglament's name. It is
	 * excluded from JSON.
	 */
	@JsonIgnore
	public String getReglamentName() {
		if(reglament == null)
			return "НЕТ";
		
		return reglament.getName();
	} 

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getDivisionNumber() {
		return divisionNumber;
	}

	public void setDivisionNumber(Integer divisionNumber) {
		this.divisionNumber = divisionNumber;
	}

	public List<MPoint> getPoints() {
		return points;
	}

	public void setPoints(List<MPoint> points) {
		this.points = points;
	}

	boolean isReglamented() {
		return this.reglamented;
	}

	/**
	 * Includes points (by count in the hash), reglament and divGroup (by id in the hash), so linking
	 * or changing any of them changes the hash and equality.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 59 * hash + Objects.hashCode(this.id);
		hash = 59 * hash + Objects.hashCode(this.name);
		hash = 59 * hash + Objects.hashCode(this.divisionNumber);
		hash = 59 * hash + (this.points == null ? 0 : this.points.size());
		hash = 59 * hash + Objects.hashCode(this.reglament);
		hash = 59 * hash + Objects.hashCode(this.reglamented);
		hash = 59 * hash + (this.divGroup == null ? 0 : Objects.hashCode(this.divGroup.id));
		return hash;
	}

	/**
	 * Compares the points lists element by element and the reglament and divGroup objects with
	 * their own equals, so divisions are equal only when their linked objects are equal too.
	 * hashCode stays consistent because equal objects share the point count and the group id it
	 * uses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MDivision other = (MDivision) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		if (!Objects.equals(this.divisionNumber, other.divisionNumber)) {
			return false;
		}
		if (!Objects.equals(this.points, other.points)) {
			return false;
		}
		if (!Objects.equals(this.reglament, other.reglament)) {
			return false;
		}
		if (!Objects.equals(this.reglamented, other.reglamented)) {
			return false;
		}
		if (!Objects.equals(this.divGroup, other.divGroup)) {
			return false;
		}
		return true;
	}

	/**
	 * Orders by id; both ids must be non-null because they are unboxed.
	 */
	@Override
	public int compareTo(MDivision o) {

		return (int) (this.id - o.id);
	}

}
