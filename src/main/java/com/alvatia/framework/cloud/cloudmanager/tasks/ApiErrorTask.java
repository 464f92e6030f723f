package com.alvatia.framework.cloud.cloudmanager.tasks;

import com.alvatia.framework.cloud.cloudapi.CloudApiException;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;

/**
 * Maps cloud API error codes to task error codes.
 */
public abstract class ApiErrorTask<T, R> extends ChainedTask<T, R> {
	
	@Override
	protected Throwable mapError(Throwable error) {
		// Only cloud API errors get code translation here; everything else falls to the storage
		// and generic mapping in ChainedTask.
		if (error instanceof CloudApiException) {
			return mapApiError((CloudApiException) error);
		} else {
			return super.mapError(error);
		}
	}
	
	protected CloudTaskException mapApiError(CloudApiException exception) {
		int errorCode = 101;
		
		// Map common API error codes for this instance, anything else becomes 101.
		// Subclasses can override this for customized mappings if required.
		switch (exception.errorCode) {
		case 100:
			errorCode = 100;
			break;
		case 101:
			errorCode = 106;
			break;
		case 106:
			errorCode = 103;
			break;
		default:
			break;
		}
		
		return new CloudTaskException(errorCode, exception);
	}
}
