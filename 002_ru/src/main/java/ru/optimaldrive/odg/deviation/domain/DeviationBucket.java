/*
 * Persists a named bucket of a user group with two independent user lists, each in its own join
 * table: users for adding deviations and users for CAPA. Equality and hashing follow the generated
 * id, and the name is the display text.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Rights container of a user group: who may add deviations and who may add CAPA.
 */
@Entity
public class DeviationBucket {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nameOfDeviationBucket;

    /**
     * Many buckets can point at the same user group.
     */
    @ManyToOne
    private UserGroup userGroup;

    /**
     * A user may appear in this list and in rolesForCapa at once, since the tables are
     * independent.
     */
    @ManyToMany
    @JoinTable(name = "deviationbucket_usersforadddeviation",
            joinColumns = @JoinColumn(name = "deviationbucket_id"),
            inverseJoinColumns = @JoinColumn(name = "usersforadddeviation_id"))
    private List<UserForDev> usersForAddDeviation = new ArrayList<>();

    /**
     * Holds UserForDev entries, the same type as usersForAddDeviation, stored in a separate join
     * table.
     */
    @ManyToMany
    @JoinTable(name = "deviationbucket_rolesforcapa",
            joinColumns = @JoinColumn(name = "deviationbucket_id"),
            inverseJoinColumns = @JoinColumn(name = "rolesforcapa_id"))
    private List<UserForDev> rolesForCapa = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNameOfDeviationBucket() {
        return nameOfDeviationBucket;
    }

    public void setNameOfDeviationBucket(String nameOfDeviationBucket) {
        this.nameOfDeviationBucket = nameOfDeviationBucket;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public List<UserForDev> getUsersForAddDeviation() {
        return usersForAddDeviation;
    }

    public void setUsersForAddDeviation(List<UserForDev> usersForAddDeviation) {
        this.usersForAddDeviation = usersForAddDeviation;
    }

    public List<UserForDev> getRolesForCapa() {
        return rolesForCapa;
    }

    public void setRolesForCapa(List<UserForDev> rolesForCapa) {
        this.rolesForCapa = rolesForCapa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviationBucket)) {
            return false;
        }
        // Unsaved buckets (null id) equal only themselves.
        return id != null && id.equals(((DeviationBucket) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the id is assigned, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string when no name is set.
        return nameOfDeviationBucket != null ? nameOfDeviationBucket : "";
    }
}
