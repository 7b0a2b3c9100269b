/*
 * JPA entity that pairs a master user with a random decimal number string, generated when the
 * object is constructed. One shared SecureRandom supplies every number. Identity is by database
 * id, as in the other entities.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;
import java.security.SecureRandom;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Одноразовый ключ (secretNumber), по которому внешний модуль контроля печати узнаёт
 * пользователя сессии.
 */
@Entity
public class SessionInformation implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * A single static generator serves all instances, so each construction draws from the same
     * SecureRandom instead of creating and seeding a new one.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private MasterUser masterUser;

    /**
     * Random unsigned 63-bit number as decimal text, drawn when the record is created.
     */
    private String secretNumber = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public String getSecretNumber() {
        return secretNumber;
    }

    /**
     * Replaces the value drawn at construction. Nothing here checks its format.
     */
    public void setSecretNumber(String secretNumber) {
        this.secretNumber = secretNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved records, which have a null id, equal only themselves.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((SessionInformation) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash before the first save and the id's hash after it.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
