package recorder.api.handler;

import app.recorder.sdk.core.api.RestHandler;
import app.recorder.sdk.core.di.RestHandlerLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer that fetches the REST handler from its own locator on first access.
 */
public final class RestHandlerFactory extends Lambda<RestHandler> implements Function0<RestHandler> {
    public static final RestHandlerFactory INSTANCE = new RestHandlerFactory();

    public RestHandlerFactory() {
        super(0);
    }

    @Override
    public final RestHandler invoke() {
        return RestHandlerLocator.Companion.getRestHandler();
    }
}
