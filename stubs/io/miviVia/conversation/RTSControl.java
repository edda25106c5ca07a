// Stand-in for the MiviVia SDK: a real-time stream control, a command with optional auxiliary bytes.
package io.miviVia.conversation;

public class RTSControl {
    public final RTSControlCommand rtsControlCommand;
    /** Null when the control carries no auxiliary data. */
    public final byte[] auxiliaryData;

    public RTSControl(RTSControlCommand rtsControlCommand, byte[] auxiliaryData) {
        this.rtsControlCommand = rtsControlCommand;
        this.auxiliaryData = auxiliaryData;
    }

    public boolean isAuxiliaryData() {
        return auxiliaryData != null && auxiliaryData.length > 0;
    }

    @Override
    public String toString() {
        return "RTSControl[" + rtsControlCommand + (isAuxiliaryData() ? ", " + auxiliaryData.length + " bytes" : "") + "]";
    }
}
