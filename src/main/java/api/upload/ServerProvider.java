package api.upload;

import com.smartlook.sdk.smartlook.api.Server;
import com.smartlook.sdk.smartlook.di.RestHandlerLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Returns RestHandlerLocator.server as read at first lazy access, not at construction.
 */
public final class ServerProvider extends Lambda implements Function0<Server> {
    public static final ServerProvider INSTANCE = new ServerProvider();

    public ServerProvider() {
        super(0);
    }

    @Override
    public final Server invoke() {
        return RestHandlerLocator.server;
    }
}
