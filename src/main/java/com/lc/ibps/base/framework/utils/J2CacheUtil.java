/*
 * Reads the J2Cache on/off switch from Spring properties through AppUtil and hands out J2Cache's
 * channel.
 */
package com.lc.ibps.base.framework.utils;

import com.lc.ibps.base.core.util.AppUtil;

import net.oschina.j2cache.CacheChannel;
import net.oschina.j2cache.J2Cache;

/**
 * J2Cache 开关与通道；通道按 classpath 中的 j2cache.properties 构建一次。
 */
public class J2CacheUtil {

	/**
	 * 是否启用 J2Cache，配置项 j2cache.enabled，默认关闭。
	 */
	public static boolean isCaching() {
		// An unset key gives false. Property text such as "true" is converted to Boolean.
		return AppUtil.getProperty("j2cache.enabled", Boolean.class, false);
	}

	public static CacheChannel getChannel() {
		return J2Cache.getChannel();
	}
}
