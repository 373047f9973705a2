/*
 * Adapts an HttpClient2 that returns Apache HttpClient responses to the HttpStack contract,
 * copying the status code, every header and the body stream into an HttpResponse2. An Apache
 * connect timeout is rethrown as java.net.SocketTimeoutException with the same message.
 */
package valnorel;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

class HttpClientStack2 extends HttpStack {
    private final HttpClient2 httpClient;

    HttpClientStack2(HttpClient2 httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public HttpResponse2 executeRequest(HttpRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, RequestException {
        org.apache.http.HttpResponse httpResponse;
        try {
            httpResponse = httpClient.performRequest(request, additionalHeaders);
        } catch (ConnectTimeoutException e) {
            throw new SocketTimeoutException(e.getMessage());
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        org.apache.http.Header[] apacheHeaders = httpResponse.getAllHeaders();
        List<HttpHeader> headers = new ArrayList<>(apacheHeaders.length);
        for (org.apache.http.Header header: apacheHeaders) {
            headers.add(new HttpHeader(header.getName(), header.getValue()));
        }
        // Without an entity, the response is built with no length and no content.
        if (httpResponse.getEntity() == null) {
            return new HttpResponse2(statusCode, headers);
        } else {
            long contentLength = httpResponse.getEntity().getContentLength();
            // Casting to int and comparing catches lengths outside int range: 3,000,000,000 casts
            // to a negative number and is rejected. An unknown length of -1 passes unchanged.
            if ((int) contentLength != contentLength) {
                throw new IOException("Response too large: " + contentLength);
            }
            return new HttpResponse2(statusCode, headers,
                    (int) httpResponse.getEntity().getContentLength(),
                    httpResponse.getEntity().getContent());
        }
    }
}
