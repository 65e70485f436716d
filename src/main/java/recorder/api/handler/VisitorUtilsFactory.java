/*
 * Supplies the VisitorUtils held by ServiceLocator as a no-argument Kotlin function, so
 * RecorderApiHandler can resolve it lazily on first use; the shared INSTANCE holds no state.
 */
package recorder.api.handler;

import app.recorder.sdk.core.di.ServiceLocator;
import app.recorder.sdk.core.util.VisitorUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VisitorUtilsFactory extends Lambda<VisitorUtils> implements Function0<VisitorUtils> {
    public static final VisitorUtilsFactory INSTANCE = new VisitorUtilsFactory();

    public VisitorUtilsFactory() {
        super(0);
    }

    @Override
    public final VisitorUtils invoke() {
        return ServiceLocator.INSTANCE.getVisitorUtils();
    }
}
