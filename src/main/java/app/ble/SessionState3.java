package app.ble;

import au.com.ds.ef.StatefulContext;

/** The context of a key session: its state, the lock's nonce (hex) and the lock's result. */
public class SessionState3 extends StatefulContext {
    private String nonce;
    private OpResultReport result;

    @Override
    public SessionEvent getState() {
        return (SessionEvent) super.getState();
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public OpResultReport getResult() {
        return result;
    }

    public void setResult(OpResultReport result) {
        this.result = result;
    }

    /** Forgets the nonce and result of a previous session. */
    public void reset() {
        nonce = null;
        result = null;
    }
}
