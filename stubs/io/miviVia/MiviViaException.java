// Stand-in for the MiviVia SDK: the SDK's unchecked exception.
package io.miviVia;

public class MiviViaException extends RuntimeException {
    public MiviViaException(String message) {
        super(message);
    }

    public MiviViaException(String message, Throwable cause) {
        super(message, cause);
    }
}
