/*
 * Answers definition questions from the engine's repository service. It maps an engine definition
 * ID to its deployment and finds the start event in a deployment's main process.
 */
package com.lc.ibps.bpmn.activiti.def.service.impl;

import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;

import javax.annotation.Resource;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.stereotype.Service;

/**
 * 基于引擎仓库的流程定义服务：每个发布的定义版本一个部署，部署ID即平台的流程定义ID。
 */
@Service
public class BpmDefineServiceImpl implements BpmDefineService, IBpmDefineReader {
	@Resource
	private RepositoryService repositoryService;

	@Override
	public String getDefIdByBpmnDefId(String bpmnDefId) {
		return repositoryService.getProcessDefinition(bpmnDefId).getDeploymentId();
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		// singleResult expects exactly one definition in the deployment and throws if it finds
		// several.
		ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(defId).singleResult();
		for (FlowElement element : repositoryService.getBpmnModel(processDefinition.getId()).getMainProcess().getFlowElements()) {
			if (element instanceof StartEvent) {
				// Returns the first start event found as a lambda whose getNodeId gives that
				// event's ID.
				return element::getId;
			}
		}
		// Returns null when the main process has no start event.
		return null;
	}
}
