package saltoparams

/**
 * What a lock tells about itself when the app asks for a key: its installation id and unit id
 * (hex), each null when the lock did not send it.
 */
class KeyResult(val installationId: String?, val unitId: String? = null)
