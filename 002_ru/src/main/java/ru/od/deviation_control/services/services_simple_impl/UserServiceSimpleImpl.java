/*
 * Manages UserForDev accounts and signs users in, using four repositories that are injected
 * together. Most methods forward one call to UserRepository. getValidUser first tries MasterUser
 * records and returns, or creates, the UserForDev linked to the first one whose password matches;
 * after that it tries local logins. findUserForODG and checkUserFromOdg create and save an account
 * when no exact login match exists. checkUserFromOdg relies on getValueUserName for that
 * exact-match test.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.od.deviation_control.services.repositories.UserGroupRepository;
import ru.od.deviation_control.services.repositories.UserRepository;
import ru.od.deviation_control.services.repositories.UserRoleRepository;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.optimaldrive.odg.deviation.domain.UserGroup;
import ru.optimaldrive.odg.deviation.domain.UserRoleForDev;

@SpringComponent
public class UserServiceSimpleImpl implements UserService {

    private final  UserRepository repository;
    private final MasterUserRepository masterUserRepository;
    private final  UserGroupRepository userGroupRepository;
    private final  UserRoleRepository userRoleRepository;

    @Autowired
    public UserServiceSimpleImpl(UserRepository userRepository,
                                 MasterUserRepository masterUserRepository,
                                 UserGroupRepository userGroupRepository,
                                 UserRoleRepository userRoleRepository) {
        this.repository = userRepository;
        this.masterUserRepository = masterUserRepository;
        this.userGroupRepository = userGroupRepository;
        this.userRoleRepository = userRoleRepository;
    }

    @Override
    @Transactional
    public void addUser(UserForDev user) {
        repository.save(user);
    }
    @Override
    public List<UserForDev> findByLoginStartsWithIgnoreCase(String text) {
        return repository.findByLoginStartsWithIgnoreCase(text);
    }

    @Override
    public UserForDev findByPasswordStartsWithIgnoreCase(String text) {
        return repository.findByPasswordStartsWithIgnoreCase(text);
    }

    @Override
    public void deleteUser(UserForDev userForDev) {
        repository.delete(userForDev);
    }

    @Override
    public UserForDev findByMasterUser(MasterUser masterUser) {
        return repository.findByMasterUser(masterUser);
    }

    @Override
    public UserForDev getValidUser(String login, String password) {
        // Several master users can share a nickname; the loop returns on the first one whose
        // checkPassword accepts the password.
        for (MasterUser masterUser : masterUserRepository.findByNickName(login)) {
            if (masterUser.checkPassword(password)) {
                // A master user that is already linked gets its existing UserForDev, looked up a
                // second time for the return. Otherwise a new one is built from the nickname and
                // password hash, linked and saved, so later sign-ins find it here.
                if(repository.findByMasterUser(masterUser) != null) {
                    return repository.findByMasterUser(masterUser);
                } else {
                    final UserForDev createdUser = new UserForDev(masterUser.getNickName(), masterUser.getPasswordHash());
                    createdUser.setMasterUser(masterUser);
                    repository.save(createdUser);
                    return createdUser;
                }
            }
        }
        // Local accounts are tried next. The query matches by prefix and ignores case, so the
        // exact, case-sensitive login and the stored password are compared here. For example,
        // "ann" also fetches "Anna", but only "ann" can pass.
        for (UserForDev user : repository.findByLoginStartsWithIgnoreCase(login)) {

            String passwordChecker = user.getPassword();

            if (login.equals(user.getLogin()) && passwordChecker.equals(password)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public UserForDev findUserForODG(String username) {
        // The prefix query is narrowed to an exact login. When nothing matches, a user is created
        // with that name as both login and first name.
        UserForDev userForDev = repository.findByLoginStartsWithIgnoreCase(username)
                .stream()
                .filter(user -> username.equals(user.getLogin()))
                .findFirst()
                .orElse(null);
        if (userForDev == null) {
            userForDev = new UserForDev();
            userForDev.setLogin(username);
            userForDev.setFirstName(username);
            // The group and role chosen are the first by natural ordering, so both types must be
            // Comparable or sorted() throws. When no group or role is stored, that field stays
            // null.
            userForDev.setUserGroup(userGroupRepository.findAll()
                    .stream()
                    .sorted()
                    .findFirst()
                    .orElse(null));
            userForDev.setUserRole(userRoleRepository.findAll()
                    .stream()
                    .sorted()
                    .findFirst()
                    .orElse(null));
            repository.save(userForDev);
        }
        return userForDev;
    }

    @Override
    public Boolean getValueUserName(String userName) {
        boolean valueName = false;
        // Returns true when any prefix match has exactly this login; the loop runs through every
        // match and does not stop at the first hit.
        for (UserForDev user : repository.findByLoginStartsWithIgnoreCase(userName)) {
            if(user.getLogin().equals(userName)) {
                valueName = true;
            }
        }

        return valueName;
    }

    @Override
    public List<UserForDev> findAll() {
        return repository.findAll();
    }

    @Override
    public Collection findByUserGroup(UserGroup value) {
        return repository.findByUserGroup(value);
    }

    @Override
    public UserForDev findUserById(Long id) {
        // findOne follows the Spring Data CrudRepository contract and returns null for an unknown
        // id.
        return repository.findOne(id);
    }

    @Override
    public UserForDev checkUserFromOdg(String login, String password) {

        // An empty UserForDev is returned when the login exists but no matching entry has this
        // password, so callers always get a non-null object.
        UserForDev validUserForDev = new UserForDev();

        // An unknown login is registered at once with the given password, and that new user is
        // returned.
        if (!getValueUserName(login)) {
            UserForDev userForDev = new UserForDev(login, password);
            repository.save(userForDev);
            validUserForDev = userForDev;
        } else {
            for (UserForDev userForDev : repository.findByLoginStartsWithIgnoreCase(login)) {

                String passwordChecker = userForDev.getPassword();

                if (login.equals(userForDev.getLogin()) && passwordChecker.equals(password)) {
                    validUserForDev = userForDev;
                    break;
                }

            }
        }

        return validUserForDev;
    }
}
