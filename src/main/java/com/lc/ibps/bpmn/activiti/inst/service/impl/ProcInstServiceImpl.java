/*
 * Exposes the platform's process-instance operations on top of an Activiti engine: starting
 * instances, reading and writing execution variables, reading historic variables, and suspending,
 * activating, ending or deleting instances. The engine services, the definition reader and the
 * definition service are looked up in the application context on first use and cached in fields.
 * Most methods pass straight through to RuntimeService or HistoryService. Reading a local
 * variable, reading a super variable and ending an instance instead run command objects through an
 * engine command executor.
 */
package com.lc.ibps.bpmn.activiti.inst.service.impl;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.activiti.cmd.GetSuperVariableCmd;
import com.lc.ibps.bpmn.activiti.def.BpmDefUtil;
import com.lc.ibps.bpmn.activiti.inst.cmd.ProcessInstanceEndCmd;
import com.lc.ibps.bpmn.activiti.util.ActivitiUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.nat.inst.NatProInstService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.ProcessEngineImpl;
import org.activiti.engine.impl.cmd.GetExecutionVariableCmd;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.stereotype.Service;

/**
 * 流程实例服务类
 */
@Service()
public class ProcInstServiceImpl implements NatProInstService {
	/**
	 * Filled on the first call to runtimeService() and reused after that; like the four fields
	 * below, it is only set by its lazy accessor, so code should read it through that method and
	 * not the field.
	 */
	private RuntimeService runtimeService;
	private HistoryService historyService;
	private ProcessEngine processEngine;
	private IBpmDefineReader bpmDefineReader;
	private BpmDefineService bpmDefineService;
	
	private RuntimeService runtimeService() {
		if (runtimeService == null) {
			runtimeService = AppUtil.getBean(RuntimeService.class);
		}
		return runtimeService;
	}

	private HistoryService historyService() {
		if (historyService == null) {
			historyService = AppUtil.getBean(HistoryService.class);
		}
		return historyService;
	}

	private ProcessEngine processEngine() {
		if (processEngine == null) {
			processEngine = AppUtil.getBean(ProcessEngine.class);
		}
		return processEngine;
	}

	private IBpmDefineReader bpmDefineReader() {
		if (bpmDefineReader == null) {
			bpmDefineReader = AppUtil.getBean(IBpmDefineReader.class);
		}
		return bpmDefineReader;
	}
	
	private BpmDefineService bpmDefineService(){
		if (bpmDefineService == null) {
			bpmDefineService = AppUtil.getBean(BpmDefineService.class);
		}
		return bpmDefineService;
	}

	@Override
	public String startProcInst(String processDefinitionId, String businessKey, Map<String, Object> variables, String userId, String... aryDestination) {
		// The engine's definition id is first mapped to the platform definition id, because the
		// definition reader looks up the start event by the platform id.
		String defId = bpmDefineService().getDefIdByBpmnDefId(processDefinitionId);
		IBpmNodeDefine bpmNodeDef = bpmDefineReader().getStartEvent(defId);
		String nodeId = bpmNodeDef.getNodeId();

		// The returned map is handed back to BpmDefUtil.restore in the finally block, so whatever
		// prepare changes for the start node and destinations is undone whether the start succeeds
		// or throws.
		Map<String, Object> activityMap = BpmDefUtil.prepare(processDefinitionId, nodeId, aryDestination);
		String bpmnInstId = "";
		try {
			// Delegates to the four-argument overload, which already wraps failures in
			// RuntimeException, so a caller here can receive a RuntimeException nested inside
			// another.
			bpmnInstId = startProcInst(processDefinitionId, businessKey, variables, userId);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			BpmDefUtil.restore(activityMap);
		}
		return bpmnInstId;
	}

	@Override
	public String startProcInst(String processDefinitionId, String businessKey, Map<String, Object> variables, String userId) {
		try {
			// Activiti reads the authenticated user from a thread-local when it records who
			// started the instance; the finally block clears it so the id does not stay on a
			// pooled thread.
			Authentication.setAuthenticatedUserId(userId);
			// Writes into the caller's map, so the caller sees the added curUser entry afterwards;
			// a null map throws NullPointerException here, which is rethrown wrapped.
			variables.put("curUser", userId);
			// Returns the engine's process instance id, not the business key.
			ProcessInstance instance = runtimeService().startProcessInstanceById(processDefinitionId, businessKey, variables);
			return instance.getId();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			Authentication.setAuthenticatedUserId(null);
		}
	}
	
	@Override
	public Map<String, Object> getVariables(String processInstanceId) {
		return runtimeService().getVariables(processInstanceId);
	}
	
	@Override
	public Map<String, Object> getHisVariables(String processInstanceId) {
		// Collects every historic variable of the instance into one map; if the query returns two
		// entries with the same name, the one later in the list overwrites the earlier one, and no
		// matches give an empty map.
		Map<String, Object> map = new HashMap<String, Object>();
		List<HistoricVariableInstance> list = historyService()
				.createHistoricVariableInstanceQuery().processInstanceId(processInstanceId)
				.list();
		HistoricVariableInstance historicVariableInstance = null;
		Iterator<HistoricVariableInstance> iterator = list.iterator();
		
		while (iterator.hasNext()) {
			historicVariableInstance = iterator.next();
			map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
		}
		return map;
	}
	
	@Override
	public void setVariable(String executionId, String variableName, Object value) {
		 runtimeService().setVariable(executionId, variableName, value);
	}

	@Override
	public void setVariableLocal(String executionId, String variableName, Object value) {
		runtimeService().setVariableLocal(executionId, variableName, value);
	}

	@Override
	public void setVariables(String executionId, Map<String, ? extends Object> variables) {
		runtimeService().setVariables(executionId, variables);
	}

	@Override
	public void setVariablesLocal(String executionId, Map<String, ? extends Object> variables) {
		runtimeService().setVariablesLocal(executionId, variables);
	}

	@Override
	public void removeVariable(String executionId, String variableName) {
		runtimeService().removeVariable(executionId, variableName);
	}

	@Override
	public void removeVariableLocal(String executionId, String variableName) {
		runtimeService().removeVariableLocal(executionId, variableName);
	}

	@Override
	public void removeVariables(String executionId, Collection<String> variableNames) {
		runtimeService().removeVariables(executionId, variableNames);
	}

	@Override
	public void removeVariablesLocal(String executionId, Collection<String> variableNames) {
		runtimeService().removeVariablesLocal(executionId, variableNames);
	}
	
	@Override
	public boolean hasVariableLocal(String executionId, String variableName) {
		return runtimeService().hasVariableLocal(executionId, variableName);
	}
	
	@Override
	public Object getVariableLocal(String executionId, String variableName) {
        // Runs GetExecutionVariableCmd directly with its local flag set to true, so only the
        // execution's own variables are searched and parent scopes are not consulted.
        CommandExecutor executor =  ActivitiUtil.getCommandExecutor() ;
        GetExecutionVariableCmd cmd = new GetExecutionVariableCmd(executionId, variableName, true) ;
		return executor.execute(cmd);
	}
	
	@Override
	public boolean hasVariable(String executionId, String variableName) {
		return runtimeService().hasVariable(executionId, variableName);
	}

	@Override
	public Object getVariable(String executionId, String variableName) {
		return runtimeService().getVariable(executionId, variableName);
	}

	@Override
	public Map<String, Object> getVariablesLocal(String executionId, Collection<String> variableNames) {
		return runtimeService().getVariablesLocal(executionId, variableNames);
	}

	@Override
	public Map<String, Object> getVariablesLocal(String executionId) {
		return runtimeService().getVariablesLocal(executionId);
	}
	
	@Override
	public Map<String, Object> getVariables(String executionId, Collection<String> variableNames) {
		return runtimeService().getVariables(executionId, variableNames);
	}
	
	@Override
	public void endProcInst(String bpmnInstanceId) {
		// The cast is needed because the command executor is only reachable through the
		// implementation's configuration; an engine of another ProcessEngine type would throw
		// ClassCastException here.
		ProcessEngineImpl engine = (ProcessEngineImpl) processEngine();
		CommandExecutor cmdExecutor = engine.getProcessEngineConfiguration()
				.getCommandExecutor();
		// Ending runs the custom ProcessInstanceEndCmd inside the engine's command context, unlike
		// delProcInst, which uses the standard delete call.
		cmdExecutor.execute(new ProcessInstanceEndCmd(bpmnInstanceId));
	}
	
	@Override
	public void activateProcInstById(String bpmnInstanceId) {
		runtimeService().activateProcessInstanceById(bpmnInstanceId);
	}
	
	@Override
	public void suspendProcInstById(String bpmnInstanceId) {
		runtimeService().suspendProcessInstanceById(bpmnInstanceId);
	}
	
	@Override
	public void delProcInst(String bpmnInstId, String reason) {
		// The reason string is passed to the engine along with the delete.
		runtimeService().deleteProcessInstance(bpmnInstId, reason);
	}
	
	@Override
    public Object getSuperVariable(String bpmnId, String varName){
        // Like getVariableLocal, this goes through the executor from ActivitiUtil rather than the
        // cached engine, and the command's result is returned unchanged.
        CommandExecutor executor =  ActivitiUtil.getCommandExecutor() ;
        
        GetSuperVariableCmd cmd = new GetSuperVariableCmd(bpmnId, varName) ;
        return executor.execute(cmd) ;
    }
}
