package com.lc.ibps.bpmn.api.service;

/**
 * 流程定义服务。
 */
public interface BpmDefineService {
	/**
	 * 由引擎的流程定义ID取平台的流程定义ID。
	 */
	String getDefIdByBpmnDefId(String bpmnDefId);
}
