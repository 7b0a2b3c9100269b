/*
 * Checks that the mobile data package survives each way it can be stored: FastMobileSerializator
 * as a single file, as JSON and as a folder of per-object JSON files, and MobileSerializator as a
 * file. Every test first calls build, which links one group, one division, one point, one user and
 * one role into a small object graph held in the fields. fast then indexes that graph by id into
 * the serializator's maps. Read-back objects are compared field by field or by equals, and the
 * shared division reference is checked to come back as a single instance.
 */
package ru.selreria.odgassist.model.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.ParameterStringParameters;

public class MobileSerializatorRoundTripTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The fields make up the one graph every test serializes; they stay unlinked until build runs.
     */
    private final MDivGroup group = new MDivGroup();
    private final MDivision division = new MDivision(10L, "Обход", 10);
    private final MPoint point = new MPoint(1, 0, "Давление");
    private final FieldUser user = new FieldUser();
    private final MFieldUserRole role = new MFieldUserRole();

    /**
     * Links group 1 → division 10 → point 100 and grants role 3 (with user 7) to the group. It
     * also gives the point one option so that the nested parameter list is serialized as well.
     */
    private void build() {
        group.setId(1L);
        group.setName("Цех");
        group.addAsChild(division);

        ParameterStringParameters option = new ParameterStringParameters("норма");
        option.setId(5L);
        option.setDefinedValue(2.5);
        option.setLeadFaultType(FaultTypeEnum.NORMAL);
        point.setId(100L);
        point.setFloatValue(true);
        point.setHiActionLevel(9.5);
        // The option list is wrapped in an ArrayList so that it can be modified and is an ordinary
        // list type for the serializers.
        point.setParameters(new ArrayList<>(Collections.singletonList(option)));
        point.setDivision(division);
        division.getPoints().add(point);

        user.setId(7L);
        user.setName("operator");
        user.setPassword("secret");
        role.setId(3L);
        role.setName("Обходчики");
        role.getUsers().add(user);
        group.getAllowedRoles().add(role);
    }

    /**
     * Fills each index map of a new FastMobileSerializator from the graph: group 1 has no child
     * groups, one child division 10, and division 10 has child point 100. User 7 belongs to role
     * 3, and role 3 may open division 10. The ids match the ones set in build, so the maps and the
     * objects agree.
     */
    private FastMobileSerializator fast() {
        FastMobileSerializator fms = new FastMobileSerializator();
        fms.getGroupsById().put(1L, group);
        fms.getDivisionsByDivisionNumber().put(10L, division);
        fms.getPointMap().put(100L, point);
        fms.getGroupChildGroupsIds().put(1L, new ArrayList<>());
        fms.getGroupChildDivisions().put(1L, new ArrayList<>(Collections.singletonList(10L)));
        fms.getDivisionChildPoints().put(10L, new ArrayList<>(Collections.singletonList(100L)));
        fms.getUserById().put(7L, user);
        fms.getRoleById().put(3L, role);
        fms.getFieldUserAccessedToRole().put(7L, 3L);
        fms.getFieldUserRoleAccessedToDivision().put(3L, new ArrayList<>(Arrays.asList(10L)));
        return fms;
    }

    /**
     * Compares the fields the tests rely on one by one. The option list is compared by equals and
     * also by the name and defined value of its first element, so a copy that still equals the
     * original but lost those values fails. The division is compared by id because a read copy is
     * a new object.
     */
    private static void assertSamePoint(MPoint expected, MPoint actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.isFloatValue(), actual.isFloatValue());
        assertEquals(expected.getHiActionLevel(), actual.getHiActionLevel(), 0d);
        assertEquals(expected.getParameters(), actual.getParameters());
        assertEquals(expected.getParameters().get(0).getName(), actual.getParameters().get(0).getName());
        assertEquals(expected.getParameters().get(0).getDefinedValue(), actual.getParameters().get(0).getDefinedValue());
        assertEquals(expected.getDivision().getId(), actual.getDivision().getId());
    }

    @Test
    public void fastSerializatorFileRoundTrip() throws Exception {
        build();
        String file = new File(folder.getRoot(), "serialized.sf").getPath();
        // Writes the serializator to the file, and the next step reads it back into a separate
        // object, so every assertion below checks data that went through the file.
        fast().writeToFile(file);

        FastMobileSerializator read = FastMobileSerializator.readFromFile(file);

        MDivGroup readGroup = read.getGroupsById().get(1L);
        assertEquals(group.getName(), readGroup.getName());
        assertEquals(group.getAllowedRoles(), readGroup.getAllowedRoles());
        assertEquals(division.getName(), read.getDivisionsByDivisionNumber().get(10L).getName());
        assertSamePoint(point, read.getPointMap().get(100L));
        // The point's division must be the very instance held in the division map, so one division
        // read back is shared and not duplicated per point.
        assertSame(read.getDivisionsByDivisionNumber().get(10L), read.getPointMap().get(100L).getDivision());
        FieldUser readUser = read.getUserById().get(7L);
        assertEquals(user, readUser);
        // The user's password hash is checked on its own as well as through equals, to show that
        // it survives the file.
        assertEquals(user.getPasswordHash(), readUser.getPasswordHash());
        assertEquals(role, read.getRoleById().get(3L));
    }

    @Test
    public void fastSerializatorJsonRoundTrip() throws Exception {
        build();
        String base = new File(folder.getRoot(), "serialized.sf").getPath();
        // createJson returns non-null and writes its output to the base path with ".json"
        // appended, which is the name readJson is given next.
        assertNotNull(fast().createJson(base));

        FastMobileSerializator read = FastMobileSerializator.readJson(base + ".json");

        assertNotNull(read);
        assertEquals(role, read.getRoleById().get(3L));
        // Role 3's users are nested in the JSON and come back with name and password hash, not
        // only as ids.
        assertEquals("operator", read.getRoleById().get(3L).getUsers().get(0).getName());
        assertEquals(user.getPasswordHash(), read.getRoleById().get(3L).getUsers().get(0).getPasswordHash());
        // Long.valueOf makes both sides Long, so assertEquals compares them as objects, matching
        // the map's boxed value.
        assertEquals(Long.valueOf(3L), read.getFieldUserAccessedToRole().get(7L));
        assertEquals(Collections.singletonList(10L), read.getFieldUserRoleAccessedToDivision().get(3L));
    }

    @Test
    public void fastSerializatorStructureRoundTrip() throws Exception {
        build();
        String path = new File(folder.getRoot(), "mobile").getPath();
        fast().writeToStructure(path);
        // writeToStructure writes under the given path with "dir" appended, and each file name
        // there comes from the static postfix helpers. A plain ObjectMapper can then read every
        // file with no help from the serializator.
        String dir = path + "dir";
        ObjectMapper mapper = new ObjectMapper();

        MDivGroup readGroup = mapper.readValue(new File(dir + FastMobileSerializator.getGroupPostfix(1L)), MDivGroup.class);
        assertEquals(group.getId(), readGroup.getId());
        assertEquals(group.getName(), readGroup.getName());
        assertEquals(group.getAllowedRoles(), readGroup.getAllowedRoles());
        // The child-divisions file holds a JSON array. The anonymous TypeReference keeps the
        // element type MDivision, which a bare List.class would lose.
        List<MDivision> readDivisions = mapper.readValue(new File(dir + FastMobileSerializator.getChildsDivisionPostfix(1L)),
                new TypeReference<List<MDivision>>() {
                });
        assertEquals(division.getName(), readDivisions.get(0).getName());
        assertSamePoint(point, mapper.readValue(new File(dir + FastMobileSerializator.getPointPostfix(100L)), MPoint.class));
        List<FieldUser> readUsers = mapper.readValue(new File(dir + FastMobileSerializator.getNamesPostfix()),
                new TypeReference<List<FieldUser>>() {
                });
        assertEquals(Collections.singletonList(user), readUsers);
    }

    @Test
    public void mobileSerializatorRoundTrip() throws Exception {
        build();
        Map<Long, MDivGroup> groups = new HashMap<>();
        groups.put(1L, group);
        Map<Long, MDivision> divisions = new HashMap<>();
        divisions.put(10L, division);
        Map<Long, MFieldUserRole> roles = new HashMap<>();
        roles.put(3L, role);
        Map<Long, FieldUser> users = new HashMap<>();
        users.put(7L, user);
        // Only groups, divisions, roles and users are passed in. The point is still found by id
        // after reading, so the serializator gathers points from the divisions.
        MobileSerializator serializator = new MobileSerializator(groups, divisions, roles, users);
        String file = new File(folder.getRoot(), "mobile.sf").getPath();
        serializator.writeToFile(file);

        MobileSerializator read = MobileSerializator.readFromFile(file);

        assertEquals(serializator, read);
        assertSamePoint(point, read.getPointById().get(100L));
        // getRoleByUser is keyed by the FieldUser itself. It is filled from the role's user list,
        // so user 7 maps back to role 3.
        assertEquals(role, read.getRoleByUser().get(user));
        assertEquals(group.getName(), read.getGroupById().get(1L).getName());
        assertEquals(division.getName(), read.getDivById().get(10L).getName());
    }
}
