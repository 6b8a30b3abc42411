/*
 * Holds one node's border colour, set at construction, as text that Color.decode can parse.
 */
package com.lc.ibps.bpmn.api.model.image;

/**
 * 流程图中一个节点的样式。
 */
public class FlowImageStyle {
	/** 边框颜色，如 #FF0000 */
	private String borderColor;

	public FlowImageStyle(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getBorderColor() {
		return borderColor;
	}
}
