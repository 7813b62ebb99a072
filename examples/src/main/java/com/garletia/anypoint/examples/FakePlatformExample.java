/*
 * Runs the fake platform in-process and makes, in order, the calls a gateway would make: a
 * client-credentials token, a portal login with that token, an API read by id, that API's
 * contracts, and a read of an API that was never created. Each answer and the per-endpoint call
 * counts are printed. The platform's data is seeded through the static fakeModel() after start()
 * and before any request. The call counts come from static FakeApiServer.getCalls, and stop() in
 * finally ends the run.
 */
package com.garletia.anypoint.examples;

import static com.garletia.anypoint.tests.infrastructure.model.FakeApiModel.fakeModel;

import com.garletia.anypoint.tests.infrastructure.model.FakeApi;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiClient;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiServer;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.mule.tck.junit4.rule.FreePortFinder;

/**
 * Starts the fake platform through its rule on a free port, seeds two APIs and a client, gets a
 * token and reads an API, its contracts and a missing API; prints each answer and the call counts.
 */
public class FakePlatformExample {

  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  /**
   * Prints the name, the status and the trimmed body, and returns the untrimmed body so the caller
   * can pull fields out of it.
   */
  private static String send(String name, HttpRequest.Builder request) throws Exception {
    HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    System.out.println(name + ": " + response.statusCode() + " " + response.body().trim());
    return response.body();
  }

  public static void main(String[] args) throws Exception {
    // FreePortFinder picks an unused port between 20000 and 30000 before the server starts on it.
    FakeApiServerRule rule = new FakeApiServerRule(new FreePortFinder(20000, 30000).find());
    rule.start();
    try {
      // The FakeApi returned for "orders" is kept because its organization and environment ids are
      // needed later to build the contracts URL.
      FakeApi orders = fakeModel().createApi(1L, "orders", "v1", "Orders", "1.0.0");
      fakeModel().createApi(2L, "payments", "v1", "Payments", "2.0.0");
      // Client client-1 is seeded under key 1L, the same id the orders API was created with.
      fakeModel().setClients(1L, FakeApiClient.builder().withId("client-1").withSecret("secret-1")
          .withName("Shop").withTierId("gold").build());
      String base = rule.url() + "/";

      // split("\"")[3] takes the value of the first quoted field. For a body such as
      // {"access_token": "abc", ...} the pieces are "{", "access_token", ": " and "abc". This only
      // works while that value is the first string in the body.
      String token = send("token", HttpRequest.newBuilder(URI.create(base + "accounts/oauth2/token"))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id="
              + FakeApiServer.CLIENT_ID + "&client_secret=" + FakeApiServer.CLIENT_SECRET)))
          .split("\"")[3];
      // The login body wraps the OAuth token in JSON. The same split then takes the portal token
      // out of the reply.
      String portalToken = send("login", HttpRequest.newBuilder(URI.create(base + "apiplatform/login"))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString("{\"token\": \"" + token + "\"}"))).split("\"")[3];

      // The API endpoints are called with the portal token, while the contracts endpoint below is
      // called with the OAuth token.
      send("api 1", HttpRequest.newBuilder(URI.create(base + "apigateway/apimanager/v1/apis/1"))
          .header("Authorization", "Bearer " + portalToken));
      send("contracts of api 1", HttpRequest.newBuilder(URI.create(base + "apigateway/ccs/v2/organizations/"
          + orders.getOrganizationId() + "/environments/" + orders.getEnvironmentId() + "/apis/1/contracts"))
          .header("Authorization", "Bearer " + token));
      // No API with id 3 was seeded, so this prints the platform's answer for a missing API.
      send("api 3", HttpRequest.newBuilder(URI.create(base + "apigateway/apimanager/v1/apis/3"))
          .header("Authorization", "Bearer " + portalToken));

      for (String endpoint : new String[] {"authenticate", "portalLogin", "getApi", "getApiClients"}) {
        System.out.println("calls of " + endpoint + ": " + FakeApiServer.getCalls(endpoint));
      }
    } finally {
      rule.stop();
    }
  }
}
