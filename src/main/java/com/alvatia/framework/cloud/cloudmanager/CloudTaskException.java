package com.alvatia.framework.cloud.cloudmanager;

import com.alvatia.framework.cloud.CloudException;

/**
 * Cloud task exceptions contain a task error code, which may be accompanied by an inner exception.
 */
public class CloudTaskException extends CloudException {
	
	/**
	 * The message is always null, so the error code and the inner exception are what identify the
	 * failure.
	 */
	public CloudTaskException(int errorCode, Throwable inner) {
		super(errorCode, null, inner);
	}
}
