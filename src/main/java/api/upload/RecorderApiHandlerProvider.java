/*
 * Supplies the recorder API handler for UploadApiHandler's lazy property by reading it from the
 * ServiceLocator singleton on each invoke; the shared INSTANCE has no fields, so one object serves
 * every handler.
 */
package api.upload;

import app.recorder.sdk.core.di.ServiceLocator;
import recorder.api.handler.RecorderApiHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RecorderApiHandlerProvider extends Lambda<RecorderApiHandler> implements Function0<RecorderApiHandler> {
    public static final RecorderApiHandlerProvider INSTANCE = new RecorderApiHandlerProvider();

    public RecorderApiHandlerProvider() {
        super(0);
    }

    @Override
    public final RecorderApiHandler invoke() {
        return ServiceLocator.INSTANCE.getRecorderApiHandler();
    }
}
