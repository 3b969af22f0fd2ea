/*
 * Carries one request as three final fields, each set once in the constructor.
 */
package sync;

/**
 * One account exchange command: its code (A0001...), the inner XML sent as iData, and the
 * site flag that picks the SOAP header values.
 */
public final class InterchangeRequest {
    public final String command;
    public final String requestBody;
    public final boolean hkSite;

    public InterchangeRequest(String command, String requestBody, boolean hkSite) {
        this.command = command;
        this.requestBody = requestBody;
        this.hkSite = hkSite;
    }
}
