package com.garletia.anypoint.tests.infrastructure;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * Serves one JAX-RS resource class, with JSON through Jackson, on the JDK HTTP server; the returned
 * server is already started.
 */
public class JerseyHttpServer {

  public static HttpServer setup(String url, Class<?> resourceClass) {
    return JdkHttpServerFactory.createHttpServer(URI.create(url), config(resourceClass));
  }

  /**
   * Gzips the answers of requests that accept gzip.
   */
  public static HttpServer setupWithGzip(String url, Class<?> resourceClass) {
    ResourceConfig config = config(resourceClass);
    EncodingFilter.enableFor(config, GZipEncoder.class);
    return JdkHttpServerFactory.createHttpServer(URI.create(url), config);
  }

  private static ResourceConfig config(Class<?> resourceClass) {
    return new ResourceConfig(resourceClass).register(JacksonFeature.class)
        .property(ServerProperties.WADL_FEATURE_DISABLE, true);
  }
}
