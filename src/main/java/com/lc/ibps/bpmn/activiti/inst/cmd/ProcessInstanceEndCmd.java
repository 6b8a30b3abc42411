/*
 * Engine command that loads a process instance's execution by ID inside a command context and
 * deletes it in cascade.
 */
package com.lc.ibps.bpmn.activiti.inst.cmd;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.runtime.ProcessInstance;

/**
 * 结束流程实例：删除其全部执行和任务，历史记录结束时间。
 */
public class ProcessInstanceEndCmd implements Command<Void> {
	private String processInstanceId;

	public ProcessInstanceEndCmd(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findExecutionById(processInstanceId);
		if (processInstance == null) {
			// An unknown instance ID throws instead of being ignored, so callers learn that
			// nothing was ended.
			throw new ActivitiObjectNotFoundException("process instance " + processInstanceId + " doesn't exist", ProcessInstance.class);
		}
		// The null argument is the deletion reason, so no reason is passed on.
		processInstance.deleteCascade(null);
		return null;
	}
}
