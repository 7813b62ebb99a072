/*
 * Sends an HTTPS request from the gateway HTTP client to an offline fake gateway under four cases:
 * SSL validation on or off, with the truststore property set or cleared. JUnit creates a new
 * instance per test, so the constructor sets or clears javax.net.ssl.trustStore and arms the
 * ExpectedException rule before setUp builds the client. cleanUp clears the property afterwards.
 * Only validation enabled with no truststore expects a handshake failure. Every other case must
 * get the app's greeting and a RestartableConnectionManager inside the client.
 */
package com.garletia.anypoint.test.client;

import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClient;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClientBuilder;
import com.garletia.mule.runtime.gw.client.httpclient.connection.RestartableConnectionManager;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpClientConnectionManager;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

@RunWith(Parameterized.class)
public class SSLValidationTestCase extends AbstractMuleTestCase {

    private static final String SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
    private static final boolean SSL_VALIDATION_ENABLED = true;
    private static final boolean SSL_VALIDATION_DISABLED = false;

    /**
     * Resolved at class load; a missing resource makes getResource return null and class
     * initialization fails.
     */
    private static String KEY_STORE = SSLValidationTestCase.class.getResource("/tls/ssltest-keystore.jks").getPath();
    private static String TRUST_STORE = SSLValidationTestCase.class.getResource("/tls/ssltest-cacerts.jks").getPath();
    private static String KEY_STORE_PASSWORD = "changeit";

    private static DynamicPort port = new DynamicPort("port");
    private static SystemProperty implKeyStorePath = new SystemProperty("implKeystorePath", KEY_STORE);
    private static SystemProperty implKeyStoreKeyPassword = new SystemProperty("implKeystoreKeyPassword", KEY_STORE_PASSWORD);
    private static SystemProperty implKeyStorePassword = new SystemProperty("implKeystorePassword", KEY_STORE_PASSWORD);
    /**
     * Class-wide truststore for the fake gateway's startup; each constructor then overrides or
     * clears it for its own case.
     */
    private static SystemProperty trustore = new SystemProperty(SSL_TRUSTSTORE, TRUST_STORE);
    private static SystemProperty verboseExceptions() {
        return new SystemProperty("mule.verbose.exceptions", "true");
    }

    private static FakeGatewayInstallation gatewayInstallation = FakeGatewayInstallation.builder()
            .withApplications(ArtifactProvider.buildTestApplication("app", "simple-app.xml"))
            .gateKeeperDisabled()
            .offline()
            .build();

    @ClassRule
    public static RuleChain chain = RuleChain.outerRule(port)
                                      .around(trustore)
                                      .around(implKeyStoreKeyPassword)
                                      .around(implKeyStorePassword)
                                      .around(implKeyStorePath)
                                      .around(verboseExceptions())
                                      .around(gatewayInstallation);

    @Rule
    public ExpectedException exception = ExpectedException.none();

    private GatewayHttpClient httpClient;

    private boolean enableSslValidation;
    /**
     * Built per instance from the reserved port, aimed at the app's /https path.
     */
    private HttpGet request = new HttpGet("https://localhost:" + port.getNumber() + "/https");

    public SSLValidationTestCase(String name, boolean enableSslValidation, String trustStore, boolean shouldFail) {
        this.enableSslValidation = enableSslValidation;

        // Without the property the JVM uses its default trust store. The failing case expects that
        // store not to trust the test certificate.
        if (trustStore != null) {
            System.setProperty(SSL_TRUSTSTORE, trustStore);
        } else {
            System.clearProperty(SSL_TRUSTSTORE);
        }

        // The exception field is initialised before the constructor body runs, so expectations can
        // be set here, before the rule applies to the test.
        if (shouldFail) {
            exception.expect(SSLHandshakeException.class);
            exception.expectMessage(Matchers.containsString("unable to find valid certification path to requested target"));
        } else {
            // Passing cases get a rule that expects nothing, so any exception from the request
            // fails the test.
            exception = ExpectedException.none();
        }
    }


    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> data() {
        // Columns: name, enableSslValidation, truststore path or null, shouldFail. Only the first
        // row, validation on with no truststore, expects failure.
        return Arrays.asList(new Object[][] {
                        {"Invalid Truststore, validation enabled", SSL_VALIDATION_ENABLED, null, true},
                        {"Invalid Truststore, validation disabled", SSL_VALIDATION_DISABLED, null, false},
                        {"Valid Truststore, validation enabled", SSL_VALIDATION_ENABLED, TRUST_STORE, false},
                        {"Valid Truststore, validation disabled", SSL_VALIDATION_DISABLED, TRUST_STORE, false},
        });
    }

    @After
    public void cleanUp() {
        // Clears the property so the class-level value does not carry over; the SystemProperty
        // class rule restores its own state after the class.
        System.clearProperty(SSL_TRUSTSTORE);
    }

    @Before
    public void setUp() {
        // Uses the default platform client settings of a new GatewayConfiguration, varying only
        // SSL validation.
        httpClient = new GatewayHttpClientBuilder()
                .withClientConfiguration(new GatewayConfiguration().platformClient())
                .withSslValidationEnabled(enableSslValidation)
                .build();
    }

    @Test
    public void simpleRequest() throws IOException {
        // In the failing case execute throws SSLHandshakeException, which the rule matches, and
        // the lines below never run.
        HttpResponse response = httpClient.execute(request);

        MatcherAssert.assertThat(response.getStatusLine().getStatusCode(), Matchers.is(200));
        String payload = IOUtils.toString(response.getEntity().getContent());
        MatcherAssert.assertThat(payload, Matchers.is("Congratulations! You've reached me"));

        assertConnectionManagerHandlesExceptions();
    }

    private void assertConnectionManagerHandlesExceptions() {
        // Inspector reads the value at the path httpClient.connManager inside the client; the
        // assertion needs it to be a RestartableConnectionManager.
        HttpClientConnectionManager connectionManager = new Inspector(httpClient).read("httpClient.connManager");
        MatcherAssert.assertThat(connectionManager, Matchers.instanceOf(RestartableConnectionManager.class));
    }
}
