// Stand-in for the MiviVia SDK: receives command lines sent to this endpoint from elsewhere.
package io.miviVia.endpoint;

import io.miviVia.common.RemoteCommandResult;

public interface RemoteCommandListener {
    RemoteCommandResult processRemoteCommand(String commandLine);
}
