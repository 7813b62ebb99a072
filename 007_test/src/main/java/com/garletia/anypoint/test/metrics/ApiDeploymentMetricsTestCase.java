/*
 * Integration tests check the metric events that a fake gateway installation reports to a fake
 * platform API server while applications, domains and policies are deployed, edited, removed,
 * redeployed, stopped or restarted. The JUnit RuleChain sets up the ports, system properties, fake
 * API server and installation, and setup then asserts that both APIs of the main application are
 * tracked. Each test drives HTTP traffic or deployment changes and calls forceGatewayStatusMetric.
 * It then waits for a fixed number of events from the shared fake model and polls them in emission
 * order against expected values built by the private factory methods. Expected events and statuses
 * all carry the constant timestamp MOCKED_MILLIS, so equality only holds when the emitted events
 * carry that same value.
 */
package com.garletia.anypoint.test.metrics;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static com.garletia.anypoint.tests.http.impl.ApacheHttpRequest.request;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestApplication;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestDomain;
import static com.garletia.anypoint.tests.infrastructure.ArtifactProvider.buildTestPolicyTemplate;
import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getOfflinePoliciesFolder;
import static org.apache.commons.io.FileUtils.copyFile;
import static org.hamcrest.Matchers.arrayContainingInAnyOrder;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertThat;

import com.garletia.anypoint.test.ContractsTestFramework;
import com.garletia.anypoint.tests.http.HttpRequest;
import com.garletia.anypoint.tests.infrastructure.CountProber;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayInstallation;
import com.garletia.anypoint.tests.infrastructure.model.FakeApiModel;
import com.garletia.anypoint.tests.infrastructure.rules.FakeApiServerRule;
import com.garletia.anypoint.tita.core.artifact.Jar;
import com.garletia.anypoint.tita.environment.api.artifact.Artifact;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.metrics.event.ApiDeployed;
import com.garletia.mule.runtime.gw.metrics.event.ApiUndeployed;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.PolicyApplied;
import com.garletia.mule.runtime.gw.metrics.event.PolicyRemoved;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.ApiStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.AppStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.GatewayStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.PolicyStatus;
import com.garletia.mule.runtime.gw.metrics.serialization.dto.EventMetadata;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;

public class ApiDeploymentMetricsTestCase extends AbstractMuleTestCase
{

    /**
     * Ids of the two APIs in the multiple-API application; setup asserts both are tracked, and the
     * api1Status and api2Status factories build expected statuses for them.
     */
    private static final long API_SERVICE_POPULATION_API_ID_1 = 1L;
    private static final long API_SERVICE_POPULATION_API_ID_2 = 2L;
    /**
     * Id of the API declared by the domain-based application; it is only tracked after
     * appWithDomain deploys that application.
     */
    private static final long DOMAIN_API_ID = 3L;
    private static final long MOCKED_MILLIS = 1L;
    /**
     * Domain name expected for APIs of applications that are not bound to a shared domain.
     */
    private static final String DEFAULT_DOMAIN = "default";
    private static final String HTTP = "http";
    private static final boolean TRACKED = true;
    /**
     * Built once per class. The installation starts with application and domain, while
     * noApiApplication and applicationWithDomain are deployed only by the tests that need them.
     */
    private static Jar domain = buildTestDomain("my-domain", "poller/mule-api-domain.xml");
    private static Artifact application = buildTestApplication("app", "metrics/mule-config-multiple-apis.xml");
    private static Artifact noApiApplication = buildTestApplication("app2", "metrics/mule-config-no-api.xml");
    private static Artifact applicationWithDomain = buildTestApplication("appWithDomain", "metrics/mule-app-with-domain.xml", domain);
    /**
     * policyDefinition1 and reorderedDefinition1 share id "1" and API 1 and differ only in the
     * order argument, 1 versus 5; policyEdition expects order 5 in the final status.
     * invalidDefinition uses the second template, which installation() builds from the invalid-XML
     * policy file, and invalidPolicyIsNotInformed expects no event for it.
     */
    private final PolicyDefinition policyDefinition1 = new PolicyDefinition("1", POLICY_TEMPLATE_KEY, new ApiKey(API_SERVICE_POPULATION_API_ID_1), Collections.emptyList(), 1, Collections.emptyMap());
    private final PolicyDefinition reorderedDefinition1 = new PolicyDefinition("1", POLICY_TEMPLATE_KEY, new ApiKey(API_SERVICE_POPULATION_API_ID_1), Collections.emptyList(), 5, Collections.emptyMap());
    private final PolicyDefinition policyDefinition2 = new PolicyDefinition("2", POLICY_TEMPLATE_KEY, new ApiKey(API_SERVICE_POPULATION_API_ID_2), Collections.emptyList(), 1, Collections.emptyMap());
    private final PolicyDefinition invalidDefinition = new PolicyDefinition("3", POLICY_TEMPLATE_KEY_2, new ApiKey(API_SERVICE_POPULATION_API_ID_1), Collections.emptyList(), 1, Collections.emptyMap());

    /**
     * These fields are declared before ruleChain because its initializer reads them; if one were
     * declared after it, the chain would receive null.
     */
    private final DynamicPort multipleApisPort = new DynamicPort("multipleApisPort");
    private final DynamicPort noApiPort = new DynamicPort("noApiPort");
    private final DynamicPort domainPort = new DynamicPort("domainPort");
    /**
     * Its value equals the body that checkPolicyDeployed waits for once a policy is active.
     */
    private final SystemProperty policyPayload = new SystemProperty("policyPayload", "Payload");
    private final SystemProperty apiPollingFrequency = new SystemProperty("anypoint.platform.poll_policies_freq", "3");
    private final SystemProperty metricsPushFrequency = new SystemProperty("anypoint.platform.metrics_push_freq", "1");
    /**
     * Outer rules wrap inner ones, so every port and system property is in place before the fake
     * server and the installation run. The chain is built during field initialization, and its
     * arguments are evaluated left to right: apiPort() runs first and assigns the static port that
     * platformDefaultUri() and apiServerRule() then read.
     */
    @Rule
    public RuleChain ruleChain = RuleChain.outerRule(multipleApisPort)
            .around(apiPort())
            .around(metricsPushFrequency)
            .around(domainPort)
            .around(policyPayload)
            .around(apiPollingFrequency)
            .around(noApiPort)
            .around(platformDefaultUri())
            .around(apiServerRule())
            .around(installation());
    /**
     * Static fields are reassigned each time a test instance initializes ruleChain, and the tests
     * and helpers read them afterwards.
     */
    private static DynamicPort apiPort;
    private static FakeGatewayInstallation installation;
    /**
     * Reads events from the same FakeApiModel instance that clearMetricsEvents empties.
     */
    private final EventsRetriever eventsRetriever = new EventsRetriever(FakeApiModel.fakeModel());
    private HttpRequest flow1Request;
    private HttpRequest flow2Request;
    private HttpRequest domainRequest;
    private String appName;
    private String domainName;

    /**
     * Builds one request per flow. domainName is the domain jar's file name with its extension
     * removed, which is the domain name expected in domain API events.
     */
    @Before
    public void setup() throws URISyntaxException, IOException
    {
        flow1Request = request(multipleApisPort, "/api/flow1");
        flow2Request = request(multipleApisPort, "/api/flow2");
        domainRequest = request(domainPort, "/domain/api4");
        appName = application.getName();
        domainName = FilenameUtils.removeExtension(domain.getJarFile().getName());
        installation.getServer().assertApiTracked(new ApiKey(API_SERVICE_POPULATION_API_ID_1));
        installation.getServer().assertApiTracked(new ApiKey(API_SERVICE_POPULATION_API_ID_2));
    }

    /**
     * flow1 receives two requests and flow2 one, so the status reports 2 and 1. The four events
     * are gateway information, two ApiDeployed events in either order, and the forced status.
     */
    @Test
    public void appWithTwoApisDeploy()
    {
        flow1Request.get();
        flow2Request.get();
        flow1Request.get();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(4).get();

        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(2), api2Status(1))
        )));
    }

    /**
     * The offline definition file here targets both APIs, so one PolicyApplied event is expected
     * per API, API 1 first.
     */
    @Test
    public void offlinePolicyAppliedToTwoApis() throws URISyntaxException, IOException
    {
        applyOfflinePolicyToMultipleApis();

        // The returned numbers count every probe request, including those sent before the policy
        // took effect, and the status must report exactly these totals.
        int countApi1 = checkPolicyDeployed(flow1Request);
        int countApi2 = checkPolicyDeployed(flow2Request);

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(6).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_2);
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(countApi1, offlinePolicyStatus()), api2Status(countApi2, offlinePolicyStatus()))
        )));
    }

    /**
     * Both probe loops hit flow1, so API 1's counter is their sum, for example 3 deploy probes
     * plus 2 undeploy probes gives 5, while API 2 stays at 0. The removal event follows the
     * applied event and carries the offline flag false.
     */
    @Test
    public void offlinePolicyRemoved() throws URISyntaxException, IOException
    {
        final int deployRequests = applyOfflinePolicy();
        final int undeployRequests = unapplyOfflinePolicy();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(6).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        assertOfflinePolicyRemovedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        assertThat(events.poll(), is(gatewayStatus(applicationStatus(api1Status(deployRequests+undeployRequests), api2Status(0)))));
    }

    /**
     * Policies deployed through the fake server produce events and statuses with the flag true,
     * unlike offline policies. Traffic of 2 requests on flow1 and 1 on flow2 appears in the status
     * alongside each API's policy.
     */
    @Test
    public void onlinePoliciesDeployed()
    {
        installation.getServer().deployPolicy(policyDefinition1);
        installation.getServer().deployPolicy(policyDefinition2);

        flow1Request.get();
        flow2Request.get();
        flow1Request.get();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(6).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertPolicyDeployedMetrics(events.poll(), API_SERVICE_POPULATION_API_ID_1, policyDefinition1.getId());
        assertPolicyDeployedMetrics(events.poll(), API_SERVICE_POPULATION_API_ID_2, policyDefinition2.getId());
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(
                        api1Status(2, policyStatus(policyDefinition1.getId())),
                        api2Status(1, policyStatus(policyDefinition2.getId())))
        )));
    }

    /**
     * The update is expected as a removal followed by a new application of the same policy id,
     * seven events in total. No requests are sent, so both counters are 0 and the status shows the
     * new order 5.
     */
    @Test
    public void policyEdition()
    {
        installation.getServer().deployPolicy(policyDefinition1);
        installation.getServer().getPolicyDeploymentService().updatePolicy(policyDefinition1, reorderedDefinition1);

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(7).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertPolicyDeployedMetrics(events.poll(), API_SERVICE_POPULATION_API_ID_1, policyDefinition1.getId());
        assertPolicyRemovedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1, policyDefinition1.getId());
        assertPolicyDeployedMetrics(events.poll(), API_SERVICE_POPULATION_API_ID_1, policyDefinition1.getId());
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(
                        api1Status(0, policyStatus(policyDefinition1.getId(), 5)),
                        api2Status(0)))));
    }

    /**
     * The definition built on the invalid template yields no PolicyApplied event, so only four
     * events arrive and API 1's status lists no policy.
     */
    @Test
    public void invalidPolicyIsNotInformed()
    {
        installation.getServer().deployPolicy(invalidDefinition);

        flow1Request.get();
        flow2Request.get();
        flow1Request.get();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(4).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(2), api2Status(1))
        )));
    }

    /**
     * Ten events are expected: information, the initial two deployments and the policy, then two
     * undeployments, two redeployments and the policy again. The definition file stays in the
     * offline folder, so it is reapplied. API 1's counter is 0 in the final status even though
     * applyOfflinePolicy sent probe requests before the redeploy.
     */
    @Test
    public void appWithPolicyRedeploy() throws URISyntaxException, IOException
    {
        applyOfflinePolicy();
        installation.getServer().getDeploymentService().redeploy(appName);

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(10).get();
        assertGatewayInformation(events.poll());
        // deployment
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        //redeployment
        assertApisUndeployedMetrics(events.poll(), events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);

        assertThat(events.poll(), is(gatewayStatus(applicationStatus(api1Status(0, offlinePolicyStatus()), api2Status(0)))));

    }

    /**
     * Undeploying emits two ApiUndeployed events and no PolicyRemoved event. The final status
     * lists no application at all.
     */
    @Test
    public void appWitPolicyUndeploy() throws URISyntaxException, IOException
    {
        applyOfflinePolicy();
        installation.getServer().getDeploymentService().undeploy(appName);

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(7).get();
        assertGatewayInformation(events.poll());
        // deployment
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        // undeployment
        assertApisUndeployedMetrics(events.poll(), events.poll());


        assertThat(events.poll(), is(gatewayStatus()));
    }

    /**
     * Stopping and starting the application produces no undeploy or redeploy events, only five
     * events in total. The probe requests made before the stop are still counted in the status.
     */
    @Test
    public void appStopAndStart() throws URISyntaxException, IOException
    {
        int requestsCount = applyOfflinePolicy();

        installation.getServer().getDeploymentService().findApplication(appName).stop();
        installation.getServer().getDeploymentService().findApplication(appName).start();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(5).get();

        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertOfflinePolicyDeployedMetric(events.poll(), API_SERVICE_POPULATION_API_ID_1);
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(requestsCount, offlinePolicyStatus()), api2Status(0)))));

    }

    /**
     * Traffic is 1 request on flow1, 2 on flow2 and 3 on the domain API. The domain API's
     * ApiDeployed event carries the domain-based application's name and domainName, and the status
     * lists that application as a second entry.
     */
    @Test
    public void appWithDomain()
    {
        installation.getServer().deployApplications(applicationWithDomain);
        installation.getServer().assertApiTracked(new ApiKey(DOMAIN_API_ID));

        flow1Request.get();
        flow2Request.get();
        flow2Request.get();
        domainRequest.get();
        domainRequest.get();
        domainRequest.get();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(5).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertThat(events.poll(), is(new ApiDeployed(DOMAIN_API_ID, applicationWithDomain.getName(), domainName, MOCKED_MILLIS)));
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(1), api2Status(2)),
                domainAppStatus(domainApiStatus(3))
        )));
    }

    /**
     * Takes runtime metadata from the first event batch of at least three events. It clears the
     * model so that the second wait only sees events emitted after the restart, then compares that
     * batch's last metadata. The runtime ids must differ, and the first must be non-null.
     */
    @Test
    public void runtimeRestartGeneratesNewRuntimeId()
    {
        EventMetadata beforeRestartMetadata = eventsRetriever.waitForEvents(hasSize(greaterThanOrEqualTo(3)))
                .getMetadata()
                .getFirst();

        clearMetricsEvents();
        installation.restart();

        EventMetadata afterRestartMetadata = eventsRetriever.waitForEvents(hasSize(greaterThanOrEqualTo(3)))
                .getMetadata()
                .getLast();

        assertThat(beforeRestartMetadata.getRuntimeId(), notNullValue());
        assertThat(beforeRestartMetadata.getRuntimeId(), not(is(afterRestartMetadata.getRuntimeId())));
    }

    /**
     * The application without APIs emits no ApiDeployed event but still appears in the status,
     * with an empty API list.
     */
    @Test
    public void gatewayStatusWithNoApiApp()
    {
        installation.getServer().deployApplications(noApiApplication);

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(4).get();
        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertThat(events.poll(), is(gatewayStatus(
                    applicationStatus(api1Status(0), api2Status(0)),
                    noApiAppStatus())));
    }

    /**
     * Two statuses are forced: the first reports 2 and 0 and the second 0 and 1, so each forced
     * status starts its counts from zero.
     */
    @Test
    public void countersAreResetAfterStatusEvent()
    {
        flow1Request.get();
        flow1Request.get();

        installation.getServer().forceGatewayStatusMetric();

        flow2Request.get();

        installation.getServer().forceGatewayStatusMetric();

        final LinkedList<Event> events = eventsRetriever.waitForEvents(5).get();

        assertGatewayInformation(events.poll());
        assertApisDeployedMetrics(events.poll(), events.poll());
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(2), api2Status(0))
        )));
        assertThat(events.poll(), is(gatewayStatus(
                applicationStatus(api1Status(0), api2Status(1))
        )));
    }

    /**
     * Copies the single-API definition into the offline policies folder as policy-definition.json.
     * It then probes flow1 until the policy payload appears and returns the number of probe
     * requests.
     */
    private int applyOfflinePolicy() throws URISyntaxException, IOException
    {
        File dest = new File(getOfflinePoliciesFolder(), "policy-definition.json");
        copyFile(definitionFile(), dest);
        return checkPolicyDeployed(flow1Request);
    }

    /**
     * Unlike applyOfflinePolicy, this does not wait; the callers probe each flow themselves
     * afterwards.
     */
    private void applyOfflinePolicyToMultipleApis() throws URISyntaxException, IOException
    {
        File dest = new File(getOfflinePoliciesFolder(), "policy-definition.json");
        copyFile(multipleApisDefinitionFile(), dest);
    }

    /**
     * Deleting the same file name unapplies the policy. The method then probes flow1 until the
     * body is empty and returns that probe count.
     */
    private int unapplyOfflinePolicy()
    {
        File dest = new File(getOfflinePoliciesFolder(), "policy-definition.json");
        dest.delete();
        return checkPolicyUndeployed(flow1Request);
    }

    private AppStatus noApiAppStatus()
    {
        return new AppStatus(noApiApplication.getName(), Collections.emptyList());
    }

    /**
     * The expected application status has API entries in the order given, which the tests always
     * pass as API 1 then API 2.
     */
    private AppStatus applicationStatus(ApiStatus... apiStatuses)
    {
        return new AppStatus(application.getName(), Arrays.asList(apiStatuses));
    }

    /**
     * The varargs list holds the policies expected on the API and defaults to none.
     */
    private ApiStatus api1Status(int api1RequestsReceived, PolicyStatus... policyStatuses)
    {
        return new ApiStatus(API_SERVICE_POPULATION_API_ID_1, DEFAULT_DOMAIN, TRACKED, HTTP, Arrays.asList(policyStatuses), api1RequestsReceived);
    }

    private ApiStatus api2Status(int api2RequestsReceived, PolicyStatus... policyStatuses)
    {
        return new ApiStatus(API_SERVICE_POPULATION_API_ID_2, DEFAULT_DOMAIN, TRACKED, HTTP, Arrays.asList(policyStatuses), api2RequestsReceived);
    }

    /**
     * With no arguments, this builds a status listing no applications, as expected after an
     * undeploy.
     */
    private GatewayStatus gatewayStatus(AppStatus... appStatuses)
    {
        return new GatewayStatus(Arrays.asList(appStatuses), MOCKED_MILLIS);
    }

    private AppStatus domainAppStatus(ApiStatus... apiStatuses)
    {
        return new AppStatus(applicationWithDomain.getName(), Arrays.asList(apiStatuses));
    }

    private ApiStatus domainApiStatus(int requestReceived)
    {
        return new ApiStatus(DOMAIN_API_ID, domainName, TRACKED, HTTP, Collections.emptyList(), requestReceived);
    }

    /**
     * The expected offline policy has order 1, the id derived from the definition file name, the
     * template GAV and the flag false.
     */
    private PolicyStatus offlinePolicyStatus()
    {
        return new PolicyStatus(1, policyId(), definitionGav(), false);
    }

    /**
     * Online policies default to order 1 with the flag true.
     */
    private PolicyStatus policyStatus(String policyId)
    {
        return policyStatus(policyId, 1);
    }

    private PolicyStatus policyStatus(String policyId, int order)
    {
        return new PolicyStatus(order, policyId, definitionGav(), true);
    }

    private void clearMetricsEvents()
    {
        FakeApiModel.fakeModel().clearMetricsEvents();
    }

    /**
     * Reads the event's deploymentTarget field through Inspector and expects the value "SA".
     */
    private void assertGatewayInformation(Event event)
    {
        Assert.assertThat(event, instanceOf(GatewayInformation.class));
        final String deploymentTarget = new Inspector(event).read("deploymentTarget");
        Assert.assertThat(deploymentTarget, Matchers.is("SA"));
    }

    /**
     * Takes an array so that the two deployment events polled from the queue can be matched in
     * either order.
     */
    private void assertApisDeployedMetrics(Event... actual)
    {
        assertThat(actual, arrayContainingInAnyOrder(new ApiDeployed(API_SERVICE_POPULATION_API_ID_1, appName, DEFAULT_DOMAIN, MOCKED_MILLIS),
                new ApiDeployed(API_SERVICE_POPULATION_API_ID_2, appName, DEFAULT_DOMAIN, MOCKED_MILLIS)));
    }

    private void assertApisUndeployedMetrics(Event... actual)
    {
        assertThat(actual, arrayContainingInAnyOrder(new ApiUndeployed(API_SERVICE_POPULATION_API_ID_2, MOCKED_MILLIS),
                new ApiUndeployed(API_SERVICE_POPULATION_API_ID_1, MOCKED_MILLIS)));
    }


    /**
     * Each policy event expected here carries the template GAV; the online variants use flag true
     * and the offline ones flag false.
     */
    private void assertPolicyRemovedMetric(Event actual, long expectedApiId, String policyId)
    {
        assertThat(actual, is(new PolicyRemoved(expectedApiId, policyId, definitionGav(), true, MOCKED_MILLIS)));
    }

    private void assertOfflinePolicyRemovedMetric(Event actual, long expectedApiId)
    {
        assertThat(actual, is(new PolicyRemoved(expectedApiId, policyId(), definitionGav(), false, MOCKED_MILLIS)));
    }

    private void assertPolicyDeployedMetrics(Event actual, long expectedApiId, String policyId)
    {
        assertThat(actual, is(new PolicyApplied(expectedApiId, policyId, definitionGav(), true, MOCKED_MILLIS)));
    }

    private void assertOfflinePolicyDeployedMetric(Event actual, long expectedApiId)
    {
        assertThat(actual, is(new PolicyApplied(expectedApiId, policyId(), definitionGav(), false, MOCKED_MILLIS)));
    }

    private File definitionFile() throws URISyntaxException
    {
        return new File(getClass().getResource("/metrics/offline-definition.json").toURI());
    }

    private File multipleApisDefinitionFile() throws URISyntaxException
    {
        return new File(getClass().getResource("/metrics/offline-multiple-apis-definition.json").toURI());
    }

    /**
     * GAV of the policy template expected in every policy event and status.
     */
    private String definitionGav()
    {
        return "com.garletia.anypoint:policyTemplate:0.1.0";
    }

    /**
     * Splits on the dot and keeps the first part, giving "policy-definition", the name of the file
     * copied into the offline folder.
     */
    private String policyId()
    {
        return "policy-definition.json".split("\\.")[0];
    }

    private int checkPolicyDeployed(HttpRequest httpRequest)
    {
        return checkPayloadIs(httpRequest, is("Payload"));
    }

    private int checkPolicyUndeployed(HttpRequest httpRequest)
    {
        return checkPayloadIs(httpRequest, isEmptyString());
    }

    /**
     * The counter is incremented before each probe's assertion, so the returned value includes
     * probes whose body did not yet match. The count passed to descriptiveCountProber is 50.
     */
    private int checkPayloadIs(HttpRequest httpRequest, Matcher<String> payloadIs)
    {
        AtomicInteger requests = new AtomicInteger();
        CountProber.descriptiveCountProber(50, () ->
        {
            requests.incrementAndGet();
            assertThat(httpRequest.get().asString(), payloadIs);
        });
        return requests.get();
    }

    private FakeApiServerRule apiServerRule()
    {
        // Serves the fake platform API on the port that apiPort() assigned.
        return FakeApiServerRule.builder(apiPort.getNumber()).build();
    }

    private SystemProperty platformDefaultUri()
    {
        // Points the platform base URI at localhost on the fake server's port with the /test path,
        // so the gateway talks to the fake server.
        return new SystemProperty("anypoint.platform.base_uri", "http://localhost:" + apiPort.getNumber() + "/test");
    }

    /**
     * Stores the port in the static field as a side effect, so it must run before
     * platformDefaultUri() and apiServerRule() read it.
     */
    private DynamicPort apiPort()
    {
        apiPort = new DynamicPort("apiPort");
        return apiPort;
    }

    /**
     * Runs the contracts framework setup before building the installation. The installation has
     * the main application, the domain, two policy templates (the second built from the
     * invalid-XML file), gatekeeper disabled and analytics enabled.
     */
    private FakeGatewayInstallation installation()
    {
        new ContractsTestFramework().setup();
        installation = FakeGatewayInstallation.builder()
                .withApplications(application)
                .withDomains(domain)
                .withPolicyTemplates(buildTestPolicyTemplate(POLICY_TEMPLATE_KEY, "client/policy-deployment-policy.xml"),
                        buildTestPolicyTemplate(POLICY_TEMPLATE_KEY_2, "metrics/policy-invalid-xml-policy.xml"))
                .gateKeeperDisabled()
                .analyticsEnabled()
                .build();
        return installation;
    }

}
