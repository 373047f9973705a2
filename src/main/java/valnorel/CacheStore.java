package valnorel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A basic cache of entries identified by a key.
 */
public interface CacheStore {

    /**
     * Initialize cache
     */
    void initialize();

    /**
     * Returns an entry from the cache.
     *
     * @param key specifies what entry will be returned
     * @return entry
     */
    CacheEntry get(String key);

    /**
     * Puts an entry into the cache.
     *
     * @param key   specifies what entry the new value will be put to
     * @param entry entry you want to put into cache
     */
    void put(String key, CacheEntry entry);

    void clear();

  /**
   * Data and metadata for an entry returned by the cache.
   */
  class CacheEntry {

    /**
     * The data returned from cache.
     */
    public byte[] data;

    /**
     * ETag for cache coherence.
     */
    public String etag;

    public long time;

    public long maxAge;

    /**
     * Time after which this entry is expired.
     */
    public long expires;

    public List<HttpHeader> chunks;

    /**
     * Time after which this entry is stale.
     */
    public long stale;

    /**
     * Defaults to an empty map rather than null.
     */
    public Map<String, String> headers = Collections.emptyMap();

    /**
     * Uses epoch milliseconds. An entry whose expiry equals the current time is not yet expired.
     */
    public boolean isExpired() {
      return this.expires < System.currentTimeMillis();
    }

    /**
     * Uses the same strict comparison as isExpired.
     */
    public boolean isStale() {
      return this.stale < System.currentTimeMillis();
    }
  }
}
