/*
 * Spring Data repository for pairwise comparisons. Its derived queries list every comparison of a
 * decision task, or only those that one expert made for it.
 */
package ru.od.decisions;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

@Repository
public interface DivisionTaskPairWrapperRepository extends JpaRepository<DivisionTaskPairWrapper, Long> {

    List<DivisionTaskPairWrapper> findByParentDivisionTask(DivisionTask parentDivisionTask);

    List<DivisionTaskPairWrapper> findByParentDivisionTaskAndMasterUser(DivisionTask parentDivisionTask, MasterUser masterUser);
}
