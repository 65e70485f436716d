/*
 * Supplies the CacheHandler held by ServiceLocator as a no-argument Kotlin function, so
 * SessionHandlerBase can resolve it lazily on first use; the shared INSTANCE holds no state.
 */
package recorder.api.handler;

import app.recorder.sdk.core.analytics.CacheHandler;
import app.recorder.sdk.core.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CacheHandlerFactory extends Lambda<CacheHandler> implements Function0<CacheHandler> {
    public static final CacheHandlerFactory INSTANCE = new CacheHandlerFactory();

    public CacheHandlerFactory() {
        super(0);
    }

    @Override
    public final CacheHandler invoke() {
        return ServiceLocator.INSTANCE.getCacheHandler();
    }
}
