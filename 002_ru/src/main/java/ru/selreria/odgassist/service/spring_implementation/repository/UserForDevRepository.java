/*
 * Spring Data JPA repository for UserForDev; findByMasterUser returns every row whose masterUser
 * equals the given MasterUser.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.master_user.MasterUser;

public interface UserForDevRepository extends JpaRepository<UserForDev, Long> {

    List<UserForDev> findByMasterUser(MasterUser masterUser);
}
