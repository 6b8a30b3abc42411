/*
 * Temporarily rewires the start node of a deployed definition so that a new instance begins at the
 * chosen nodes. prepare swaps the start node's outgoing transitions for new ones leading to each
 * destination and returns what it replaced, and restore puts the originals back. The changes act
 * on the definition object returned by the repository service, so a caller must pair prepare with
 * restore around the start. restore must run even when the start fails, or the definition stays
 * rewired.
 */
package com.lc.ibps.bpmn.activiti.def;

import com.lc.ibps.base.core.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * 启动时跳转：在引擎缓存的流程定义上，让开始节点直接连到目标节点，启动后再还原。
 */
public class BpmDefUtil {

	/**
	 * 把开始节点的出口改为指向目标节点。
	 *
	 * @return restore 还原所需的内容；没有目标节点时为空，不做改动
	 */
	public static Map<String, Object> prepare(String bpmnDefId, String nodeId, String... destinations) {
		Map<String, Object> map = new HashMap<String, Object>();
		// With null or empty destinations the definition is left untouched and an empty map is
		// returned. restore treats that map as nothing to undo.
		if (destinations == null || destinations.length == 0) {
			return map;
		}
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) AppUtil.getBean(RepositoryService.class);
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) repositoryService.getDeployedProcessDefinition(bpmnDefId);
		ActivityImpl startActivity = processDefinition.findActivity(nodeId);
		List<ActivityImpl> destActivities = new ArrayList<ActivityImpl>();
		// Every destination is resolved before anything changes, so an unknown node ID throws
		// while the start node is still intact.
		for (String destination : destinations) {
			ActivityImpl destActivity = processDefinition.findActivity(destination);
			if (destActivity == null) {
				throw new ActivitiException("node " + destination + " not found in " + bpmnDefId);
			}
			destActivities.add(destActivity);
		}
		map.put("activity", startActivity);
		// Keeps a copy of the original transitions because the live list is cleared on the next
		// line.
		map.put("outgoing", new ArrayList<PvmTransition>(startActivity.getOutgoingTransitions()));
		startActivity.getOutgoingTransitions().clear();
		for (ActivityImpl destActivity : destActivities) {
			// createOutgoingTransition adds each new transition to the start node's list.
			// setDestination also registers it as incoming on the target node.
			startActivity.createOutgoingTransition().setDestination(destActivity);
		}
		return map;
	}

	/**
	 * 还原 prepare 改动的开始节点。
	 */
	@SuppressWarnings("unchecked")
	public static void restore(Map<String, Object> map) {
		ActivityImpl startActivity = (ActivityImpl) map.get("activity");
		if (startActivity == null) {
			return;
		}
		// Unregisters the temporary transitions from their targets' incoming lists, so those nodes
		// no longer point back at the start node.
		for (PvmTransition transition : startActivity.getOutgoingTransitions()) {
			transition.getDestination().getIncomingTransitions().remove(transition);
		}
		startActivity.getOutgoingTransitions().clear();
		startActivity.getOutgoingTransitions().addAll((List<PvmTransition>) map.get("outgoing"));
	}
}
