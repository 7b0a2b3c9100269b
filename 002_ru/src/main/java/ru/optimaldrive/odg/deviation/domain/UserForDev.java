/*
 * Persistent user of the deviation module: login and password, names and e-mail, two flags, and
 * many-to-one links to a MasterUser, a UserGroup and a UserRoleForDev. toString picks the best
 * available display name, and equals and hashCode rely on the generated id only.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * A user of the deviation and CAPA module, linked to a master user.
 */
@Entity
public class UserForDev {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String login;

    /**
     * Stored exactly as passed to the setter or constructors; the int constructor writes the
     * decimal text of the number.
     */
    private String password;

    private String firstName;

    private String lastName;

    /**
     * Takes priority over first and last name in toString when it is non-empty.
     */
    private String fullName;

    private String email;

    private boolean superUser;

    private boolean viewAllCapas;

    /**
     * Many-to-one like the group and role below, so many module users may share one master user.
     */
    @ManyToOne
    private MasterUser masterUser;

    @ManyToOne
    private UserGroup userGroup;

    @ManyToOne
    private UserRoleForDev userRole;

    /**
     * No-argument constructor, as JPA requires for entities.
     */
    public UserForDev() {
    }

    public UserForDev(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * A user whose password is the master user's password hash.
     */
    public UserForDev(String login, int passwordHash) {
        // Stores the int as its decimal text, for example -42 becomes "-42"; no further hashing is
        // done here.
        this(login, String.valueOf(passwordHash));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    public boolean isViewAllCapas() {
        return viewAllCapas;
    }

    public void setViewAllCapas(boolean viewAllCapas) {
        this.viewAllCapas = viewAllCapas;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public UserRoleForDev getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRoleForDev userRole) {
        this.userRole = userRole;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserForDev)) {
            return false;
        }
        return id != null && id.equals(((UserForDev) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // A non-empty full name wins outright.
        if (fullName != null && !fullName.isEmpty()) {
            return fullName;
        }
        // Otherwise, if either name part is set, joins them with a space and trims, so firstName
        // "Ann" with no lastName gives "Ann", not "Ann ".
        if (firstName != null || lastName != null) {
            return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        }
        // Falls back to the login, then to an empty string, so the result is never null.
        return login != null ? login : "";
    }
}
