/*
 * Renders a process diagram as a PNG stream from BPMN XML by delegating to
 * ProcessDiagramGenerator, optionally with FlowImageStyle overrides keyed by string.
 */
package com.lc.ibps.bpmn.activiti.def.graph;

import com.lc.ibps.bpmn.activiti.def.graph.draw.activiti.ProcessDiagramGenerator;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.nat.graph.NatProcImageService;

import java.io.InputStream;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * activiti 实现 获取流程图。
 * 
 */
@Service
public class FlowImageService implements NatProcImageService {
	@Override
	public InputStream getProcessImageByBpmnXml(String bpmnXml) {
		// The one-argument form passes null for the style map, so styling is left to how the
		// generator treats a missing map.
		return this.getProcessImageByBpmnXml(bpmnXml, null);
	}
	
	@Override
	public InputStream getProcessImageByBpmnXml(String bpmnXml, Map<String, FlowImageStyle> styleMap) {
		return ProcessDiagramGenerator.generatePngDiagram(bpmnXml, styleMap);
	}
}
