package com.lc.ibps.bpmn.api.define;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程定义读取。
 */
public interface IBpmDefineReader {
	/**
	 * 取平台流程定义的开始节点。
	 */
	IBpmNodeDefine getStartEvent(String defId);
}
