package app.ble;

/**
 * Flags of one connection, shared by MasterDeviceManager and the key session it starts: active
 * (the flow runs and delivers results), connected (GATT link up), started, finished, busy.
 */
public class ProcessStatus {
    private volatile boolean active;
    private volatile boolean connected;
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean busy;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
