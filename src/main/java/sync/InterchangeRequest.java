package sync;

/**
 * One account exchange command: its code (A0001...), the inner XML sent as iData, and the
 * site flag that picks the SOAP header values.
 */
public final class InterchangeRequest {
    public final String command;
    public final String requestBody;
    public final boolean flag;

    public InterchangeRequest(String command, String requestBody, boolean flag) {
        this.command = command;
        this.requestBody = requestBody;
        this.flag = flag;
    }
}
