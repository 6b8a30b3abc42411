/*
 * Engine-side operations on process instances. It can start, end, suspend, activate and delete
 * instances by engine ID, read and write variables on executions, and read a parent process's
 * variables. Starting returns the engine instance ID, which the other instance methods accept.
 */
package com.lc.ibps.bpmn.api.nat.inst;

import java.util.Collection;
import java.util.Map;

/**
 * 流程引擎的流程实例服务。
 */
public interface NatProInstService {

	/**
	 * 启动流程实例，从开始节点直接跳到指定的节点。
	 */
	String startProcInst(String processDefinitionId, String businessKey, Map<String, Object> variables, String userId, String... aryDestination);

	/**
	 * 启动流程实例，返回引擎的实例ID。
	 */
	String startProcInst(String processDefinitionId, String businessKey, Map<String, Object> variables, String userId);

	/**
	 * Takes an instance ID, whereas the variable methods below take execution IDs.
	 */
	Map<String, Object> getVariables(String processInstanceId);

	Map<String, Object> getHisVariables(String processInstanceId);

	/**
	 * Executions are named by engine execution ID. A process instance's ID also names its root
	 * execution, so instance IDs work here too.
	 */
	void setVariable(String executionId, String variableName, Object value);

	void setVariableLocal(String executionId, String variableName, Object value);

	void setVariables(String executionId, Map<String, ? extends Object> variables);

	void setVariablesLocal(String executionId, Map<String, ? extends Object> variables);

	void removeVariable(String executionId, String variableName);

	void removeVariableLocal(String executionId, String variableName);

	void removeVariables(String executionId, Collection<String> variableNames);

	void removeVariablesLocal(String executionId, Collection<String> variableNames);

	/**
	 * Each Local method is paired with a same-named method without Local that takes the same
	 * arguments.
	 */
	boolean hasVariableLocal(String executionId, String variableName);

	Object getVariableLocal(String executionId, String variableName);

	boolean hasVariable(String executionId, String variableName);

	Object getVariable(String executionId, String variableName);

	Map<String, Object> getVariablesLocal(String executionId, Collection<String> variableNames);

	Map<String, Object> getVariablesLocal(String executionId);

	Map<String, Object> getVariables(String executionId, Collection<String> variableNames);

	/**
	 * endProcInst and delProcInst both take the engine instance ID. Only delProcInst also takes a
	 * reason.
	 */
	void endProcInst(String bpmnInstanceId);

	void activateProcInstById(String bpmnInstanceId);

	void suspendProcInstById(String bpmnInstanceId);

	void delProcInst(String bpmnInstId, String reason);

	/**
	 * 取父流程（调用活动所在执行）的变量，没有父流程时为 null。
	 */
	Object getSuperVariable(String bpmnId, String varName);
}
