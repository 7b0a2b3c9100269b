/*
 * Gives access to print control data: documents and their wrappers, print requests and print
 * users. It holds only final repositories passed to its constructor and keeps no other state. Most
 * methods are single repository calls, but findUserByMasterUser also creates and stores a print
 * user when the master user has none.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Request;
import ru.od.print_control.entity.User;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.PrintedDocsRepository;
import ru.od.print_control.repository.RequestRepository;
import ru.od.print_control.repository.UserRepositoryPrint;
import ru.od.print_control.repository.UserRoleRepositoryPrint;
import ru.od.print_control.repository.Word365HotseatRepository;
import ru.od.print_control.repository.WorkGroupRepository;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.PrintControlService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;

/**
 * Print control (documents, their wrappers, print requests and print users) over the print
 * control repositories.
 */
public class SpringPrintControlService implements PrintControlService {

    private final RequestRepository requestRepository;
    private final MasterUserRepository masterUserRepository;
    private final UserRepositoryPrint userRepository;
    private final Word365HotseatRepository word365HotseatRepository;
    private final DocRepository documentRepository;
    private final DocWrapperRepository docWrapperRepository;
    private final DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository;
    private final WorkGroupRepository workGroupRepository;
    private final UserRoleRepositoryPrint userRoleRepositoryPrint;
    private final PrintedDocsRepository printedDocsRepository;

    /**
     * Each parameter is assigned to the field of the same name, and none is checked for null.
     */
    public SpringPrintControlService(RequestRepository requestRepository,
                                     MasterUserRepository masterUserRepository,
                                     UserRepositoryPrint userRepository,
                                     Word365HotseatRepository word365HotseatRepository,
                                     DocRepository documentRepository,
                                     DocWrapperRepository docWrapperRepository,
                                     DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository,
                                     WorkGroupRepository workGroupRepository,
                                     UserRoleRepositoryPrint userRoleRepositoryPrint,
                                     PrintedDocsRepository printedDocsRepository) {
        this.requestRepository = requestRepository;
        this.masterUserRepository = masterUserRepository;
        this.userRepository = userRepository;
        this.word365HotseatRepository = word365HotseatRepository;
        this.documentRepository = documentRepository;
        this.docWrapperRepository = docWrapperRepository;
        this.divisionTaskToDocumentWrapperRepository = divisionTaskToDocumentWrapperRepository;
        this.workGroupRepository = workGroupRepository;
        this.userRoleRepositoryPrint = userRoleRepositoryPrint;
        this.printedDocsRepository = printedDocsRepository;
    }

    @Override
    public List<Document> findAllDocumentByWrapper(DocumentWrapper documentWrapper) {
        return documentRepository.findByDocumentWrapper(documentWrapper);
    }

    @Override
    public List<DocumentWrapper> findAllDocumentWrappers() {
        return docWrapperRepository.findAll();
    }

    /**
     * The print user linked to the master user; a master user without one (the admin made at the first start) gets
     * it stored, as the start's addUserIfAbsent makes it, since the password change and locking read it.
     */
    @Override
    public User findUserByMasterUser(MasterUser masterUser) {
        // Loads every print user and scans them in memory, matching the master user with equals;
        // if two print users link the same master user, the repository's order decides which one
        // is returned.
        return userRepository.findAll().stream()
                .filter(user -> user.getMasterUser() != null && user.getMasterUser().equals(masterUser))
                .findFirst()
                .orElseGet(() -> {
                    // A null master user never passes the filter, since equals(null) is false, so
                    // it always reaches this branch and gets null.
                    if (masterUser == null) {
                        return null;
                    }
                    // The new print user takes the first name, surname and e-mail from the master
                    // user, with null as the fourth constructor argument, and the saved instance
                    // the repository returns is the result.
                    User user = new User(masterUser.getFirstName(), masterUser.getSurname(), masterUser.getEmail(), null);
                    user.setMasterUser(masterUser);
                    return userRepository.save(user);
                });
    }

    @Override
    public void save(DocumentWrapper documentWrapper) {
        // Each save method passes the entity straight to its own repository.
        docWrapperRepository.save(documentWrapper);
    }

    @Override
    public void save(Request request) {
        requestRepository.save(request);
    }

    @Override
    public void save(User user) {
        userRepository.save(user);
    }
}
