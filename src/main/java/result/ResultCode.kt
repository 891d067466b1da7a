package result

/** Outcome of a backend request, handed by the request tasks to their listeners. */
enum class ResultCode {
    SUCCESS,
    NO_INTERNET_CONNECTION,
    INTERNAL_ERROR,
    INVALID_RESERVATION_CODE,
    INVALID_RESERVATION
}
