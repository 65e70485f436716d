package api.upload;

import com.smartlook.sdk.smartlook.di.ServiceLocator;
import com.smartlook.sdk.smartlook.util.VisitorUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies VisitorUtils from ServiceLocator when the lazy getter first runs.
 */
public final class VisitorUtilsProvider extends Lambda implements Function0<VisitorUtils> {
    public static final VisitorUtilsProvider INSTANCE = new VisitorUtilsProvider();

    public VisitorUtilsProvider() {
        super(0);
    }

    @Override
    public final VisitorUtils invoke() {
        return ServiceLocator.INSTANCE.getVisitorUtils();
    }
}
