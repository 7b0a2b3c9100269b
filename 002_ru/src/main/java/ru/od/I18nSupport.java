/*
 * Returns localized text from the MessagesBundle resource bundle, which is loaded once when the
 * class initializes. Stored text comes back as is when there are no arguments and is run through
 * MessageFormat when there are. A key absent from the bundle is itself formatted as the pattern,
 * and any exception is logged and yields the raw key.
 */
package ru.od;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nSupport {
    public static String i18n_str(@PropertyKey(resourceBundle = "MessagesBundle") String key, Object ... params) {
        try {
            if (!bundle.containsKey(key)) {
                return MessageFormat.format(key, params);
            }
            String value = bundle.getString(key);
            if (params.length <= 0) return value;
            return MessageFormat.format(value, params);
        } catch (Exception e) {
            logger.error("Error during string get", e);
            return key;
        }
    }



    @NonNls
    private static final ResourceBundle bundle = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(I18nSupport.class);
}
