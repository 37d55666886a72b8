/*
 * Checks a PostgreSQL database as a sensor probe and reports how long the check took. probe
 * connects with the host, port, user, password and database entries of params, runs the query
 * entry and compares the first column of the first row with expectedResult; on a match it returns
 * the elapsed milliseconds as a Float, and on a mismatch or error it throws. getDefinition
 * declares query and expectedResult, validateParam checks host and port, and the framework's core
 * reference is held through setCoreReference and getCoreReference.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.TimeoutException;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class PostgreSqlSensor implements SensorProbingModule, CoreReferenceRequired, SelfDescribing {
    private static final String sensorName = "PostgreSql Sensor";
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(PostgreSqlSensor.class);

    /**
     * Null until setCoreReference is called; this class only stores and returns it.
     */
    private ICoreModule coreReference = null;
    /**
     * Holds the device of the most recent probe call; each call overwrites it.
     */
    private DeviceDTO device;

    public static String getName() {
        return sensorName;
    }

    @Override
    public CredentialType getCredentialType() {
        return CredentialType.NO_CREDENTIAL;
    }

    @Override
    public void setCoreReference(ICoreModule coreReference) {
        this.coreReference = coreReference;
    }

    @Override
    public ICoreModule getCoreReference() {
        return coreReference;
    }

    @Override
    public Float probe(DeviceDTO device, Long parentMoId, Map<String, Object> params, Integer timeout,
                       boolean discoveryLauncher, boolean acquireSingleSample) throws TimeoutException {
        this.device = device;
        long start = 0;
        long timeElapsed = 0;
        boolean timeoutException = false;
        Float value = null;
        Connection connection = null;
        ResultSet result = null;
        Statement sql = null;
        String realResult = null;
        String query = null;
        try {
            String host = (String) params.get("host");
            String port = (String) params.get("port");
            String user = (String) params.get("user");
            String pass = (String) params.get("password");
            String database = (String) params.get("database");
            query = (String) params.get("query");
            String expectedResult = (String) params.get("expectedResult");

            // The driver is loaded before start is taken, so its cost is not part of the measured
            // time.
            Class.forName("org.postgresql.Driver").newInstance();
            logger.info("PostgreSql sensor started");
            // Timing runs from here until after the outer finally has closed the connection, so
            // connecting, querying, comparing and closing are all counted.
            start = System.currentTimeMillis();
            connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port.toString() + "/" + database,
                    user, pass);
            sql = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            try {
                result = sql.executeQuery(query);
                // next() is not checked, so an empty result makes getString throw SQLException,
                // handled below.
                result.next();
                realResult = result.getString(1);

                // The comparison is an exact string match: SQL NULL always fails, and so does
                // every result when expectedResult is absent from params, since equals(null) is
                // false; "1 " against "1" also fails.
                if (realResult == null || !realResult.equals(expectedResult)) {
                    logger.error("Result for query: " + query + ", expected: " + expectedResult + ", got: " + realResult);
                    // This plain Exception is caught by the Throwable handler below and rethrown
                    // as VxGeneralException.
                    throw new Exception("Query result mismatch, expected: " + expectedResult + ", got: " + realResult);
                }

            } finally {
                if (result != null) {
                    result.close();
                }
                if (sql != null) {
                    sql.close();
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing driver fails the probe like any other error.
            logger.error("Could not find the database driver: " + e.getMessage(), e);
            throw new VxGeneralException(e.getMessage(), e);
        } catch (SQLException t) { //postgresql can throw SQLException
            // Connection and query failures both arrive here and are logged with the query text
            // before being wrapped.
            logger.error("PostgreSql sensor for query " + query + "  error (SQLException): " + t.getMessage(), t);
            throw new VxGeneralException(t.getMessage(), t);
        } catch (Throwable t) {
            if (!timeoutException) {
                throw new VxGeneralException(t.getMessage(), t);
            } else {
                throw new TimeoutException("PostgreSql does not respond in " + timeout + "ms.");
            }
        } finally {
            if (connection != null) {
                try {
                    // A close error is only logged, so it neither hides the original exception nor
                    // fails a probe that matched.
                    connection.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
        }
        // Reached only on success, since every failure has already thrown.
        timeElapsed = System.currentTimeMillis() - start;
        // A check finishing within the clock's resolution would give 0; it is raised to 1, e.g.
        // start 1000 and end 1000 return 1.0.
        if (timeElapsed == 0) {
            timeElapsed = 1;
        }
        value = (float) timeElapsed;
        logger.info("PostgreSql sensor finished");
        logger.info(value);
        return value;
    }

    @Override
    public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
        // no params
        return null;
    }

    @Override
    public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {
        ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
        result.setCredentialType(getCredentialType());
        result.setName(getName());
        result.setType(getName());
        if (populateParameters) {
            Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
            // query and expectedResult are declared; the connection entries read by probe are not.
            ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("query", "String", "", true);
            params.add(param);
            param = new ProbingObjectParameterDefinitionDTO("expectedResult", "String", "", true);
            params.add(param);
            result.setParameters(params);
        }
        return result;
    }

    /**
     * Behaves the same as the counter: returns paramName for an empty host or port, and "" for
     * anything else.
     */
    @Override
    public String validateParam(String paramName, Object paramValue) {
        // Names are matched exactly and case-sensitively; a null or empty expectedResult passes
        // here yet makes every probe fail.
        String result = "";
        if (paramName.compareTo("host") == 0) {
            if (paramValue == null || paramValue.toString().length() == 0) {
                result = paramName;
            }
        } else if (paramName.compareTo("port") == 0) {
            if (paramValue == null || paramValue.toString().length() == 0) {
                result = paramName;
            }
        }
        return result;
    }
}
