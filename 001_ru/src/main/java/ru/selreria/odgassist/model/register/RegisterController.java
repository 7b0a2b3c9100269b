/*
 * Runs a register's SQL queries over a date range and keeps the result as a header list plus an
 * ordered map from row key to cells. run or rerun supplies a connection to execute, which first
 * reads the main query to fix which rows exist and their order. It then runs each extra column's
 * query in position order and appends one cell to every row. The date range and the application
 * context are shared state, so rerun needs run first, and setFrom or setTo take effect on the next
 * run.
 */
package ru.selreria.odgassist.model.register;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

/**
 * Реестр с колонками: запрос реестра даёт ключи строк (keyColumnName) и, если задано, первое
 * значение (valueColumnName); запрос каждой колонки даёт пары ключ - значение для своей колонки.
 * Запросы могут содержать параметры :from и :to.
 */
public class RegisterController implements RegisterControllerInterface {

    private static final long serialVersionUID = 0L;

    private final Register register;

    /**
     * Saved by run for rerun; being transient, it is null after deserialization until run is
     * called again.
     */
    private transient ApplicationContext applicationContext;

    private Date from;

    private Date to;

    private List<String> headers = new ArrayList<>();

    private Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * Default range runs from one month before now up to now.
     */
    public RegisterController(Register register) {
        this.register = register;
        Calendar calendar = Calendar.getInstance();
        this.to = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        this.from = calendar.getTime();
    }

    @Override
    public void run(Connection connection, ApplicationContext applicationContext) throws SQLException {
        this.applicationContext = applicationContext;
        // A caller's connection is used but left open; only the connection opened here is closed
        // by try-with-resources.
        if (connection != null) {
            execute(connection);
        } else {
            try (Connection own = DirectSQLRegisterController.openConnection(applicationContext)) {
                execute(own);
            }
        }
    }

    @Override
    public void rerun() throws SQLException {
        try (Connection own = DirectSQLRegisterController.openConnection(applicationContext)) {
            execute(own);
        }
    }

    /**
     * Fills new collections and swaps them in only at the end, so a failing query leaves the
     * previous headers and values in place.
     */
    private void execute(Connection connection) throws SQLException {
        List<String> newHeaders = new ArrayList<>();
        Map<String, List<String>> newValues = new LinkedHashMap<>();
        boolean withMainValue = !isBlank(register.getValueColumnName());
        if (withMainValue) {
            newHeaders.add(register.getValueColumnName());
        }
        try (PreparedStatement statement = DirectSQLRegisterController.prepare(connection, register.getSqlString(), from, to);
             ResultSet resultSet = statement.executeQuery()) {
            int keyIndex = columnIndex(resultSet.getMetaData(), register.getKeyColumnName(), 1);
            int valueIndex = withMainValue ? columnIndex(resultSet.getMetaData(), register.getValueColumnName(), 0) : 0;
            while (resultSet.next()) {
                String key = resultSet.getString(keyIndex);
                // Null keys are dropped and the first row for a key wins. Example: keys A, B, A
                // with values 1, 2, 3 give rows A=[1] and B=[2].
                if (key == null || newValues.containsKey(key)) {
                    continue;
                }
                List<String> row = new ArrayList<>();
                if (withMainValue) {
                    // An unmatched value label yields index 0, and the cell is then null.
                    row.add(valueIndex > 0 ? resultSet.getString(valueIndex) : null);
                }
                newValues.put(key, row);
            }
        }
        // Stable sort by position with null as 0, so equal positions keep list order.
        List<RegisterColumns> columns = register.getRegisterColumns().stream()
                .sorted(Comparator.comparing(column -> column.getPosition() != null ? column.getPosition() : 0))
                .collect(Collectors.toList());
        for (RegisterColumns column : columns) {
            newHeaders.add(column.getColumnName());
            Map<String, String> columnValues = new HashMap<>();
            try (PreparedStatement statement = DirectSQLRegisterController.prepare(connection, column.getSqlString(), from, to);
                 ResultSet resultSet = statement.executeQuery()) {
                int keyIndex = columnIndex(resultSet.getMetaData(), column.getKeyColumnName(), 1);
                int valueIndex = columnIndex(resultSet.getMetaData(), column.getValueColumnName(), 2);
                while (resultSet.next()) {
                    String key = resultSet.getString(keyIndex);
                    // Within one column query the first value for a key wins as well.
                    if (key != null && !columnValues.containsKey(key)) {
                        columnValues.put(key, valueIndex > 0 ? resultSet.getString(valueIndex) : null);
                    }
                }
            }
            // Every row gets exactly one cell per column, null when the column query lacks its
            // key, so rows stay aligned with the headers; keys found only in a column query are
            // ignored. Example: rows A=[1], B=[2] and pairs (B,x), (C,y) give A=[1,null], B=[2,x].
            newValues.forEach((key, row) -> row.add(columnValues.get(key)));
        }
        headers = newHeaders;
        values = newValues;
    }

    /**
     * Index of the named column; the fallback index when the name is blank or absent (0 = none).
     */
    private static int columnIndex(ResultSetMetaData metaData, String name, int fallback) throws SQLException {
        if (!isBlank(name)) {
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // Compares the trimmed name with each label ignoring case and takes the first
                // match, so "ID " matches a label id.
                if (metaData.getColumnLabel(i).equalsIgnoreCase(name.trim())) {
                    return i;
                }
            }
        }
        // A fallback past the last column becomes 0, for example fallback 2 on a one-column
        // result.
        return fallback <= metaData.getColumnCount() ? fallback : 0;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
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
        if (DirectSQLRegisterController.hasDateParameters(register.getSqlString())) {
            return true;
        }
        // True as soon as the main query or any column query has date parameters, as judged by
        // hasDateParameters.
        return register.getRegisterColumns().stream().anyMatch(column -> DirectSQLRegisterController.hasDateParameters(column.getSqlString()));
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
}
