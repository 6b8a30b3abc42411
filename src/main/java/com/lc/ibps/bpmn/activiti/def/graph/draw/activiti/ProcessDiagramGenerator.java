/*
 * Renders a PNG of BPMN XML. Each node is drawn as the engine's default generator draws it, and
 * nodes with an entry in the style map then get a thick rounded border in that entry's colour.
 * generatePngDiagram parses the XML, takes fonts from the engine configuration bean, and runs
 * generateDiagram on a generator that carries the style map. The overridden drawActivity is called
 * for each node drawn and adds the border through the canvas's own Graphics2D, which graphics
 * reaches by reflection.
 */
package com.lc.ibps.bpmn.activiti.def.graph.draw.activiti;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.impl.util.io.StringStreamSource;
import org.activiti.image.impl.DefaultProcessDiagramCanvas;
import org.activiti.image.impl.DefaultProcessDiagramGenerator;

/**
 * 由BPMN XML画流程图，样式表中的节点按其样式描边。
 */
public class ProcessDiagramGenerator extends DefaultProcessDiagramGenerator {
	private final Map<String, FlowImageStyle> styleMap;

	private ProcessDiagramGenerator(Map<String, FlowImageStyle> styleMap) {
		// A null map becomes an empty one so drawActivity can look up entries without a null
		// check.
		this.styleMap = styleMap == null ? Collections.<String, FlowImageStyle>emptyMap() : styleMap;
	}

	/**
	 * 生成PNG流程图，字体取流程引擎的配置。
	 *
	 * @param styleMap 节点ID到节点样式，可为 null
	 */
	public static InputStream generatePngDiagram(String bpmnXml, Map<String, FlowImageStyle> styleMap) {
		// 按BPMN schema校验，非BPMN的XML抛出异常
		BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(new StringStreamSource(bpmnXml), true, false);
		ProcessEngineConfiguration configuration = AppUtil.getBean(ProcessEngineConfiguration.class);
		// One shared empty list serves for both highlight arguments, so no activity or flow is
		// highlighted.
		List<String> none = Collections.emptyList();
		// Passes null for the custom class loader and 1.0 for the scale factor, so the image is
		// drawn at the diagram's own coordinates.
		return new ProcessDiagramGenerator(styleMap).generateDiagram(bpmnModel, "png", none, none,
				configuration.getActivityFontName(), configuration.getLabelFontName(), configuration.getAnnotationFontName(), null, 1.0);
	}

	@Override
	protected void drawActivity(DefaultProcessDiagramCanvas processDiagramCanvas, BpmnModel bpmnModel, FlowNode flowNode,
			List<String> highLightedActivities, List<String> highLightedFlows, double scaleFactor) {
		// Draws the default shape first so the border lands on top of it.
		super.drawActivity(processDiagramCanvas, bpmnModel, flowNode, highLightedActivities, highLightedFlows, scaleFactor);
		FlowImageStyle style = styleMap.get(flowNode.getId());
		if (style == null) {
			return;
		}
		GraphicInfo info = bpmnModel.getGraphicInfo(flowNode.getId());
		Graphics2D g = graphics(processDiagramCanvas);
		// The canvas draws the remaining nodes with the same Graphics2D, so the paint and stroke
		// are saved here and put back afterwards.
		Paint originalPaint = g.getPaint();
		Stroke originalStroke = g.getStroke();
		// Color.decode reads a hex string such as #FF0000 and throws NumberFormatException for
		// text it cannot parse.
		g.setPaint(Color.decode(style.getBorderColor()));
		g.setStroke(new BasicStroke(3.0f));
		// The border follows the node's diagram bounds, and 20 is the corner arc width and height.
		// Example: a node at x 100 with width 100 gets a border from x 100 to 200.
		g.draw(new RoundRectangle2D.Double(info.getX(), info.getY(), info.getWidth(), info.getHeight(), 20, 20));
		g.setPaint(originalPaint);
		g.setStroke(originalStroke);
	}

	/**
	 * 画布只在受保护的字段中持有其 Graphics2D。
	 */
	private static Graphics2D graphics(DefaultProcessDiagramCanvas canvas) {
		try {
			// Looks up the protected field g. If the field is missing, the reflective failure is
			// rethrown as ActivitiException.
			Field field = DefaultProcessDiagramCanvas.class.getDeclaredField("g");
			field.setAccessible(true);
			return (Graphics2D) field.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new ActivitiException("cannot draw on the diagram canvas", e);
		}
	}
}
