package app.rennelia

import io.ktor.client.request.HttpRequestBuilder

// Request configuration that leaves the builder unchanged.
object WoxApiSendConfig : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {}
}
