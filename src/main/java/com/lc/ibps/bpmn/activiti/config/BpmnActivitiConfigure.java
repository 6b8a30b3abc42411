/*
 * Wires the Activiti workflow engine into Spring. The application's IdGenerator is wrapped for the
 * engine, and an engine configuration is built from AppUtil properties, the shared data source,
 * the transaction manager and the definition cache. A ProcessEngineFactoryBean builds the engine
 * from that configuration, and five service beans are taken from that engine. Data moves one way,
 * from configuration to factory bean to services, and Spring orders the creation of these beans
 * through the method parameters.
 */
package com.lc.ibps.bpmn.activiti.config;

import com.lc.ibps.api.base.id.IdGenerator;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.activiti.cache.ActDefCache;
import com.lc.ibps.bpmn.activiti.id.ActivitiIdGenerator;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * activiti基础的配置类。
 * 
 */
@Configuration
public class BpmnActivitiConfigure{

	/**
	 * activiti ID 生成器。
	 */
	@Bean
	public ActivitiIdGenerator activitiIdGenerator(@Qualifier("idGenerator") IdGenerator idGenerator){
		// Adapts the application-wide generator so engine records take their IDs from the same
		// source; the Qualifier picks the bean named idGenerator when several exist.
		ActivitiIdGenerator activitiIdGenerator = new ActivitiIdGenerator();
		activitiIdGenerator.setIdGenerator(idGenerator);
		return activitiIdGenerator;
	}
	
	/**
	 * 流程引擎配置。
	 */
	@Bean
	@DependsOn({"appUtil", "databaseInitializable"})
	public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource, DataSourceTransactionManager transactionManager, ActivitiIdGenerator activitiIdGenerator, ActDefCache activitiDefCache) {
		// DependsOn makes Spring create appUtil and databaseInitializable first, so they exist
		// before the AppUtil.getProperty calls below read the engine settings.
		SpringProcessEngineConfiguration processEngineConfiguration = new SpringProcessEngineConfiguration();
		// String settings pass through unchanged, while the next lines ask AppUtil to convert
		// property text to Boolean for the on/off switches.
		processEngineConfiguration.setDatabaseType(AppUtil.getProperty("db.dbType"));
		processEngineConfiguration.setHistory(AppUtil.getProperty("bpmx.engine.history"));
		processEngineConfiguration.setDbIdentityUsed(AppUtil.getProperty("bpmx.engine.dbIdentityUsed", Boolean.class));
		processEngineConfiguration.setDbHistoryUsed(AppUtil.getProperty("bpmx.engine.dbHistoryUsed", Boolean.class));
		processEngineConfiguration.setDatabaseSchemaUpdate(AppUtil.getProperty("bpmx.engine.databaseSchemaUpdate"));
		processEngineConfiguration.setEnableProcessDefinitionInfoCache(AppUtil.getProperty("bpmx.engine.enable-process-definition-info-cache", Boolean.class));
		processEngineConfiguration.setJobExecutorActivate(AppUtil.getProperty("bpmx.engine.jobExecutorActivate", Boolean.class));
		processEngineConfiguration.setAsyncExecutorEnabled(AppUtil.getProperty("bpmx.engine.asyncExecutorEnabled", Boolean.class));
		processEngineConfiguration.setAsyncExecutorActivate(AppUtil.getProperty("bpmx.engine.asyncExecutorActivate", Boolean.class));
		// These values are fixed in code, not read from properties: a cap of 1000 cached
		// definitions, and a wait of 1 before a failed job is retried, for both the default and
		// async executors.
		processEngineConfiguration.setProcessDefinitionCacheLimit(1000);
		processEngineConfiguration.setDefaultFailedJobWaitTime(1);
		processEngineConfiguration.setAsyncFailedJobWaitTime(1);
		// The engine joins Spring-managed transactions through this manager, so the manager must
		// wrap this same data source for engine and application writes to commit together.
		processEngineConfiguration.setDataSource(dataSource);
		processEngineConfiguration.setIdGenerator(activitiIdGenerator);
		processEngineConfiguration.setTransactionManager(transactionManager);

		// Replaces the engine's default process definition cache with the application's
		// ActDefCache bean.
		processEngineConfiguration.setProcessDefinitionCache(activitiDefCache);


		// All three diagram fonts read the one key bpmx.engine.font-name and default to 宋体 when it
		// is unset, so changing it affects labels, activities and annotations together.
		processEngineConfiguration.setLabelFontName(AppUtil.getProperty("bpmx.engine.font-name", "宋体"));
		processEngineConfiguration.setActivityFontName(AppUtil.getProperty("bpmx.engine.font-name", "宋体"));
		processEngineConfiguration.setAnnotationFontName(AppUtil.getProperty("bpmx.engine.font-name", "宋体"));
		
		return processEngineConfiguration;
	}

	
	/**
	 * 流程引擎。
	 */
	@Bean
	public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
		ProcessEngineFactoryBean processEngine = new ProcessEngineFactoryBean();
		processEngine.setProcessEngineConfiguration(processEngineConfiguration);
		return processEngine;
	}

	/**
	 * 仓库服务，用于管理和操作发布包和流程定义.
	 */
	@Bean
	public RepositoryService repositoryService(ProcessEngineFactoryBean processEngine) throws Exception {
		// Calls getObject on the factory bean to reach the engine; the four service beans below
		// follow the same pattern.
		return processEngine.getObject().getRepositoryService();
	}

	/**
	 * 运行时服务，负责启动和管理流程及其执行对象.
	 */
	@Bean
	public RuntimeService runtimeService(ProcessEngineFactoryBean processEngine) throws Exception {
		return processEngine.getObject().getRuntimeService();
	}

	/**
	 * 任务服务.
	 */
	@Bean
	public TaskService taskService(ProcessEngineFactoryBean processEngine) throws Exception {
		return processEngine.getObject().getTaskService();
	}

	/**
	 * 历史数据服务.
	 */
	@Bean
	public HistoryService historyService(ProcessEngineFactoryBean processEngine) throws Exception {
		return processEngine.getObject().getHistoryService();
	}

	/**
	 * 管理服务.
	 */
	@Bean
	public ManagementService managementService(ProcessEngineFactoryBean processEngine) throws Exception {
		return processEngine.getObject().getManagementService();
	}

}
