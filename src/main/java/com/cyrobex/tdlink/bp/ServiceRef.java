package com.cyrobex.tdlink.bp;

/**
 * Strong reference to the service, given to the connection as serviceRef.
 */
public final class ServiceRef {

    public final MonitorMeterConnectionService service;

    public ServiceRef( MonitorMeterConnectionService service ) {
        this.service = service;
    }

    public MonitorMeterConnectionService getService() {
        return this.service;
    }
}
