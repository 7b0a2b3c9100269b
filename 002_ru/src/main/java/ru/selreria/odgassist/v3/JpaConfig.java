/*
 * Builds the primary DataSource, registered under two bean names, as a Hikari pool. Its settings
 * are bound from spring.datasource.* onto this HikariConfig itself.
 */
package ru.selreria.odgassist.v3;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@ConfigurationProperties(prefix="spring.datasource")
public class JpaConfig extends HikariConfig {

  @Value("${spring.datasource.url}")
  private String databaseUrl;

  @Bean(name = {"dataSourceReport", "dataSourceForReport"})
  @Primary
  public DataSource dataSourceReport() throws SQLException {
    // The JDBC URL is set from the same property before the pool is built from this configuration.
    setJdbcUrl(databaseUrl);
    return new HikariDataSource(this);
  }

}
