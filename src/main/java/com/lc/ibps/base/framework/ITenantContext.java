/*
 * Source of the current tenant ID, provided by the host application.
 */
package com.lc.ibps.base.framework;

/**
 * 当前租户，由宿主应用提供。
 */
public interface ITenantContext {
	String getCurrentTenantId();
}
