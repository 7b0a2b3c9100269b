/*
 * Physical naming strategy that keeps every logical name as written and only rewraps it as
 * MyIdentifier. As a result, catalogs, schemas, tables, sequences and columns all render with that
 * class's dialect-independent quoting. Each of the five methods returns null for a null
 * identifier.
 */
package ru.selreria.odgassist.v3;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

public class NamingStrategy implements PhysicalNamingStrategy {
    DefaultNamingStrategy defaultNamingStrategy;


    public NamingStrategy() {
        defaultNamingStrategy = new DefaultNamingStrategy();
    }

    @Override
    public Identifier toPhysicalCatalogName(Identifier identifier, JdbcEnvironment jdbcEnvironment) {
        if (identifier == null) {
            return null;
        } else return new MyIdentifier(identifier.getText(), identifier.isQuoted());
    }

    @Override
    public Identifier toPhysicalSchemaName(Identifier identifier, JdbcEnvironment jdbcEnvironment) {
        if (identifier == null) {
            return null;
        } else return new MyIdentifier(identifier.getText(), identifier.isQuoted());
    }

    @Override
    public Identifier toPhysicalTableName(Identifier identifier, JdbcEnvironment jdbcEnvironment) {
        if (identifier == null) {
            return null;
        } else return new MyIdentifier(identifier.getText(), identifier.isQuoted());
    }

    @Override
    public Identifier toPhysicalSequenceName(Identifier identifier, JdbcEnvironment jdbcEnvironment) {
        if (identifier == null) {
            return null;
        } else return new MyIdentifier(identifier.getText(), identifier.isQuoted());
    }

    @Override
    public Identifier toPhysicalColumnName(Identifier identifier, JdbcEnvironment jdbcEnvironment) {
        if (identifier == null) {
            return null;
        } else return new MyIdentifier(identifier.getText(), identifier.isQuoted());
    }
}
