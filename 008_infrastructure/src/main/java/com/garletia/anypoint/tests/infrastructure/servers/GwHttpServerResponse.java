/*
 * Canned response served by GwHttpServer, holding a status, headers, body bytes and whether the
 * body is sent chunked. It defaults to status 200 with no headers and an empty body. The fluent
 * Builder writes straight into one instance, and build returns that same instance.
 */
package com.garletia.anypoint.tests.infrastructure.servers;

import com.garletia.anypoint.tests.http.HttpResponseBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GwHttpServerResponse {

  private byte[] body = new byte[0];
  /**
   * Keys are unique, so adding the same header twice keeps only the last value.
   */
  private Map<String, String> headers = new HashMap<>();
  private int statusCode = 200;
  private boolean chunked;

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getBody() {
    return body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public int getContentLength() {
    // A chunked response reports 0, which the server treats as the chunked signal; otherwise a
    // 5-byte body gives 5.
    return chunked ? 0 : body.length;
  }

  public static class Builder implements HttpResponseBuilder<Builder> {

    private GwHttpServerResponse response = new GwHttpServerResponse();

    public Builder statusCode(int statusCode) {
      response.statusCode = statusCode;
      return this;
    }

    @Override
    public Builder addHeader(String key, String value) {
      response.headers.put(key, value);
      return this;
    }

    @Override
    public Builder body(String body) {
      // The string is encoded with the platform default charset.
      response.body = body.getBytes();
      return this;
    }

    public Builder body(byte[] body) {
      response.body = body;
      return this;
    }

    public Builder body(File file) {
      try (FileInputStream input = new FileInputStream(file)) {
        // The whole file is read into memory, and an I/O failure is rethrown unchecked.
        response.body = IOUtils.toByteArray(input);
        return this;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public Builder chunked(boolean chunked) {
      response.chunked = chunked;
      return this;
    }

    public GwHttpServerResponse build() {
      return response;
    }
  }

}
