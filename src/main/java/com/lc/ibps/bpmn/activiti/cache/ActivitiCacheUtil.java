/*
 * Evicts one process definition id from ActDefCache's shared and thread stores.
 */
package com.lc.ibps.bpmn.activiti.cache;

public class ActivitiCacheUtil {

	public static void remove(String bpmnDefId) {
		ActDefCache.clearByDefId(bpmnDefId);

	}
}
