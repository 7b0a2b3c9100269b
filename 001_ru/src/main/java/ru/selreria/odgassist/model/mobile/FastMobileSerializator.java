/*
 * In-memory index of the mobile data model, keyed by Long ids. Groups, divisions and points sit in
 * their own maps, and further maps link a group to its parent, child groups and child divisions, a
 * division to its points, users to roles and roles to divisions. The index can be written and read
 * back with Java serialization, written and read as one JSON file, or split by writeToStructure
 * into one JSON file per group, child list and point. The relation maps hold only ids, so callers
 * must fill them in step with the entity maps before writing.
 */
package ru.selreria.odgassist.model.mobile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import ru.selreria.odgassist.model.FieldUser;

@XmlTransient
public class FastMobileSerializator implements Serializable {

	/**
	 * Static, so neither Java serialization nor the JSON mapper stores it with an instance.
	 */
	private static long uuid = 1231231231;

	public static long getUuid() {
		return uuid;
	}

	static final long serialVersionUID = 1;

	@JsonIgnore
	private final Map<Long, MDivGroup> groupsById = new HashMap<>();

	@JsonIgnore
	private final Map<Long, MDivision> divisionsByDivisionNumber = new HashMap<>();

	@JsonIgnore
	private final Map<Long, MPoint> pointMap = new HashMap<>();

	@JsonIgnore
	private final Map<Long, Long> groupParentIds = new HashMap<>();

	@JsonIgnore
	private final Map<Long, List<Long>> groupChildGroupsIds = new HashMap<>();

	@JsonIgnore
	private final Map<Long, List<Long>> groupChildDivisions = new HashMap<>();

	@JsonIgnore
	private final Map<Long, List<Long>> divisionChildPoints = new HashMap<>();

	@JsonIgnore
	private final Map<Long, FieldUser> userById = new HashMap<>();

	private final Map<Long, MFieldUserRole> roleById = new HashMap<>();

	private final Map<Long, Long> fieldUserAccessedToRole = new HashMap<>();

	private final Map<Long, List<Long>> fieldUserRoleAccessedToDivision = new HashMap<>();

	@JsonIgnore
	public Map<Long, MDivGroup> getGroupsById() {
		return groupsById;
	}

	@JsonIgnore
	public Map<Long, MDivision> getDivisionsByDivisionNumber() {
		return divisionsByDivisionNumber;
	}

	public Map<Long, MPoint> getPointMap() {
		return pointMap;
	}

	public Map<Long, Long> getGroupParentIds() {
		return groupParentIds;
	}

	public Map<Long, List<Long>> getGroupChildGroupsIds() {
		return groupChildGroupsIds;
	}

	public Map<Long, List<Long>> getGroupChildDivisions() {
		return groupChildDivisions;
	}

	public Map<Long, List<Long>> getDivisionChildPoints() {
		return divisionChildPoints;
	}

	public Map<Long, FieldUser> getUserById() {
		return userById;
	}

	public Map<Long, MFieldUserRole> getRoleById() {
		return roleById;
	}

	public Map<Long, Long> getFieldUserAccessedToRole() {
		return fieldUserAccessedToRole;
	}

	public Map<Long, List<Long>> getFieldUserRoleAccessedToDivision() {
		return fieldUserRoleAccessedToDivision;
	}

	/**
	 * Writes the whole object graph with Java serialization. The child lists and back links in
	 * MDivGroup and MDivision are transient, so only the id maps keep the structure in the file.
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
	 * Writes this object to filename plus ".json", then builds a compact string and a
	 * pretty-printed string, prints both to standard output and returns the pretty one. Any
	 * Jackson or I/O failure prints a stack trace and yields null, and the file from the first
	 * step may already exist when a later step fails.
	 */
	public String createJson(String filename) {
		ObjectMapper mapper = new ObjectMapper();

		try {
			// writes this object to file
			mapper.writeValue(new File(filename + ".json"), this);

			// make the json string
			String jsonInString = mapper.writeValueAsString(this);

			System.out.println(jsonInString);

			// make the json string with pretty style
			jsonInString = mapper.writerWithDefaultPrettyPrinter()
					.writeValueAsString(this);

			System.out.println(jsonInString);

			return jsonInString;
		} catch (JsonGenerationException e) {

			e.printStackTrace();

		} catch (JsonMappingException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Output goes to a directory named path + "dir" with no separator added, so "out/" gives
	 * "out/dir" and a group with id 5 lands in "out/dir/group_5.json". Every group id needs a list
	 * in groupChildGroupsIds and groupChildDivisions, and every division key needs a list in
	 * divisionChildPoints. Child ids absent from the entity maps become null entries in the
	 * written lists.
	 */
	public void writeToStructure(String path) {
		ObjectMapper mapper = new ObjectMapper();

		File file = new File(path + "dir");
		if (!file.exists()) {
			file.mkdir();
		} else {
			file.delete();
			file.mkdir();
		}

		try {

			// names.json holds every user from userById as one JSON array.
			mapper.writeValue(new File(file.getPath() + getNamesPostfix()),
					new ArrayList<FieldUser>(getUserById().values()));

			for (Long id : getGroupsById().keySet()) {
				List<MDivGroup> childGroup = new ArrayList<>();
				List<Long> childGroupIds = groupChildGroupsIds.get(id);
				for (Long childId : childGroupIds) {
					childGroup.add(getGroupsById().get(childId));
				}
				mapper.writeValue(new File(file.getPath() + getGroupPostfix(id)), groupsById.get(id));

				mapper.writeValue(new File(file.getPath() + getChildGroupsPostfix(id)), childGroup);

				List<MDivision> childDivisions = new ArrayList<>();
				for (Long division : groupChildDivisions.get(id)) {
					childDivisions.add(divisionsByDivisionNumber.get(division));
				}
				mapper.writeValue(new File(file.getPath() + getChildsDivisionPostfix(id)), childDivisions);
			}

			// Write children with each div
            for (Long id : getDivisionsByDivisionNumber().keySet()) {
                List<MPoint> childPoints = new ArrayList<MPoint>();
                for (Long point : divisionChildPoints.get(id)) {

                    childPoints.add(pointMap.get(point));
                }

                mapper.writeValue(new File(file.getPath() + getChildPointsPostfix(id)), childPoints);

            }

            // write points
            List<MPoint> pointList = new ArrayList<MPoint>();
            // Second pass over the divisions: it resolves each division's points again, sets the
            // division's own points list to null and points each child at the division, then
            // collects all of them. This changes the shared MDivision and MPoint objects, so after
            // the call getPoints() on these divisions returns null.
            for (Long id : getDivisionsByDivisionNumber().keySet()) {
                List<MPoint> childPoints = new ArrayList<>();
                for (Long point : divisionChildPoints.get(id)) {

                    childPoints.add(pointMap.get(point));
                }
                final MDivision division = getDivisionsByDivisionNumber().get(id);
                division.setPoints(null);

                for (MPoint childPoint : childPoints) {
                    childPoint.setDivision(division);
                }
                pointList.addAll(childPoints);
            }

            // Writes one file per point, named by MPoint.getId(). A point listed under two
            // divisions is written twice, both times carrying the division handled last.
            for (MPoint mPoint : pointList) {
                mapper.writeValue(new File(file.getPath() + getPointPostfix(mPoint.getId())), mPoint);
            }

		} catch (JsonGenerationException e) {

			e.printStackTrace();

		} catch (JsonMappingException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}
	}

	/**
	 * Each postfix starts with "/" and ends with ".json" and is appended to a directory path; for
	 * example, getChildPointsPostfix(7L) gives "/childpoints_7.json", and a null id prints as
	 * "null".
	 */
	public static String getChildPointsPostfix(Long id) {
		return "/childpoints_" + id + ".json";
	}

	public static String getChildsDivisionPostfix(Long id) {
		return "/childdivisions_" + id + ".json";
	}

	public static String getGroupPostfix(Long id) {
		return "/group_" + id + ".json";
	}

	public static String getPointPostfix(Long id) {
		return "/point_" + id + ".json";
	}

	public static String getChildGroupsPostfix(Long id) {
		return "/childgroups_" + id + ".json";
	}

	public static String getNamesPostfix() {
		return "/names.json";
	}

	/**
	 * Reads one JSON file into a new instance. On any Jackson or I/O failure it prints the stack
	 * trace and returns null, so callers must check for null.
	 */
	public static FastMobileSerializator readJson(String filename) {
		ObjectMapper mapper = new ObjectMapper();

		try {

			// read from file, convert it to FastMobileSerializator
			FastMobileSerializator user = mapper.readValue(new File(filename),
					FastMobileSerializator.class);

			return user;

		} catch (JsonGenerationException e) {

			e.printStackTrace();

		} catch (JsonMappingException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Reads back what writeToFile produced. Transient fields do not run their initializers on
	 * deserialization, so the child lists and links in MDivGroup and MDivision come back as null,
	 * not as empty lists.
	 */
	public static FastMobileSerializator readFromFile(String filename) throws ClassNotFoundException,
			IOException {
		FileInputStream fis = null;
		ObjectInputStream in = null;

		fis = new FileInputStream(filename);
		in = new ObjectInputStream(fis);
		FastMobileSerializator ms = (FastMobileSerializator) in.readObject();
		if (in != null) {
			in.close();
		}

		return ms;
	}

}
