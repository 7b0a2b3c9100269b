/*
 * Persists a single login or logout with the user name and time, all set once through the
 * constructor, since there are no setters. VaadinSessionInformation holds these rows in its
 * sessions list.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Вход или выход пользователя в рамках сессии Vaadin.
 */
@Entity
public class SessionLoginInfo implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private LoginActionType loginActionType;

    /**
     * Stored as plain text, not as a link to a user entity.
     */
    private String userName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date actionDate;

    /**
     * No-argument constructor for JPA; leaves every field null.
     */
    public SessionLoginInfo() {
    }

    /**
     * The id is left for the database to generate on save.
     */
    public SessionLoginInfo(LoginActionType loginActionType, String userName, Date actionDate) {
        this.loginActionType = loginActionType;
        this.userName = userName;
        this.actionDate = actionDate;
    }

    public LoginActionType getLoginActionType() {
        return loginActionType;
    }

    public String getUserName() {
        return userName;
    }

    public Date getActionDate() {
        return actionDate;
    }
}
