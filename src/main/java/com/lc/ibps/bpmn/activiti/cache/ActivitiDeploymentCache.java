/*
 * Generic Activiti deployment cache that subclasses specialise by naming a group and saying how to
 * derive an entity's identifier. When caching is on for the concrete class, entries live in the
 * shared J2Cache region "ibps.bpm.activiti" under "tenant.group.id" keys. Otherwise they live only
 * in a per-thread map, and reads from the shared cache also fill that map. Because the
 * thread-local is static, every subclass on a thread shares one map, and the group-name prefix on
 * each key keeps their entries apart.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oschina.j2cache.CacheObject;

import org.activiti.engine.impl.persistence.deploy.DeploymentCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程部署信息缓存
 *
 * @param <T>
 */
public abstract class ActivitiDeploymentCache<T> extends AbstractCache implements DeploymentCache<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ActivitiDeploymentCache.class);

	/** 线程缓存需要支持线程池 使用阿里开源的 TTL */
	private static final ThreadLocal<Map<String, Object>> threadCache = new TransmittableThreadLocal<>();

	/**
	 * 缓存分组名
	 * 
	 * @return
	 */
	protected abstract String getName();

	/**
	 * 缓存分组名下面的标识，如流程定义ID或 节点定义ID
	 * 
	 * @param entity
	 * @return
	 */
	protected abstract String getInteIdentify(T entity);

	/**
	 * Builds the thread-map key; for example, group "activiti.process.definition" and id "p:1:7"
	 * give "activiti.process.definition.p:1:7".
	 */
	private String getIdentify(T t) {
		return StringUtil.build(getName(), ".", getInteIdentify(t));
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
	private static <T> Map<String, T> getActivitiDeploymentCacheMap() {
		return (Map) getThreadCache().get(Keys.CONTEXT_ACT_DEFINITION);
	}

	private void setThreadCache(T t) {
		Map<String, T> cacheMap = getActivitiDeploymentCacheMap();
		if (cacheMap == null) {
			cacheMap = new ConcurrentHashMap<>();
			cacheMap.put(getIdentify(t), t);
			getThreadCache().put(Keys.CONTEXT_ACT_DEFINITION, cacheMap);
		} else {
			cacheMap.put(getIdentify(t), t);
		}
	}

	private T getThreadCache(String identify) {
		// Prefixes the lookup id the same way as getIdentify. Lookups therefore match stored keys
		// only when getInteIdentify returns the same id that callers pass to get.
		identify = StringUtil.build(getName(), ".", identify);
		Map<String, T> cacheMap = getActivitiDeploymentCacheMap();
		if (cacheMap == null)
			return null;
		if (!cacheMap.containsKey(identify))
			return null;
		return cacheMap.get(identify);
	}

	public static void removeThreadCache() {
		// Discards the whole thread map, including the entries of every other subclass on this
		// thread.
		threadCache.remove();
	}

	/**
	 * Expects a key that already has the group prefix; remove builds it.
	 */
	public static <T> void removeThreadCache(String identify) {
		Map<String, T> threadCacheMap = getActivitiDeploymentCacheMap();
		if (threadCacheMap != null && null != identify) {
			threadCacheMap.remove(identify);
		}
	}

	private String cacheId(String id) {
		// For example, "-999.activiti.process.definition.p:1:7" when tenancy is off.
		return StringUtil.build(getCurrentTenantId(), ".", getName(), ".", id);
	}

	@Override
	public T get(String id) {
		// 从缓存中读取流程定义实体
		T ent = null;
		// 1-从缓存获取 2-从线程缓存字段获取
		if (isCacheOpenning() && getCache().exists("ibps.bpm.activiti", cacheId(id))) {
			try {
				CacheObject cacheObject = getCache().get("ibps.bpm.activiti", cacheId(id), isCacheNullObject());
				ent = (T) cacheObject.getValue();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cache[{}] Serialization successed!", id);
				}
			} catch (Exception e) {
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn("Cache[{}] Serialization failure:{}", id, e.getMessage());
				}
				// A failed read or cast is treated as a miss.
				return null;
			}
		} else {
			T t = getThreadCache(id);
			if (t != null)
				return t;
		}

		if (ent == null) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Cache[{}] is null.", id);
			}
			return null;
		}
		// Unlike ActDefCache, this returns the value read from the shared cache even when the
		// thread map already holds one.
		if (getThreadCache(id) == null) {
			setThreadCache(ent);
		}
		return ent;
	}

	@Override
	public void add(String id, T object) {
		if (isCacheOpenning()) {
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
		// 线程缓存的键带有分组名前缀
		removeThreadCache(StringUtil.build(getName(), ".", id));
	}

	@Override
	public void clear() {
		if (isCacheOpenning()) {
			getCache().clear("ibps.bpm.activiti");
		}
		removeThreadCache();
	}
}
