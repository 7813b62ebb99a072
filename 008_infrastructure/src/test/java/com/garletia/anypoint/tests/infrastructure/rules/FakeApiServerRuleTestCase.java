/*
 * Drives FakeApiServerRule over HTTP and checks that its answers come from the shared fake model
 * and that it counts calls. Each test gets a fresh free port and a rule built with API 1. The API
 * resource asks for the portal token, which is the model's token plus "-portal", while the
 * contracts and me endpoints take the plain token. Tests change the model through fakeModel()
 * before sending and then read the FakeApiServer call counters. The gzip test starts and stops a
 * second rule by hand.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.model.FakeLimit;
import com.garletia.anypoint.tests.infrastructure.model.FakeSla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.rule.FreePortFinder;

public class FakeApiServerRuleTestCase {

  /**
   * Static, so every test draws its port from one finder over the range 20000 to 30000.
   */
  private static final FreePortFinder PORTS = new FreePortFinder(20000, 30000);
  private static final String API = "apigateway/apimanager/v1/apis/";

  /**
   * JUnit builds a new instance for each test, so each test gets its own port; this initializer
   * runs before the rule field's initializer, so port is set when the rule is built.
   */
  private final int port = PORTS.find();

  @Rule
  public FakeApiServerRule rule = FakeApiServerRule.builder(port).withApis(new ApiKey(1L)).build();

  private HttpResponse<byte[]> sendBytes(HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofByteArray());
  }

  private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
  }

  /**
   * The path goes after a "/"; an empty token yields the header "Bearer " with nothing after it.
   */
  private HttpRequest.Builder request(String path, String token) {
    return HttpRequest.newBuilder(URI.create(rule.url() + "/" + path)).header("Authorization", "Bearer " + token);
  }

  /**
   * Posts a client credentials form in which only the secret varies: "zFederate" gets the token
   * back, and "wrong" gets 401.
   */
  private HttpResponse<String> token(String secret) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(rule.url() + "/accounts/oauth2/token"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(BodyPublishers.ofString("grant_type=client_credentials&client_id=cc_client&client_secret=" + secret)));
  }

  /**
   * If the model's token is "T", the portal token is "T-portal".
   */
  private String portalToken() {
    return fakeModel().getToken() + "-portal";
  }

  @Test
  public void answersFromTheModelAndCountsCalls() throws Exception {
    FakeApi api = fakeModel().getApi(1L);
    // One tier with id 1 and a limit of 10 requests per 1000L, which shows up as maximumRequests
    // 10 in the JSON checked below.
    api.setTiers(new FakeSla(1, new FakeLimit(10, 1000L)));
    fakeModel().setClients(1L, FakeApiClient.builder().withId("c1").withSecret("s1").build());
    String token = fakeModel().getToken();

    // The expected body is matched exactly, including its trailing newline.
    assertThat(token("zFederate").body(), is("{\"access_token\": \"" + token + "\",\"token_type\": \"bearer\"}\n"));
    // The login exchanges the access token for the portal token.
    HttpResponse<String> login = send(request("apiplatform/login", "")
        .header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"token\": \"" + token + "\"}")));
    assertThat(login.body(), containsString("\"token\": \"" + portalToken() + "\""));

    HttpResponse<String> found = send(request(API + "1", portalToken()));
    assertThat(found.statusCode(), is(200));
    assertThat(found.body(), containsString("\"tiers\":{\"values\":[{\"id\":1,\"limits\":[{\"maximumRequests\":10,"));
    // Sending back the first answer's ETag in If-None-Match must give 304.
    String etag = found.headers().firstValue("ETag").get();
    assertThat(send(request(API + "1", portalToken()).header("If-None-Match", etag)).statusCode(), is(304));
    // The model has no API 2, so the resource answers 404.
    assertThat(send(request(API + "2", portalToken())).statusCode(), is(404));

    String contracts = "apigateway/ccs/v2/organizations/" + api.getOrganizationId() + "/environments/"
        + api.getEnvironmentId() + "/apis/1/contracts";
    // The contracts body is a count line, then CRLF, then one JSON object for each client.
    assertThat(send(request(contracts, token)).body(), is("{\"count\": 1}\r\n{\"clientId\":\"c1\",\"clientSecret\":\"s1\"}"));

    // The path carries organization "o" and environment "e", yet the POST still marks API 1
    // active.
    String active = "proxies/xapi/v1/organizations/o/environments/e/apis/1/active";
    assertThat(send(request(active, portalToken()).POST(BodyPublishers.ofString("{}"))).statusCode(), is(201));
    assertThat(api.isActive(), is(true));
    // getApi is counted three times: the 200, 304 and 404 requests above.
    assertThat(FakeApiServer.getCalls("getApi"), is(3));
    // getApiClients is counted only for the single contracts request.
    assertThat(FakeApiServer.getCalls("getApiClients"), is(1));
  }

  @Test
  public void wrongOrMissingTokenRefused() throws Exception {
    assertThat(token("wrong").statusCode(), is(401));
    assertThat(send(request(API + "1", "wrong")).statusCode(), is(403));
    // The access token is not the portal token that the API resource asks for.
    assertThat(send(request(API + "1", fakeModel().getToken())).statusCode(), is(403));
    // The token check needs a token: without the header the request fails as a server error.
    assertThat(send(HttpRequest.newBuilder(URI.create(rule.url() + "/accounts/api/me"))).statusCode(), is(500));
    // The me call that failed for lack of a header is still counted once.
    assertThat(FakeApiServer.getCalls("me"), is(1));
  }

  @Test
  public void configuredErrorStatusesReturned() throws Exception {
    // Each setter forces a status on one endpoint, so every request below is expected to fail with
    // its own code.
    fakeModel().setCoreServicesTokenStatus(503);
    fakeModel().setGetApiResourceStatus(502);
    // With the valid response turned off, the API resource answers with an HTML body, as checked
    // below.
    fakeModel().setGetApiResourceValidResponse(false);
    fakeModel().setContractsStatus(429);
    fakeModel().setCoreServicesMeStatus(401);

    assertThat(token("zFederate").statusCode(), is(503));
    HttpResponse<String> api = send(request(API + "1", portalToken()));
    assertThat(api.statusCode(), is(502));
    assertThat(api.body(), containsString("<HTML>"));
    fakeModel().setGetApiResourceValidResponse(true);
    // The contracts path uses environment "e" here, and the forced 429 is still returned.
    assertThat(send(request("apigateway/ccs/v2/organizations/" + fakeModel().getApi(1L).getOrganizationId()
        + "/environments/e/apis/1/contracts", fakeModel().getToken())).statusCode(), is(429));
    assertThat(send(request("accounts/api/me", fakeModel().getToken())).statusCode(), is(401));
  }

  @Test
  public void clearForgetsTheClientsAndTheInvalidApiAnswer() throws Exception {
    fakeModel().setClients(1L, FakeApiClient.builder().withId("c1").withSecret("s1").build());
    fakeModel().setGetApiResourceValidResponse(false);
    // After clear, API 1 is created again with createApi before it is requested.
    fakeModel().clear();

    FakeApi api = fakeModel().createApi(1L);
    assertThat(send(request(API + "1", portalToken())).body(), containsString("\"id\":1"));
    assertThat(send(request("apigateway/ccs/v2/organizations/" + api.getOrganizationId() + "/environments/"
        + api.getEnvironmentId() + "/apis/1/contracts", fakeModel().getToken())).body(), is("{\"count\": 0}\r\n"));
  }

  @Test
  public void gzipAnswerWhenEnabled() throws Exception {
    // This rule is not a @Rule, so start and stop are called here; passing true turns gzip on, and
    // stop runs in finally so the port is released even when an assertion fails.
    FakeApiServerRule gzipRule = new FakeApiServerRule(PORTS.find(), true);
    gzipRule.start();
    try {
      // The answer is read as raw bytes because the JDK client does not inflate gzip bodies.
      HttpResponse<byte[]> answer = sendBytes(HttpRequest.newBuilder(URI.create(gzipRule.url() + "/" + API + "1"))
          .header("Authorization", "Bearer " + portalToken()).header("Accept-Encoding", "gzip"));
      assertThat(answer.headers().firstValue("Content-Encoding").get(), is("gzip"));
      // The body is inflated with GZIPInputStream and then decoded as UTF-8.
      String body = new String(new GZIPInputStream(new ByteArrayInputStream(answer.body())).readAllBytes(),
                               StandardCharsets.UTF_8);
      assertThat(body, containsString("\"id\":1"));
    } finally {
      gzipRule.stop();
    }
  }
}
