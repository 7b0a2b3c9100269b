/*
 * Declares document, wrapper, request and user operations on the print control entities;
 * DefaultService fetches it from the Spring context as a bean instead of caching it.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.od.print_control.entity.Request;
import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.master_user.MasterUser;

public interface PrintControlService {

    List<Document> findAllDocumentByWrapper(DocumentWrapper documentWrapper);

    List<DocumentWrapper> findAllDocumentWrappers();

    User findUserByMasterUser(MasterUser masterUser);

    void save(DocumentWrapper documentWrapper);

    void save(Request request);

    void save(User user);
}
