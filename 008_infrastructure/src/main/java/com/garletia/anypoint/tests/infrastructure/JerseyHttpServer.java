package com.garletia.anypoint.tests.infrastructure;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.Executors;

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
    return start(url, config(resourceClass));
  }

  /**
   * Gzips the answers of requests that accept gzip.
   */
  public static HttpServer setupWithGzip(String url, Class<?> resourceClass) {
    ResourceConfig config = config(resourceClass);
    EncodingFilter.enableFor(config, GZipEncoder.class);
    return start(url, config);
  }

  /**
   * Works on daemon threads, so that the idle workers of a stopped server do not keep the JVM alive.
   */
  private static HttpServer start(String url, ResourceConfig config) {
    HttpServer server = JdkHttpServerFactory.createHttpServer(URI.create(url), config, false);
    server.setExecutor(Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build()));
    server.start();
    return server;
  }

  private static ResourceConfig config(Class<?> resourceClass) {
    return new ResourceConfig(resourceClass).register(JacksonFeature.class)
        .property(ServerProperties.WADL_FEATURE_DISABLE, true);
  }
}
