/*
 * Saves IsikawaDataElementJson records and reads them back by id or as a full list, each with one
 * call on the injected repository. A message bundle and a logger are set up as static fields when
 * the class loads.
 */
package ru.od.deviation_control.services.services_simple_impl;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.repositories.IsikawaDataElementRepository;
import ru.od.deviation_control.services.services_Interface.IsikawaService;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;

@SpringComponent
public class IsikawaServiceSimpleImpl implements IsikawaService {

    /**
     * getBundle runs during class initialisation. If no MessagesBundle resource is on the
     * classpath, loading this class fails with a MissingResourceException wrapped in an
     * initialiser error.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(IsikawaServiceSimpleImpl.class);

    private final IsikawaDataElementRepository repository;

    @Autowired
    public IsikawaServiceSimpleImpl(IsikawaDataElementRepository repository) {
        this.repository = repository;
    }

    @Override
    public void add(IsikawaDataElementJson isikawaDataElementJson) {
        this.repository.save(isikawaDataElementJson);
    }

    @Override
    public IsikawaDataElementJson findIsikawaById(Long id) {

        return repository.findOne(id);
    }

    @Override
    public List<IsikawaDataElementJson> findAll() {

        return repository.findAll();
    }
}
