package it.cydenia.app.common

/** The door-lock system of a reservation, as the backend's "LockProvider" number. */
enum class LockProvider(val id: Int) {
    ASSA(1),
    SALTO(2);

    val value: Int
        get() = id
}
