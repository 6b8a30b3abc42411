/*
 * Engine command that runs inside a command context. It loads the execution by ID, moves to that
 * execution's process instance, and reads the variable from the instance's super execution.
 */
package com.lc.ibps.bpmn.activiti.cmd;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.runtime.Execution;

/**
 * 取父流程变量：执行所在流程实例的上级执行（父流程中调用活动的执行）上的变量，没有父流程时返回 null。
 */
public class GetSuperVariableCmd implements Command<Object> {
	private String executionId;
	private String variableName;

	public GetSuperVariableCmd(String executionId, String variableName) {
		this.executionId = executionId;
		this.variableName = variableName;
	}

	@Override
	public Object execute(CommandContext commandContext) {
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findExecutionById(executionId);
		if (execution == null) {
			// An unknown execution ID throws instead of returning null, so a null result never
			// means the execution was missing.
			throw new ActivitiObjectNotFoundException("execution " + executionId + " doesn't exist", Execution.class);
		}
		ExecutionEntity superExecution = execution.getProcessInstance().getSuperExecution();
		// A top-level instance has no super execution, so it returns null without looking up any
		// variable.
		return superExecution == null ? null : superExecution.getVariable(variableName);
	}
}
