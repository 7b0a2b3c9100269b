/*
 * PostgreSQL 9.3 dialect that sets both the opening and closing identifier quote to the
 * double-quote character, the same quote MyIdentifier renders.
 */
package ru.selreria.odgassist.v3;

import java.util.ResourceBundle;

import org.hibernate.dialect.PostgreSQL93Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdgDialect extends PostgreSQL93Dialect {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(OdgDialect.class);

    @Override
    public char openQuote() {
        return '"';
    }

    @Override
    public char closeQuote() {
        return '"';
    }
}
