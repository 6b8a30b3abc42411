/*
 * Checks that deployment, instance and task IDs made by the engine are 32 lowercase hex
 * characters, the form UuidIdGenerator produces. This shows the engine takes its IDs from the
 * platform generator.
 */
package com.lc.ibps.bpmn.activiti.config;

import static org.junit.Assert.assertTrue;

import com.lc.ibps.TestContext;
import com.lc.ibps.bpmn.api.nat.inst.NatProInstService;

import java.util.HashMap;

import org.activiti.engine.TaskService;
import org.junit.Test;

public class EngineStartTest {

	@Test
	public void engineIdsComeFromThePlatformIdGenerator() throws Exception {
		String deploymentId = TestContext.deploy("/example/leave.bpmn20.xml");
		// Deploys the same XML again to get a definition ID that can be started.
		String defId = TestContext.deployDefinition("/example/leave.bpmn20.xml", "leave");
		String instId = TestContext.bean(NatProInstService.class).startProcInst(defId, null, new HashMap<String, Object>(), "u1");
		// singleResult expects the new instance to have exactly one open task.
		String taskId = TestContext.bean(TaskService.class).createTaskQuery().processInstanceId(instId).singleResult().getId();
		for (String id : new String[] {deploymentId, instId, taskId}) {
			assertTrue(id, id.matches("[0-9a-f]{32}"));
		}
	}
}
