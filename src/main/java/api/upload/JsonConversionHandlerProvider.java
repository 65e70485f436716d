/*
 * Supplies the JSON conversion handler to a Kotlin lazy property. Each invoke fetches it from
 * RestHandlerLocator's companion, and the Lazy that wraps INSTANCE caches the first result.
 */
package api.upload;

import app.recorder.sdk.core.di.RestHandlerLocator;
import app.recorder.sdk.core.json.JsonConversionHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class JsonConversionHandlerProvider extends Lambda<JsonConversionHandler> implements Function0<JsonConversionHandler> {
    public static final JsonConversionHandlerProvider INSTANCE = new JsonConversionHandlerProvider();

    public JsonConversionHandlerProvider() {
        super(0);
    }

    @Override
    public final JsonConversionHandler invoke() {
        return RestHandlerLocator.Companion.getJsonConversionHandler();
    }
}
