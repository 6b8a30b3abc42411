/*
 * View of an execution's variables and engine definition ID, supplied by the caller.
 */
package com.lc.ibps.bpmn.api.model.delegate;

/**
 * 流程执行，由调用方传入。
 */
public interface BpmDelegateExecution {
	Object getVariable(String variableName);

	/**
	 * 取父流程的变量。
	 */
	Object getSupperVariable(String variableName);

	String getBpmnDefId();
}
