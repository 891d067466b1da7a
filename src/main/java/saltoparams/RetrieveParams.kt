package saltoparams

/** The parameters of an opening: the connection mode and the technology version to scan for. */
class RetrieveParams private constructor(val mode: BleConnectionManager, val scanFilter: SaltoMode) {

    class Builder {
        private var mode = BleConnectionManager.STANDARD_MODE
        private var version = SaltoMode.V1

        fun connectionMode(mode: BleConnectionManager) = apply { this.mode = mode }

        fun saltoMode(version: SaltoMode) = apply { this.version = version }

        fun build() = RetrieveParams(mode, version)
    }
}
