/*
 * Hands out the Server whose host becomes the serverHost query parameter. Invoke reads
 * RestHandlerLocator's static server field, so the Lazy keeps whatever value that field holds at
 * first access.
 */
package api.upload;

import app.recorder.sdk.core.api.Server;
import app.recorder.sdk.core.di.RestHandlerLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ServerProvider extends Lambda<Server> implements Function0<Server> {
    public static final ServerProvider INSTANCE = new ServerProvider();

    public ServerProvider() {
        super(0);
    }

    @Override
    public final Server invoke() {
        return RestHandlerLocator.server;
    }
}
