/*
 * Models a node of a group tree as a JPA entity: a group holds child groups, divisions and process
 * templates, and carries the rules for who may view it, start its processes or change it. Per-user
 * rights are kept as three JSON arrays of master-user ids, read into sets with a shared Jackson
 * mapper, changed in memory and written back as strings, while canView also consults role entries.
 * Turning ids back into users goes through DefaultService one id at a time. Equality follows the
 * database id once assigned.
 */
package ru.selreria.odgassist.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Группа иерархии: содержит подгруппы, дивизионы и шаблоны процессов. Права просмотра, запуска и
 * изменения задаются списками пользователей (id в JSON) и уровнями доступа ролей.
 */
@Entity
public class DivGroup implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * One mapper serves every group; a Jackson ObjectMapper that is not reconfigured may be shared
     * across threads for reading and writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(columnDefinition = "text")
    private String description;

    @Column(columnDefinition = "text")
    private String tags;

    private boolean stashed = false;

    /**
     * New groups start with ANY; the value is stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    private ResourceSupertype resourceSupertype = ResourceSupertype.ANY;

    @OneToMany
    @JoinTable(name = "divgroup_groups")
    private List<DivGroup> groups = new ArrayList<>();

    @OneToMany
    @JoinTable(name = "divgroup_divisions")
    private List<Division> divisions = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "divgroup_process_templates")
    private List<ProcessTemplate> processTemplates = new ArrayList<>();

    /**
     * Only merge is cascaded: merging the group merges these entries too, but persisting a new
     * group does not persist new entries with it.
     */
    @OneToMany(cascade = CascadeType.MERGE)
    @JoinTable(name = "divgroup_role_access_properties")
    private List<RoleAccessProperties> roleAccessPropertiesList = new ArrayList<>();

    /**
     * JSON array of the ids of the master users that may view the group.
     */
    @Column(columnDefinition = "text")
    private String viewUsersJson;

    /**
     * JSON array of the ids of the master users that may start the group's processes.
     */
    @Column(columnDefinition = "text")
    private String executeUsersJson;

    /**
     * JSON array of the ids of the master users that may change the group.
     */
    @Column(columnDefinition = "text")
    private String writeUsersJson;

    public DivGroup() {
    }

    /**
     * Creates the group as a child of parent (when given).
     */
    public DivGroup(String name, String description, DivGroup parent) {
        this.name = name;
        this.description = description;
        if (parent != null) {
            // Only the parent's in-memory list changes; the parent has to be saved for the link to
            // be stored.
            parent.addAsChild(this);
        }
    }

    public void addAsChild(DivGroup group) {
        // contains goes through DivGroup.equals, so a duplicate is caught for the same object or
        // the same saved id, but two distinct unsaved groups are both kept.
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    /**
     * Links the division back to this group and adds it once.
     */
    public void addAsChild(Division division) {
        // The back-link is set even when the division is already in the list, so calling this
        // again re-points the division at this group without adding it twice.
        division.setDivGroup(this);
        if (!divisions.contains(division)) {
            divisions.add(division);
        }
    }

    /**
     * A group with no user list and no role settings is open to everyone; otherwise the user must be
     * listed as viewer or hold a role with read access.
     */
    public boolean canView(MasterUser masterUser) {
        Set<Long> viewers = readIds(viewUsersJson);
        // A null role list counts the same as an empty one.
        boolean roleRestricted = roleAccessPropertiesList != null && !roleAccessPropertiesList.isEmpty();
        // Example: with no viewer ids and no role entries every caller, even a null user, may
        // view; with viewers [5] and no role entries user 5 may view and user 7 may not.
        if (viewers.isEmpty() && !roleRestricted) {
            return true;
        }
        // Once any restriction exists, a null user is refused.
        if (masterUser == null) {
            return false;
        }
        if (viewers.contains(masterUser.getId())) {
            return true;
        }
        // A listed viewer has already passed; otherwise role entries decide, and with viewers
        // listed but no role entries the answer is false.
        return roleRestricted && roleAllowsRead(masterUser);
    }

    private boolean roleAllowsRead(MasterUser masterUser) {
        // The main role and every sub-role are gathered into one set, so a role appearing in both
        // is checked once.
        Set<MasterUserRole> roles = new LinkedHashSet<>();
        if (masterUser.getRole() != null) {
            roles.add(masterUser.getRole());
        }
        if (masterUser.getUserSubRolesList() != null) {
            roles.addAll(masterUser.getUserSubRolesList());
        }
        for (RoleAccessProperties properties : roleAccessPropertiesList) {
            // A read flag of null counts as no access; the entry's role name must equal one of the
            // user's roles.
            if (Boolean.TRUE.equals(properties.getRead()) && roles.contains(properties.getRoleName())) {
                return true;
            }
        }
        return false;
    }

    public void setViewAccess(MasterUser masterUser, boolean access) {
        // Rewrites the whole JSON string; masterUser must not be null because its id is read.
        viewUsersJson = changeIds(viewUsersJson, masterUser, access);
    }

    public void setExecuteAccessibility(MasterUser masterUser, boolean access) {
        executeUsersJson = changeIds(executeUsersJson, masterUser, access);
    }

    public void setWriteAccessibility(MasterUser masterUser, boolean access) {
        writeUsersJson = changeIds(writeUsersJson, masterUser, access);
    }

    public List<MasterUser> getViewers() {
        return loadUsers(viewUsersJson);
    }

    public List<MasterUser> getExecutors() {
        return loadUsers(executeUsersJson);
    }

    public List<MasterUser> getWriters() {
        return loadUsers(writeUsersJson);
    }

    /**
     * Issues one service lookup per stored id and skips ids for which the service returns null, so
     * the result can be shorter than the stored list.
     */
    private static List<MasterUser> loadUsers(String json) {
        List<MasterUser> users = new ArrayList<>();
        for (Long userId : readIds(json)) {
            MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(userId);
            if (masterUser != null) {
                users.add(masterUser);
            }
        }
        return users;
    }

    /**
     * Example: json "[3,5]" with user 5 and access false gives "[3]"; granting user 3 on "[3,5]"
     * leaves it unchanged because the set ignores duplicates, and insertion order is kept.
     */
    private static String changeIds(String json, MasterUser masterUser, boolean access) {
        Set<Long> ids = readIds(json);
        if (access) {
            ids.add(masterUser.getId());
        } else {
            ids.remove(masterUser.getId());
        }
        try {
            return MAPPER.writeValueAsString(ids);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is rethrown unchecked, so the setters that call this
            // declare no exception.
            throw new IllegalStateException("Can not write user ids " + ids, e);
        }
    }

    private static Set<Long> readIds(String json) {
        // A null or blank column reads as an empty set, so a group whose column was never written
        // grants no per-user rights.
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashSet<>();
        }
        try {
            return MAPPER.readValue(json, new TypeReference<LinkedHashSet<Long>>() {
            });
        } catch (IOException e) {
            // Unreadable text raises IllegalStateException, which canView and the user getters
            // pass on to their callers.
            throw new IllegalStateException("Unreadable user ids: " + json, e);
        }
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

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    public ResourceSupertype getResourceSupertype() {
        return resourceSupertype;
    }

    public void setResourceSupertype(ResourceSupertype resourceSupertype) {
        this.resourceSupertype = resourceSupertype;
    }

    public List<DivGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<DivGroup> groups) {
        this.groups = groups;
    }

    public List<Division> getDivisions() {
        return divisions;
    }

    public void setDivisions(List<Division> divisions) {
        this.divisions = divisions;
    }

    public List<ProcessTemplate> getProcessTemplates() {
        return processTemplates;
    }

    public void setProcessTemplates(List<ProcessTemplate> processTemplates) {
        this.processTemplates = processTemplates;
    }

    public List<RoleAccessProperties> getRoleAccessPropertiesList() {
        return roleAccessPropertiesList;
    }

    public void setRoleAccessPropertiesList(List<RoleAccessProperties> roleAccessPropertiesList) {
        this.roleAccessPropertiesList = roleAccessPropertiesList;
    }

    public String getViewUsersJson() {
        return viewUsersJson;
    }

    public void setViewUsersJson(String viewUsersJson) {
        this.viewUsersJson = viewUsersJson;
    }

    public String getExecuteUsersJson() {
        return executeUsersJson;
    }

    public void setExecuteUsersJson(String executeUsersJson) {
        this.executeUsersJson = executeUsersJson;
    }

    public String getWriteUsersJson() {
        return writeUsersJson;
    }

    public void setWriteUsersJson(String writeUsersJson) {
        this.writeUsersJson = writeUsersJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DivGroup)) return false;
        DivGroup other = (DivGroup) o;
        // Equal only for the same non-null id; unsaved groups equal only themselves, which also
        // governs the duplicate check in addAsChild.
        return id != null && Objects.equals(id, other.getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, so the hash code changes when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
