package it.cydenia.app.interfaces;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import it.cydenia.app.data.Company;
import it.cydenia.app.data.DynamicMenu;
import it.cydenia.app.data.Reservation;
import it.cydenia.app.data.StyleInfo;

/** The host activity as the register and lock-A scanner pages use it. */
public interface MobileKeysApiFacade {
    MobileKeys getMobileKeys();

    boolean isEndpointSetupComplete();

    ReaderConnectionController getReaderConnectionController();

    ScanConfiguration getScanConfiguration();

    void setReservation(Reservation reservation);

    void setCompany(Company company);

    void setStyleInfo(StyleInfo styleInfo);

    void setDynamicMenu(DynamicMenu dynamicMenu);

    void showScannerScreen();

    void showRegisterFragment();

    /** Endpoint setup starts from the register page. */
    default void startEndpointSetup() {
        showRegisterFragment();
    }
}
