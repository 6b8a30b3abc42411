/*
 * Checks that the engine's deployment caches keep definitions per thread while J2Cache is off, and
 * in the ibps.bpm.activiti J2Cache region while it is on. Each test puts its switches into
 * TestContext.SETTINGS before the caches act, and reset empties SETTINGS, every thread-local store
 * and the region, so no test sees another's state. Keys take the form tenant.prefix.id: they begin
 * with -999 unless tenancy is enabled, and with the host tenant's ID when it is.
 */
package com.lc.ibps.bpmn.activiti.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.TestContext;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.bpmn.api.nat.inst.NatProInstService;

import java.util.HashMap;

import net.oschina.j2cache.CacheChannel;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.engine.impl.persistence.deploy.DeploymentCache;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.junit.After;
import org.junit.Test;

public class DefinitionCacheTest {
	/**
	 * The J2Cache region in which every key below is looked up.
	 */
	private static final String REGION = "ibps.bpm.activiti";
	private final CacheChannel channel = J2CacheUtil.getChannel();
	private final ActDefCache actDefCache = TestContext.bean(ActDefCache.class);

	@After
	public void reset() {
		// SETTINGS backs a live property source, so clearing it turns J2Cache back off for the
		// next test.
		TestContext.SETTINGS.clear();
		// The thread-local stores are dropped because tests share one runner thread. Without this,
		// a definition cached by one test would satisfy get in the next.
		ActDefCache.clearLocal();
		ActivitiDeploymentCache.removeThreadCache();
		ActivitiProcessDefinitionCache2.removeThreadCache();
		channel.clear(REGION);
	}

	private static String deployAndStart() throws Exception {
		String defId = TestContext.deployDefinition("/example/leave.bpmn20.xml", "leave");
		start(defId);
		return defId;
	}

	private static void start(String defId) {
		// startProcInst must return an engine instance ID. Starting also loads the definition into
		// the caches.
		assertNotNull(TestContext.bean(NatProInstService.class).startProcInst(defId, null, new HashMap<String, Object>(), "u1"));
	}

	@Test
	public void engineKeepsDefinitionsPerThreadWhileJ2CacheIsOff() throws Exception {
		String defId = deployAndStart();
		assertNotNull(actDefCache.get(defId));
		// With J2Cache off, the definition is cached but nothing reaches the region.
		assertFalse(channel.exists(REGION, "-999.ActDef." + defId));
		// Removing the definition empties the thread store until the next start loads the
		// definition again.
		ActivitiCacheUtil.remove(defId);
		assertNull(actDefCache.get(defId));
		start(defId);
		assertNotNull(actDefCache.get(defId));
		// clearLocal also empties the thread store. The final start shows the engine reloads a
		// definition that is no longer cached.
		ActDefCache.clearLocal();
		assertNull(actDefCache.get(defId));
		start(defId);
	}

	@Test
	public void engineKeepsDefinitionsInJ2CacheWhenOn() throws Exception {
		// The switch is set before deploying so the start writes the definition to the region.
		TestContext.SETTINGS.put("j2cache.enabled", "true");
		String defId = deployAndStart();
		assertTrue(channel.exists(REGION, "-999.ActDef." + defId));
		// clearByDefId removes the entry from the region as well. The next start puts it back.
		ActDefCache.clearByDefId(defId);
		assertFalse(channel.exists(REGION, "-999.ActDef." + defId));
		assertNull(actDefCache.get(defId));
		start(defId);
		assertTrue(channel.exists(REGION, "-999.ActDef." + defId));
	}

	@Test
	public void classSwitchKeepsThatClassPerThread() throws Exception {
		TestContext.SETTINGS.put("j2cache.enabled", "true");
		// A per-class key of the form cache.<class name>.enabled set to false keeps ActDefCache
		// out of the region while the global switch stays on.
		TestContext.SETTINGS.put("cache." + ActDefCache.class.getName() + ".enabled", "false");
		String defId = deployAndStart();
		assertFalse(channel.exists(REGION, "-999.ActDef." + defId));
		assertNotNull(actDefCache.get(defId));
	}

	@Test
	public void keysBeginWithTheHostsTenant() {
		TestContext.SETTINGS.put("j2cache.enabled", "true");
		TestContext.SETTINGS.put("db.tenant.enabled", "true");
		// The tenant bean returning t1 is registered only if none exists, because the shared
		// context lives for the whole run.
		if (TestContext.CONTEXT.getBeanNamesForType(ITenantContext.class).length == 0) {
			ITenantContext tenantContext = () -> "t1";
			TestContext.CONTEXT.getBeanFactory().registerSingleton("tenantContext", tenantContext);
		}
		// createBean builds a new ActDefCache with the tenant bean now present and leaves the
		// shared ActDefCache bean untouched.
		ActDefCache tenantCache = TestContext.CONTEXT.getAutowireCapableBeanFactory().createBean(ActDefCache.class);
		tenantCache.add("pd1", definition("pd1"));
		assertTrue(channel.exists(REGION, "t1.ActDef.pd1"));
	}

	/**
	 * Minimal definition that carries only its ID.
	 */
	private static ProcessDefinitionEntity definition(String id) {
		ProcessDefinitionEntity entity = new ProcessDefinitionEntity();
		entity.setId(id);
		return entity;
	}

	/**
	 * Minimal model that carries the given value in a definitions attribute named id in namespace
	 * x.
	 */
	private static BpmnModel model(String id) {
		ExtensionAttribute attribute = new ExtensionAttribute("x", "id");
		attribute.setValue(id);
		BpmnModel model = new BpmnModel();
		model.addDefinitionsAttribute(attribute);
		return model;
	}

	/** add, get, remove and clear, checked in J2Cache under the key while it is on, and in the thread. */
	private <T> void exercise(DeploymentCache<T> cache, String id, String key, T value) {
		// Only the on-switch is ever put in SETTINGS by the callers, so checking for the key tells
		// whether J2Cache is on.
		boolean inJ2Cache = TestContext.SETTINGS.containsKey("j2cache.enabled");
		cache.add(id, value);
		// Example: with J2Cache off, exists must be false right after add, yet get below still
		// returns the same object from the thread store.
		assertEquals(inJ2Cache, channel.exists(REGION, key));
		assertSame(value, cache.get(id));
		// Removing must clear both the region and the thread store.
		cache.remove(id);
		assertFalse(channel.exists(REGION, key));
		assertNull(cache.get(id));
		cache.add(id, value);
		assertSame(value, cache.get(id));
		// clear must empty the region and the thread store, as remove does for one ID.
		cache.clear();
		assertFalse(channel.exists(REGION, key));
		assertNull(cache.get(id));
	}

	private void exerciseDeploymentCaches() {
		exercise(TestContext.bean(ActivitiProcessDefinitionCache.class), "pd1", "-999.activiti.process.definition.pd1", definition("pd1"));
		// A fresh ActivitiBpmnModelCache is built rather than fetched. Its keys use the
		// activiti.bpmn.model prefix.
		exercise(TestContext.CONTEXT.getAutowireCapableBeanFactory().createBean(ActivitiBpmnModelCache.class), "m1", "-999.activiti.bpmn.model.m1", model("m1"));
		exercise(TestContext.bean(ActivitiProcessDefinitionCache2.class), "pd2", "-999.ActDef.pd2", definition("pd2"));
	}

	@Test
	public void deploymentCachesPerThread() {
		// Runs with SETTINGS empty, so J2Cache stays off.
		exerciseDeploymentCaches();
	}

	@Test
	public void deploymentCachesInJ2Cache() {
		TestContext.SETTINGS.put("j2cache.enabled", "true");
		exerciseDeploymentCaches();
	}
}
