/*
 * JPA entity for a web interface user. It holds contact and name fields, an int password hash,
 * block and superuser flags, an optional linked field user, the field users it controls, a main
 * role and a set of sub-roles. setPassword and checkPassword both use FieldUser.hashPassword, so
 * the stored number and the check agree. Equality is by generated id, where 0 means not yet saved,
 * and toString builds the display name from the name parts.
 */
package ru.selreria.odgassist.model.master_user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.FieldUser;

/**
 * Пользователь веб-интерфейса. Таблица masteruser читается напрямую цепочкой безопасности
 * (email, nickname, passwordhash, blocked, superuser).
 */
@Entity
public class MasterUser implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Primitive long, so an unsaved user has id 0 rather than null; equals and hashCode treat 0 as
     * unsaved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private String email;

    private String nickName;

    private String firstName;

    private String secondName;

    private String surname;

    /**
     * Хеш пароля в том виде, в каком его сравнивает PasswordEncoder входа (FieldUser.hashPassword).
     */
    private int passwordHash;

    private boolean blocked = false;

    private boolean superUser = false;

    /**
     * Boxed with a false default, and the same goes for forcePasswordChange; a setter can store
     * null, which unboxing turns into a NullPointerException.
     */
    private Boolean absoluteSuperUser = false;

    private Boolean forcePasswordChange = false;

    @ManyToOne
    private FieldUser accessedUser;

    @ManyToMany
    @JoinTable(name = "masteruser_controllableusers")
    private List<FieldUser> controllableUsers = new ArrayList<>();

    @ManyToOne
    private MasterUserRole role;

    /**
     * A set, so a role equal to one already present is not added twice; MasterUserRole equality is
     * by id, so two distinct unsaved roles both stay.
     */
    @ManyToMany
    @JoinTable(name = "masteruser_usersubroleslist")
    private Set<MasterUserRole> userSubRolesList = new HashSet<>();

    public MasterUser() {
    }

    /**
     * Argument order is nick name, then email, then the three name parts; the password hash stays
     * 0 until a password is set.
     */
    public MasterUser(String nickName, String email, String firstName, String secondName, String surname) {
        this.nickName = nickName;
        this.email = email;
        this.firstName = firstName;
        this.secondName = secondName;
        this.surname = surname;
    }

    /**
     * Stores only the hash of the given password, the same hash the login compares.
     */
    public void setPassword(String password) {
        this.passwordHash = FieldUser.hashPassword(password);
    }

    public boolean checkPassword(String password) {
        // A null password is rejected before hashing; otherwise the text is hashed as in
        // setPassword and compared with the stored number.
        return password != null && passwordHash == FieldUser.hashPassword(password);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public int getPasswordHash() {
        return passwordHash;
    }

    /**
     * Stores the number as given, without hashing.
     */
    public void setPasswordHash(int passwordHash) {
        this.passwordHash = passwordHash;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    public Boolean getAbsoluteSuperUser() {
        return absoluteSuperUser;
    }

    public void setAbsoluteSuperUser(Boolean absoluteSuperUser) {
        this.absoluteSuperUser = absoluteSuperUser;
    }

    public Boolean getForcePasswordChange() {
        return forcePasswordChange;
    }

    public void setForcePasswordChange(Boolean forcePasswordChange) {
        this.forcePasswordChange = forcePasswordChange;
    }

    public FieldUser getAccessedUser() {
        return accessedUser;
    }

    public void setAccessedUser(FieldUser accessedUser) {
        this.accessedUser = accessedUser;
    }

    public List<FieldUser> getControllableUsers() {
        return controllableUsers;
    }

    public void setControllableUsers(List<FieldUser> controllableUsers) {
        this.controllableUsers = controllableUsers;
    }

    public MasterUserRole getRole() {
        return role;
    }

    public void setRole(MasterUserRole role) {
        this.role = role;
    }

    public Set<MasterUserRole> getUserSubRolesList() {
        return userSubRolesList;
    }

    public void setUserSubRolesList(Set<MasterUserRole> userSubRolesList) {
        this.userSubRolesList = userSubRolesList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Needs the exact same runtime class, and an unsaved user with id 0 equals only itself,
        // through the first check.
        if (o == null || getClass() != o.getClass() || id == 0) {
            return false;
        }
        return id == ((MasterUser) o).id;
    }

    @Override
    public int hashCode() {
        // Identity hash while the id is 0, so the hash changes when the id is generated.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    /**
     * Full name "surname first second"; the nickname when no name part is set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Parts go in the order surname, first name, second name; null or blank parts are skipped
        // and the rest are trimmed.
        for (String part : new String[]{surname, firstName, secondName}) {
            if (part != null && !part.trim().isEmpty()) {
                // A space goes only between kept parts: surname " X ", a blank first name and
                // second name "Y" give "X Y".
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(part.trim());
            }
        }
        // When no part is usable the nick name is shown; String.valueOf turns a null nick name
        // into the text null.
        return builder.length() > 0 ? builder.toString() : String.valueOf(nickName);
    }
}
