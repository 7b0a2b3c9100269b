/*
 * Spring Data JPA repository for UserForDev entities keyed by Long, whose queries are built from
 * the method names, so renaming a method changes the query it runs.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

@Repository
public interface UserRepository extends JpaRepository<UserForDev, Long>{
	
	List<UserForDev> findByLoginStartsWithIgnoreCase (String login);
	UserForDev findByPasswordStartsWithIgnoreCase (String password);
	Collection findByUserGroup (UserGroup userGroup);
	/**
	 * Returns a single user, or null when no UserForDev is linked to the given MasterUser.
	 */
	UserForDev findByMasterUser (MasterUser masterUser);
}
