/*
 * Adapts request objects to an Apache HttpClient. createRequest maps the integer method code to an
 * Apache request with body and Content-Type. performRequest then adds headers, calls the
 * prepareRequest hook, sets timeouts and executes. Codes -1 to 7 are handled, and any other code
 * throws IllegalStateException.
 */
package valnorel;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@Deprecated
public class HttpClientStack implements HttpClient2 {

    protected final HttpClient httpClient;

    public HttpClientStack(HttpClient client) {
        this.httpClient = client;
    }

    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> map) {
        Iterator localIterator = map.keySet().iterator();

        while (localIterator.hasNext()) {
            String hName = (String) localIterator.next();
            // setHeader replaces an existing header of the same name, so the later call wins.
            httpRequest.setHeader(hName, (String) map.get(hName));
        }
    }

    @Override
    public HttpResponse performRequest(HttpRequest<?> request, Map<String, String> additionalHeaders) throws IOException, RequestException {
        HttpUriRequest httpRequest = createRequest(request, additionalHeaders);
        // Request headers are added after the additional ones, so on a name clash the request's
        // value wins; for example, additional Accept: a and request Accept: b send Accept: b.
        addHeaders(httpRequest, additionalHeaders);
        addHeaders(httpRequest, request.getHeaders());
        // Subclass hook, run after the headers are set and before the timeouts are set.
        prepareRequest(httpRequest);

        HttpParams params = httpRequest.getParams();
        int timeoutMs = request.getTimeoutMs();
        // Connecting waits at most 5000 ms in every case; only the read timeout comes from the
        // request.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);

        return this.httpClient.execute(httpRequest);
    }

    static HttpUriRequest createRequest(HttpRequest<?> request, Map<String, String> additionalHeaders) throws RequestException {

        switch (request.getMethod()) {
            default:
                throw new IllegalStateException("Unknown request method.");
            // Legacy code: POST with getPostBodyContentType when a post body exists, otherwise a
            // plain GET.
            case -1:

                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    HttpPost localHttpPost = new HttpPost(request.getUrl());
                    localHttpPost.addHeader("Content-Type",request.getPostBodyContentType());
                    HttpEntity entity = new ByteArrayEntity(postBody);
                    localHttpPost.setEntity(entity);

                    return localHttpPost;
                } else {
                    return new HttpGet(request.getUrl());
                }

            case 0:
                return new HttpGet(request.getUrl());

            case 1:

                // The Content-Type header is set even when getBody returns null and no entity is
                // attached.
                HttpPost postRequest = new HttpPost(request.getUrl());
                postRequest.addHeader("Content-Type", request.getBodyContentType());
                setBody(postRequest, request);
                return postRequest;

            case 2:
                HttpPut localHttpPut = new HttpPut(request.getUrl());
                localHttpPut.addHeader("Content-Type", request.getBodyContentType());
                setBody(localHttpPut, request);

                return localHttpPut;

            case 3:
                return new HttpDelete(request.getUrl());

            case 4:
                return new HttpHead(request.getUrl());

            case 5:
                return new HttpOptions(request.getUrl());

            case 6:
                return new HttpTrace(request.getUrl());

            case 7:
                HttpPatch localHttpPatch = new HttpPatch(request.getUrl());
                localHttpPatch.addHeader("Content-Type", request.getBodyContentType());
                setBody(localHttpPatch, request);

                return localHttpPatch;
        }
    }

    private static void setBody(HttpEntityEnclosingRequestBase httpRequest, HttpRequest<?> request) throws RequestException {
        byte[] body = request.getBody();
        // A null body leaves the request without an entity.
        if (body != null) {
            HttpEntity entity = new ByteArrayEntity(body);
            httpRequest.setEntity(entity);
        }
    }

    /**
     * Empty by default; a subclass can override it to alter the request before it is executed.
     */
    protected void prepareRequest(HttpUriRequest request) throws IOException {
    }

    /**
     * Supplies the PATCH method name so that the request can carry a body like POST and PUT.
     */
    public static final class HttpPatch extends HttpEntityEnclosingRequestBase {

        public HttpPatch() {
        }

        public HttpPatch(String uri) {
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return "PATCH";
        }
    }
}
