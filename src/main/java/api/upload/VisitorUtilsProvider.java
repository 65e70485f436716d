/*
 * Resolves VisitorUtils from the ServiceLocator singleton for UploadApiHandler's lazy property.
 * Visitor id lookups and session removal both use the object fetched here, once per handler.
 */
package api.upload;

import app.recorder.sdk.core.di.ServiceLocator;
import app.recorder.sdk.core.util.VisitorUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VisitorUtilsProvider extends Lambda<VisitorUtils> implements Function0<VisitorUtils> {
    public static final VisitorUtilsProvider INSTANCE = new VisitorUtilsProvider();

    public VisitorUtilsProvider() {
        super(0);
    }

    @Override
    public final VisitorUtils invoke() {
        return ServiceLocator.INSTANCE.getVisitorUtils();
    }
}
