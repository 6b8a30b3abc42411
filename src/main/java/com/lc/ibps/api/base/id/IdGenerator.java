/*
 * Contract for producing platform-wide string identifiers through getId.
 */
package com.lc.ibps.api.base.id;

/**
 * 平台ID生成器。
 */
public interface IdGenerator {
	String getId();
}
