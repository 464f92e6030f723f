/*
 * Unchecked exception that passes a message, and optionally a cause, straight to RuntimeException.
 */
package com.alvatia.framework.cloud.cloudmanager;

public class CloudManagerRuntimeException extends RuntimeException {
	
	public CloudManagerRuntimeException(String detailMessage) {
		super(detailMessage);
	}
	
	public CloudManagerRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
