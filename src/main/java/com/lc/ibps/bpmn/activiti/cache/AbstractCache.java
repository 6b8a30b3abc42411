/*
 * Base for caches backed by a J2Cache channel. Subclasses get the channel lazily, ask whether
 * caching and null-value storage are switched on for their own runtime class, and tag keys with
 * the current tenant. Each switch is read from a property named after the subclass and falls back
 * to an injected default. Both switches report false whenever J2Cache itself is not caching.
 */
package com.lc.ibps.bpmn.activiti.cache;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.utils.J2CacheUtil;

import net.oschina.j2cache.CacheChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 缓存抽象类
 *
 */
public abstract class AbstractCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCache.class);

	private CacheChannel cache;
	@Value("${cache.default.enabled:true}")
	private boolean cacheOpenningDefault;
	@Value("${cache.default.null-object:false}")
	private boolean cacheNullObjectDefault;
	@Value("${db.tenant.enabled:false}")
	private boolean tenantEnabled;

	/**
	 * Fetched on first use and reused afterwards.
	 */
	protected CacheChannel getCache() {
		if (null == cache) {
			cache = J2CacheUtil.getChannel();
		}
		return cache;
	}

	/**
	 * 判断缓存是否启用
	 * 默认是启用状态
	 * 
	 * @return
	 */
	protected boolean isCacheOpenning() {
		boolean isCacheOpenning = false;
		if (J2CacheUtil.isCaching()) {
			// Uses the runtime class, so each subclass has its own switch, for example
			// "cache.com.lc.ibps.bpmn.activiti.cache.ActDefCache.enabled".
			String propertyKey = StringUtil.build("cache",".", getClass().getName(), ".enabled");
			isCacheOpenning = AppUtil.getProperty(propertyKey, Boolean.class, cacheOpenningDefault);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("<==Cache Object==> key {} is open {}.", propertyKey, isCacheOpenning);
			}
		}
		return isCacheOpenning;
	}

	/**
	 * 判断缓存是否允许Null对象
	 * 
	 * @return
	 */
	protected boolean isCacheNullObject() {
		boolean isCacheNullObject = false;
		if (J2CacheUtil.isCaching()) {
			String propertyKey = StringUtil.build("cache",".", getClass().getName(), ".null-object");
			isCacheNullObject = AppUtil.getProperty(propertyKey, Boolean.class, cacheNullObjectDefault);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("<==Cache Object==> key {} is allowed null object {}.", propertyKey, isCacheNullObject);
			}
		}
		return isCacheNullObject;
	}

	protected String getCurrentTenantId() {
		if (tenantEnabled) {
			ITenantContext tenantContext = AppUtil.getBean(ITenantContext.class);
			return tenantContext.getCurrentTenantId();
		}
		// Fixed tenant id used when multi-tenancy is off, so every key shares one prefix.
		return "-999";
	}

	public static class Keys {
		/**
		 * Key under which subclasses keep their per-thread entity map inside the thread-local map.
		 */
		public static final String CONTEXT_ACT_DEFINITION = "context.act.definition";
		public static final String CONTEXT_ID = "context.id";
	}
}
