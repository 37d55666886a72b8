/*
 * Reads one value from a PostgreSQL database as a counter probe: probeStatistics connects with the
 * host, port, user, password and database entries of params, runs the query entry and returns the
 * first column of the first row as a string. getDefinition describes the module with a single
 * query parameter, and validateParam checks only host and port. probeStatisticsGroup always throws
 * and getParams always returns null.
 */
package fenberen.bss.enetworkmanagementsystem.modules.counter;

import com.veraxsystems.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.veraxsystems.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialType;
import com.veraxsystems.eNetworkManagementSystem.probing.SelfDescribing;
import com.veraxsystems.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class PostgreSqlCounter implements CounterProbingModule, SelfDescribing {
    /**
     * Serves as both the name and the type in getDefinition.
     */
    private static final String counterName = "PostgreSql Counter";
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(PostgreSqlCounter.class);

    @Override
    public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
        return null;
    }

    @Override
    public CredentialType getCredentialType() {
        return CredentialType.NO_CREDENTIAL;
    }

    /**
     * Every call throws, so values can only be read one at a time through probeStatistics.
     */
    @Override
    public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
                                         Integer timeout) throws Throwable {
        throw new RuntimeException("not implemented");
    }

    public static String getName() {
        return counterName;
    }

    @Override
    public String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
            throws Throwable {
        String value = null;
        Connection connection = null;
        ResultSet result = null;
        Statement sql = null;
        try {
            String host = (String) params.get("host");
            String port = (String) params.get("port");
            String user = (String) params.get("user");
            String pass = (String) params.get("password");
            String database = (String) params.get("database");
            String query = (String) params.get("query");

            // Loads the PostgreSQL JDBC driver; if it is not on the classpath the
            // ClassNotFoundException handler below logs it and the method returns null instead of
            // throwing.
            Class.forName("org.postgresql.Driver").newInstance();
            connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port.toString() + "/" + database,
                    user, pass);
            sql = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            logger.info("PostgreSql counter started");
            try {
                result = sql.executeQuery(query);
                // The return of next() is not checked: with no rows getString throws SQLException,
                // which reaches the Throwable handler and becomes a VxGeneralException.
                result.next();
                value = result.getString(1);

            } finally {
                // Result set and statement are closed here whether or not the query failed; the
                // connection is closed separately in the outer finally.
                if (result != null) {
                    result.close();
                }
                if (sql != null) {
                    sql.close();
                }
            }

            logger.info("PostgreSql counter finished");


        } catch (ClassNotFoundException e) {
            logger.error("Could not find the database driver: " + e.getMessage(), e);

        } catch (Throwable t) {
            // Every other failure, SQL errors included, is rethrown wrapped in VxGeneralException
            // with the original as cause.
            throw new VxGeneralException(t.getMessage(), t);

        } finally {
            // A failure while closing is only logged, so it cannot replace the returned value or
            // an exception already thrown.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
        }
        // Null when the driver was missing or when the first column held SQL NULL.
        return value;
    }

    @Override
    public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {
        ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
        result.setCredentialType(getCredentialType());
        result.setName(getName());
        result.setType(getName());
        if (populateParameters) {
            Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
            // Only query is declared; the connection entries read in probeStatistics are not
            // listed here.
            ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("query", "String", "", true);
            params.add(param);
            result.setParameters(params);

        }
        return result;
    }

    /**
     * Returns paramName for an empty host or port, and "" for anything else.
     */
    @Override
    public String validateParam(String paramName, Object paramValue) {
        String result = "";
        // compareTo(...) == 0 is an exact, case-sensitive equality test; user, password, database
        // and query are never reported.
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
