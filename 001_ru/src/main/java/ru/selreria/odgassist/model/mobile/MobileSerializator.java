/*
 * Bundles groups, divisions, roles and field users, along with id lookup maps, into one
 * Java-serializable snapshot that can be written to a file and read back. The public constructor
 * fills every collection from the given id maps and derives two indexes: points by id, gathered
 * from each division's points, and the role of each user. Sorted sets and maps are used
 * throughout, so elements and keys must be mutually comparable. Equality and hashing look only at
 * the users and the groups.
 */
package ru.selreria.odgassist.model.mobile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.FieldUser;

@Deprecated
@XmlTransient
public class MobileSerializator implements Serializable {
	private static final long serialVersionUID = 0L;
	/**
	 * A TreeSet keeps only the first of two objects that compare as 0, even when they are distinct
	 * objects.
	 */
	private final Set<FieldUser> fieldUsers = new TreeSet<>();
	private final Set<MDivGroup> groups = new TreeSet<>();
	private final Set<MDivision> divisions = new TreeSet<>();
	private final Set<MFieldUserRole> roles = new TreeSet<>();
	private final Map<Long, MDivGroup> groupById = new TreeMap<>();
	private final Map<Long, MDivision> divById = new TreeMap<>();
	private final Map<Long, FieldUser> userById = new TreeMap<>();
	private final Map<Long, MFieldUserRole> roleById = new TreeMap<>();
	/**
	 * FieldUser is a sorted key here, so lookups match by its compareTo result, not by equals.
	 */
	private final Map<FieldUser, MFieldUserRole> roleByUser = new TreeMap<>();
	private final Map<Long, MPoint> pointById = new TreeMap<>();

	public Set<FieldUser> getFieldUsers() {
		return fieldUsers;
	}

	public Set<MDivGroup> getGroups() {
		return groups;
	}

	public Set<MFieldUserRole> getRoles() {
		return roles;
	}

	public Map<Long, MFieldUserRole> getRoleById() {
		return roleById;
	}

	public Map<FieldUser, MFieldUserRole> getRoleByUser() {
		return roleByUser;
	}

	public Map<Long, MPoint> getPointById() {
		return pointById;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 53 * hash + Objects.hashCode(this.fieldUsers);
		hash = 53 * hash + Objects.hashCode(this.groups);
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
		final MobileSerializator other = (MobileSerializator) obj;
		if (!Objects.equals(this.fieldUsers, other.fieldUsers)) {
			return false;
		}
		if (!Objects.equals(this.groups, other.groups)) {
			return false;
		}
		return true;
	}

	public Set<MDivision> getDivisions() {
		return divisions;
	}

	private MobileSerializator() {
	}

	public MobileSerializator(Map<Long, MDivGroup> group, Map<Long, MDivision> divisions,
			Map<Long, MFieldUserRole> roles, Map<Long, FieldUser> fu) {
		this.groups.addAll(group.values());
		this.divisions.addAll(divisions.values());
		this.roles.addAll(roles.values());
		this.fieldUsers.addAll(fu.values());
		groupById.putAll(group);
		divById.putAll(divisions);
		userById.putAll(fu);
		roleById.putAll(roles);
		// divById is a TreeMap, so divisions are visited in ascending id order; a point id found
		// in two divisions ends up mapped to the point from the division with the higher id.
		for (MDivision div : divById.values()) {
			for (MPoint point : div.getPoints()) {
				this.pointById.put(point.getId(), point);
			}
		}
		// This loop iterates the caller's roles map rather than roleById, so when a user belongs
		// to several roles, the role visited last in that map's order wins.
		for (MFieldUserRole mfur : roles.values()) {
			for (FieldUser fuser : mfur.getUsers()) {
				roleByUser.put(fuser, mfur);
			}
		}
	}

	/**
	 * Writes the whole reachable object graph, so every reachable object must be Serializable;
	 * MPoint.kb is transient and is skipped. Closing the object stream also closes the file stream
	 * under it.
	 */
	public void writeToFile(String filename) throws IOException {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		fos = new FileOutputStream(filename);
		out = new ObjectOutputStream(fos);
		out.writeObject(this);
		if (out != null) {
			out.close();
		}
	}

	/**
	 * Reads a single object and casts it, so a file holding another type throws
	 * ClassCastException, and a changed serialVersionUID makes reading fail with
	 * InvalidClassException.
	 */
	public static MobileSerializator readFromFile(String filename) throws ClassNotFoundException, IOException {
		FileInputStream fis = null;
		ObjectInputStream in = null;
		fis = new FileInputStream(filename);
		in = new ObjectInputStream(fis);
		MobileSerializator ms = (MobileSerializator) in.readObject();
		if (in != null) {
			in.close();
		}
		return ms;
	}

	public Map<Long, FieldUser> getUserById() {
		return userById;
	}

	public Map<Long, MDivGroup> getGroupById() {
		return groupById;
	}

	public Map<Long, MDivision> getDivById() {
		return divById;
	}

}
