/*
 * Extends Retrofit's Gson converter so that each parsed response is passed to the validator
 * registered for its exact Type before it is returned; request bodies are written unchanged.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.framework.cloud.cloudapi.model.validator.ModelValidator;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ValidatingConverter extends GsonConverter {

    /**
     * Keyed by model type, so adding a second validator for the same type replaces the first.
     */
    private Map<Type, ModelValidator> validators = new HashMap<>();

    public ValidatingConverter(Gson gson) {
        super(gson);
    }

    public void addValidator(ModelValidator validator) {
        validators.put(validator.getModelType(), validator);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object result = super.fromBody(body, type);
        // Matching uses equals on the Type, so a validator for List<SleepData> applies only when
        // the requested type is that parameterized type.
        for (Type key : validators.keySet()) {
            if (key.equals(type)) {
                validators.get(key).validate(result);
                break;
            }
        }
        return result;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return super.toBody(object);
    }
}
