/*
 * Checks that the server behind GwHttpServerRule, on the port published as the system property
 * "recording.port", answers with the response set on it and records each request. The test POSTs
 * with a query and a header, then checks the answer's status, header and body. It also checks the
 * recorded method, path with query, body and header.
 */
package com.garletia.anypoint.tests.infrastructure.rules;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import com.garletia.anypoint.tests.infrastructure.servers.GwHttpMessage;
import com.garletia.anypoint.tests.infrastructure.servers.GwHttpServerResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.Rule;
import org.junit.Test;

public class GwHttpServerRuleTestCase {

  @Rule
  public GwHttpServerRule serverRule = new GwHttpServerRule("recording.port");

  @Test
  public void answersTheSetResponseAndRecordsTheRequest() throws Exception {
    serverRule.getHttpServer().setResponse(GwHttpServerResponse.builder().statusCode(202)
        .addHeader("X-Answer", "yes").body("accepted").build());
    // The rule sets the property before the test runs, so the port can be read here.
    URI uri = URI.create("http://localhost:" + System.getProperty("recording.port") + "/events?n=1");

    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
        .header("X-Trace", "7").POST(BodyPublishers.ofString("payload")).build(), BodyHandlers.ofString());

    assertThat(response.statusCode(), is(202));
    assertThat(response.headers().firstValue("X-Answer").get(), is("yes"));
    assertThat(response.body(), is("accepted"));
    GwHttpMessage request = serverRule.getHttpServer().getLastHttpRequest();
    // The recorded path keeps its query string, so "/events?n=1" is expected.
    assertThat(request.getMethod() + " " + request.getPath() + " " + request.getBody(), is("POST /events?n=1 payload"));
    assertThat(request.getHeaders().get("X-Trace").get(0), is("7"));
    // Exactly one request is recorded, so the client made no extra calls.
    assertThat(serverRule.getHttpServer().getAllHttpRequests().size(), is(1));
  }
}
