/*
 * Node definition that exposes only its ID, so a lambda can implement it.
 */
package com.lc.ibps.bpmn.api.model.node;

/**
 * 流程节点定义。
 */
public interface IBpmNodeDefine {
	String getNodeId();
}
