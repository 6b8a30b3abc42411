/*
 * Adapts the platform IdGenerator to the engine's ID generator interface. setIdGenerator must be
 * called before the engine first asks for getNextId.
 */
package com.lc.ibps.bpmn.activiti.id;

import com.lc.ibps.api.base.id.IdGenerator;

/**
 * activiti 的ID由平台ID生成器生成。
 */
public class ActivitiIdGenerator implements org.activiti.engine.impl.cfg.IdGenerator {
	private IdGenerator idGenerator;

	public void setIdGenerator(IdGenerator idGenerator) {
		this.idGenerator = idGenerator;
	}

	@Override
	public String getNextId() {
		return idGenerator.getId();
	}
}
