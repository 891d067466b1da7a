package app.ble;

import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.Transition;
import saltoerrors.SaltoError;

/** The context of a connection flow: its state, the error that ends it and the lock's protocol info. */
public class ConnectionContext extends StatefulContext {
    private SaltoError error;
    private BleParameters bleParameters;

    @Override
    public SessionEvent getState() {
        return (SessionEvent) super.getState();
    }

    public SaltoError getError() {
        return error;
    }

    public void setError(SaltoError error) {
        this.error = error;
    }

    public BleParameters getBleParameters() {
        return bleParameters;
    }

    public void setBleParameters(BleParameters bleParameters) {
        this.bleParameters = bleParameters;
    }

    /** Forgets the error and protocol info of a previous connection. */
    public void reset() {
        error = null;
        bleParameters = null;
    }

    /** Whether the current state has a transition on {@code action}. */
    public boolean isAllowed(SessionAction action) {
        // EasyFlow's Transition keeps its event to itself; its toString starts with it.
        for (Transition transition : getAvailableTransitions()) {
            if (transition.toString().startsWith("Transition{event=" + action + ",")) {
                return true;
            }
        }
        return false;
    }
}
