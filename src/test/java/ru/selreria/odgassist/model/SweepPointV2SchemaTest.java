package ru.selreria.odgassist.model;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.selreria.odgassist.v3.ApplicationTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The 001 part's result entity SweepPointV2 gets its table from the schema generation, with JPA's own
 * {@code @Transient} (not the stub of 001) keeping the in-memory fields out of it.
 */
public class SweepPointV2SchemaTest extends ApplicationTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    public void tableHoldsTheStoredFieldsOnly() {
        // information_schema keeps the generated table and column names in lower case.
        List<String> columns = jdbcTemplate.queryForList(
                "select column_name from information_schema.columns where table_name = ?", String.class, "sweep_point_v2");
        // Only the stored fields become columns. The in-memory id and parent link must stay out of
        // the table.
        assertTrue(columns.toString(), columns.contains("db_id"));
        assertTrue(columns.toString(), columns.contains("double_value"));
        assertFalse(columns.toString(), columns.contains("id"));
        assertFalse(columns.toString(), columns.contains("parent_point_id"));
    }
}
