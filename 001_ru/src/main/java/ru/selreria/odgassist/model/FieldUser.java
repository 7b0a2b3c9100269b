/*
 * Persists a field user: a name and its parts, a blocked flag, a Telegram id, an int password hash
 * and a set of delegate users of the same type. A password is turned into an int by hashPassword
 * and kept only in that form, while getPassword gives the same number as decimal text. Jackson
 * skips both the delegates set and the setPassword writer. Identity, hashing and ordering all go
 * by the primitive id, where 0 means not yet saved.
 */
package ru.selreria.odgassist.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Полевой пользователь: исполнитель задач, в том числе на мобильном клиенте.
 */
@Entity
public class FieldUser implements Serializable, Comparable<FieldUser> {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private String name;

    private String firstName;

    private String secondName;

    private String surname;

    /**
     * Holds String.hashCode of the password; for example, setPassword("a") stores 97. The same
     * password always gives the same number, and different passwords can give the same number.
     */
    private int passwordHash;

    private boolean blocked = false;

    private String telegramId;

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "fielduser_delegates")
    private Set<FieldUser> delegates = new HashSet<>();

    public FieldUser() {
    }

    /**
     * The single password hash of the application: the value kept in passwordhash of masteruser and
     * fielduser. The login's PasswordEncoder compares the stored column with getPassword(raw).
     */
    public static int hashPassword(String password) {
        // String.hashCode gives the same value for a given string on every JVM. A null password
        // throws NullPointerException here.
        return password.hashCode();
    }

    /**
     * The stored form of a password as the security chain reads it from the passwordhash column.
     */
    public static String getPassword(String password) {
        // The decimal text of the int, including a minus sign when the hash is negative. For
        // example, "a" gives "97".
        return String.valueOf(hashPassword(password));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setPasswordHash(int passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * Stores only the hash of the given password.
     */
    @JsonIgnore
    public void setPassword(String password) {
        // A null password throws inside hashPassword before the field changes.
        this.passwordHash = hashPassword(password);
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getTelegramId() {
        return telegramId;
    }

    public void setTelegramId(String telegramId) {
        this.telegramId = telegramId;
    }

    public Set<FieldUser> getDelegates() {
        return delegates;
    }

    public void setDelegates(Set<FieldUser> delegates) {
        this.delegates = delegates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldUser)) return false;
        FieldUser other = (FieldUser) o;
        // An unsaved user, with id 0, equals only itself. Two saved users are equal when their ids
        // match.
        return id != 0 && id == other.getId();
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit id into an int. The hash changes once the id is set, so
        // an unsaved user added to a hash-based set should be re-added after saving.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    @Override
    public int compareTo(FieldUser o) {
        // Long.compare orders users by id. All unsaved users share id 0, so they compare as 0 with
        // one another although equals says they differ.
        return Long.compare(id, o.id);
    }

    @Override
    public String toString() {
        return name;
    }
}
