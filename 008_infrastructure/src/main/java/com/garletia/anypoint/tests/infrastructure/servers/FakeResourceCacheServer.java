package com.garletia.anypoint.tests.infrastructure.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fake internal cache server that simulates the internal cache's caching behavior.
 *
 * <p>Expected cache headers from the cache:
 * <ul>
 *   <li>{@code Cache-control} &mdash; directive controlling fetch vs stale-on-error behavior
 *   <li>{@code Authorization} &mdash; forwarded to origin without any gateway transformation
 *   <li>{@code X-orig-host} &mdash; origin base URL the request is forwarded to
 * </ul>
 *
 * <h3>Request modes</h3>
 * <ul>
 *   <li><b>Normal request</b> &mdash; {@code Cache-control} absent or without
 *       {@code only-if-cached}. Forwarded to the public origin derived from
 *       {@code X-orig-host}. On success the response is cached; on error the
 *       {@code stale-on-error} behavior returns the cached body.</li>
 *   <li><b>Cache-only request</b> &mdash; {@code Cache-control: only-if-cached}.
 *       Returns the cached body or 504 if no cached entry exists.</li>
 * </ul>
 *
 * <p>The cache key is taken from the
 * {@code X-resource-identifier} header when present, or from the URL path otherwise.
 */
public class FakeResourceCacheServer {

  /**
   * The JDK HttpServer stores request header names with only the first letter upper-cased. Lookups
   * in the copied map are case-sensitive, so these constants use that form, e.g. "X-orig-host".
   */
  private static final String PROXY_AUTHORIZATION = "Proxy-authorization";
  private static final String X_ORIG_HOST = "X-orig-host";

  private static final String X_RESOURCE_IDENTIFIER = "X-resource-identifier";

  private static final String CACHE_CONTROL = "Cache-control";
  private static final String AUTHORIZATION = "Authorization";

  private static final String IF_NONE_MATCH = "If-none-match";
  private static final String ETAG = "ETag";


  private final int port;
  private HttpServer server;

  private String expectedSaToken;

  /**
   * Concurrent collections, because the handler thread writes them while the test thread reads
   * them.
   */
  private final CopyOnWriteArrayList<ReceivedCacheRequest> receivedRequests = new CopyOnWriteArrayList<>();
  private final ConcurrentHashMap<String, CachedEntry> cache = new ConcurrentHashMap<>();

  public FakeResourceCacheServer(int port) {
    this.port = port;
  }

  public void start() {
    try {
      server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/", new CacheHandler());
      // A null executor runs every exchange on the server's own dispatcher thread, one at a time.
      server.setExecutor(null);
      server.start();
    } catch (IOException e) {
      throw new RuntimeException("Failed to start FakeResourceCacheServer on port " + port, e);
    }
  }

  public void stop() {
    if (server != null) {
      // Stops at once without waiting for open exchanges. Cached entries and logged requests
      // survive until reset().
      server.stop(0);
    }
  }

  /** Clears all state (received requests, cache entries, expected SA token). */
  public void reset() {
    // Does not stop the server; a running server keeps serving with empty state.
    receivedRequests.clear();
    cache.clear();
    expectedSaToken = null;
  }

  /** Clears only the received request log, preserving cached entries and SA token config. */
  public void clearRequests() {
    receivedRequests.clear();
  }

  /** Sets the token that requests must present via {@code Proxy-authorization} to be accepted. */
  public void setExpectedSaToken(String token) {
    this.expectedSaToken = token;
  }

  public List<ReceivedCacheRequest> getReceivedRequests() {
    // Returns a snapshot, so later requests are not added to it. Each entry's response status is
    // filled in after the request is logged.
    return Collections.unmodifiableList(new LinkedList<>(receivedRequests));
  }

  public int getRequestCount() {
    // Counts every request, including those rejected with 407.
    return receivedRequests.size();
  }

  /** Convenience overload for pre-seeding with string body. */
  public void preSeedCache(String key, int status, String body, Map<String, String> headers) {
    preSeedCache(key, status, body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0], headers);
  }

  public void preSeedCache(String key, int status, byte[] body, Map<String, String> headers) {
    // Replaces any entry for the key. CachedEntry copies the headers but keeps this body array.
    cache.put(key, new CachedEntry(status, body != null ? body : new byte[0], headers));
  }

  // ========== Handler ==========

  private class CacheHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      final String path = exchange.getRequestURI().getPath();
      final String query = exchange.getRequestURI().getQuery();
      // The query is kept, so "/a?x=1" and "/a?x=2" are separate cache keys and the query reaches
      // the origin.
      final String fullPath = query != null ? path + "?" + query : path;

      final Map<String, String> requestHeaders = new HashMap<>();
      // Only the first value of a repeated header is kept.
      exchange.getRequestHeaders().forEach((name, values) -> {
        if (!values.isEmpty()) {
          requestHeaders.put(name, values.get(0));
        }
      });

      final ReceivedCacheRequest received = new ReceivedCacheRequest(fullPath, requestHeaders,
                                                                     System.currentTimeMillis());
      // Logged before the token check, so rejected requests are recorded too, with status 407.
      receivedRequests.add(received);

      // --- SA token gate ---
      if (expectedSaToken != null) {
        final String proxyAuth = requestHeaders.get(PROXY_AUTHORIZATION);
        // Whole-value, case-sensitive match; the header value must equal the token exactly.
        if (proxyAuth == null || !proxyAuth.equals(expectedSaToken)) {
          sendResponse(exchange, 407, "Proxy Authentication Required: invalid SA token", received);
          return;
        }
      }

      final String cacheControl = requestHeaders.get(CACHE_CONTROL);
      final String origHost = requestHeaders.get(X_ORIG_HOST);

      final String resourceIdentifier = requestHeaders.get(X_RESOURCE_IDENTIFIER);
      // X-resource-identifier lets several URLs share one entry. Without it, path plus query is
      // the key.
      final String cacheKey = resourceIdentifier != null ? resourceIdentifier : fullPath;

      // This is a substring test, so "max-age=0, only-if-cached" also selects cache-only mode. In
      // that mode the origin is never contacted and X-orig-host is not needed.
      if (cacheControl != null && cacheControl.contains("only-if-cached")) {
        handleCacheOnly(exchange, cacheKey, received);
      } else {
        handleUpstreamFirst(exchange, cacheKey, origHost, fullPath, requestHeaders, received);
      }
    }
  }

  // ========== Cache Behaviors ==========

  /**
   * Cache-only mode (only-if-cached): returns the cached body or 504.
   */
  private void handleCacheOnly(HttpExchange exchange, String cacheKey, ReceivedCacheRequest received) throws IOException {
    final CachedEntry entry = cache.get(cacheKey);
    if (entry != null) {
      sendCachedResponse(exchange, entry, received);
    } else {
      sendResponse(exchange, 504, "Gateway Timeout: no cached entry", received);
    }
  }

  /**
   * Normal mode (no only-if-cached): forwards request to public origin
   * derived from {@code X-orig-host}. On success, caches and returns the response.
   * On error (or connection failure), if a cached entry exists for the key,
   * returns it with {@code stale-on-error} behavior. Otherwise returns the error.
   */
  private void handleUpstreamFirst(HttpExchange exchange, String cacheKey, String origHost,
                                    String fullPath, Map<String, String> requestHeaders,
                                    ReceivedCacheRequest received) throws IOException {
    if (origHost == null) {
      // Only upstream mode needs the origin header; cache-only requests never reach this check.
      sendResponse(exchange, 400, "Bad Request: missing X-Orig-Host", received);
      return;
    }

    final String method = exchange.getRequestMethod();
    try {
      byte[] requestBody = null;
      // Only POST and PUT bodies are read and forwarded; other methods go upstream without a body.
      if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
        requestBody = readFullyAsBytes(exchange.getRequestBody());
      }

      final UpstreamResponse upstream = forwardToOrigin(origHost, fullPath, requestHeaders, method, requestBody);

      // A 304 goes back without a body and is not cached, so any earlier entry for the key stays.
      // Any other 2xx or 3xx replaces the cached entry.
      if (upstream.statusCode == 304) {
        // Upstream returned 304 Not Modified, forward it
        sendNotModified(exchange, received);
      } else if (upstream.statusCode >= 200 && upstream.statusCode < 400) {
        // Successful upstream response — store in cache and return
        final CachedEntry entry = new CachedEntry(upstream.statusCode, upstream.bodyBytes, upstream.headers);
        cache.put(cacheKey, entry);
        sendCachedResponse(exchange, entry, received);
      } else {
        // Upstream error — stale-on-error: return cached if available
        final CachedEntry stale = cache.get(cacheKey);
        if (stale != null) {
          sendCachedResponse(exchange, stale, received);
        } else {
          // The origin's error status and body pass through, without its headers.
          sendResponse(exchange, upstream.statusCode, upstream.bodyBytes, received);
        }
      }
    } catch (IOException e) {
      // Connection failure — stale-on-error
      final CachedEntry stale = cache.get(cacheKey);
      if (stale != null) {
        sendCachedResponse(exchange, stale, received);
      } else {
        sendResponse(exchange, 502, "Bad Gateway: upstream unreachable", received);
      }
    }
  }

  // ========== HTTP Forwarding ==========

  /**
   * Forwards a request to the public origin derived from {@code X-orig-host}.
   */
  private UpstreamResponse forwardToOrigin(String origHost, String fullPath,
                                           Map<String, String> requestHeaders, String method,
                                           byte[] requestBody) throws IOException {
    // Strip /auth prefix if present (for auth path forwarding)
    String forwardPath = fullPath;
    // Only a "/auth/" prefix is stripped: "/auth/token?x=1" becomes "/token?x=1", while "/auth"
    // and "/authx" stay as they are.
    if (forwardPath.startsWith("/auth/")) {
      forwardPath = forwardPath.substring("/auth".length());
    }

    final URL url = new URL(origHost + forwardPath);
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod(method);
    // Bounds each origin call, so an unresponsive origin ends in a stale entry or 502 instead of
    // holding the single handler thread.
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(5000);

    // Propagate Authorization header to origin
    final String auth = requestHeaders.get(AUTHORIZATION);
    if (auth != null) {
      conn.setRequestProperty(AUTHORIZATION, auth);
    }

    // Propagate conditional request header
    final String ifNoneMatch = requestHeaders.get(IF_NONE_MATCH);
    if (ifNoneMatch != null) {
      conn.setRequestProperty("If-None-Match", ifNoneMatch);
    }

    // Propagate Content-Type for POST/PUT requests
    final String reqContentType = requestHeaders.get("Content-type");
    if (reqContentType != null) {
      conn.setRequestProperty("Content-Type", reqContentType);
    }

    // Write request body for POST/PUT
    if (requestBody != null && requestBody.length > 0) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(requestBody);
      }
    }

    // Throws when the origin cannot be reached; the caller turns that into a stale entry or 502.
    final int statusCode = conn.getResponseCode();
    byte[] body;
    try {
      // For statuses of 400 and above getInputStream throws, so the error stream is read instead.
      // It may be null when there is no body.
      final InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
      body = is != null ? readFullyAsBytes(is) : new byte[0];
    } catch (Exception e) {
      // If we can't read the stream for error responses, return empty body; a failed read of a
      // success is thrown on, so the caller answers from a stale entry or with 502.
      if (statusCode < 400) {
        throw e;
      }
      body = new byte[0];
    }

    // Only ETag and Content-Type are kept; these become the headers of the cached entry.
    final Map<String, String> responseHeaders = new HashMap<>();
    final String etag = conn.getHeaderField(ETAG);
    if (etag != null) {
      responseHeaders.put(ETAG, etag);
    }
    final String contentType = conn.getContentType();
    if (contentType != null) {
      responseHeaders.put("Content-Type", contentType);
    }

    conn.disconnect();
    return new UpstreamResponse(statusCode, body, responseHeaders);
  }

  // ========== Response Helpers ==========

  private void sendCachedResponse(HttpExchange exchange, CachedEntry entry,
                                  ReceivedCacheRequest received) throws IOException {
    // The outcome is recorded before writing, so the log shows it even if the client has gone.
    received.recordResponse(entry.statusCode, true);

    entry.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));

    final byte[] bytes = entry.body != null ? entry.body : new byte[0];
    // For an empty body, length 0 tells the JDK server to use chunked encoding, which here sends
    // no bytes.
    exchange.sendResponseHeaders(entry.statusCode, bytes.length);
    final OutputStream os = exchange.getResponseBody();
    os.write(bytes);
    os.flush();
    os.close();
  }

  private void sendNotModified(HttpExchange exchange, ReceivedCacheRequest received) throws IOException {
    received.recordResponse(304, false);
    // Length -1 tells the JDK server there is no body, as a 304 requires.
    exchange.sendResponseHeaders(304, -1);
    exchange.getResponseBody().close();
  }

  private void sendResponse(HttpExchange exchange, int statusCode, String body,
                            ReceivedCacheRequest received) throws IOException {
    sendResponse(exchange, statusCode, body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0], received);
  }

  private void sendResponse(HttpExchange exchange, int statusCode, byte[] body,
                            ReceivedCacheRequest received) throws IOException {
    received.recordResponse(statusCode, false);
    final byte[] bytes = body != null ? body : new byte[0];
    exchange.sendResponseHeaders(statusCode, bytes.length);
    final OutputStream os = exchange.getResponseBody();
    os.write(bytes);
    os.flush();
    os.close();
  }

  // ========== IO ==========

  private static byte[] readFullyAsBytes(InputStream is) throws IOException {
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    final byte[] buffer = new byte[1024];
    int length;
    while ((length = is.read(buffer)) != -1) {
      result.write(buffer, 0, length);
    }
    return result.toByteArray();
  }

  // ========== Inner Types ==========

  /** Represents a request received by the fake cache server. */
  public static class ReceivedCacheRequest {

    private final String path;
    private final Map<String, String> headers;
    private final long timestamp;
    /**
     * Stays -1 until a response is recorded. volatile because the handler thread writes it and the
     * test thread reads it.
     */
    private volatile int responseStatus = -1;
    private volatile boolean servedFromCache;

    public ReceivedCacheRequest(String path, Map<String, String> headers, long timestamp) {
      this.path = path;
      // A copy, so later changes to the caller's map do not show here.
      this.headers = Collections.unmodifiableMap(new HashMap<>(headers));
      this.timestamp = timestamp;
    }

    void recordResponse(int responseStatus, boolean servedFromCache) {
      this.responseStatus = responseStatus;
      this.servedFromCache = servedFromCache;
    }

    public String getPath() {
      return path;
    }

    public Map<String, String> getHeaders() {
      return headers;
    }

    public String getHeader(String name) {
      return headers.get(name);
    }

    public long getTimestamp() {
      return timestamp;
    }

    public int getResponseStatus() {
      return responseStatus;
    }

    public boolean isServedFromCache() {
      return servedFromCache;
    }

    @Override
    public String toString() {
      return "ReceivedCacheRequest{" +
          "path='" + path + '\'' +
          ", cacheControl='" + headers.get(CACHE_CONTROL) + '\'' +
          ", responseStatus=" + responseStatus +
          ", servedFromCache=" + servedFromCache +
          "'}";
    }
  }

  private static class CachedEntry {

    final int statusCode;
    final byte[] body;
    final Map<String, String> headers;

    CachedEntry(int statusCode, byte[] body, Map<String, String> headers) {
      this.statusCode = statusCode;
      this.body = body;
      // Headers are copied and null becomes empty; the body array is shared with the caller.
      this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
    }
  }

  private static class UpstreamResponse {

    final int statusCode;
    final byte[] bodyBytes;
    final Map<String, String> headers;

    UpstreamResponse(int statusCode, byte[] bodyBytes, Map<String, String> headers) {
      this.statusCode = statusCode;
      this.bodyBytes = bodyBytes;
      this.headers = headers;
    }
  }
}
