/*
 * Exercises NatProInstService against a real Activiti engine taken from TestContext, checking each
 * result through the engine's own RuntimeService, HistoryService and TaskService queries. The
 * leave definition is deployed once before any test, and the private helpers start instances with
 * fixed arguments and read back which task nodes are active. Each test starts its own instances,
 * so tests do not depend on one another's state or order.
 */
package com.lc.ibps.bpmn.activiti.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.TestContext;
import com.lc.ibps.bpmn.api.nat.inst.NatProInstService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.task.Task;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProcInstServiceTest {
	private static String defId;
	private final NatProInstService service = TestContext.bean(NatProInstService.class);
	private final RuntimeService runtimeService = TestContext.bean(RuntimeService.class);
	private final HistoryService historyService = TestContext.bean(HistoryService.class);

	@BeforeClass
	public static void deploy() throws Exception {
		// Later tests read this id through start(), so deployment must finish before any test
		// runs.
		defId = TestContext.deployDefinition("/example/leave.bpmn20.xml", "leave");
	}

	/**
	 * An empty destinations array means a normal start at the first task ("apply"); giving node
	 * keys starts there instead, as the jump tests check.
	 */
	private String start(String... destinations) {
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("days", 3);
		// Every start uses business key "bk" and starter "u1", which the history and "curUser"
		// assertions rely on.
		return service.startProcInst(defId, "bk", variables, "u1", destinations);
	}

	private List<String> taskKeys(String instId) {
		// Sorting by definition key makes the list independent of creation order, so two active
		// tasks always come back as ["apply", "approve"].
		List<Task> tasks = TestContext.bean(TaskService.class).createTaskQuery().processInstanceId(instId).orderByTaskDefinitionKey().asc().list();
		String[] keys = new String[tasks.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = tasks.get(i).getTaskDefinitionKey();
		}
		return Arrays.asList(keys);
	}

	/**
	 * Both counts must be zero: a leftover execution or an open task would mean the instance was
	 * only partly removed.
	 */
	private void assertNothingInRuntime(String instId) {
		assertEquals(0, runtimeService.createExecutionQuery().processInstanceId(instId).count());
		assertEquals(0, TestContext.bean(TaskService.class).createTaskQuery().processInstanceId(instId).count());
	}

	@Test
	public void startRecordsTheStarterAndCurUser() {
		String instId = service.startProcInst(defId, "bk", new HashMap<String, Object>(), "u1");
		assertEquals("u1", historyService.createHistoricProcessInstanceQuery().processInstanceId(instId).singleResult().getStartUserId());
		assertEquals("u1", service.getVariable(instId, "curUser"));
		assertEquals(Collections.singletonList("apply"), taskKeys(instId));
		// Null variables, unlike an empty map, are expected to make the start throw.
		try {
			service.startProcInst(defId, "bk", null, "u1");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void startAtChosenNodeLeavesTheDefinitionAsItWas() {
		// A plain start run after the jump start must still begin at "apply", showing the jump did
		// not change the shared definition.
		assertEquals(Collections.singletonList("approve"), taskKeys(start("approve")));
		assertEquals(Collections.singletonList("apply"), taskKeys(start()));
	}

	@Test
	public void failedStartAtChosenNodeIsRestoredToo() {
		try {
			// Null variables make this jump start fail partway, and the next assertion checks the
			// definition still starts at "apply" afterwards.
			service.startProcInst(defId, "bk", null, "u1", "approve");
			fail();
		} catch (RuntimeException expected) {
		}
		assertEquals(Collections.singletonList("apply"), taskKeys(start()));
	}

	@Test
	public void variablesOneAndMany() {
		String instId = start();
		service.setVariable(instId, "a", 1);
		Map<String, Object> many = new HashMap<String, Object>();
		many.put("b", 2);
		many.put("c", 3);
		service.setVariables(instId, many);
		assertTrue(service.hasVariable(instId, "a"));
		assertEquals(2, service.getVariables(instId, Arrays.asList("b", "c")).size());
		service.removeVariable(instId, "a");
		service.removeVariables(instId, Arrays.asList("b", "c"));
		assertFalse(service.hasVariable(instId, "a"));
		// Only "days", set by start(), remains, and the removed names are left out of the map
		// rather than mapped to null.
		assertEquals(Collections.singleton("days"), service.getVariables(instId, Arrays.asList("days", "b", "c")).keySet());
	}

	@Test
	public void localVariablesStayInTheirExecution() {
		// two destinations give two concurrent child executions
		String instId = start("apply", "approve");
		// Of the two child executions, activityId picks the one waiting at "apply", so
		// singleResult finds exactly one.
		Execution child = runtimeService.createExecutionQuery().processInstanceId(instId).activityId("apply").singleResult();
		service.setVariableLocal(child.getId(), "local", "l");
		Map<String, Object> many = new HashMap<String, Object>();
		many.put("l2", 2);
		service.setVariablesLocal(child.getId(), many);
		assertTrue(service.hasVariableLocal(child.getId(), "local"));
		assertEquals("l", service.getVariableLocal(child.getId(), "local"));
		// Counts "local" and "l2"; "days" sits on the parent and is not counted.
		assertEquals(2, service.getVariablesLocal(child.getId()).size());
		// the parent scope is seen by getVariable, not by the local reads
		assertEquals(3, service.getVariable(child.getId(), "days"));
		assertNull(service.getVariableLocal(child.getId(), "days"));
		assertFalse(service.hasVariableLocal(child.getId(), "days"));
		// Read from the instance itself, the child's local variable is not visible.
		assertNull(service.getVariable(instId, "local"));
		service.removeVariableLocal(child.getId(), "local");
		service.removeVariablesLocal(child.getId(), Collections.singletonList("l2"));
		assertTrue(service.getVariablesLocal(child.getId(), Arrays.asList("local", "l2")).isEmpty());
	}

	@Test
	public void endLeavesNothingInRuntimeAndKeepsHistoricVariables() {
		String instId = start();
		// Historic variables can already be read while the instance is still running.
		assertEquals(3, service.getHisVariables(instId).get("days"));
		service.endProcInst(instId);
		assertNothingInRuntime(instId);
		assertNotNull(historyService.createHistoricProcessInstanceQuery().processInstanceId(instId).singleResult().getEndTime());
		// "curUser" was written at start and is still readable from history after the end.
		assertEquals("u1", service.getHisVariables(instId).get("curUser"));
	}

	@Test
	public void deleteKeepsTheReason() {
		String instId = start();
		service.delProcInst(instId, "withdrawn");
		assertNothingInRuntime(instId);
		HistoricProcessInstance historic = historyService.createHistoricProcessInstanceQuery().processInstanceId(instId).singleResult();
		// The reason given to delProcInst is stored on the historic record.
		assertEquals("withdrawn", historic.getDeleteReason());
	}

	@Test
	public void suspendAndActivate() {
		String instId = start();
		service.suspendProcInstById(instId);
		assertTrue(runtimeService.createProcessInstanceQuery().processInstanceId(instId).singleResult().isSuspended());
		service.activateProcInstById(instId);
		assertFalse(runtimeService.createProcessInstanceQuery().processInstanceId(instId).singleResult().isSuspended());
	}

	@Test
	public void superVariableComesFromTheCallingProcess() throws Exception {
		// This definition calls a subprocess, so starting it also creates a child instance.
		String parentDefId = TestContext.deployDefinition("/bpmn/parent.bpmn20.xml", "parent");
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("x", "fromParent");
		String parentId = service.startProcInst(parentDefId, "bk", variables, "u1");
		String childId = runtimeService.createProcessInstanceQuery().superProcessInstanceId(parentId).singleResult().getId();
		assertEquals("fromParent", service.getSuperVariable(childId, "x"));
		// The parent has no calling process above it, so the lookup returns null.
		assertNull(service.getSuperVariable(parentId, "x"));
	}
}
