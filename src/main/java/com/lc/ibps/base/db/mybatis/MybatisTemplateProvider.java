/*
 * Runs ad-hoc SQL text through MyBatis. execute copies the positional arguments into a map,
 * statement registers the SQL in the shared Configuration the first time it is seen, and a new
 * session runs it as an update and is closed afterwards. Each distinct SQL string stays registered
 * for the life of this bean.
 */
package com.lc.ibps.base.db.mybatis;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.stereotype.Component;

/**
 * 通过 MyBatis 执行SQL：参数依次绑定到 #{p0}、#{p1}……；
 * 连接取自宿主的数据源，在当前 Spring 事务中执行，无事务时自动提交。
 */
@Component
public class MybatisTemplateProvider {
	private final Configuration configuration;
	private final SqlSessionFactory sqlSessionFactory;

	public MybatisTemplateProvider(DataSource dataSource) {
		// ManagedTransactionFactory makes MyBatis skip its own commit and rollback, which leaves
		// transaction handling to the Spring-aware data source proxy.
		configuration = new Configuration(new Environment("ibps", new ManagedTransactionFactory(), new TransactionAwareDataSourceProxy(dataSource)));
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
	}

	public int execute(String sql, Object[] params) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Example: params {5, "a"} become p0=5 and p1="a", matching #{p0} and #{p1} in the SQL.
		// Passing a null array throws NullPointerException.
		for (int i = 0; i < params.length; i++) {
			paramMap.put("p" + i, params[i]);
		}
		try (SqlSession session = sqlSessionFactory.openSession()) {
			// Returns the number of rows the statement affected.
			return session.update(statement(sql), paramMap);
		}
	}

	/**
	 * 每条SQL注册为一个语句，以SQL本身为ID。
	 */
	private synchronized String statement(String sql) {
		// The method is synchronized so two threads cannot both find the statement missing and
		// both add it. Configuration rejects a second statement with the same ID.
		if (!configuration.hasStatement(sql, false)) {
			SqlSource sqlSource = configuration.getDefaultScriptingLanuageInstance().createSqlSource(configuration, sql, Map.class);
			configuration.addMappedStatement(new MappedStatement.Builder(configuration, sql, sqlSource, SqlCommandType.UPDATE).build());
		}
		return sql;
	}
}
