/*
 * JPA entity recording one pass of a user through a study and exam process for a programme
 * version. It ties together the version, the user's status record, the user and the process
 * instance, and it carries a finished flag, an optional pass verdict and a grade text. Equality is
 * by generated id, and unsaved records equal only themselves.
 */
package ru.selreria.odgassist.model.learning;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * One study/exam process a user went through for a programme version.
 */
@Entity
public class StudyProgrammProcessAndExam implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private StudyProgrammVersion studyProgrammVersion;

    /**
     * This foreign key is mapped apart from StudyProgrammUserStatus.studyAndExamHistory, which has
     * no mappedBy and keeps its own join table, so setting one side does not fill the other.
     */
    @ManyToOne
    private StudyProgrammUserStatus studyProgrammUserStatus;

    @ManyToOne
    private MasterUser masterUser;

    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * Primitive, so it starts false and can never be null.
     */
    private boolean finished;

    /**
     * Boxed, so it can stay null even when finished is true; unboxing a null here throws
     * NullPointerException.
     */
    private Boolean passed;

    private String grade;

    public StudyProgrammProcessAndExam() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public StudyProgrammVersion getStudyProgrammVersion() {
        return studyProgrammVersion;
    }

    public void setStudyProgrammVersion(StudyProgrammVersion studyProgrammVersion) {
        this.studyProgrammVersion = studyProgrammVersion;
    }

    public StudyProgrammUserStatus getStudyProgrammUserStatus() {
        return studyProgrammUserStatus;
    }

    public void setStudyProgrammUserStatus(StudyProgrammUserStatus studyProgrammUserStatus) {
        this.studyProgrammUserStatus = studyProgrammUserStatus;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    /**
     * Uses the get prefix on a primitive boolean, so bean tools see the property as finished.
     */
    public boolean getFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Boolean getPassed() {
        return passed;
    }

    public void setPassed(Boolean passed) {
        this.passed = passed;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StudyProgrammProcessAndExam) || id == null) {
            return false;
        }
        return id.equals(((StudyProgrammProcessAndExam) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
