package top.dramerel.app.network;

/**
 * Receives the answer of a request on the main thread.
 */
public interface HTTPRequestListener {
    void httpRequestResponse(HttpResponseWrapper httpResponseWrapper);
}
