/*
 * Resolves the REST handler that sends recordings and event batches. Invoke asks
 * RestHandlerLocator's companion on every call, and caching is left to the Lazy that holds
 * INSTANCE.
 */
package api.upload;

import app.recorder.sdk.core.api.RestHandler;
import app.recorder.sdk.core.di.RestHandlerLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RestHandlerProvider extends Lambda<RestHandler> implements Function0<RestHandler> {
    public static final RestHandlerProvider INSTANCE = new RestHandlerProvider();

    public RestHandlerProvider() {
        super(0);
    }

    @Override
    public final RestHandler invoke() {
        return RestHandlerLocator.Companion.getRestHandler();
    }
}
