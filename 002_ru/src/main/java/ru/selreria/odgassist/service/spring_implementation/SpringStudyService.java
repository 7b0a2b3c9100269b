/*
 * Gives access to StudyProgramm and its related learning records. Programs are read and saved
 * through the Spring Data StudyProgrammRepository, which repository() looks up again on each call.
 * Process-and-exam entries, user statuses and versions are saved through store from
 * JpaServiceSupport.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.learning.StudyProgrammProcessAndExam;
import ru.selreria.odgassist.model.learning.StudyProgrammUserStatus;
import ru.selreria.odgassist.model.learning.StudyProgrammVersion;
import ru.selreria.odgassist.service.StudyService;
import ru.selreria.odgassist.service.spring_implementation.repository.StudyProgrammRepository;

public class SpringStudyService extends JpaServiceSupport implements StudyService {

    public SpringStudyService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    private StudyProgrammRepository studyProgrammRepository() {
        return repository(StudyProgrammRepository.class);
    }

    @Override
    public List<StudyProgramm> findAll() {
        return studyProgrammRepository().findAll();
    }

    @Override
    public List<StudyProgramm> findByProgramDivGroup(DivGroup divGroup) {
        // Returns the programs whose programDivGroup equals the given group, using the query
        // Spring Data derives from the repository method name.
        return studyProgrammRepository().findByProgramDivGroup(divGroup);
    }

    @Override
    public StudyProgramm findOneStudyProgramm(Long id) {
        // A null id returns null at once and never reaches findOne.
        return id == null ? null : studyProgrammRepository().findOne(id);
    }

    @Override
    public void save(StudyProgramm studyProgramm) {
        studyProgrammRepository().save(studyProgramm);
    }

    @Override
    public void save(StudyProgrammProcessAndExam studyProgrammProcessAndExam) {
        store(studyProgrammProcessAndExam);
    }

    @Override
    public void save(StudyProgrammUserStatus studyProgrammUserStatus) {
        store(studyProgrammUserStatus);
    }

    @Override
    public void save(StudyProgrammVersion studyProgrammVersion) {
        store(studyProgrammVersion);
    }
}
