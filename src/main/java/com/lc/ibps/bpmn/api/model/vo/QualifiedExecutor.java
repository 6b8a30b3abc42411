package com.lc.ibps.bpmn.api.model.vo;

/**
 * 任务的候选执行人。
 */
public class QualifiedExecutor {
}
