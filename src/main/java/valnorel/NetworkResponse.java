/*
 * Holds one HTTP response: status code, body bytes, a header map and the ordered header list, plus
 * a not-modified flag and the network time. Every public constructor ends in the private one,
 * which derives whichever header form it was not given. Both header forms are therefore either
 * null or present together.
 */
package valnorel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {

    public final int statusCode;

    public final byte[] data;

    public final Map<String, String> headers;

    public final List<HttpHeader> allHeaders;

    public final boolean notModified;

    public final long networkTimeMs;

    @Deprecated
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        // The map is stored as passed, so key matching follows that map and not the
        // case-insensitive order used when building from a list.
        this(statusCode, data, headers, mapToHeaders(headers), notModified, networkTimeMs);
    }

    public NetworkResponse(int statusCode, byte[] data, boolean notModified,
                           long networkTimeMs, List<HttpHeader> headers) {
        this(statusCode, data, headersToMap(headers), headers, notModified, networkTimeMs);
    }

    /**
     * Assumes status 200, not modified false and network time 0.
     */
    @Deprecated
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        this(200, data, headers, false, 0);
    }

    private NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                            List<HttpHeader> allHeaders, boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        if (allHeaders == null) {
            this.allHeaders = null;
        } else {
            // unmodifiableList is a view, so later changes to the caller's list still show
            // through. data and headers are kept as given.
            this.allHeaders = Collections.unmodifiableList(allHeaders);
        }
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }

    private static Map<String, String> headersToMap(List<HttpHeader> allHeaders) {
        if (allHeaders == null) {
            return null;
        } else if (allHeaders.isEmpty()) {
            return Collections.emptyMap();
        } else {
            // Case-insensitive keys let "content-type" find "Content-Type". A repeated name keeps
            // only its last value in the map, while allHeaders keeps every entry.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (HttpHeader header : allHeaders) {
                headers.put(header.getName(), header.getValue());
            }
            return headers;
        }
    }

    private static List<HttpHeader> mapToHeaders(Map<String, String> headers) {
        if (headers == null) {
            return null;
        } else if (headers.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<HttpHeader> allHeaders = new ArrayList<HttpHeader>(headers.size());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                allHeaders.add(new HttpHeader(header.getKey(), header.getValue()));
            }
            return allHeaders;
        }
    }
}
