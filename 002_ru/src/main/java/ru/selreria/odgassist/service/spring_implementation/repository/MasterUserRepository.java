/*
 * Spring Data JPA repository for MasterUser. Its finders look users up by nickName, by the
 * FieldUser in accessedUser, or by the main role field, and each returns a list that may be empty.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

public interface MasterUserRepository extends JpaRepository<MasterUser, Long> {

    List<MasterUser> findByNickName(String nickName);

    List<MasterUser> findByAccessedUser(FieldUser accessedUser);

    List<MasterUser> findByRole(MasterUserRole role);
}
