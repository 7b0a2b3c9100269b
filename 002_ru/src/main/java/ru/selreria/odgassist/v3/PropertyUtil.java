/*
 * Resolves a named setting from the Spring Environment of the context that DefaultService holds,
 * or else from application.properties on the class path. The file is read once and cached in a
 * static field, and loadFileProperties is synchronized so that concurrent first calls read it only
 * once.
 */
package ru.selreria.odgassist.v3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.service.DefaultService;

/**
 * Reads a setting of the program: from the running Spring environment when there is one, else from
 * application.properties on the class path.
 */
public final class PropertyUtil {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    private static Properties fileProperties;

    private PropertyUtil() {
    }

    public static String readProperty(String name) {
        try {
            ApplicationContext applicationContext = DefaultService.getApplicationContext();
            // A present context answers alone, even with null for an unknown name; the file is
            // used only when there is no context or when reading from one throws.
            if (applicationContext != null) {
                return applicationContext.getEnvironment().getProperty(name);
            }
        } catch (Exception ex) {
            logger.debug("No application context to read property {}", name, ex);
        }
        return loadFileProperties().getProperty(name);
    }

    private static synchronized Properties loadFileProperties() {
        if (fileProperties == null) {
            Properties properties = new Properties();
            try (InputStream inputStream = PropertyUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
                // A missing file or a read error still caches the empty or partly filled
                // Properties, so the file is never retried.
                if (inputStream != null) {
                    properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                logger.error("Unable to read application.properties", e);
            }
            fileProperties = properties;
        }
        return fileProperties;
    }
}
