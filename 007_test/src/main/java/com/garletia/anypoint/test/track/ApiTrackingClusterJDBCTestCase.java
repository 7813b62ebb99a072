/*
 * Runs the shared cluster tracking scenario with both gateway nodes backed by an H2 JDBC store,
 * then checks what that scenario left in the database. The database port, the H2 database and the
 * cluster are static class rules, so one database and one two-node cluster serve every test in the
 * class. After the inherited primary/secondary run, the override derives table names from the
 * cluster id and asserts that the lock table and the policies table exist and that the policies
 * table holds exactly one row.
 */
package com.garletia.anypoint.test.track;

import com.garletia.anypoint.tests.PolicyTestValuesConstants;
import com.garletia.anypoint.tests.infrastructure.ArtifactProvider;
import com.garletia.anypoint.tests.infrastructure.installation.FakeGatewayClusterInstallation;
import com.garletia.anypoint.tests.infrastructure.installation.H2DataBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.ClassRule;
import org.mule.tck.junit4.rule.DynamicPort;

public class ApiTrackingClusterJDBCTestCase extends ApiTrackingClusterBaseTestCase {

    @ClassRule
    public static DynamicPort databasePort = new DynamicPort("databasePort");
    
    /**
     * Static initialisers run in source order, so databasePort is already assigned when its number
     * is read here.
     */
    @ClassRule
    public static H2DataBase dataBase = new H2DataBase(databasePort.getNumber());

    @ClassRule
    public static FakeGatewayClusterInstallation cluster = FakeGatewayClusterInstallation.builder()
            .withApplications(ArtifactProvider.buildTestApplication("app",
                "poller/mule-config-single-api.xml"))
            .withPolicyTemplates(ArtifactProvider.buildTestPolicyTemplate(
                PolicyTestValuesConstants.POLICY_TEMPLATE_KEY, "client/policy-template.xml"))
            .withDynamicPort(dynamicPort)
            .withClientModeEnabled(false)
            .disablePolicyDeployment()
            .withJdbcStore(dataBase)
            .build();

    @Override
    protected FakeGatewayClusterInstallation getCluster() {
        return cluster;
    }

    @Override
    public void primarySecondarySecondaryPrimary() throws Exception {
        super.primarySecondarySecondaryPrimary();
        Connection conn = DriverManager.getConnection(dataBase.getJdbcStoreUrl(),
            dataBase.getJdbcStoreUsername(), dataBase.getJdbcStorePassword());
        Statement stmt = conn.createStatement();
        try {
            // Hyphens become underscores to build the table names; an id of ab-12 gives
            // mule_ab_12_gateway_policies_map_policies.
            final String cluster_id = cluster.getNode(0).getClusterId().replace("-", "_");
            final String lockTableName = String.format("mule_%s_app_0_0_1_mule_application_locks_map", cluster_id);
            final String policiesTableName = String.format("mule_%s_gateway_policies_map_policies", cluster_id);
            MatcherAssert.assertThat(conn.getMetaData().getTables(null, null, lockTableName, null).next(), Matchers.is(true));
            MatcherAssert.assertThat(conn.getMetaData().getTables(null, null, policiesTableName, null).next(), Matchers.is(true));
            // Double quotes make H2 match the table name exactly as formatted rather than folding
            // its case.
            ResultSet resultSet = conn.createStatement().executeQuery(String.format("SELECT * FROM \"%s\"", policiesTableName));
            // Asserting true and then false on next() pins the row count to exactly one.
            MatcherAssert.assertThat(resultSet.next(), Matchers.is(true));
            MatcherAssert.assertThat(resultSet.next(), Matchers.is(false));
        } finally {
            stmt.close();
            conn.close();
        }
    }
}
