package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.api.ConnectionClient;
import app.client.BoundServiceClient;
import app.client.ClientConfig;
import app.client.TelemetryOptions;
import app.feature.ApiFeature;
import app.features.FeatureArrays;

public final class TelemetryServiceClient extends BoundServiceClient {
    public final TelemetryOptions options;

    public TelemetryServiceClient(final Context context, final Looper looper, final ClientConfig clientConfig, final TelemetryOptions options, final ConnectionClient.ConnectionCallbacks connectionCallbacks, final ConnectionClient.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientConfig, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    public final int getMinVersion() {
        return 203400000;
    }

    @Override
    public final IInterface createServiceInterface(final IBinder iBinder) {
        TelemetryServiceStub telemetryServiceStub;
        // A null binder yields a null interface rather than a stub.
        if (iBinder == null) {
            telemetryServiceStub = null;
        } else {
            // An in-process binder hands back its own stub, which is reused. Any other binder is
            // wrapped in a new proxy stub under the same descriptor.
            final IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (queryLocalInterface instanceof TelemetryServiceStub) {
                telemetryServiceStub = (TelemetryServiceStub) queryLocalInterface;
            } else {
                telemetryServiceStub = new TelemetryServiceStub(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
            }
        }
        return telemetryServiceStub;
    }

    @Override
    public final ApiFeature[] getApiFeatures() {
        return FeatureArrays.TELEMETRY_FEATURES;
    }

    @Override
    public final Bundle getRequestExtras() {
        // Throws NullPointerException if options is null, even though the returned extras bundle
        // is always empty.
        this.options.getClass();
        return new Bundle();
    }

    @Override
    public final String getServiceDescriptor() {
        // Must stay identical to the descriptor used in createServiceInterface, or
        // queryLocalInterface will not find the local stub.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean isSupported() {
        return true;
    }
}
