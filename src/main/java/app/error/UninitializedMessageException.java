/*
 * Unchecked exception for a message lacking required fields, built with a default text, a custom
 * detail or a wrapped cause.
 */
package app.error;

public final class UninitializedMessageException extends
        RuntimeException {
		public UninitializedMessageException() {
          super("Message was missing required fields.  (Lite runtime could not " +
                "determine which fields were missing).");
        }

        public UninitializedMessageException(String detail) {
          super(detail);
        }
        
        public UninitializedMessageException(Throwable cause) {
			super(cause);
		}
}
