/*
 * Unchecked exception that wraps a cause, so checked failures can propagate without being
 * declared.
 */
package com.lc.ibps.base.core.exception;

/**
 * 平台基础运行时异常。
 */
public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseException(Throwable cause) {
		super(cause);
	}
}
