/*
 * Builds an approval record for a task that finishes without a human approver, reading auditor and
 * parent-instance data from the delegate execution's variables each time a getter is called. The
 * returned anonymous object keeps the execution, process instance id, task key and task name.
 * Getters not backed by these return null, zero, false or the current time, and its three setters
 * ignore their arguments.
 */
package com.lc.ibps.bpmn.activiti.ext.utils;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.model.delegate.BpmDelegateExecution;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BpmApprovalUtil {
	
	/**
	 * The execution is read lazily, so the record reflects its variables when each getter runs,
	 * not when it was built.
	 */
	public static IBpmTaskApproval buildAutoBpmApproval(final BpmDelegateExecution delegateExecution,final String procInstId,final String taskKey,final String taskName){
		return new IBpmTaskApproval(){

			public void setQualifiedExecutor(
			List<QualifiedExecutor> qualifiedExecutor) {
			}

			public void setQualfieds(String qualfieds) {
			}

			public void setAuditorName(String auditorName) {
			}

			@Override
			public String getToken() {
				return null;
			}

			@Override
			public String getTaskName() {
				return taskName;
			}

			@Override
			public String getTaskKey() {
				return taskKey;
			}

			@Override
			public String getTaskId() {
				return null;
			}

			@Override
			public String getSupInstId() {
				// Reads instanceId_ from the parent execution's scope; the cast throws
				// ClassCastException if that variable is not a String.
				return (String) delegateExecution.getSupperVariable("instanceId_");
			}

			@Override
			public String getStatus() {
				return null;
			}

			@Override
			public List<QualifiedExecutor> getQualifiedExecutor() {
				return null;
			}

			@Override
			public String getQualfieds() {
				// A missing curUser still yields one entry, with a null id.
				String curUser=(String) delegateExecution.getVariable("curUser");
				List<Map<String, Object>> qualfieds=new ArrayList<Map<String, Object>>();
				Map<String, Object> qualfied=new HashMap<String, Object>();
				qualfied.put("id", curUser);
				qualfied.put("type", "user");
				qualfieds.add(qualfied);
				// For example, curUser "u1" gives a JSON array holding one object with id "u1" and
				// type "user".
				return JacksonUtil.toJsonString(qualfieds);
			}

			@Override
			public String getProcInstId() {
				return procInstId;
			}

			@Override
			public String getProcDefId() {
				return delegateExecution.getBpmnDefId();
			}

			@Override
			public String getOpinion() {
				return null;
			}

			@Override
			public String getId() {
				return null;
			}

			@Override
			public Long getDurMs() {
				return 0L;
			}

			// Each call makes a new Date, so repeated calls can differ, while getDurMs stays 0.
			@Override
			public Date getCreateTime() {
				return new Date();
			}

			@Override
			public Date getCompleteTime() {
				return new Date();
			}

			@Override
			public String getAuditorName() {
				return (String)delegateExecution.getVariable("curUserName");
			}

			@Override
			public String getAuditor() {
				return (String) delegateExecution.getVariable("curUser");
			}

			@Override
			public Date getAssignTime() {
				return null;
			}

			@Override
			public String getBatch() {
				return null;
			}

			@Override
			public boolean isCallSub() {
				return false;
			}
			
		};
		
	}
}
