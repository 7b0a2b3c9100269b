/*
 * Stores SSL settings, each a named group of SslProperty name/value pairs, through the
 * JpaServiceSupport helpers. createSslSettings builds a new group from a Properties object inside
 * one tx().execute callback. Lookups by name go through a where clause, and single properties or
 * whole groups are saved through store.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.List;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.ssl.SslProperty;
import ru.selreria.odgassist.model.ssl.SslSettings;
import ru.selreria.odgassist.service.SslService;

public class SpringSslService extends JpaServiceSupport implements SslService {

    public SpringSslService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<SslSettings> getSettingsListByName(String name) {
        return where(SslSettings.class, "where e.name = ?1", name);
    }

    @Override
    public void createSslSettings(String name, Properties properties) {
        tx().execute(status -> {
            SslSettings settings = new SslSettings();
            settings.setName(name);
            // stringPropertyNames takes only keys whose key and value are both strings, defaults
            // included; an empty Properties gives settings with no properties, and each property
            // is persisted before the settings that hold it.
            for (String key : properties.stringPropertyNames()) {
                SslProperty property = new SslProperty();
                property.setName(key);
                property.setValue(properties.getProperty(key));
                em().persist(property);
                settings.getProperties().add(property);
            }
            em().persist(settings);
            return null;
        });
    }

    @Override
    public void saveProperty(SslProperty sslProperty) {
        store(sslProperty);
    }

    @Override
    public void saveSettings(SslSettings sslSettings) {
        store(sslSettings);
    }
}
