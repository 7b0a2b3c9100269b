/*
 * JPA entity for one version of a training programme. It holds the study text, the test type, the
 * process template and divisions for the test, the two points named for grade text and pass flag,
 * the pass grade, the interval between checks and the checking role. A version joins its programme
 * through the studyProgramm field, which StudyProgramm.programmVersion mirrors. New versions get
 * the current time, a pass grade of 0 and a 365-day interval from field defaults.
 */
package ru.selreria.odgassist.model.learning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * One version of a training programme: text, exam process and pass rules.
 */
@Entity
public class StudyProgrammVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link that StudyProgramm.programmVersion lists; set this to attach the
     * version.
     */
    @ManyToOne
    private StudyProgramm studyProgramm;

    /**
     * Set to the current time on construction; when JPA loads a row it overwrites this with the
     * stored value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    /**
     * columnDefinition puts the type text straight into the generated DDL instead of a sized
     * varchar.
     */
    @Column(columnDefinition = "text")
    private String studyText;

    /**
     * Stored by constant name, HAND or AUTOMATE, so renaming a constant leaves stored rows no
     * longer matching it.
     */
    @Enumerated(EnumType.STRING)
    private StudyTestType studyTestType;

    @ManyToOne
    private ProcessTemplate processTemplate;

    /**
     * Many-to-many owned here and held in a join table.
     */
    @ManyToMany
    private List<Division> testDivision = new ArrayList<>();

    @ManyToOne
    private Point gradeTextPoint;

    @ManyToOne
    private Point passedFlagPoint;

    /** The version editor shows the pass grade as text and reads it back as a number, so a version starts with 0. */
    private Float passGrade = 0f;

    /** Days from a knowledge check to the next one; the version editor keeps the field hidden, so a version starts with a year. */
    private Integer daysBetweenChecks = 365;

    @ManyToOne
    private MasterUserRole checkerRole;

    public StudyProgrammVersion() {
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

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getStudyText() {
        return studyText;
    }

    public void setStudyText(String studyText) {
        this.studyText = studyText;
    }

    public StudyTestType getStudyTestType() {
        return studyTestType;
    }

    public void setStudyTestType(StudyTestType studyTestType) {
        this.studyTestType = studyTestType;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public List<Division> getTestDivision() {
        return testDivision;
    }

    public void setTestDivision(List<Division> testDivision) {
        this.testDivision = testDivision;
    }

    public Point getGradeTextPoint() {
        return gradeTextPoint;
    }

    public void setGradeTextPoint(Point gradeTextPoint) {
        this.gradeTextPoint = gradeTextPoint;
    }

    public Point getPassedFlagPoint() {
        return passedFlagPoint;
    }

    public void setPassedFlagPoint(Point passedFlagPoint) {
        this.passedFlagPoint = passedFlagPoint;
    }

    public Float getPassGrade() {
        return passGrade;
    }

    /**
     * Accepts null, which replaces the default of 0.
     */
    public void setPassGrade(Float passGrade) {
        this.passGrade = passGrade;
    }

    public Integer getDaysBetweenChecks() {
        return daysBetweenChecks;
    }

    /**
     * Accepts null, which replaces the 365-day default.
     */
    public void setDaysBetweenChecks(Integer daysBetweenChecks) {
        this.daysBetweenChecks = daysBetweenChecks;
    }

    public MasterUserRole getCheckerRole() {
        return checkerRole;
    }

    public void setCheckerRole(MasterUserRole checkerRole) {
        this.checkerRole = checkerRole;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StudyProgrammVersion) || id == null) {
            return false;
        }
        return id.equals(((StudyProgrammVersion) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is generated, then the id's hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
