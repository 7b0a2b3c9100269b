/*
 * Declares lookups of study programmes: all of them, by DivGroup or by id. It also declares saving
 * of a programme and of its versions, user statuses and StudyProgrammProcessAndExam entries,
 * through four save overloads picked by argument type.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.learning.StudyProgramm;
import ru.selreria.odgassist.model.learning.StudyProgrammProcessAndExam;
import ru.selreria.odgassist.model.learning.StudyProgrammUserStatus;
import ru.selreria.odgassist.model.learning.StudyProgrammVersion;

public interface StudyService {

    List<StudyProgramm> findAll();

    List<StudyProgramm> findByProgramDivGroup(DivGroup divGroup);

    StudyProgramm findOneStudyProgramm(Long id);

    void save(StudyProgramm studyProgramm);

    void save(StudyProgrammProcessAndExam studyProgrammProcessAndExam);

    void save(StudyProgrammUserStatus studyProgrammUserStatus);

    void save(StudyProgrammVersion studyProgrammVersion);
}
