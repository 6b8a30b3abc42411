/*
 * Checks that BpmApprovalUtil.buildAutoBpmApproval fills an approval from a hand-built execution
 * and its arguments. The auditor and auditor name come from the curUser and curUserName variables.
 * The candidates are a JSON list with one user entry for that auditor. The definition ID comes
 * from the execution, and the parent instance ID from the super variable instanceId_. The instance
 * ID, task key and task name come from the arguments.
 */
package com.lc.ibps.bpmn.activiti.ext;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.bpmn.activiti.ext.utils.BpmApprovalUtil;
import com.lc.ibps.bpmn.api.model.delegate.BpmDelegateExecution;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BpmApprovalUtilTest {

	@Test
	public void autoApprovalComesFromTheExecution() throws Exception {
		final Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("curUser", "u1");
		variables.put("curUserName", "Ann");
		BpmDelegateExecution execution = new BpmDelegateExecution() {
			public Object getVariable(String variableName) {
				return variables.get(variableName);
			}

			// Only instanceId_ yields a parent value, so the p9 checked below can only have come
			// from reading that name.
			public Object getSupperVariable(String variableName) {
				return "instanceId_".equals(variableName) ? "p9" : null;
			}

			public String getBpmnDefId() {
				return "d1";
			}
		};
		IBpmTaskApproval approval = BpmApprovalUtil.buildAutoBpmApproval(execution, "i1", "k1", "Task 1");
		assertEquals("u1", approval.getAuditor());
		assertEquals("Ann", approval.getAuditorName());
		Map<String, Object> qualified = new HashMap<String, Object>();
		qualified.put("id", "u1");
		qualified.put("type", "user");
		// Parses the JSON back into maps so field order and spacing in the text do not affect the
		// comparison.
		assertEquals(Collections.singletonList(qualified), new ObjectMapper().readValue(approval.getQualfieds(), List.class));
		assertEquals("d1", approval.getProcDefId());
		assertEquals("p9", approval.getSupInstId());
		assertEquals("i1", approval.getProcInstId());
		assertEquals("k1", approval.getTaskKey());
		assertEquals("Task 1", approval.getTaskName());
	}
}
