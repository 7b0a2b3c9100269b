package ru.selreria.odgassist.model.register;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Источник строк реестра: после run заголовки getHeaders и строки getValues (ключ строки - id,
 * значения - по порядку заголовков).
 */
public interface RegisterControllerInterface extends Serializable {

    /**
     * Runs the register. A null connection means: take one from the "dataSourceForReport" bean.
     */
    void run(Connection connection, ApplicationContext applicationContext) throws SQLException;

    /**
     * Runs the register again with the current date range.
     */
    void rerun() throws SQLException;

    /**
     * Headers are in the same order as the entries of each value list, one entry per header.
     */
    List<String> getHeaders();

    /**
     * Keys are row keys. Each list holds the row's values in header order, and null marks a
     * missing value.
     */
    Map<String, List<String>> getValues();

    /**
     * Whether the register depends on the from/to date range.
     */
    boolean hasDates();

    Date getFrom();

    void setFrom(Date from);

    Date getTo();

    void setTo(Date to);
}
