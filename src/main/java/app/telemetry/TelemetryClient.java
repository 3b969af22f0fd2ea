package app.telemetry;

import android.content.Context;

import app.api.ApiDefinition;
import app.api.ServiceApi;

public final class TelemetryClient extends ServiceApi {
    public static final ApiDefinition API;

    static {
        ApiDefinition.ClientKey clientKey = new ApiDefinition.ClientKey<>();
        // Pairs the factory with a new client key. TelemetryClientFactory supplies the
        // TelemetryServiceClient for this definition.
        API = new ApiDefinition<>("ClientTelemetry.API", new TelemetryClientFactory(), clientKey);
    }

    public TelemetryClient(final Context context, final ApiDefinition api, final ApiDefinition.Options options, final ServiceApi.Settings settings) {
        super(context, api, options, settings);
    }
}
