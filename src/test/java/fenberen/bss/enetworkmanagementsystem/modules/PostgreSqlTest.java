/*
 * Integration tests that run each plug-in job against a live PostgreSQL server and check the
 * results against what the server reports when asked directly. Every test builds its own plug-in
 * through plugin(), whose core lambda fills in the declared connection parameters from
 * connection(). query() opens a separate JDBC connection for each statement, always with the
 * configured PASSWORD, to set up fixtures and read reference values. Tests that create tables or
 * functions drop them in a finally block, so a failed assertion does not leave objects behind for
 * the next run.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Test;

import fenberen.bss.enetworkmanagementsystem.modules.action.OpenWebpageForDBVersion;
import fenberen.bss.enetworkmanagementsystem.modules.counter.PostgreSqlCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.PostgreSqlSensor;

/**
 * Runs each job against a real PostgreSQL server, set by -Dpg.host, pg.port, pg.user, pg.password
 * and pg.database (localhost, 5432, postgres, postgres, postgres by default).
 */
public class PostgreSqlTest {
    /**
     * Read once when the class loads, so the -D properties must be set on the JVM that runs the
     * tests; each falls back to the default shown.
     */
    private static final String HOST = System.getProperty("pg.host", "localhost");
    private static final String PORT = System.getProperty("pg.port", "5432");
    private static final String USER = System.getProperty("pg.user", "postgres");
    /**
     * query() always uses this password, while plugin() and connection() take a password argument
     * so a test can build a plug-in that fails to log in.
     */
    private static final String PASSWORD = System.getProperty("pg.password", "postgres");
    private static final String DATABASE = System.getProperty("pg.database", "postgres");

    /** Starts the plug-in as the host does, on a core that gives it these connection values. */
    private static PostgreSql plugin(String password) {
        // Captured by the lambda; the core ignores the managed object id and fills every parameter
        // from this map by its code, and a code that is not in the map gets null.
        Map<String, Object> values = connection(password);
        // A one-element array lets the lambda refer to the plug-in that is built from it. The
        // lambda reads plugin[0] only when the core is called, which must happen after the
        // assignment on the next line.
        PostgreSql[] plugin = new PostgreSql[1];
        plugin[0] = new PostgreSql(managedObjectId -> {
            Collection<ManagedObjectSpecificDataDTO> parameters = plugin[0].getMoSpecificData();
            for (ManagedObjectSpecificDataDTO parameter : parameters) {
                parameter.setValue((String) values.get(parameter.getCode()));
            }
            return parameters;
        }, null, null);
        return plugin[0];
    }

    /**
     * Returns a new mutable map on each call, so a test can add query or expectedResult or overlay
     * template parameters without affecting other tests.
     */
    private static Map<String, Object> connection(String password) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("host", HOST);
        values.put("port", PORT);
        values.put("user", USER);
        values.put("password", password);
        values.put("database", DATABASE);
        return values;
    }

    /**
     * Looks the sensor up by its category token and its literal registered name; the cast fails if
     * something other than a PostgreSqlSensor is registered under that name.
     */
    private static PostgreSqlSensor sensor(PostgreSql plugin) {
        return (PostgreSqlSensor) plugin.getSensorManager().get(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(),
                "PostgreSql Sensor");
    }

    private static PostgreSqlCounter counter(PostgreSql plugin) {
        return (PostgreSqlCounter) plugin.getCounterManager().get(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(),
                "PostgreSql Counter");
    }

    /**
     * Only the id is set here, with no device subtype, unlike the example, so the report must not
     * depend on the subtype.
     */
    private static Collection<Object> report(PostgreSql plugin) {
        ManagedObjectDTO managedObject = new ManagedObjectDTO();
        managedObject.setId(1L);
        return plugin.loadManagedObjectPropertiesData(managedObject);
    }

    /** The value of the report's entry of that type whose subtype or name is given. */
    private static Object value(Collection<Object> report, String type, String name) {
        // The first matching entry wins. Each entry is an Object[] whose first element is the type
        // and whose second or third element is the name being searched for.
        for (Object property : report) {
            Object[] entry = (Object[]) property;
            if (type.equals(entry[0]) && (name.equals(entry[1]) || name.equals(entry[2]))) {
                // A dbParam entry holds its value in the third element and other entries hold it
                // in the fourth, e.g. {"dbParam","version","9.6",""} gives "9.6".
                return "dbParam".equals(type) ? entry[2] : entry[3];
            }
        }
        // A missing entry becomes a test failure rather than a null that a later assertion would
        // have to interpret.
        throw new AssertionError("no " + type + " " + name + " in the report");
    }

    /**
     * Keeps the order of the definition, so tests can compare the result with an exact list.
     */
    private static List<String> declared(SelfDescribing module) {
        List<String> names = new ArrayList<String>();
        for (ProbingObjectParameterDefinitionDTO parameter : module.getDefinition("en", 1L, HOST, true).getParameters()) {
            names.add(parameter.getName());
        }
        return names;
    }

    /** The server's own "major.minor". */
    private static String serverVersion() throws Exception {
        // Keeps the leading digits, dot and digits, e.g. "16.2 (Debian 16.2-1)" gives "16.2" and
        // "9.6.24" gives "9.6"; a string that does not start that way is returned unchanged.
        return query("show server_version").replaceAll("^(\\d+\\.\\d+).*", "$1");
    }

    private static String query(String query) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/"
                + DATABASE, USER, PASSWORD); Statement statement = connection.createStatement()) {
            // execute returns false for statements without a result set, such as DDL and UPDATE,
            // and then null is returned.
            if (!statement.execute(query)) {
                return null;
            }
            ResultSet result = statement.getResultSet();
            // The return value of next() is not checked, so the query is assumed to return at
            // least one row.
            result.next();
            return result.getString(1);
        }
    }

    /**
     * The device found by discovery must share the plug-in's core and have its own counter
     * registered.
     */
    @Test
    public void registersSensorAndCounterAndDiscoversDeviceOnSameCore() {
        PostgreSql plugin = plugin(PASSWORD);
        assertTrue(sensor(plugin) instanceof PostgreSqlSensor);
        assertTrue(counter(plugin) instanceof PostgreSqlCounter);
        assertEquals("postgresql-module.jar", plugin.getJarFile());
        PostgreSql discovered = plugin.discoverDevice(HOST);
        assertSame(plugin.getCoreReference(), discovered.getCoreReference());
        assertTrue(counter(discovered) instanceof PostgreSqlCounter);
    }

    /**
     * The values are the plug-in's declared defaults, because the core has not been asked to fill
     * them in; "*" marks the parameter flagged to display as a password.
     */
    @Test
    public void givesConnectionParametersInOrderWithPasswordMasked() {
        List<String> codes = new ArrayList<String>();
        for (ManagedObjectSpecificDataDTO parameter : plugin(PASSWORD).getMoSpecificData()) {
            codes.add(parameter.getDataOrder() + parameter.getCode() + "=" + parameter.getValue()
                    + (parameter.isDisplayAsPassword() ? "*" : ""));
        }
        assertEquals(Arrays.asList("1host=%IP%", "2port=5432", "3user=", "4password=*", "5database="), codes);
    }

    /**
     * Success must produce exactly this message, and a failed login must produce the plug-in's
     * prefix followed by the server's own reason.
     */
    @Test
    public void testsConnectionAndNamesTheCauseOfFailure() {
        PostgreSql plugin = plugin(PASSWORD);
        assertEquals("Connection was successfully verified.",
                plugin.testConnection(plugin.getCoreReference().getManagedApplicationSpecificParameters(1L)));
        PostgreSql wrong = plugin("wrong password");
        String failure = wrong.testConnection(wrong.getCoreReference().getManagedApplicationSpecificParameters(1L));
        assertTrue(failure, failure.startsWith("Connection verification failed for PostgreSQL."));
        assertTrue(failure, failure.contains("password authentication failed"));
    }

    /**
     * The loopback address must be found but need configuration, with the address as the first
     * parameter. The second half relies on nothing answering at 127.0.0.2.
     */
    @Test
    public void discoversServerWithoutCredentialsOnlyWhereOneAnswers() {
        IPDeviceDTO ipDevice = new IPDeviceDTO();
        ipDevice.setNmsDevice(new DeviceDTO());
        ipDevice.getNmsDevice().setAddress("127.0.0.1");
        CredentialLessDiscoveredResponseDTO found = plugin(PASSWORD).credentialLessDiscover(ipDevice).iterator().next();
        assertEquals(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION, found.getCredentialLessDiscoveryStatus());
        assertEquals("PostgreSql", found.getSuggestedObjectName());
        assertEquals("127.0.0.1", found.getSpecificParameters().iterator().next().getValue());

        ipDevice.getNmsDevice().setAddress("127.0.0.2");
        assertEquals(CredentialLessDiscoveredStatus.NOT_FOUND,
                plugin(PASSWORD).credentialLessDiscover(ipDevice).iterator().next().getCredentialLessDiscoveryStatus());
    }

    /**
     * The fixtures produce one table without a primary key and one disabled trigger, which the
     * diagnostics must report.
     */
    @Test
    public void reportsVersionAndDiagnosticsOrTheConnectionError() throws Exception {
        query("create table plugin_test_no_key (id int)");
        try {
            query("create function plugin_test_trigger() returns trigger language plpgsql as 'begin return new; end'");
            query("create trigger plugin_test_disabled before insert on plugin_test_no_key for each row execute function plugin_test_trigger()");
            query("alter table plugin_test_no_key disable trigger plugin_test_disabled");

            Collection<Object> report = report(plugin(PASSWORD));
            String serverVersion = serverVersion();
            // The plug-in's version ends with a dot after major.minor, e.g. server "16.2" gives
            // "16.2.".
            assertEquals(serverVersion + ".", value(report, "dbParam", "version"));
            assertTrue(Arrays.asList((String[]) value(report, "diagnosticsreport", "tablesmissingprimarykeys"))
                    .contains("plugin_test_no_key"));
            // The whole database is counted, so other disabled triggers are included on both sides
            // of the comparison.
            assertEquals(query("select count(*) from pg_trigger where tgenabled = 'D'"),
                    value(report, "diagnosticsreport", "numberofdisabledtriggers"));
        } finally {
            // The table is dropped first, which also removes its trigger, so the function no
            // longer has a dependent trigger when it is dropped; "if exists" covers the case where
            // creating the function failed.
            query("drop table plugin_test_no_key");
            query("drop function if exists plugin_test_trigger()");
        }

        // A plug-in that cannot log in reports a single entry of type error with an empty subtype
        // and the name connection.
        Collection<Object> failed = report(plugin("wrong password"));
        assertEquals(1, failed.size());
        assertEquals(Arrays.asList("error", "", "connection"), Arrays.asList((Object[]) failed.iterator().next()).subList(0, 3));
    }

    @Test
    public void readsTotalSizeByItsUnitAndCacheSizeInPages() throws Exception {
        // 300000 rows push the database size into megabytes, so the pretty-printed size ends with
        // " MB", as the next assertion checks.
        query("create table plugin_test_size as select generate_series(1, 300000) as id");
        try {
            Collection<Object> report = report(plugin(PASSWORD));
            String pretty = query("select pg_size_pretty(pg_database_size(current_database()))");
            assertTrue(pretty, pretty.endsWith(" MB"));
            String totalSize = (String) value(report, "general", "totalsize");
            assertTrue(totalSize, totalSize.startsWith(pretty + " ("));
            // effective_cache_size is read from pg_settings in 8 kB pages, so e.g. 524288 pages
            // must appear as "4194304 kB".
            assertEquals(Integer.parseInt(query("select setting from pg_settings where name = 'effective_cache_size'")) * 8
                    + " kB", value(report, "general", "effcachesize"));
        } finally {
            query("drop table plugin_test_size");
        }
    }

    @Test
    public void readsMemoryAndPerformanceTabsWithLargeRowEstimates() throws Exception {
        query("create table plugin_test_estimate (id int)");
        try {
            // the planner's figures for a table of some 12 million rows
            query("update pg_class set reltuples = 12345678, relpages = 2000000 where relname = 'plugin_test_estimate'");
            Collection<Object> report = report(plugin(PASSWORD));
            assertEquals(query("show max_connections"), value(report, "memory", "maxconnections"));
            // This setting must come out as an empty string.
            assertEquals("", value(report, "memory", "checkpointsegments"));
            assertTrue(value(report, "performance", "topsql") instanceof String[][]);
            // The test table must be the first row, so with these figures it must rank largest.
            assertEquals(Arrays.asList("plugin_test_estimate", "12345678", "2000000", "16000000"),
                    Arrays.asList(((String[][]) value(report, "performance", "topobjectsbysize"))[0]));
        } finally {
            query("drop table plugin_test_estimate");
        }
    }

    /**
     * Each of the 12 templates must run through the counter with the connection values plus the
     * template's own parameters.
     */
    @Test
    public void givesTwelveTemplatesEachRunByTheCounter() throws Throwable {
        PostgreSql plugin = plugin(PASSWORD);
        assertNull(plugin.getCommonCounterTemplatesV2());
        Collection<CounterTemplateDTO> templates = plugin.getDeviceCounterTemplatesV2();
        assertEquals(12, templates.size());
        Set<String> queries = new HashSet<String>();
        for (CounterTemplateDTO template : templates) {
            Map<String, Object> params = connection(PASSWORD);
            params.putAll(template.getParams());
            queries.add(template.getParams().get("query"));
            // parseDouble throws if the counter returns something other than a number, which fails
            // the test; the device argument is null.
            Double.parseDouble(counter(plugin).probeStatistics(null, 1L, params, 5000));
        }
        // The set proves that the 12 templates carry 12 different queries.
        assertEquals(12, queries.size());
    }

    @Test
    public void counterGivesFirstValueAndFailsWithoutRows() throws Throwable {
        PostgreSqlCounter counter = counter(plugin(PASSWORD));
        Map<String, Object> params = connection(PASSWORD);
        params.put("query", "select 42, 7");
        // Only the first column of the first row is returned, so "select 42, 7" gives "42".
        assertEquals("42", counter.probeStatistics(null, 1L, params, 5000));
        assertEquals(Arrays.asList("query"), declared(counter));

        // A query that returns no rows must make the counter throw VxGeneralException rather than
        // return a value.
        params.put("query", "select 1 where false");
        try {
            counter.probeStatistics(null, 1L, params, 5000);
            fail("a query without rows gave a value");
        } catch (VxGeneralException expected) {
        }
    }

    @Test
    public void sensorTimesMatchingResultAndFailsOnMismatch() throws Exception {
        PostgreSql plugin = plugin(PASSWORD);
        PostgreSqlSensor sensor = sensor(plugin);
        sensor.setCoreReference(plugin.getCoreReference());
        Map<String, Object> params = connection(PASSWORD);
        params.put("query", "select 'ok'");
        params.put("expectedResult", "ok");
        // The probe returns the elapsed time, which must be at least 1 for a matching result.
        assertTrue(sensor.probe(null, 1L, params, 5000, false, true) >= 1);
        assertEquals(Arrays.asList("query", "expectedResult"), declared(sensor));

        params.put("expectedResult", "not ok");
        try {
            sensor.probe(null, 1L, params, 5000, false, true);
            fail("a mismatch gave a time");
        } catch (VxGeneralException expected) {
            // The failure message must name the expected value that did not match.
            assertTrue(expected.getMessage(), expected.getMessage().contains("not ok"));
        }

        params.put("expectedResult", "ok");
        // The class path holds only the plug-in's classes and log4j, with the platform loader as
        // parent, so the JDBC driver cannot be found.
        URL[] withoutDriver = {PostgreSqlSensor.class.getProtectionDomain().getCodeSource().getLocation(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(withoutDriver, ClassLoader.getPlatformClassLoader())) {
            Class<?> sensorClass = loader.loadClass(PostgreSqlSensor.class.getName());
            // The method is found by reflection because the types come from the other loader; that
            // loader's DeviceDTO must be used, and the Map, Long and Integer types are shared
            // through the platform loader.
            sensorClass.getMethod("probe", loader.loadClass(DeviceDTO.class.getName()), Long.class, Map.class,
                    Integer.class, boolean.class, boolean.class).invoke(sensorClass.getConstructor().newInstance(),
                    null, 1L, params, 5000, false, true);
            fail("a probe without the driver gave a time");
        } catch (InvocationTargetException expected) {
            // Reflection wraps the probe's exception, and it is compared by class name because a
            // VxGeneralException loaded by the other loader is a different class.
            assertEquals(VxGeneralException.class.getName(), expected.getCause().getClass().getName());
        }
    }

    @Test
    public void validatesHostAndPortAndAcceptsOtherParameters() {
        PostgreSql plugin = plugin(PASSWORD);
        for (SelfDescribing module : new SelfDescribing[] {sensor(plugin), counter(plugin)}) {
            // validateParam returns the name of the parameter it rejects and an empty string when
            // it accepts the value; an empty host or port is rejected for both modules.
            assertEquals("host", module.validateParam("host", ""));
            assertEquals("port", module.validateParam("port", ""));
            assertEquals("", module.validateParam("host", HOST));
            assertEquals("", module.validateParam("port", PORT));
            // Parameters other than host and port are accepted without checking.
            assertEquals("", module.validateParam("query", "select 1"));
        }
    }

    @Test
    public void buildsDocumentationAddressFromServerVersion() throws Exception {
        ManagedObjectDTO managedObject = new ManagedObjectDTO();
        managedObject.setId(1L);
        String serverVersion = serverVersion();
        PostgreSql plugin = plugin(PASSWORD);
        // The report gives "X.Y." but the address must carry "X.Y", so the action must drop the
        // trailing dot before substituting the version.
        assertEquals("https://www.postgresql.org/docs/" + serverVersion + "/", new OpenWebpageForDBVersion(
                (subtype, mo) -> plugin.loadManagedObjectPropertiesData(mo))
                .openWebpageForDBVersion("https://www.postgresql.org/docs/%VERSION%/", "%VERSION%", managedObject));

        PostgreSql wrong = plugin("wrong password");
        try {
            new OpenWebpageForDBVersion((subtype, mo) -> wrong.loadManagedObjectPropertiesData(mo))
                    .openWebpageForDBVersion("%VERSION%", "%VERSION%", managedObject);
            fail("a failed connection gave an address");
        } catch (RuntimeException expected) {
            // When the version cannot be read, the action must throw with this message instead of
            // returning an address.
            assertEquals("Cannot obtain PostgreSQL version.", expected.getMessage());
        }

        // A hand-made report in the same four-element layout, with a version that has no trailing
        // dot, which must be substituted as it stands.
        Collection<Object> twoPartVersion = Arrays.<Object>asList((Object) new String[] {"dbParam", "version", "9.6", ""});
        assertEquals("docs/9.6/", new OpenWebpageForDBVersion((subtype, mo) -> twoPartVersion)
                .openWebpageForDBVersion("docs/%VERSION%/", "%VERSION%", managedObject));
    }
}
