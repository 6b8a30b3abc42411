/*
 * Contract for replacing the stored process definition XML of a deployment.
 */
package com.lc.ibps.bpmn.activiti.def.dao;

/**
 * 流程定义
 */
public interface ProDefineDao{
	public void writeDefXml(String deployId, String defXml);
}
