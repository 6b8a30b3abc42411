/*
 * Read-only view of one task approval record. It covers the process, instance and parent-instance
 * IDs, the task identity, the auditor, the candidate executors both as JSON and as objects, and
 * the timing with a duration in milliseconds.
 */
package com.lc.ibps.bpmn.api.model.task;

import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

import java.util.Date;
import java.util.List;

/**
 * 任务审批记录。
 */
public interface IBpmTaskApproval {
	String getId();

	String getProcDefId();

	String getProcInstId();

	String getSupInstId();

	String getTaskId();

	String getTaskKey();

	String getTaskName();

	String getToken();

	String getStatus();

	String getOpinion();

	String getAuditor();

	String getAuditorName();

	/** 候选执行人，JSON */
	String getQualfieds();

	List<QualifiedExecutor> getQualifiedExecutor();

	String getBatch();

	boolean isCallSub();

	Date getCreateTime();

	Date getAssignTime();

	Date getCompleteTime();

	Long getDurMs();
}
