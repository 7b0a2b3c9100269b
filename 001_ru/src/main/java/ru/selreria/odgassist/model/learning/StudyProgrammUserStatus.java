/*
 * JPA entity holding one user's standing in one training programme: whether the current check is
 * passed, the last exam time and grade, the next exam time and a history of study and exam
 * records. StudyProgramm.studyProgrammUserStatuses maps back to it as the inverse of the
 * studyProgramm field here. Equality is by generated id.
 */
package ru.selreria.odgassist.model.learning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Where a user stands in a training programme.
 */
@Entity
public class StudyProgrammUserStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private StudyProgramm studyProgramm;

    @ManyToOne
    private MasterUser masterUser;

    /**
     * Boxed but starts false, so a fresh status reads as not passed; the setter still accepts
     * null.
     */
    private Boolean currentPassed = false;

    /**
     * Stored with both date and time, not the date alone; the same holds for nextExamDate.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastExamDate;

    private String lastGrade;

    @Temporal(TemporalType.TIMESTAMP)
    private Date nextExamDate;

    /**
     * No mappedBy, so JPA keeps this list in its own join table, separate from the
     * studyProgrammUserStatus key that each history record holds; both must be set for them to
     * agree.
     */
    @OneToMany
    private List<StudyProgrammProcessAndExam> studyAndExamHistory = new ArrayList<>();

    public StudyProgrammUserStatus() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StudyProgramm getStudyProgramm() {
        return studyProgramm;
    }

    public void setStudyProgramm(StudyProgramm studyProgramm) {
        this.studyProgramm = studyProgramm;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public Boolean getCurrentPassed() {
        return currentPassed;
    }

    public void setCurrentPassed(Boolean currentPassed) {
        this.currentPassed = currentPassed;
    }

    public Date getLastExamDate() {
        return lastExamDate;
    }

    public void setLastExamDate(Date lastExamDate) {
        this.lastExamDate = lastExamDate;
    }

    public String getLastGrade() {
        return lastGrade;
    }

    public void setLastGrade(String lastGrade) {
        this.lastGrade = lastGrade;
    }

    public Date getNextExamDate() {
        return nextExamDate;
    }

    public void setNextExamDate(Date nextExamDate) {
        this.nextExamDate = nextExamDate;
    }

    public List<StudyProgrammProcessAndExam> getStudyAndExamHistory() {
        return studyAndExamHistory;
    }

    public void setStudyAndExamHistory(List<StudyProgrammProcessAndExam> studyAndExamHistory) {
        this.studyAndExamHistory = studyAndExamHistory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StudyProgrammUserStatus) || id == null) {
            return false;
        }
        return id.equals(((StudyProgrammUserStatus) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash before the first save and the id's hash after it, so an unsaved status put
        // in a hash set is not found there once saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
