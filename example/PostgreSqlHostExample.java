// Example that does the host NMS's part: it starts the plug-in the way the host does, with the
// connection values from its command line, runs each of the plug-in's jobs and prints the results.

import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

import fenberen.bss.enetworkmanagementsystem.modules.PostgreSql;
import fenberen.bss.enetworkmanagementsystem.modules.action.OpenWebpageForDBVersion;
import fenberen.bss.enetworkmanagementsystem.modules.counter.PostgreSqlCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.PostgreSqlSensor;

public class PostgreSqlHostExample {

    /**
     * Plays the host: it initialises the plug-in, builds it on a core lambda, runs each job in
     * numbered steps and finalises the plug-in. A failure in most steps propagates out of main;
     * only the counter, sensor and documentation steps catch errors and print them.
     */
    public static void main(String[] args) throws Throwable {
        // The five connection values are positional and required; the query and the expected
        // result are optional.
        if (args.length < 5) {
            System.err.println("usage: host port user password database [query expectedResult]");
            System.exit(2);
        }
        // Sets up a console appender for log4j, so the plug-in's logging is printed with the
        // results.
        BasicConfigurator.configure();
        Map<String, Object> connection = new HashMap<String, Object>();
        String[] codes = {"host", "port", "user", "password", "database"};
        // Stores args[0..4] under the parameter codes the plug-in declares, all as Strings, since
        // the core lambda casts each value to String.
        for (int i = 0; i < codes.length; i++) {
            connection.put(codes[i], args[i]);
        }

        // Called before any instance is built and paired with pluginFinalize at the end of main.
        PostgreSql.pluginInitialize();
        // The core hands the plug-in its managed object's parameters, filled in with the values.
        final PostgreSql[] plugin = new PostgreSql[1];
        // The lambda stands in for ICoreModule. It ignores the id and reads plugin[0] only when
        // called, so it must not be called before the assignment below. A code that has no value
        // in the map gets null.
        ICoreModule core = managedObjectId -> {
            Collection<ManagedObjectSpecificDataDTO> parameters = plugin[0].getMoSpecificData();
            for (ManagedObjectSpecificDataDTO parameter : parameters) {
                parameter.setValue((String) connection.get(parameter.getCode()));
            }
            return parameters;
        };
        // Only the core is supplied; the two other constructor arguments are null.
        plugin[0] = new PostgreSql(core, null, null);
        PostgreSql postgreSql = plugin[0];

        // The sensor and the counter are looked up by category token and registered name; the
        // casts give access to their probe methods.
        PostgreSqlSensor sensor = (PostgreSqlSensor) postgreSql.getSensorManager().get(
                SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), PostgreSqlSensor.getName());
        PostgreSqlCounter counter = (PostgreSqlCounter) postgreSql.getCounterManager().get(
                CounterCategoryEnum.APPLICATION_COUNTERS.getToken(), PostgreSqlCounter.getName());
        System.out.println("1. plug-in " + postgreSql.getPluginName() + ": class " + postgreSql.getDeviceClass()
                + ", type " + postgreSql.getDeviceType() + ", jar " + postgreSql.getJarFile()
                + "; sensor " + sensor + ", counter " + counter);

        System.out.println("2. connection parameters:");
        // Printed before step 3 asks the core, so this shows the parameters as the plug-in
        // declares them.
        for (ManagedObjectSpecificDataDTO parameter : postgreSql.getMoSpecificData()) {
            System.out.println("   " + parameter.getDataOrder() + " " + parameter.getName() + " (" + parameter.getCode()
                    + ") = '" + parameter.getValue() + "'" + (parameter.isDisplayAsPassword() ? " masked" : ""));
        }

        // Passes the parameters as the core fills them; the id 1 is ignored by the lambda.
        System.out.println("3. connection test: " + postgreSql.testConnection(core.getManagedApplicationSpecificParameters(1L)));

        // Discovery reads the address from the nested device, so it is wrapped in an IPDeviceDTO;
        // the same device is passed to the probes later.
        IPDeviceDTO ipDevice = new IPDeviceDTO();
        DeviceDTO device = new DeviceDTO();
        device.setAddress(args[0]);
        ipDevice.setNmsDevice(device);
        for (CredentialLessDiscoveredResponseDTO response : postgreSql.credentialLessDiscover(ipDevice)) {
            System.out.println("4. credential-less discovery of " + args[0] + ": " + response.getCredentialLessDiscoveryStatus()
                    + ", suggested name " + response.getSuggestedObjectName());
            // A response may carry no parameters, for example when nothing was found, and then
            // only its status is printed.
            if (response.getSpecificParameters() != null) {
                for (ManagedObjectSpecificDataDTO parameter : response.getSpecificParameters()) {
                    System.out.println("   " + parameter.getName() + " = '" + parameter.getValue() + "'");
                }
            }
        }

        PostgreSql discovered = postgreSql.discoverDevice(args[0]);
        // Prints whether the discovered instance shares the core of the one that found it.
        System.out.println("5. discovered device: " + discovered + ", same core: " + (discovered.getCoreReference() == core));

        ManagedObjectDTO managedObject = new ManagedObjectDTO();
        managedObject.setId(1L);
        managedObject.setDeviceSubtype(postgreSql.getDeviceType());
        System.out.println("6. properties report:");
        // Each property is an Object[] of type, subtype, name and value; the value may be a table
        // (String[][]), a list (String[]) or a single object.
        for (Object property : postgreSql.loadManagedObjectPropertiesData(managedObject)) {
            Object[] entry = (Object[]) property;
            System.out.print("   " + entry[0] + " | " + entry[1] + " | " + entry[2] + " | ");
            if (entry[3] instanceof String[][]) {
                System.out.println(((String[][]) entry[3]).length + " rows");
                for (String[] row : (String[][]) entry[3]) {
                    System.out.println("      " + Arrays.toString(row));
                }
            } else if (entry[3] instanceof String[]) {
                System.out.println(Arrays.toString((String[]) entry[3]));
            } else {
                System.out.println(entry[3]);
            }
        }

        Collection<CounterTemplateDTO> templates = postgreSql.getDeviceCounterTemplatesV2();
        System.out.println("7. counter templates: " + templates.size() + ", common templates: "
                + postgreSql.getCommonCounterTemplatesV2());
        for (CounterTemplateDTO template : templates) {
            // A new copy for each template, in which the template's own parameters such as query
            // replace any connection value with the same key.
            Map<String, Object> params = new HashMap<String, Object>(connection);
            params.putAll(template.getParams());
            System.out.println("   " + template.getName() + " (" + template.getCounterType() + ", "
                    + template.getDescription() + ") " + template.getParams().get("query") + " -> "
                    + probe(counter, device, params));
        }

        Map<String, Object> params = new HashMap<String, Object>(connection);
        // Without a sixth and seventh argument, the check runs "select 1" and expects "1".
        params.put("query", args.length > 5 ? args[5] : "select 1");
        params.put("expectedResult", args.length > 6 ? args[6] : "1");
        // validateParam returns the name of the rejected parameter or an empty string, so an empty
        // host shows 'host' and a valid port shows ''.
        System.out.println("8. counter on " + params.get("query") + " -> " + probe(counter, device, params)
                + "; declares " + declared(counter.getDefinition("en", 1L, args[0], true).getParameters())
                + "; validateParam(host, '') = '" + counter.validateParam("host", "")
                + "', validateParam(port, " + args[1] + ") = '" + counter.validateParam("port", args[1]) + "'");

        // The sensor is given the core before probing.
        sensor.setCoreReference(core);
        String probed;
        try {
            // The probe's result is the elapsed time in milliseconds. Only RuntimeExceptions are
            // turned into text here; other failures end main.
            probed = sensor.probe(device, 1L, params, 5000, false, true) + " ms";
        } catch (RuntimeException e) {
            probed = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        System.out.println("9. sensor on " + params.get("query") + " expecting " + params.get("expectedResult") + " -> "
                + probed + "; declares " + declared(sensor.getDefinition("en", 1L, args[0], true).getParameters())
                + "; validateParam(host, '') = '" + sensor.validateParam("host", "")
                + "', validateParam(port, " + args[1] + ") = '" + sensor.validateParam("port", args[1]) + "'");

        // The action gets the plug-in's property report for the managed object, and the lambda
        // ignores the subtype.
        OpenWebpageForDBVersion action = new OpenWebpageForDBVersion(
                (deviceSubtype, mo) -> postgreSql.loadManagedObjectPropertiesData(mo));
        String address;
        try {
            // %VERSION% is replaced with the server's version; if the version cannot be read, the
            // exception's message is printed instead of an address.
            address = action.openWebpageForDBVersion("https://www.postgresql.org/docs/%VERSION%/", "%VERSION%", managedObject);
        } catch (RuntimeException e) {
            address = e.getMessage();
        }
        System.out.println("10. documentation address: " + address);

        // Not reached when an exception escapes an earlier step.
        PostgreSql.pluginFinalize();
    }

    /**
     * Turns any Throwable into a line of text, so one failing template does not stop the loop over
     * the others.
     */
    private static String probe(PostgreSqlCounter counter, DeviceDTO device, Map<String, Object> params) {
        try {
            return counter.probeStatistics(device, 1L, params, 5000);
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /**
     * Joins the parameter names with ", ", e.g. query and expectedResult give "query,
     * expectedResult"; an empty collection gives "".
     */
    private static String declared(Collection<ProbingObjectParameterDefinitionDTO> parameters) {
        StringBuilder names = new StringBuilder();
        for (ProbingObjectParameterDefinitionDTO parameter : parameters) {
            names.append(names.length() == 0 ? "" : ", ").append(parameter.getName());
        }
        return names.toString();
    }
}
