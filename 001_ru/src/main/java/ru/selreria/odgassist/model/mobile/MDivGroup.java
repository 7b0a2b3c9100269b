/*
 * Node of the group tree in the mobile model: an id, name, description, its depth levelCh and the
 * roles allowed for it, plus in-memory lists of child groups and divisions. The child lists are
 * transient and ignored by JSON, so the serialized forms carry the tree only through the id maps
 * in FastMobileSerializator. addAsChild is the call that keeps depth and back links in step.
 */
package ru.selreria.odgassist.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public class MDivGroup implements Serializable, Comparable<MDivGroup> {

	private static final long serialVersionUID = 0;

	public Long id;
	public String name;
	public String description;

	/**
	 * Depth in the tree, 0 unless it is set directly or by a parent's addAsChild.
	 */
	public int levelCh = 0;

	@JsonIgnore
	public transient List<MDivision> divisions = new ArrayList<>();
	@JsonIgnore
	public transient List<MDivGroup> groups = new ArrayList<>();

	public MDivGroup() {
	}

	public void setLevelCh(int level) {
		this.levelCh = level;
	}

	// Роли, к которым привязана группа

	public Set<MFieldUserRole> allowedRoles = new HashSet<>();

	public Set<MFieldUserRole> getAllowedRoles() {
		return allowedRoles;
	}

	public void setAllowedRoles(Set<MFieldUserRole> allowedRoles) {
		this.allowedRoles = allowedRoles;
	}

	public int getLevelCh() {
		return levelCh;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<MDivision> getDivisions() {
		return divisions;
	}

	public void setDivisions(List<MDivision> divisions) {
		this.divisions = divisions;
	}

	public List<MDivGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<MDivGroup> groups) {
		this.groups = groups;
	}

	/**
	 * Sets the child's depth to this group's depth plus one before adding it; for example, a
	 * parent at 0 makes the child 1. Groups already below that child keep their old depth, so
	 * build the tree from the top down.
	 */
	public void addAsChild(MDivGroup group) {
		group.setLevelCh(levelCh + 1);
		getGroups().add(group);
	}

	/**
	 * Also points the division back at this group, so getDivGroup() on it returns this node.
	 */
	public void addAsChild(MDivision div) {
		div.setDivGroup(this);
		getDivisions().add(div);
	}

	/**
	 * Hash and equality include the child lists, so they walk the whole subtree and change
	 * whenever a child is added; allowedRoles is left out.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 89 * hash + Objects.hashCode(this.id);
		hash = 89 * hash + Objects.hashCode(this.name);
		hash = 89 * hash + Objects.hashCode(this.description);
		hash = 89 * hash + this.levelCh;
		hash = 89 * hash + Objects.hashCode(this.divisions);
		hash = 89 * hash + Objects.hashCode(this.groups);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MDivGroup other = (MDivGroup) obj;
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		if (!Objects.equals(this.description, other.description)) {
			return false;
		}
		if (this.levelCh != other.levelCh) {
			return false;
		}
		if (!Objects.equals(this.divisions, other.divisions)) {
			return false;
		}
		if (!Objects.equals(this.groups, other.groups)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Имя: " + name;
	}

	/**
	 * Orders by id; both ids must be non-null because they are unboxed.
	 */
	@Override
	public int compareTo(MDivGroup o) {
		return (int) (this.id - o.id);
	}

}
