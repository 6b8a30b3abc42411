/*
 * Checks that ProDefineDao.writeDefXml rewrites the stored bpmn20.xml resource of one deployment
 * and leaves another deployment of the same XML unchanged.
 */
package com.lc.ibps.bpmn.activiti.def.dao;

import static org.junit.Assert.assertEquals;

import com.lc.ibps.TestContext;

import java.nio.charset.StandardCharsets;

import org.activiti.engine.RepositoryService;
import org.junit.Test;
import org.springframework.util.StreamUtils;

public class ProDefineDaoTest {

	private static String resource(String deploymentId) throws Exception {
		// Reads back the resource under the name bpmn20.xml, which is the name TestContext.deploy
		// stores it under.
		return StreamUtils.copyToString(TestContext.bean(RepositoryService.class).getResourceAsStream(deploymentId, "bpmn20.xml"), StandardCharsets.UTF_8);
	}

	@Test
	public void writeDefXmlReplacesOnlyThatDeploymentsXml() throws Exception {
		String xml = TestContext.read("/example/leave.bpmn20.xml");
		String deploymentId = TestContext.deploy("/example/leave.bpmn20.xml");
		String otherId = TestContext.deploy("/example/leave.bpmn20.xml");
		// Renames one node so the stored text differs from the original only in that name.
		String renamed = xml.replace("name=\"Apply\"", "name=\"请假申请\"");
		TestContext.bean(ProDefineDao.class).writeDefXml(deploymentId, renamed);
		assertEquals(renamed, resource(deploymentId));
		assertEquals(xml, resource(otherId));
	}
}
