/*
 * The data source feeds both the transaction manager and the schema initializer, so the engine's
 * tables and its transactions use the same in-memory database. Each bean is built once by Spring
 * and passed into the others as a method argument.
 */
package com.lc.ibps.example;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The hosting application's part: scans the module and gives it an H2 in-memory database, a transaction manager,
 * the bean databaseInitializable that makes the engine's tables, and the settings of example.properties.
 */
@Configuration
@ComponentScan("com.lc.ibps")
@PropertySource("classpath:example.properties")
public class ExampleHost {

	@Bean
	public DataSource dataSource() {
		// SimpleDriverDataSource opens a new connection for every request, and DB_CLOSE_DELAY=-1
		// keeps the H2 in-memory database alive between them. Without it, the tables made at
		// startup would be lost once the initializer closed its connection.
		return new SimpleDriverDataSource(new org.h2.Driver(), "jdbc:h2:mem:ibps;DB_CLOSE_DELAY=-1", "sa", "");
	}

	@Bean
	public DataSourceTransactionManager transactionManager(DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean
	public DataSourceInitializer databaseInitializable(DataSource dataSource) {
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		// The engine script runs before the history script, so the history tables are created
		// after the engine tables.
		initializer.setDatabasePopulator(new ResourceDatabasePopulator(
				new ClassPathResource("org/activiti/db/create/activiti.h2.create.engine.sql"),
				new ClassPathResource("org/activiti/db/create/activiti.h2.create.history.sql")));
		return initializer;
	}
}
