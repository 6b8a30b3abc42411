/*
 * Caches BPMN models through the generic deployment-cache logic, grouped under
 * "activiti.bpmn.model" and keyed in the thread map by a definitions attribute.
 */
package com.lc.ibps.bpmn.activiti.cache;

import org.activiti.bpmn.model.BpmnModel;

public class ActivitiBpmnModelCache extends ActivitiDeploymentCache<BpmnModel> {

    @Override
    protected String getName() {
        return "activiti.bpmn.model";
    }

    @Override
    protected String getInteIdentify(BpmnModel model) {
        return model.getDefinitionsAttributeValue("x", "id");
    }
}
