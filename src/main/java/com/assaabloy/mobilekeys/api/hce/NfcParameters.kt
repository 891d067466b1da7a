package com.assaabloy.mobilekeys.api.hce

/** How the phone answers NFC readers through card emulation. */
class NfcParameters @JvmOverloads constructor(
    private val attemptNfcPredicate: AttemptNfcPredicate = AttemptNfcPredicate { true },
    private val attemptNfcWithScreenOff: Boolean = false,
    private val numberOfNfcTransactionsNeeded: Int = 1,
    private val transactionBackOff: Long = 0L,
    private val timeout: Long = 0L
) {
    /** Asked at each reader command whether NFC may be used now. */
    fun interface AttemptNfcPredicate {
        fun attemptNfc(): Boolean
    }

    fun attemptNfcPredicate(): AttemptNfcPredicate = attemptNfcPredicate

    fun attemptNfcWithScreenOff(): Boolean = attemptNfcWithScreenOff

    /** How many NFC transactions one opening takes. */
    fun numberOfNfcTransactionsNeeded(): Int = numberOfNfcTransactionsNeeded

    /** Milliseconds other reader connections are kept off after an opening. */
    fun transactionBackOff(): Long = transactionBackOff

    /** Milliseconds without a reader command after which the session is closed (0: none). */
    fun timeout(): Long = timeout
}
