/*
 * JPA entity for a training programme: a name, links to a group, a mixture, a creator and a
 * document, the roles it applies to, and two inverse lists of versions and per-user statuses.
 * Those two lists are inverse sides, so the link is stored only through the studyProgramm field of
 * StudyProgrammVersion and of StudyProgrammUserStatus. Equality is by generated id, and unsaved
 * objects equal only themselves.
 */
package ru.selreria.odgassist.model.learning;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * A training programme for the users of some roles.
 */
@Entity
public class StudyProgramm implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String programmName;

    @ManyToOne
    private DivGroup programDivGroup;

    @ManyToOne
    private Mixture mixture;

    @ManyToOne
    private MasterUser creator;

    @ManyToOne
    private DocumentWrapper documentWrapper;

    /**
     * Owning side of a many-to-many, so the join table stores whatever this list holds.
     */
    @ManyToMany
    private List<MasterUserRole> affectedRoles = new ArrayList<>();

    /**
     * Adding a version here alone stores nothing; the version's own studyProgramm field must be
     * set, because mappedBy names that field.
     */
    @OneToMany(mappedBy = "studyProgramm")
    private List<StudyProgrammVersion> programmVersion = new ArrayList<>();

    /**
     * Same rule as the version list: StudyProgrammUserStatus.studyProgramm holds the stored link.
     */
    @OneToMany(mappedBy = "studyProgramm")
    private List<StudyProgrammUserStatus> studyProgrammUserStatuses = new ArrayList<>();

    public StudyProgramm() {
    }

    @Override
    public String toString() {
        // A missing name prints as an empty string rather than the text null, so lists built from
        // toString show a blank entry.
        return programmName == null ? "" : programmName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProgrammName() {
        return programmName;
    }

    public void setProgrammName(String programmName) {
        this.programmName = programmName;
    }

    public DivGroup getProgramDivGroup() {
        return programDivGroup;
    }

    public void setProgramDivGroup(DivGroup programDivGroup) {
        this.programDivGroup = programDivGroup;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public MasterUser getCreator() {
        return creator;
    }

    public void setCreator(MasterUser creator) {
        this.creator = creator;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }

    public List<MasterUserRole> getAffectedRoles() {
        return affectedRoles;
    }

    /**
     * Replaces the list object itself, so the entity then holds whatever list the caller passed,
     * null included.
     */
    public void setAffectedRoles(List<MasterUserRole> affectedRoles) {
        this.affectedRoles = affectedRoles;
    }

    public List<StudyProgrammVersion> getProgrammVersion() {
        return programmVersion;
    }

    public void setProgrammVersion(List<StudyProgrammVersion> programmVersion) {
        this.programmVersion = programmVersion;
    }

    public List<StudyProgrammUserStatus> getStudyProgrammUserStatuses() {
        return studyProgrammUserStatuses;
    }

    public void setStudyProgrammUserStatuses(List<StudyProgrammUserStatus> studyProgrammUserStatuses) {
        this.studyProgrammUserStatuses = studyProgrammUserStatuses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StudyProgramm) || id == null) {
            return false;
        }
        return id.equals(((StudyProgramm) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is generated, so the hash value changes on the first save.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
