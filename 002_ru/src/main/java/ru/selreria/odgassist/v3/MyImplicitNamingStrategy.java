/*
 * Overrides Hibernate's legacy implicit naming so that join columns and join tables get
 * underscore-joined names, and leaves foreign key names to the parent strategy.
 */
package ru.selreria.odgassist.v3;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.ImplicitForeignKeyNameSource;
import org.hibernate.boot.model.naming.ImplicitJoinColumnNameSource;
import org.hibernate.boot.model.naming.ImplicitJoinTableNameSource;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyLegacyHbmImpl;

public class MyImplicitNamingStrategy extends ImplicitNamingStrategyLegacyHbmImpl {

    @Override
    public Identifier determineJoinColumnName(ImplicitJoinColumnNameSource source) {
        Identifier identifier;
        // With an attribute path, the column name is that path, an underscore and the referenced
        // column; otherwise the parent's name is reused. Both results are created unquoted.
        if (source.getAttributePath() != null) {
            identifier = new Identifier(source.getAttributePath() + "_" + source.getReferencedColumnName().toString(), false);
        } else {
            identifier = new Identifier(super.determineJoinColumnName(source).toString(), false);
        }
        return identifier;
    }

    @Override
    public Identifier determineJoinTableName(ImplicitJoinTableNameSource source) {
        // Owning table, underscore, then non-owning table: for example, tables process and task
        // give process_task.
        return new Identifier(source.getOwningPhysicalTableName().toString() + "_" + source.getNonOwningPhysicalTableName().toString(), false);
    }

    @Override
    public Identifier determineForeignKeyName(ImplicitForeignKeyNameSource source) {
        return super.determineForeignKeyName(source);
    }
}
