package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Properties;

import ru.selreria.odgassist.model.ssl.SslProperty;
import ru.selreria.odgassist.model.ssl.SslSettings;

public interface SslService {

    List<SslSettings> getSettingsListByName(String name);

    /**
     * Stores a new settings set with the given name, one SslProperty per entry of the properties.
     */
    void createSslSettings(String name, Properties properties);

    void saveProperty(SslProperty sslProperty);

    void saveSettings(SslSettings sslSettings);
}
