/*
 * Reads the BPMN XML, deploys it, starts one instance with days = 3 and writes the diagram drawn
 * from the same XML text. Everything runs inside one Spring context built from ExampleHost, which
 * is closed when main ends.
 */
package com.lc.ibps.example;

import com.lc.ibps.bpmn.api.nat.graph.NatProcImageService;
import com.lc.ibps.bpmn.api.nat.inst.NatProInstService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * Starts the host's context, deploys a BPMN file (the argument, or the sample leave process), starts an instance
 * through NatProInstService, prints its id and variables and writes the process diagram to process.png.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		// A path argument is read as UTF-8, and otherwise the bundled leave process is loaded from
		// the classpath.
		String xml = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)
				: StreamUtils.copyToString(ExampleMain.class.getResourceAsStream("/example/leave.bpmn20.xml"), StandardCharsets.UTF_8);
		// The try-with-resources closes the context, and with it the in-memory database, on return
		// or on an exception.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleHost.class)) {
			RepositoryService repositoryService = context.getBean(RepositoryService.class);
			String deploymentId = repositoryService.createDeployment().addString("bpmn20.xml", xml).deploy().getId();
			// singleResult expects exactly one process definition in the deployed XML. A file
			// holding several makes the query throw.
			ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().deploymentId(deploymentId).singleResult();

			NatProInstService procInstService = context.getBean(NatProInstService.class);
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.put("days", 3);
			// "example-1" is the business key and "admin" the starting user.
			String instanceId = procInstService.startProcInst(definition.getId(), "example-1", variables, "admin");
			System.out.println("instance id: " + instanceId);
			System.out.println("variables: " + procInstService.getVariables(instanceId));

			Path png = Paths.get("process.png");
			// The image is drawn from the XML text, not the deployed definition. The stream is
			// closed after copying, and an existing process.png is overwritten.
			try (InputStream image = context.getBean(NatProcImageService.class).getProcessImageByBpmnXml(xml)) {
				Files.copy(image, png, StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("diagram: " + png.toAbsolutePath());
		}
	}
}
