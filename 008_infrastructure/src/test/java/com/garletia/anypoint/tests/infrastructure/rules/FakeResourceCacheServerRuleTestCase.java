/*
 * Checks FakeResourceCacheServerRule against an origin run by GwHttpServerRule, whose port is
 * published in "origin.port". The cache forwards a request to the host named in X-Orig-Host with
 * the first path segment dropped, and it stores the successful answer. It answers only-if-cached
 * requests from that store, or with 504 when nothing is stored, and it serves the stored answer
 * when the origin fails. It records every request it receives. A second test checks the service
 * account token sent as Proxy-Authorization.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tests.infrastructure.servers.FakeResourceCacheServer.ReceivedCacheRequest;
import com.garletia.anypoint.tests.infrastructure.servers.GwHttpMessage;
import com.garletia.anypoint.tests.infrastructure.servers.GwHttpServerResponse;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.rule.FreePortFinder;

public class FakeResourceCacheServerRuleTestCase {

  @Rule
  public GwHttpServerRule origin = new GwHttpServerRule("origin.port");

  @Rule
  public FakeResourceCacheServerRule cache = new FakeResourceCacheServerRule(new FreePortFinder(20000, 30000).find());

  /**
   * Headers come as alternating name and value strings.
   */
  private HttpResponse<String> send(String path, String... headers) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(cache.baseUri() + path))
        .headers(headers).build(), BodyHandlers.ofString());
  }

  private String originHost() {
    return "http://localhost:" + System.getProperty("origin.port");
  }

  @Test
  public void forwardsAndCachesAnswersOnlyIfCachedAndServesStaleOnError() throws Exception {
    origin.getHttpServer().setResponse(GwHttpServerResponse.builder().body("fresh").addHeader("ETag", "e1").build());
    // The cache must strip "/auth" from the path and pass the Authorization header on to the
    // origin.
    HttpResponse<String> forwarded = send("/auth/token?x=1", "X-Orig-Host", originHost(), "Authorization", "Bearer t");
    assertThat(forwarded.body(), is("fresh"));
    assertThat(forwarded.headers().firstValue("ETag").get(), is("e1"));
    GwHttpMessage atOrigin = origin.getHttpServer().getLastHttpRequest();
    assertThat(atOrigin.getPath(), is("/token?x=1"));
    assertThat(atOrigin.getHeaders().get("Authorization").get(0), is("Bearer t"));

    // There is no X-Orig-Host here, so the answer can only come from what was stored for
    // /auth/token?x=1.
    assertThat(send("/auth/token?x=1", "Cache-Control", "only-if-cached").body(), is("fresh"));
    // Nothing is stored for /auth/other, so even with max-age=0 the cache answers 504.
    assertThat(send("/auth/other", "Cache-Control", "max-age=0, only-if-cached").statusCode(), is(504));

    origin.getHttpServer().setResponse(GwHttpServerResponse.builder().statusCode(500).body("down").build());
    // The origin now answers 500, so the cache serves the stored "fresh" instead.
    assertThat(send("/auth/token?x=1", "X-Orig-Host", originHost()).body(), is("fresh"));
    HttpResponse<String> uncached = send("/auth/other", "X-Orig-Host", originHost());
    // With nothing stored for this path, the origin's 500 status and body pass through unchanged.
    assertThat(uncached.statusCode(), is(500));
    assertThat(uncached.body(), is("down"));
    // A no-cache request without X-Orig-Host is refused with 400.
    assertThat(send("/auth/token?x=1", "Cache-Control", "no-cache").statusCode(), is(400));

    // The origin saw three requests: the first forward and the two sent while it answered 500. The
    // cache saw six, and the fourth is the stale 200 served from its store.
    assertThat(origin.getHttpServer().getAllHttpRequests().size(), is(3));
    List<ReceivedCacheRequest> received = cache.getServer().getReceivedRequests();
    assertThat(received.size(), is(6));
    assertThat(received.get(3).isServedFromCache() && received.get(3).getResponseStatus() == 200, is(true));
  }

  private int sendWithToken(String token) throws Exception {
    // The JDK's newer client does not send Proxy-Authorization to a server that is no proxy.
    HttpURLConnection connection = (HttpURLConnection) new URL(cache.baseUri() + "/any").openConnection();
    // The identifier "key" matches the entry seeded in the test below.
    connection.setRequestProperty("X-Resource-Identifier", "key");
    connection.setRequestProperty("Cache-Control", "only-if-cached");
    if (token != null) {
      connection.setRequestProperty("Proxy-Authorization", token);
    }
    // getResponseCode sends the request and waits for the status.
    return connection.getResponseCode();
  }

  @Test
  public void serviceAccountTokenChecked() throws Exception {
    cache.getServer().setExpectedSaToken("sa-token");
    // The seed uses status 201, so a 201 answer shows that the seeded entry was served.
    cache.getServer().preSeedCache("key", 201, "seeded", null);

    // A missing or wrong token must be refused with 407 before the store is consulted.
    assertThat(sendWithToken(null), is(407));
    assertThat(sendWithToken("wrong"), is(407));
    assertThat(sendWithToken("sa-token"), is(201));
  }
}
