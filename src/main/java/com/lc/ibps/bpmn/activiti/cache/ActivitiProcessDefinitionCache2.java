/*
 * Spring service caching process definition entities the same way as the generic deployment cache,
 * but written out for that one type. It uses the group "ActDef", and its thread-map keys are the
 * bare entity ids. When caching is on for this class, entries go to the shared J2Cache region
 * "ibps.bpm.activiti" under "tenant.ActDef.id" keys. Otherwise they go only to a per-thread map,
 * and shared-cache reads also fill that map.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.alibaba.ttl.TransmittableThreadLocal;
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
public class ActivitiProcessDefinitionCache2 extends AbstractCache implements DeploymentCache<ProcessDefinitionEntity> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ActivitiDeploymentCache.class);

	/** 线程缓存需要支持线程池 使用阿里开源的 TTL */
	private static final ThreadLocal<Map<String, Object>> threadCache = new TransmittableThreadLocal<>();

	/**
	 * 缓存分组名
	 *
	 * @return
	 */
	protected String getName(){
		return "ActDef";
	}

	/**
	 * 缓存分组名下面的标识，如流程定义ID或 节点定义ID
	 *
	 * @param entity
	 * @return
	 */
	protected  String getInteIdentify(ProcessDefinitionEntity entity){
		return entity.getId();
	}

	/**
	 * Unlike the generic cache, this adds no group prefix, so the key equals the entity id.
	 */
	private String getIdentify(ProcessDefinitionEntity t) {
		return getInteIdentify(t);
	}

	/**
	 * get ThreadCache Map
	 *
	 * @return
	 */
	private static Map<String, Object> getThreadCache() {
		if (threadCache.get() == null) {
			threadCache.set(new ConcurrentHashMap<>());
		}
		return threadCache.get();
	}

	/**
	 * 获取缓存Map
	 *
	 * @return
	 */
	private static  Map<String, ProcessDefinitionEntity> getActivitiDeploymentCacheMap() {
		// Null until setThreadCache first runs on this thread.
		return (Map) getThreadCache().get(Keys.CONTEXT_ACT_DEFINITION);
	}

	private void setThreadCache(ProcessDefinitionEntity t) {
		Map<String, ProcessDefinitionEntity> cacheMap = getActivitiDeploymentCacheMap();
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>();
			cacheMap.put(getIdentify(t), t);
			getThreadCache().put(Keys.CONTEXT_ACT_DEFINITION, cacheMap);
		} else {
			cacheMap.put(getIdentify(t), t);
		}
	}

	private ProcessDefinitionEntity getThreadCache(String identify) {
		Map<String, ProcessDefinitionEntity> cacheMap = getActivitiDeploymentCacheMap();
		if (cacheMap == null)
			return null;
		if (!cacheMap.containsKey(identify))
			return null;
		return cacheMap.get(identify);
	}

	public static void removeThreadCache() {
		threadCache.remove();
	}

	public static void removeThreadCache(String identify) {
		Map<String, ProcessDefinitionEntity> threadCacheMap = getActivitiDeploymentCacheMap();
		if (threadCacheMap != null && null != identify) {
			threadCacheMap.remove(identify);
		}
	}

	private String cacheId(String id) {
		// With tenancy off, id "p:1:7" becomes "-999.ActDef.p:1:7", the same key format that
		// ActDefCache writes.
		return StringUtil.build(getCurrentTenantId(), ".", getName(), ".", id);
	}

	@Override
	public ProcessDefinitionEntity get(String id) {
		// 从缓存中读取流程定义实体
		ProcessDefinitionEntity ent = null;
		// 1-从缓存获取 2-从线程缓存字段获取
		if (isCacheOpenning() && getCache().exists("ibps.bpm.activiti", cacheId(id))) {
			try {
				CacheObject cacheObject = getCache().get("ibps.bpm.activiti", cacheId(id), isCacheNullObject());
				ent = (ProcessDefinitionEntity) cacheObject.getValue();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cache[{}] Serialization successed!", id);
				}
			} catch (Exception e) {
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("Cache[{}] Serialization failure:{}", id, e.getMessage());
				}
				// A failed read or cast is reported as a miss.
				return null;
			}
		} else {
			ProcessDefinitionEntity t = getThreadCache(id);
			if (t != null)
				return t;
		}

		if (ent == null) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Cache[{}] is null.", id);
			}
			return null;
		}
		// Keeps any entity this thread already holds, yet returns the value just read.
		if (getThreadCache(id) == null) {
			setThreadCache(ent);
		}
		return ent;
	}

	@Override
	public void add(String id, ProcessDefinitionEntity object) {
		if (isCacheOpenning()) {
			// Writes to only one store, chosen by the per-class switch.
			getCache().set("ibps.bpm.activiti", cacheId(id), object, isCacheNullObject());
		} else {
			setThreadCache(object);
		}
	}

	@Override
	public void remove(String id) {
		if (isCacheOpenning()) {
			getCache().evict("ibps.bpm.activiti", cacheId(id));
		}
		// The bare id matches the thread-map keys, so no prefix is added.
		removeThreadCache(id);
	}

	@Override
	public void clear() {
		if (isCacheOpenning()) {
			getCache().clear("ibps.bpm.activiti");
		}
		// Removes this thread's whole map.
		removeThreadCache();
	}
}
