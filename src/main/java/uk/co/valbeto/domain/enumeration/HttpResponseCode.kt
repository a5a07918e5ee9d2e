package uk.co.valbeto.domain.enumeration

/**
 * HTTP statuses that the login screens tell apart.
 */
enum class HttpResponseCode(val code: Int) {

    BadRequest(400),
    Unauthorized(401),
    NotFound(404)

}
