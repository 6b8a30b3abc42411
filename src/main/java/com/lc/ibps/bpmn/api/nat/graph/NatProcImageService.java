/*
 * Turns BPMN XML into a PNG stream. One overload also outlines the nodes listed in a style map.
 */
package com.lc.ibps.bpmn.api.nat.graph;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

import java.io.InputStream;
import java.util.Map;

/**
 * 由流程定义XML生成流程图（PNG）。
 */
public interface NatProcImageService {
	InputStream getProcessImageByBpmnXml(String bpmnXml);

	/**
	 * @param styleMap 节点ID到节点样式，为 null 时画普通流程图
	 */
	InputStream getProcessImageByBpmnXml(String bpmnXml, Map<String, FlowImageStyle> styleMap);
}
