/*
 * Drives GwHttpServerRule outside JUnit by calling before() and after() directly, with after() in
 * finally. The rule publishes the server's port under example.port, and every request gets the
 * same 202 text/plain "accepted" answer. The requests the server recorded are then printed in
 * order of arrival.
 */
package com.garletia.anypoint.examples;

import com.garletia.anypoint.tests.unit.rules.GwHttpServerRule;
import com.garletia.anypoint.tests.unit.servers.GwHttpMessage;
import com.garletia.anypoint.tests.unit.servers.GwHttpServerResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the unit-test HTTP server through its rule, sets a response, sends two requests and prints
 * the answers and the recorded requests.
 */
public class UnitHttpServerExample {

  public static void main(String[] args) throws Throwable {
    GwHttpServerRule rule = new GwHttpServerRule("example.port");
    rule.before();
    try {
      rule.getHttpServer().setResponse(GwHttpServerResponse.builder().statusCode(202)
          .addHeader("Content-Type", "text/plain").body("accepted").build());
      // The property is read only after before(), which is where it is set.
      String base = "http://localhost:" + System.getProperty("example.port");
      HttpClient client = HttpClient.newHttpClient();
      for (HttpRequest request : new HttpRequest[] {
          HttpRequest.newBuilder(URI.create(base + "/orders?page=1")).build(),
          HttpRequest.newBuilder(URI.create(base + "/orders")).POST(HttpRequest.BodyPublishers.ofString("{\"id\":7}"))
              .header("Content-Type", "application/json").build()}) {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // firstValue(...).get() throws when the header is missing. The set response always adds
        // Content-Type, so both answers carry it.
        System.out.println("answer: " + response.statusCode() + " " + response.headers().firstValue("Content-Type").get()
            + " " + response.body());
      }
      for (GwHttpMessage message : rule.getHttpServer().getAllHttpRequests()) {
        // Headers.get returns a list, or null for an absent name. The GET therefore prints null,
        // and the POST prints [application/json].
        System.out.println("recorded: " + message.getMethod() + " " + message.getPath() + " "
            + message.getHeaders().get("Content-Type") + " body=" + message.getBody());
      }
    } finally {
      rule.after();
    }
  }

}
