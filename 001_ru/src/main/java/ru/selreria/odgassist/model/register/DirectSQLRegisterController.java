/*
 * Runs a register's SQL and turns the result set into headers and rows. run uses the connection it
 * is given, or opens and closes one from the report data source bean, and rerun always opens its
 * own connection. Before execution prepare rewrites each :from and :to parameter into a JDBC
 * placeholder and binds it to the period dates. Rows are keyed by the register's key column when
 * it is found and its value is non-null and unique, and otherwise by row number. The new table
 * replaces the old one only after the whole result set has been read.
 */
package ru.selreria.odgassist.model.register;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.service.DefaultService;

/**
 * Реестр без колонок: строки и заголовки берутся прямо из результата запроса реестра. Запрос
 * может содержать параметры :from и :to - границы выбранного периода.
 */
public class DirectSQLRegisterController implements RegisterControllerInterface {

    private static final long serialVersionUID = 0L;

    /**
     * The name of the bean, of type DataSource, that openConnection takes connections from.
     */
    static final String DATA_SOURCE_BEAN = "dataSourceForReport";

    private final Register register;

    /**
     * Saved by run for later reruns; transient, so after serialization it is null and
     * openConnection falls back to DefaultService's context.
     */
    private transient ApplicationContext applicationContext;

    private Date from;

    private Date to;

    private List<String> headers = new ArrayList<>();

    private Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * The default period is the last month up to the moment of construction.
     */
    public DirectSQLRegisterController(Register register) {
        this.register = register;
        Calendar calendar = Calendar.getInstance();
        this.to = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        this.from = calendar.getTime();
    }

    @Override
    public void run(Connection connection, ApplicationContext applicationContext) throws SQLException {
        this.applicationContext = applicationContext;
        // A connection supplied by the caller is left open; only a connection opened here is
        // closed, by try-with-resources.
        if (connection != null) {
            execute(connection);
        } else {
            try (Connection own = openConnection(applicationContext)) {
                execute(own);
            }
        }
    }

    @Override
    public void rerun() throws SQLException {
        try (Connection own = openConnection(applicationContext)) {
            execute(own);
        }
    }

    private void execute(Connection connection) throws SQLException {
        List<String> newHeaders = new ArrayList<>();
        Map<String, List<String>> newValues = new LinkedHashMap<>();
        // The statement and the result set are both closed when the block ends, even when reading
        // a row fails.
        try (PreparedStatement statement = prepare(connection, register.getSqlString(), from, to);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            // JDBC columns are 1-based, so 0 means no key column was found.
            int keyIndex = 0;
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String label = metaData.getColumnLabel(i);
                newHeaders.add(label);
                // The first column whose label matches the key column name, ignoring case and
                // surrounding spaces, becomes the key column.
                if (keyIndex == 0 && register.getKeyColumnName() != null && label.equalsIgnoreCase(register.getKeyColumnName().trim())) {
                    keyIndex = i;
                }
            }
            long rowNumber = 0;
            while (resultSet.next()) {
                rowNumber++;
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.add(resultSet.getString(i));
                }
                // A null or repeated key value falls back to the row number; key values A, A, null
                // give keys "A", "2" and "3".
                String key = keyIndex > 0 ? resultSet.getString(keyIndex) : null;
                if (key == null || newValues.containsKey(key)) {
                    key = String.valueOf(rowNumber);
                }
                newValues.put(key, row);
            }
        }
        // The old table is replaced only after the whole result set is read, so a failed query
        // keeps the previous rows.
        headers = newHeaders;
        values = newValues;
    }

    @Override
    public List<String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, List<String>> getValues() {
        return values;
    }

    @Override
    public boolean hasDates() {
        // Derived from the SQL text each time, so editing the query can switch the period controls
        // on or off.
        return hasDateParameters(register.getSqlString());
    }

    @Override
    public Date getFrom() {
        return from;
    }

    @Override
    public void setFrom(Date from) {
        this.from = from;
    }

    @Override
    public Date getTo() {
        return to;
    }

    @Override
    public void setTo(Date to) {
        this.to = to;
    }

    static Connection openConnection(ApplicationContext applicationContext) throws SQLException {
        // With no context from run, the application-wide context from DefaultService is used.
        ApplicationContext context = applicationContext != null ? applicationContext : DefaultService.getApplicationContext();
        return context.getBean(DATA_SOURCE_BEAN, DataSource.class).getConnection();
    }

    static boolean hasDateParameters(String sql) {
        return !dateParameterOrder(sql, null).isEmpty();
    }

    /**
     * Prepares the SQL as written, with each :from / :to parameter (outside quotes, not a ::cast)
     * replaced by a JDBC placeholder bound to the given date.
     */
    static PreparedStatement prepare(Connection connection, String sql, Date from, Date to) throws SQLException {
        StringBuilder jdbcSql = new StringBuilder();
        // Returns the parameter names in the order they appear and fills jdbcSql with the
        // rewritten SQL.
        List<String> order = dateParameterOrder(sql, jdbcSql);
        PreparedStatement statement = connection.prepareStatement(jdbcSql.toString());
        for (int i = 0; i < order.size(); i++) {
            // Only "from" and "to" are ever collected, so every name other than "from" binds the
            // to date.
            Date date = "from".equals(order.get(i)) ? from : to;
            // A null date is bound as SQL NULL. For "d >= :from AND d < :to OR e > :from" the
            // binding order is from, to, from.
            statement.setTimestamp(i + 1, date != null ? new Timestamp(date.getTime()) : null);
        }
        return statement;
    }

    /**
     * Scans the SQL once; with a null builder it only collects names, which is how
     * hasDateParameters uses it.
     */
    private static List<String> dateParameterOrder(String sql, StringBuilder jdbcSql) {
        List<String> order = new ArrayList<>();
        if (sql == null) {
            return order;
        }
        // 0 means outside quotes; otherwise it holds the quote character that opened the current
        // literal or identifier.
        char quote = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // Inside quotes nothing is a parameter until the same quote character appears. A
            // doubled '' closes and reopens the literal, so the text stays inside it.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ':' && (i == 0 || sql.charAt(i - 1) != ':') && (i + 1 >= sql.length() || sql.charAt(i + 1) != ':')) {
                String name = parameterAt(sql, i + 1);
                if (name != null) {
                    order.add(name);
                    if (jdbcSql != null) {
                        jdbcSql.append('?');
                    }
                    // Skips the colon and the name, so the name's letters are never copied after
                    // the placeholder.
                    i += 1 + name.length();
                    continue;
                }
            }
            // Every character that is not part of a parameter is copied as it is.
            if (jdbcSql != null) {
                jdbcSql.append(c);
            }
            i++;
        }
        return order;
    }

    private static String parameterAt(String sql, int start) {
        // Matching ignores case and requires the name to end there: :FROM is a parameter, but
        // :fromDate and :to_x are not.
        for (String name : new String[]{"from", "to"}) {
            int end = start + name.length();
            if (sql.regionMatches(true, start, name, 0, name.length())
                    && (end >= sql.length() || !Character.isLetterOrDigit(sql.charAt(end)) && sql.charAt(end) != '_')) {
                return name;
            }
        }
        return null;
    }
}
