package it.cydenia.app.interfaces;

/** The host activity as the register and lock-B scanner pages use it. */
public interface SaltoKeyHandler {
    void showScanner();

    void resetSession();

    /** The lock-B key comes with the reservation: setup is showing its scanner page. */
    default void startSetup() {
        showScanner();
    }

    default void onReservationCleared() {
        resetSession();
    }
}
