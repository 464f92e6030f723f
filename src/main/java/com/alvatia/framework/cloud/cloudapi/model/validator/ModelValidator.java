/*
 * Contract that pairs a runtime model type with a check on an object of that type.
 */
package com.alvatia.framework.cloud.cloudapi.model.validator;

import java.lang.reflect.Type;

public interface ModelValidator {

	public Type getModelType();
	public void validate(Object model);
}
