package com.assaabloy.mobilekeys.api.internal.endpoint

/** The engine's HTTP client of the credential server. */
interface ApiClient {

    enum class HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    fun performRequest(
        url: String,
        contentType: String,
        content: String?,
        method: HttpMethod,
        authorization: String?,
        httpHeaders: Map<String, String>
    ): HttpResponse

    fun performRequestWithHeaders(url: String, method: HttpMethod, authorization: String?,
                                  httpHeaders: Map<String, String>): HttpResponse

    /** A request made when the returned function is called. */
    fun deferRequest(url: String, method: HttpMethod): () -> HttpResponse

    fun performRequestWithContent(url: String, content: String?, method: HttpMethod, authorization: String?): HttpResponse

    /** [performRequest] with no extra headers. */
    fun performRequestWithoutHeaders(url: String, contentType: String, content: String?, method: HttpMethod,
                                     authorization: String?): HttpResponse =
        performRequest(url, contentType, content, method, authorization, emptyMap())
}
