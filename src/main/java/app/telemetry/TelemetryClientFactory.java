package app.telemetry;

import android.content.Context;
import android.os.Looper;

import app.api.ApiDefinition;
import app.api.ConnectionClient;
import app.client.ClientConfig;
import app.client.TelemetryOptions;

public final class TelemetryClientFactory extends ApiDefinition.ClientBuilder {
    @Override
    public final ApiDefinition.ApiClient buildClient(Context context, Looper looper, ClientConfig clientConfig, Object options, ConnectionClient.ConnectionCallbacks connectionCallbacks, ConnectionClient.ConnectionFailedListener connectionFailedListener) {
        // Options must be a TelemetryOptions. Any other type throws ClassCastException here,
        // before a client is built.
        TelemetryOptions telemetryOptions = (TelemetryOptions) options;
        return new TelemetryServiceClient(context, looper, clientConfig, telemetryOptions, connectionCallbacks, connectionFailedListener);
    }
}
