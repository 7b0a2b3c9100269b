/*
 * Plain serializable carrier of a field user role for the mobile side, with public fields and
 * matching accessors. Equality compares id, name and user list, hashing uses only id and name, and
 * sorting is by id.
 */
package ru.selreria.odgassist.model.mobile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.FieldUser;

/**
 * Mobile copy of a field user role: its id, name and the users that hold it.
 */
@XmlTransient
public class MFieldUserRole implements Serializable, Comparable<MFieldUserRole> {

	private static final long serialVersionUID = 0L;

	public Long id;
	public String name;
	public List<FieldUser> users = new ArrayList<>();

	public MFieldUserRole() {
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

	public List<FieldUser> getUsers() {
		return users;
	}

	public void setUsers(List<FieldUser> users) {
		this.users = users;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Leaves out users, so equal objects still hash alike and a change to the user list does
		// not move the object in a hash set.
		hash = 31 * hash + Objects.hashCode(this.id);
		hash = 31 * hash + Objects.hashCode(this.name);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final MFieldUserRole other = (MFieldUserRole) obj;
		return Objects.equals(this.id, other.id) && Objects.equals(this.name, other.name)
				&& Objects.equals(this.users, other.users);
	}

	@Override
	public int compareTo(MFieldUserRole o) {
		// Orders by id alone and unboxes both ids, so a null id throws NullPointerException; roles
		// with the same id but different names compare as 0 though equals is false.
		return Long.compare(this.id, o.id);
	}

	@Override
	public String toString() {
		// A null name prints as null after the fixed prefix.
		return "Роль: " + name;
	}
}
