/*
 * Sends mail through JavaMail with a fixed account. The constructor fills the SMTP properties,
 * enable and disable flip a shared flag, and send builds a fresh Session from the current
 * properties on every call. It then builds a multipart message with an HTML part and an optional
 * file. Both the properties and the flag are handed out live, so changes made through their
 * getters reach the next send.
 */
package ru.selreria.odgassist.service;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTML mail over SMTP (SSL socket factory) with the account given at construction. While
 * disabled (the email.on property is off, or mailing was stopped) nothing is sent.
 */
public class SslSender {

    private static final Logger logger = LoggerFactory.getLogger(SslSender.class);

    /**
     * Used both as the SMTP user name and as the From address of every message.
     */
    private final String login;
    private final String password;
    /**
     * Volatile because setProps swaps the whole object. getProps hands out the same instance, so
     * edits to it also affect later sends.
     */
    private volatile Properties props = new Properties();
    /**
     * getDisabled returns this object as is, so callers can flip it there as well as through
     * enable and disable.
     */
    private final AtomicBoolean disabled = new AtomicBoolean(false);

    public SslSender(String login, String password, String smtpServer, String port, String auth,
                     String socketFactoryPort, String socketFactoryClass) {
        this.login = login;
        this.password = password;
        props.put("mail.smtp.host", smtpServer);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", auth);
        props.put("mail.smtp.socketFactory.port", socketFactoryPort);
        props.put("mail.smtp.socketFactory.class", socketFactoryClass);
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    /**
     * True while mailing is off.
     */
    public AtomicBoolean getDisabled() {
        return disabled;
    }

    public void enable() {
        disabled.set(false);
    }

    public void disable() {
        disabled.set(true);
    }

    /**
     * Sends an HTML message, with the file attached when one is given. Returns false when mailing
     * is off or there is no recipient.
     */
    public boolean send(String to, String subject, String html, File attachment) throws MessagingException {
        // The flag is read only once, here, so a disable that comes after this check does not stop
        // the send. A recipient made only of spaces also yields false.
        if (disabled.get() || to == null || to.trim().isEmpty()) {
            return false;
        }
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, password);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(login));
        // parse accepts a comma-separated list, so two addresses yield two TO recipients. A
        // malformed address throws AddressException, which is a MessagingException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");

        MimeBodyPart body = new MimeBodyPart();
        // A null body becomes an empty HTML part rather than failing.
        body.setContent(html == null ? "" : html, "text/html; charset=UTF-8");
        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(body);
        if (attachment != null) {
            MimeBodyPart filePart = new MimeBodyPart();
            filePart.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            try {
                // Non-ASCII file names are MIME-encoded; if UTF-8 were unsupported, the raw name
                // is used instead.
                filePart.setFileName(MimeUtility.encodeText(attachment.getName(), "UTF-8", null));
            } catch (java.io.UnsupportedEncodingException e) {
                filePart.setFileName(attachment.getName());
            }
            multipart.addBodyPart(filePart);
        }
        message.setContent(multipart);
        // Transport failures propagate as MessagingException, so true is returned only after a
        // successful send.
        Transport.send(message);
        logger.debug("Mail '{}' sent to {}", subject, to);
        return true;
    }
}
