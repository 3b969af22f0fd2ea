/*
 * Builds a new SchemeRegistry on each call, with http through PlainSocketFactory on port 80 and
 * https through SSLSocketFactory on port 443.
 */
package com.cyrobex.tdlink.bp.stubs;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * HOST FIX, not part of the app: Robolectric loads android-all's classes ahead of the class path,
 * and android-all holds Android's old org.apache.http.conn.ssl.SSLSocketFactory in place of
 * httpclient's class of that name. It lacks httpclient's newer socket factory interface, so the
 * default schemes of DefaultHttpClient fail on https (IncompatibleClassChangeError). This shadow
 * (robolectric.properties, which instruments org.apache.http.impl.conn) registers the same schemes,
 * handing that class in through httpclient's constructor for the older interface. It trusts what
 * the JVM's default SSL socket factory trusts.
 */
@Implements(SchemeRegistryFactory.class)
public class ApacheHttpsScheme {

    @Implementation
    protected static SchemeRegistry createDefault() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
