/*
 * Fetches the engine configuration bean through AppUtil on every call and returns its command
 * executor, which runs commands such as GetSuperVariableCmd.
 */
package com.lc.ibps.bpmn.activiti.util;

import com.lc.ibps.base.core.util.AppUtil;

import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;

/**
 * activiti 工具类。
 */
public class ActivitiUtil {

	/**
	 * 流程引擎的命令执行器。
	 */
	public static CommandExecutor getCommandExecutor() {
		return AppUtil.getBean(ProcessEngineConfigurationImpl.class).getCommandExecutor();
	}
}
