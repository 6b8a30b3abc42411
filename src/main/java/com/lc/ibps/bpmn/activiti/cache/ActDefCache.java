/*
 * Spring service that Activiti uses as its process definition cache. It stores entities either in
 * the shared J2Cache region "ibps.bpm.activiti" under tenant-prefixed keys or, when caching is off
 * for this class, only in a per-thread map. Reads from the shared cache also copy the entity into
 * the thread map. The static helpers look up the Spring bean to evict one id or to drop the
 * current thread's map.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oschina.j2cache.CacheObject;

import org.activiti.engine.impl.persistence.deploy.DeploymentCache;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActDefCache extends AbstractCache implements DeploymentCache<ProcessDefinitionEntity> {
	/**
	 * 线程缓存需要支持线程池 使用阿里开源的ttl
	 */
	private static final ThreadLocal<Map<String, Object>> threadCache = new TransmittableThreadLocal<>();

	private static final Logger LOGGER = LoggerFactory.getLogger(ActDefCache.class);

	private String cacheId(String id) {
		// For example, tenant "-999" and id "p:1:7" give "-999.ActDef.p:1:7".
		return StringUtil.build(getCurrentTenantId(),".", "ActDef",".", id);
	}

	/**
	 * get ThreadCache Map
	 * @return
	 */
	private static Map<String, Object> getThreadCache(){
		if (threadCache.get() == null ) {
			threadCache.set(new ConcurrentHashMap<>());
		}
		return threadCache.get();
	}

	/**
	 * 获取缓存MAP
	 * @return
	 */
	private static Map<String, ProcessDefinitionEntity> getProcessDefinitionEntityMap(){
		// Null until setThreadLocalDef first stores an entity on this thread.
		return (Map) getThreadCache().get(Keys.CONTEXT_ACT_DEFINITION);
	}

	/**
	 * 清除 threadLocal 根据actDefId
	 * @param actDefId
	 */
	public static void clearByDefId(String actDefId) {
		ActDefCache actDefCache = AppUtil.getBean(ActDefCache.class);
		actDefCache.remove(actDefId);

	}

	public static void clearLocal() {
		ActDefCache actDefCache = AppUtil.getBean(ActDefCache.class);
		actDefCache.clearProcessCache();
	}
	private void clearProcessCache(){
		// Drops the whole per-thread map, not just the definition map inside it.
		threadCache.remove();
	}

	private void setThreadLocalDef(ProcessDefinitionEntity processEnt) {
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();
		if (processDefinitionEntityMap == null) {
			processDefinitionEntityMap = new ConcurrentHashMap<>();
			processDefinitionEntityMap.put(processEnt.getId(), processEnt);
			getThreadCache().put(Keys.CONTEXT_ACT_DEFINITION, processDefinitionEntityMap);
		}else {
			processDefinitionEntityMap.put(processEnt.getId(), processEnt);
		}
	}

	private ProcessDefinitionEntity getThreadLocalDef(String processDefinitionId) {
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();
		if (processDefinitionEntityMap == null) return null;
		if (!processDefinitionEntityMap.containsKey(processDefinitionId)) return null;
		return processDefinitionEntityMap.get(processDefinitionId);
	}

	@Override
	public ProcessDefinitionEntity get(String id) {
		//从缓存中读取流程定义实体
		ProcessDefinitionEntity ent = null;
		ProcessDefinitionEntity processDefinitionEntity;
		// 1-从缓存获取 2-从线程缓存字段获取
		if(isCacheOpenning() && getCache().exists("ibps.bpm.activiti", cacheId(id))){
			try {
				CacheObject cacheObject = getCache().get("ibps.bpm.activiti", cacheId(id), isCacheNullObject());
				ent = (ProcessDefinitionEntity) cacheObject.getValue();
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("Cache[{}] Serialization successed!", id);
				}
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cache[{}] Serialization failure:{}", id, e.getMessage());
				}
				// A value that cannot be read or cast yields a miss rather than an error.
				return null;
			}
		}
		else {
			processDefinitionEntity = getThreadLocalDef(id);
			if (processDefinitionEntity != null) return processDefinitionEntity;
		}

		if(ent == null){
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Cache[{}] is null.", id);
			}
			return null;
		}
		// If this thread already holds an entity under the id, that entity is returned instead of
		// the value just read from the shared cache.
		processDefinitionEntity = getThreadLocalDef(id);
		if (processDefinitionEntity == null) {
			setThreadLocalDef(ent);
		}
		processDefinitionEntity = getThreadLocalDef(id);
		return processDefinitionEntity;
	}
	@Override
	public void add(String id, ProcessDefinitionEntity object) {
		// Only one store is written: the shared cache when caching is on, otherwise the thread
		// map.
		if(isCacheOpenning()){
			getCache().set("ibps.bpm.activiti", cacheId(id), object, isCacheNullObject());
		}else {
			setThreadLocalDef(object);
		}
	}
	public void remove(String id){
		if(isCacheOpenning()){
			getCache().evict("ibps.bpm.activiti", cacheId(id));
		}
		// The thread-map entry is removed whether or not caching is on.
		Map<String, ProcessDefinitionEntity> processDefinitionEntityMap = getProcessDefinitionEntityMap();
		if (processDefinitionEntityMap != null) {
			processDefinitionEntityMap.remove(id);
		}
	}

	public void clear(){
		if(isCacheOpenning()){
			getCache().clear("ibps.bpm.activiti");
		}
		clearProcessCache();
	}
}
