/*
 * Maps one stored limit, a print count paired with the id of a user role. The role is held as a
 * plain Long rather than as a mapped entity link, and identity follows the database id, as in the
 * other entities.
 */
package ru.od.print_control.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * How many copies of a document version a user role may print.
 */
@Entity
public class PrintCount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A primitive int, so an unset count reads as 0.
     */
    private int printCount;

    private Long userRoleId;

    public PrintCount() {
    }

    /**
     * The role id arrives as a primitive long and is boxed into the Long field, so this
     * constructor cannot set it to null.
     */
    public PrintCount(int printCount, long userRoleId) {
        this.printCount = printCount;
        this.userRoleId = userRoleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public Long getUserRoleId() {
        return userRoleId;
    }

    public void setUserRoleId(Long userRoleId) {
        this.userRoleId = userRoleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrintCount)) {
            return false;
        }
        return id != null && id.equals(((PrintCount) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
