// Stand-in for the MiviVia SDK: the answer of a remote command listener.
package io.miviVia.common;

public final class RemoteCommandResult {
    public enum Status {
        success, notProcessed, malformedCommand
    }

    public final Status status;
    public final String result;

    private RemoteCommandResult(Status status, String result) {
        this.status = status;
        this.result = result;
    }

    public static RemoteCommandResult success(String result) {
        return new RemoteCommandResult(Status.success, result);
    }

    public static RemoteCommandResult notProcessed() {
        return new RemoteCommandResult(Status.notProcessed, null);
    }

    public static RemoteCommandResult malformedCommand(String message) {
        return new RemoteCommandResult(Status.malformedCommand, message);
    }

    @Override
    public String toString() {
        return status + (result == null ? "" : ": " + result);
    }
}
