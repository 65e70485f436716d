/*
 * Supplies the SessionHandler held by ServiceLocator as a no-argument Kotlin function, so
 * SessionHandlerBase can resolve it lazily on first use; the shared INSTANCE holds no state.
 */
package recorder.api.handler;

import app.recorder.sdk.core.analytics.SessionHandler;
import app.recorder.sdk.core.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionHandlerFactory extends Lambda<SessionHandler> implements Function0<SessionHandler> {
    public static final SessionHandlerFactory INSTANCE = new SessionHandlerFactory();

    public SessionHandlerFactory() {
        super(0);
    }

    @Override
    public final SessionHandler invoke() {
        return ServiceLocator.INSTANCE.getSessionHandler();
    }
}
