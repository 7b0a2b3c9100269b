/*
 * Hibernate identifier whose rendering ignores the database dialect: quoted names are wrapped in
 * double quotes, and other names are emitted as plain text.
 */
package ru.selreria.odgassist.v3;

import java.util.ResourceBundle;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.dialect.Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyIdentifier extends Identifier {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(MyIdentifier.class);

    public MyIdentifier(String text, boolean quoted) {
        super(text, quoted);
    }

    public String render() {
        return isQuoted() ? '\"' + getText() + '\"' : getText();
    }

    /**
     * Delegates so the output is the same for every dialect; for example, a quoted task renders as
     * "task".
     */
    public String render(Dialect dialect) {
        return render();
    }
}
