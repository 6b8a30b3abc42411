/*
 * Spring service caching process definition entities through the generic deployment-cache logic,
 * grouped as "activiti.process.definition" and keyed by entity id.
 */
package com.lc.ibps.bpmn.activiti.cache;

import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.springframework.stereotype.Service;

@Service
public class ActivitiProcessDefinitionCache extends ActivitiDeploymentCache<ProcessDefinitionEntity> {
	@Override
	protected String getName() {
		return "activiti.process.definition";

	}

	@Override
	protected String getInteIdentify(ProcessDefinitionEntity entity) {
		return entity.getId();
	}
}
