/*
 * Supplies JDBC store connection settings; each constant is the system property key under which
 * FakeGatewayInstallationConfiguration publishes the matching getter's value.
 */
package com.garletia.anypoint.tests.infrastructure.installation;

public interface JdbcStoreConfiguration {

  String JDBC_STORE_URL_PROPERTY = "mule.cluster.jdbcstoreurl";
  String JDBC_STORE_DRIVER_PROPERTY = "mule.cluster.jdbcstoredriver";
  String JDBC_STORE_QUERY_STRATEGY_PROPERTY = "mule.cluster.jdbcstorequerystrategy";
  String JDBC_STORE_USERNAME_PROPERTY = "mule.cluster.jdbcstoreusername";
  String JDBC_STORE_PASSWORD_PROPERTY = "mule.cluster.jdbcstorepassword";

  String getJdbcStoreUrl();

  String getJdbcStoreQueryStrategy();

  String getJdbcStoreDriver();

  String getJdbcStoreUsername();

  String getJdbcStorePassword();
}
