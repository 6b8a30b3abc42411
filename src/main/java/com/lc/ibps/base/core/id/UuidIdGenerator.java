/*
 * Spring bean named idGenerator that returns random UUIDs with the hyphens removed, so the
 * 36-character text becomes 32 lowercase hex digits.
 */
package com.lc.ibps.base.core.id;

import com.lc.ibps.api.base.id.IdGenerator;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * 32位无横线的UUID，跨调用和线程唯一。
 */
@Component("idGenerator")
public class UuidIdGenerator implements IdGenerator {
	@Override
	public String getId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
