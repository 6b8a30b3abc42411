package com.lc.ibps;

import com.lc.ibps.example.ExampleHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.StreamUtils;

/**
 * The example host's context, booted once for all tests, and settings the tests can change while it runs.
 */
public class TestContext {
	public static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext(ExampleHost.class);
	public static final Map<String, Object> SETTINGS = new HashMap<String, Object>();

	static {
		CONTEXT.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", SETTINGS));
	}

	public static <T> T bean(Class<T> type) {
		return CONTEXT.getBean(type);
	}

	public static String read(String resource) throws IOException {
		return StreamUtils.copyToString(TestContext.class.getResourceAsStream(resource), StandardCharsets.UTF_8);
	}

	/** Deploys the resource as one deployment and returns the deployment id. */
	public static String deploy(String resource) throws IOException {
		return bean(RepositoryService.class).createDeployment().addString("bpmn20.xml", read(resource)).deploy().getId();
	}

	/** Deploys the resource and returns the engine's id of the process with the given key. */
	public static String deployDefinition(String resource, String processKey) throws IOException {
		String deploymentId = deploy(resource);
		return bean(RepositoryService.class).createProcessDefinitionQuery().deploymentId(deploymentId)
				.processDefinitionKey(processKey).singleResult().getId();
	}
}
