/*
 * Monitors a PostgreSQL server for the surrounding management system. It registers one sensor and
 * one counter, describes the five connection parameters a managed object needs, tests a
 * connection, probes a host without credentials, and builds a catalog of SQL-based counter
 * templates. Its largest method, loadManagedObjectPropertiesData, reads the stored host, port,
 * user, password and database of a managed object, opens one JDBC connection and runs catalog and
 * statistics queries grouped into tabs. It returns every result as a type/subtype/name/value array
 * through the saveAttribute overloads. The server version parsed early in that method gates many
 * later queries, so the general block must run before the other tabs.
 */
package fenberen.bss.enetworkmanagementsystem.modules;

import com.veraxsystems.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.veraxsystems.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.veraxsystems.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.veraxsystems.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.veraxsystems.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.veraxsystems.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.veraxsystems.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.veraxsystems.eNetworkManagementSystem.module.ICoreModule;
import com.veraxsystems.eNetworkManagementSystem.module.IPluginApplication;
import com.veraxsystems.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.veraxsystems.eNetworkManagementSystem.module.Plugin;
import com.veraxsystems.eNetworkManagementSystem.module.PluginConnectionTestProvider;
import com.veraxsystems.eNetworkManagementSystem.utils.RawSqlSupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import fenberen.bss.enetworkmanagementsystem.modules.counter.PostgreSqlCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.PostgreSqlSensor;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.tester.PostgreSqlTester;

/**
 * Declares no instance fields of its own; connection details are read fresh on each call, either
 * from the core reference or from the given parameter list. Both constructors register the sensor
 * and counter, so every instance, including the one discoverDevice builds, carries its own
 * registrations.
 */
@RawSqlSupport(MySQL = true, Oracle = true)
public class PostgreSql extends Plugin implements IPluginApplication, CounterTemplateProvider, MoSpecificDataAware,
        PluginConnectionTestProvider, ICredentialLessDiscover
{

    private static final long serialVersionUID = 0L;
    private static final Logger logger = Logger.getLogger(PostgreSql.class);
    /**
     * MODULE_CLASS is the fully qualified class name returned by getDeviceClass. MODULE_CLASS_NAME
     * is the simple name returned by getDeviceType and used to build the asset file names in the
     * three-argument constructor, for example PostgreSqlPlugin.swf and PostgreSql-small.png.
     */
    public static final String MODULE_CLASS = PostgreSql.class.getName();
    public static final String MODULE_CLASS_NAME = PostgreSql.class.getSimpleName();
    public static final String MODULE_FILE = "postgresql-module.jar";
    public static final String MODULE_NAME = "PostgreSql";
    public static final String MODULE_DESCRIPTION = "PostgreSql";
    /**
     * Driver class name passed to Class.forName before every DriverManager.getConnection call in
     * loadManagedObjectPropertiesData and testConnection. A missing class surfaces in those
     * methods as ClassNotFoundException and is reported under its own error entry or message.
     */
    public static final String driver = "org.postgresql.Driver";

    /**
     * Builds an instance without passing a name, description, asset names or core reference to the
     * superclass; the sensor and counter are still registered.
     */
    public PostgreSql()
    {
        initializeSensors();
        initializeCounters();
    }

    /**
     * Passes the module name, description, UI asset file names and core reference to the
     * superclass first, because the registration steps that follow log getPluginName().
     */
    public PostgreSql(ICoreModule coreReference, Class localActionResponseDTO, Class deviceDTO)
    {
        super(MODULE_NAME, MODULE_DESCRIPTION, MODULE_CLASS_NAME + "Plugin.swf", MODULE_CLASS_NAME + "PluginLocale.swf",
                MODULE_CLASS_NAME + ".png", MODULE_CLASS_NAME + "-small.png", coreReference);
        initializeSensors();
        initializeCounters();

    }

    /**
     * Static lifecycle hooks that do no setup or teardown work; both report success
     * unconditionally.
     */
    public static boolean pluginInitialize()
    {
        return true;
    }

    public static boolean pluginFinalize()
    {
        return true;
    }

    /**
     * getDeviceClass, getDeviceType and getJarFile just report the constants above: the fully
     * qualified class name, the simple class name and the jar name.
     */
    @Override
    public String getDeviceClass()
    {
        return MODULE_CLASS;
    }

    @Override
    public String getDeviceType()
    {
        return MODULE_CLASS_NAME;
    }

    @Override
    public String getJarFile()
    {
        return MODULE_FILE;
    }

    /**
     * Builds a fresh instance bound to this plugin's core reference; its constructor registers the
     * sensor and counter again. No network probe happens here.
     */
    @Override
    public PostgreSql discoverDevice(String ipAddress)
    {
        return new PostgreSql(getCoreReference(), null, null);

    }

    /**
     * Adds one PostgreSqlSensor under the module-specific sensor category token, keyed by
     * PostgreSqlSensor.getName(). sensorManager is inherited. Both constructors call this, so each
     * instance registers once at creation.
     */
    @Override
    public void initializeSensors()
    {
        logger.info("Sensor initialization for: " + getPluginName());
        sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new PostgreSqlSensor(),
                PostgreSqlSensor.getName());

        logger.info("Sensor initialization for: " + getPluginName() + " done.");
    }

    /**
     * Adds one PostgreSqlCounter under the application-counter category. Its name is also the
     * counter type stamped on all twelve templates in getDeviceCounterTemplatesV2, which ties
     * those templates to this counter.
     */
    @Override
    public void initializeCounters()
    {
        logger.info("Counter initialization for: " + getPluginName());

        counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(), new PostgreSqlCounter(),
                PostgreSqlCounter.getName());

        logger.info("Counter initialization for: " + getPluginName() + " done.");
    }

    /**
     * Returns five new parameter objects in display order 1 to 5. Their codes host, port, user,
     * password and database are the exact keys matched in loadManagedObjectPropertiesData and
     * testConnection, so renaming a code here breaks those lookups. New objects are built on every
     * call, so credentialLessDiscover can edit the Host value without affecting any other caller's
     * list.
     */
    @Override
    public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData()
    {
        Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();

        ManagedObjectSpecificDataDTO param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(1);
        param.setName("Host");
        param.setCode("host");
        // Host starts as the literal %IP%. credentialLessDiscover replaces this value with the
        // probed device address, matching the entry by its display name Host rather than by its
        // code.
        param.setValue("%IP%");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(2);
        param.setName("Port");
        param.setCode("port");
        // The port default is PostgreSqlTester.DEFAULT_PORT as text. The same constant is the
        // fallback when a stored port fails to parse.
        param.setValue(Integer.toString(PostgreSqlTester.DEFAULT_PORT));
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(3);
        param.setName("User");
        param.setCode("user");
        param.setValue("");
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(4);
        param.setName("Password");
        param.setCode("password");
        param.setValue("");
        // Password is the only entry flagged for masked display. User, password and database all
        // start as empty strings.
        param.setDisplayAsPassword(true);
        result.add(param);

        param = new ManagedObjectSpecificDataDTO();
        param.setDataOrder(5);
        param.setName("Database");
        param.setCode("database");
        param.setValue("");
        result.add(param);

        return result;
    }

    /**
     * Turns a kilobyte figure into a rounded label using the largest unit from B up to GB. When a
     * unit above bytes is chosen, it appends the exact byte count in parentheses. Null input gives
     * N/A, and text that is not a number throws NumberFormatException to the caller. Its only
     * caller is the general tab, on the database size.
     */
    private String convertUnits(String kilobytes)
    {
        // unit counts steps above bytes: -1 is B, 0 is kB, 1 is MB and 2 is GB.
        int unit = -1;
        String result = null;
        float size;
        if (kilobytes != null)
        {
            // The input is scaled to bytes first; for example, 0.5 kB becomes 512 B. That value
            // never enters the loop and is printed as 512 B with no parenthetical.
            size = Float.parseFloat(kilobytes) * 1024; //size in B

            // Each pass divides by 1024 until the value is 560 or less, or GB is reached. Trace
            // for 2048 kB: 2097152 B has remainder 0 mod 1024, so it is ceiled to 2048 kB, then to
            // 2 MB. At 2 the loop stops, giving 2 MB (2097152.0 B).
            while (size > 560)
            {
                if (unit == 2)
                { //biggest unit
                    break;
                }
                else if (size <= 1560)
                {
                    size = 1;
                    unit++;
                    break;
                }
                else if ((size % 1024) > 24 && (size % 1024) <= 560)
                { //floor result
                    size = size / 1024;
                    size = (float) Math.floor(size);
                    unit++;
                }
                else
                { //ceil result
                    size = size / 1024;
                    size = (float) Math.ceil(size);
                    unit++;
                }
            }
            // Drops the last two characters of the float text; for a whole number that is the .0
            // suffix, so 2.0 becomes 2.
            result = (Float.toString(size).substring(0, Float.toString(size).length() - 2));

            if (unit == -1)
            {
                result = result + " B";
            }
            else if (unit == 0)
            {
                result = result + " kB";
            }
            else if (unit == 1)
            {
                result = result + " MB";
            }
            else if (unit == 2)
            {
                result = result + " GB";
            }
            // The exact byte figure is appended only when a unit above B was picked. It is
            // recomputed from the input string rather than taken from the rounded size.
            if (unit != -1)
            {
                result = result + " (" + (Float.toString((Float.parseFloat(kilobytes) * 1024)) + " B") + ")";
            }

        }
        else
        {
            return "N/A";
        }

        return result;

    }

    /**
     * Passes no row limit, so the performance lists fall back to the default of 10 rows.
     */
    @Override
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject)
    {
        return loadManagedObjectPropertiesData(managedObject, null);
    }

    /**
     * Connects to the managed object's server and gathers the data for these tabs: general,
     * settings, tables, processes, vacuum, memory, performance, transactions and
     * diagnosticsreport. Each tab runs in its own try, so a failed query logs an error and skips
     * the rest of that tab while later tabs still run. Every result is added to the returned list
     * as a four-slot array of type, subtype, name and value. Driver or connection failures add an
     * entry of type error instead. An Integer param caps the rows of the performance lists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject, Object param)
    {
        logger.info("Load PostgreSql module properties Data");
        ArrayList<Object> pluginProperties = new ArrayList<Object>();

        // row limit for the performance lists, 10 by default
        Integer objectsNumber = 10;
        try
        {
            if (param != null)
            {
                // A param that is not an Integer throws ClassCastException here, and the catch
                // below keeps the limit at 10.
                objectsNumber = (Integer) param;
            }
        }
        catch (Throwable e)
        {
            objectsNumber = 10;
        }

        // Fetches the stored connection settings for this managed object by its id through the
        // core reference. Entries with other codes are ignored. When no entry matches, a value
        // keeps its default: an empty string, or port 0.
        Collection<ManagedObjectSpecificDataDTO> applicationProperties = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());

        String host = "";
        String pass = "";
        String user = "";
        String database = "";
        Integer port = 0;

        for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties)
        {

            if ("host".equals(mosdDTO.getCode()))
            {
                host = mosdDTO.getValue();
            }
            else if ("user".equals(mosdDTO.getCode()))
            {
                user = mosdDTO.getValue();
            }
            else if ("password".equals(mosdDTO.getCode()))
            {
                pass = mosdDTO.getValue();
            }
            else if ("database".equals(mosdDTO.getCode()))
            {
                database = mosdDTO.getValue();
            }
            else if ("port".equals(mosdDTO.getCode()))
            {
                // A port that is not a valid integer, such as empty text, falls back to
                // PostgreSqlTester.DEFAULT_PORT.
                try
                {
                    port = Integer.parseInt(mosdDTO.getValue());
                }
                catch (Throwable e)
                {
                    port = PostgreSqlTester.DEFAULT_PORT;
                }
            }
        }

        // These locals are shared by all tabs: one connection, one statement and one result
        // variable, reused query after query and closed in the finally block.
        Connection connection = null;
        ResultSet result = null;
        Statement sql = null;
        String query = null;

        String version = null;
        String configFile = null;
        String archiveMode = null;
        String dataDirectory = null;
        String totalSize = null;
        String databaseVersion = null;

        Boolean autovacuum = null;
        Integer blockSize = null;
        Integer workMem = null;
        Integer effCacheSize = null;
        Integer sharedBuffSize = null;
        Integer tempBuff = null;
        Integer maintenanceWorkMem = null;

        Integer dbVersion1 = null;
        Integer dbVersion2 = null;

        try
        {
            Class.forName(driver).newInstance();
            connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port.toString() + "/" + database, user, pass);
            // The statement is scroll-insensitive so the sizing pattern used throughout works:
            // last() moves to the final row, getRow() gives the row count for the array, and
            // beforeFirst() rewinds for the fill loop. On a forward-only result, last() would
            // throw SQLException.
            sql = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            //get general tab stats
            try
            {

                // current_database() replaces the configured database name with the one the server
                // reports. The general tab saves this server-reported value.
                result = sql.executeQuery("select current_database();");
                result.next();
                database = result.getString(1);
                result.close();

                result = sql.executeQuery("select version()");
                result.next();
                version = result.getString(1);
                result.close();

                //get version of the database: the whole numbers on each side of the first dot
                int dot = version.indexOf('.');
                // For a version() text such as PostgreSQL 9.6.3 on x86_64, dot marks the first
                // dot. The major number is read back to the preceding space, giving 9, and the
                // digits right after the dot give 6, so databaseVersion becomes 9.6. with a
                // trailing dot. For 12.4 the parts are 12 and 4.
                dbVersion1 = Integer.parseInt(version.substring(version.lastIndexOf(' ', dot) + 1, dot));
                dbVersion2 = Integer.parseInt(version.substring(dot + 1).replaceAll("\\D.*", ""));

                databaseVersion = Integer.toString(dbVersion1) + "." + Integer.toString(dbVersion2) + ".";
                // This entry uses the five-argument overload: type dbParam, subtype version, the
                // version text in the name slot and an empty value.
                saveAttribute("dbParam", "version", databaseVersion, "", pluginProperties);

                result = sql.executeQuery("select setting from pg_settings where name='config_file';");
                result.next();
                configFile = result.getString(1);
                result.close();

                // True from 8.3 on: an 8.x server needs a minor number of 3 or more, while any
                // major number of 9 or above passes regardless of minor. The same test gates
                // track_counts, autovacuum_max_workers, checkpoint_completion_target, the extra
                // transaction columns and the disabled-trigger query.
                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("select setting from pg_settings where name='archive_mode';");
                    result.next();
                    archiveMode = result.getString(1);
                    result.close();
                }
                else
                {
                    archiveMode = "";
                }
                result = sql.executeQuery("select pg_size_pretty(pg_database_size(current_database()));");
                result.next();
                totalSize = result.getString(1);
                // Cuts the last three characters, which is the unit suffix such as " kB" or " MB"
                // from pg_size_pretty. The number left over is scaled by that unit to kilobytes,
                // which convertUnits takes.
                int scale = "kBMBGBTB".indexOf(totalSize.substring(totalSize.length() - 2)) / 2;
                totalSize = totalSize.substring(0, totalSize.length() - 3);
                totalSize = Float.toString(Float.parseFloat(totalSize) * (float) Math.pow(1024, scale));
                result.close();

                // The size is now in kilobytes. Trace: the pg_size_pretty text 123 MB gives scale
                // 1 and 125952.0 kB, which convertUnits turns into a label starting 123 MB,
                // followed by the byte count.
                totalSize = convertUnits(totalSize);

                result = sql.executeQuery("select setting from pg_settings where name ='autovacuum';");
                result.next();
                autovacuum = result.getBoolean(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='block_size';");
                result.next();
                // block_size is a byte count, hence the B label below. work_mem and
                // maintenance_work_mem are kilobyte counts, saved with a kB label as read.
                blockSize = result.getInt(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='work_mem';");
                result.next();
                workMem = result.getInt(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='effective_cache_size';");
                result.next();
                // counted in 8 kB pages, like shared_buffers below
                effCacheSize = result.getInt(1) * 8;
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='shared_buffers';");
                result.next();
                sharedBuffSize = result.getInt(1) * 8;
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='temp_buffers';");
                result.next();
                tempBuff = result.getInt(1) * 8;
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='maintenance_work_mem';");
                result.next();
                maintenanceWorkMem = result.getInt(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name='data_directory';");
                result.next();
                dataDirectory = result.getString(1);
                result.close();

            }
            catch (Exception e)
            {
                logger.error("Error loading general tab: " + e.getMessage());
            }

            // This step runs even when the block above stopped part way. totalSize, autovacuum and
            // the Integer settings are dereferenced here, outside the inner try, so they must have
            // been set above. Host, port, user and password are echoed back from the stored
            // settings.
            saveAttribute("general", "host", host, pluginProperties);
            saveAttribute("general", "port", port.toString(), pluginProperties);
            saveAttribute("general", "user", user, pluginProperties);
            saveAttribute("general", "pass", pass, pluginProperties);
            saveAttribute("general", "database", database, pluginProperties);
            saveAttribute("general", "version", version, pluginProperties);
            saveAttribute("general", "configfile", configFile, pluginProperties);
            saveAttribute("general", "archivemode", archiveMode, pluginProperties);
            saveAttribute("general", "totalsize", totalSize.toString(), pluginProperties);
            saveAttribute("general", "autovacuum", Boolean.toString(autovacuum), pluginProperties);
            saveAttribute("general", "blocksize", blockSize.toString() + " B", pluginProperties);
            saveAttribute("general", "workmem", workMem.toString() + " kB", pluginProperties);
            saveAttribute("general", "effcachesize", effCacheSize.toString() + " kB", pluginProperties);
            saveAttribute("general", "sharedbuffsize", sharedBuffSize.toString() + " kB", pluginProperties);
            saveAttribute("general", "tempbuff", tempBuff.toString() + " kB", pluginProperties);
            saveAttribute("general", "maintenanceworkmem", maintenanceWorkMem.toString() + " kB", pluginProperties);
            saveAttribute("general", "datadirectory", dataDirectory, pluginProperties);

            // The raw version parts are stored as well, so the client can make the same
            // version checks.
            saveAttribute("general", "dbVersion1", dbVersion1.toString(), pluginProperties);
            saveAttribute("general", "dbVersion2", dbVersion2.toString(), pluginProperties);

            //get settings tab stats
            String[][] constants = null;
            try
            {
                // From 8.2 on, pg_settings is read with its unit column. Older servers get an
                // empty unit, so every row keeps four columns: name, setting, unit and
                // description.
                if ((dbVersion1 >= 8 && dbVersion2 >= 2) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("select name, setting, unit, short_desc as \"Description\" from pg_settings;");
                    result.last();
                    // The array is sized from the row count. With 300 settings, last() sits on row
                    // 300, getRow() returns 300, and each row r fills index r - 1.
                    constants = new String[result.getRow()][4];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        constants[row - 1][0] = result.getString(1);
                        constants[row - 1][1] = result.getString(2);
                        constants[row - 1][2] = result.getString(3);
                        constants[row - 1][3] = result.getString(4);
                    }
                    result.close();
                }
                else
                {
                    result = sql.executeQuery("select name, setting, short_desc as \"Description\" from pg_settings;");
                    result.last();
                    constants = new String[result.getRow()][4];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        constants[row - 1][0] = result.getString(1);
                        constants[row - 1][1] = result.getString(2);
                        constants[row - 1][2] = "";
                        constants[row - 1][3] = result.getString(3);
                    }
                    result.close();
                }
                saveAttribute("settings", "grid", constants, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading settings tab: " + e.getMessage());
            }

            //get tables tab values
            try
            {
                // Estimates bloat per table from pg_statistic column widths. Expected pages are
                // ceil(reltuples × summed width / block_size); for example, 1000 rows of width 100
                // with an 8192-byte block expect 13 pages. Rows are ordered by expected pages
                // minus found pages ascending, so tables with the most pages beyond the estimate
                // come first. The limit is 20 regardless of objectsNumber.
                query = "SELECT pg_namespace.nspname, pg_class.relname, pg_class.reltuples, (pg_class.relpages*8) AS \"Table size kB\", rowwidths.avgwidth,ceil(pg_class.reltuples * rowwidths.avgwidth::DOUBLE PRECISION / current_setting('block_size'::text)::DOUBLE PRECISION) AS expectedpages, pg_class.relpages AS found_pages, pg_class.relpages::DOUBLE PRECISION / ceil(pg_class.reltuples * rowwidths.avgwidth::DOUBLE PRECISION / current_setting('block_size'::text)::DOUBLE PRECISION) AS bloat, ceil((pg_class.relpages::DOUBLE PRECISION * current_setting('block_size'::text)::DOUBLE PRECISION - ceil(pg_class.reltuples * rowwidths.avgwidth::DOUBLE PRECISION)) / 1024::DOUBLE PRECISION) AS wastedspace FROM ( SELECT  pg_statistic.starelid, SUM(pg_statistic.stawidth) AS avgwidth FROM pg_statistic GROUP BY pg_statistic.starelid)rowwidths JOIN pg_class ON rowwidths.starelid = pg_class.oid JOIN pg_namespace ON pg_namespace.oid = pg_class.relnamespace WHERE  pg_class.relpages>= 1 order by (ceil(pg_class.reltuples * rowwidths.avgwidth::DOUBLE PRECISION / current_setting('block_size'::text)::DOUBLE PRECISION)- pg_class.relpages) limit 20;";
                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][5];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    // Only five of the nine columns are kept: relname, size in kB, average row
                    // width, expected pages and found pages. Schema, reltuples, bloat and
                    // wastedspace are dropped.
                    constants[row - 1][0] = result.getString(2);
                    constants[row - 1][1] = Integer.toString(result.getInt(4));
                    constants[row - 1][2] = Integer.toString(result.getInt(5));
                    constants[row - 1][3] = Integer.toString(result.getInt(6));
                    constants[row - 1][4] = Integer.toString(result.getInt(7));
                }
                saveAttribute("tables", "dbtables", constants, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading tables tab: " + e.getMessage());
            }
            
            //get processes tab values
            ResultSetMetaData rsmd;
            int columns;
            try
            {
                // select * returns whatever columns this server version has, so the column count
                // and each column's JDBC type come from the metadata. Only VARCHAR, INTEGER,
                // TIMESTAMP, BIT and OTHER columns are converted; a cell of any other type stays
                // null in the array.
                result = sql.executeQuery("select * from pg_stat_activity;");

                rsmd = result.getMetaData();
                result.last();
                columns = rsmd.getColumnCount();
                constants = new String[result.getRow()][columns];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();

                    // Metadata and result columns are 1-based while the array is 0-based, hence i
                    // + 1 on each read.
                    for (int i = 0; i < columns; i++)
                    {
                        //String 
                        if (rsmd.getColumnType(i + 1) == Types.VARCHAR)
                        {
                            constants[row - 1][i] = result.getString(i + 1);
                        }
                        //Integer
                        if (rsmd.getColumnType(i + 1) == Types.INTEGER)
                        {
                            constants[row - 1][i] = Integer.toString(result.getInt(i + 1));
                        }
                        //Date and Time, null values
                        if (rsmd.getColumnType(i + 1) == Types.TIMESTAMP)
                        {
                            // A 24-hour clock. A null timestamp is stored as "".
                            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Timestamp ts = result.getTimestamp(i + 1);
                            if (ts != null)
                            {
                                constants[row - 1][i] = df.format(ts);
                            }
                            else
                            {
                                constants[row - 1][i] = "";
                            }
                        }
                        //True/False
                        if (rsmd.getColumnType(i + 1) == Types.BIT)
                        {
                            constants[row - 1][i] = Boolean.toString(result.getBoolean(i + 1));
                        }
                        //Other types
                        if (rsmd.getColumnType(i + 1) == Types.OTHER)
                        {
                            constants[row - 1][i] = result.getString(i + 1);
                        }
                    }
                }
                saveAttribute("processes", "processeslist", constants, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading processes tab: " + e.getMessage());
            }
            
            // get vacuum tab stats
            Boolean trackCounts = null;
            Integer autovacuumNaptime = null;
            Integer autovacuumVacuumThreshold = null;
            Integer autovacuumMaxWorkers = null;

            try
            {

                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    // getRow() is 0 when next() found no row, so trackCounts stays null if the
                    // setting is missing.
                    result = sql.executeQuery("select setting from pg_settings where name = 'track_counts';");
                    result.next();
                    if(result.getRow()!=0){
                        trackCounts = result.getBoolean(1);
                    }
                    result.close();
                    saveAttribute("vacuum", "trackcounts", trackCounts.toString(), pluginProperties);
                }
                else
                {
                    // Servers before 8.3 get an empty trackcounts entry, so the vacuum tab always
                    // has the key.
                    saveAttribute("vacuum", "trackcounts", "", pluginProperties);
                }
                // autovacuum_naptime is read as an integer setting and labelled in seconds when
                // saved below.
                result = sql.executeQuery("select setting from pg_settings where name = 'autovacuum_naptime';");
                result.next();
                autovacuumNaptime = result.getInt(1);

                result = sql.executeQuery("show autovacuum_vacuum_threshold;");
                result.next();
                autovacuumVacuumThreshold = result.getInt(1);
                result.close();

                // autovacuum_max_workers is asked for only from 8.3 on; older servers get an empty
                // entry.
                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("show autovacuum_max_workers;");
                    result.next();
                    autovacuumMaxWorkers = result.getInt(1);
                    result.close();
                    saveAttribute("vacuum", "autovacuummaxworkers", autovacuumMaxWorkers.toString(), pluginProperties);
                }
                else
                {
                    saveAttribute("vacuum", "autovacuummaxworkers", "", pluginProperties);
                }

                Integer vacuumCostDelay = null;
                Integer vacuumCostLimit = null;
                Integer vacuumCostPageDirty = null;

                String vacuumMem = null;

                result = sql.executeQuery("show vacuum_cost_delay;");
                result.next();
                vacuumCostDelay = result.getInt(1);
                result.close();

                result = sql.executeQuery("show vacuum_cost_limit;");
                result.next();
                vacuumCostLimit = result.getInt(1);
                result.close();

                result = sql.executeQuery("show vacuum_cost_page_dirty ;");
                result.next();
                vacuumCostPageDirty = result.getInt(1);
                result.close();

                // SHOW text such as 8MB gets a space before the unit, giving 8 MB. walBuffers and
                // maxStackDepth below are reformatted the same way.
                result = sql.executeQuery("show Vacuum_mem;");
                result.next();
                vacuumMem = result.getString(1);
                vacuumMem = vacuumMem.replace("MB", " MB");
                result.close();

                // autovacuum is the value read in the general block; it is not queried again for
                // this tab.
                saveAttribute("vacuum", "autovacuum", autovacuum.toString(), pluginProperties);
                saveAttribute("vacuum", "autovacuumnaptime", autovacuumNaptime.toString() + " s", pluginProperties);
                saveAttribute("vacuum", "autovacuumvacuumthreshold", autovacuumVacuumThreshold.toString(), pluginProperties);

                saveAttribute("vacuum", "vacuumcostdelay", vacuumCostDelay.toString() + " ms", pluginProperties);
                saveAttribute("vacuum", "vacuumcostlimit", vacuumCostLimit.toString(), pluginProperties);
                saveAttribute("vacuum", "vacuumcostpagedirty", vacuumCostPageDirty.toString(), pluginProperties);
                saveAttribute("vacuum", "vacuummem", vacuumMem, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading vacuum tab: " + e.getMessage());
            }

            //memory tab values
            Integer effectiveCacheSize = null;
            Integer sharedBuffers = null;
            Integer tempBuffers = null;
            Integer maxConnections = null;
            Integer checkpointSegments = null;
            Float checkpointCompletionTarget = null;
            String walSyncMethod = null;
            String walBuffers = null;
            Integer randomPageCost = null;
            String synchronousCommit = null;
            String maxStackDepth = null;
            String sharedPreloadLibraries = null;
            Integer maxFilesPerProcess = null;

            try
            {
                // The memory tab reads its settings mostly through SHOW. Values that depend on the
                // server version are either skipped and saved as empty strings, or read from the
                // setting that matches the version.
                result = sql.executeQuery("show max_connections;");
                result.next();
                maxConnections = result.getInt(1);
                result.close();

                // checkpoint_segments was removed in 9.5, so newer servers get "" for it.
                if (dbVersion1 < 9 || (dbVersion1 == 9 && dbVersion2 < 5))
                {
                    result = sql.executeQuery("show checkpoint_segments;");
                    result.next();
                    checkpointSegments = result.getInt(1);
                    result.close();
                }

                // checkpoint_completion_target is read from 8.3 on and saved right away. Older
                // servers get an empty entry.
                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("show checkpoint_completion_target");
                    result.next();
                    checkpointCompletionTarget = result.getFloat(1);
                    result.close();
                    saveAttribute("memory", "checkpointcompletiontarget", checkpointCompletionTarget.toString(), pluginProperties);
                }
                else
                {
                    saveAttribute("memory", "checkpointcompletiontarget", "", pluginProperties);
                }

                result = sql.executeQuery("show wal_sync_method;");
                result.next();
                walSyncMethod = result.getString(1);
                result.close();

                // SHOW text such as 64kB becomes 64 kB.
                result = sql.executeQuery("show wal_buffers;");
                result.next();
                walBuffers = result.getString(1);
                walBuffers = walBuffers.replace("kB", " kB");
                result.close();

                result = sql.executeQuery("show random_page_cost;");
                result.next();
                randomPageCost = result.getInt(1);
                result.close();

                // synchronous_commit is read from 8.2 on; older servers get an empty string.
                if ((dbVersion1 >= 8 && dbVersion2 >= 2) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("show synchronous_commit;");
                    result.next();
                    synchronousCommit = result.getString(1);
                    result.close();
                }
                else
                {
                    synchronousCommit = "";
                }

                result = sql.executeQuery("show max_stack_depth;");
                result.next();
                maxStackDepth = result.getString(1);
                maxStackDepth = maxStackDepth.replace("MB", " MB");
                result.close();
                // True only for versions up to 8.1, which report max_stack_depth without a unit.
                // For those versions " kB" is appended to the value.
                if (dbVersion1 < 8 || (dbVersion1 == 8 && dbVersion2 <= 1))
                {
                    maxStackDepth = maxStackDepth + " kB";
                }

                // From 8.2 on the setting is shared_preload_libraries; older servers are asked for
                // preload_libraries. Either value is saved under sharedpreloadlibraries.
                if ((dbVersion1 >= 8 && dbVersion2 >= 2) || (dbVersion1 >= 9))
                {
                    result = sql.executeQuery("show shared_preload_libraries;");
                }
                else
                {
                    result = sql.executeQuery("show preload_libraries;");
                }
                result.next();
                sharedPreloadLibraries = result.getString(1);
                result.close();

                result = sql.executeQuery("show max_files_per_process;");
                result.next();
                maxFilesPerProcess = result.getInt(1);
                result.close();

                // These three settings are read again without the ×8 applied in the general block,
                // so the memory tab gets the raw setting numbers. blocksize is saved beside them
                // with no unit.
                result = sql.executeQuery("select setting from pg_settings where name ='effective_cache_size';");
                result.next();
                effectiveCacheSize = result.getInt(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='shared_buffers';");
                result.next();
                sharedBuffers = result.getInt(1);
                result.close();

                result = sql.executeQuery("select setting from pg_settings where name ='temp_buffers';");
                result.next();
                tempBuffers = result.getInt(1);
                result.close();

                saveAttribute("memory", "blocksize", blockSize.toString(), pluginProperties);
                saveAttribute("memory", "effectivecachesize", effectiveCacheSize.toString(), pluginProperties);
                saveAttribute("memory", "sharedbuffers", sharedBuffers.toString(), pluginProperties);
                saveAttribute("memory", "tempbuffers", tempBuffers.toString(), pluginProperties);
                saveAttribute("memory", "maintenanceworkmem", maintenanceWorkMem.toString(), pluginProperties);
                saveAttribute("memory", "maxconnections", maxConnections.toString(), pluginProperties);
                // checkpointSegments is null on 9.5 and later, where it was never queried, so it
                // is saved as an empty string.
                saveAttribute("memory", "checkpointsegments", checkpointSegments == null ? "" : checkpointSegments.toString(), pluginProperties);
                saveAttribute("memory", "walsyncmethod", walSyncMethod, pluginProperties);
                saveAttribute("memory", "walbuffers", walBuffers, pluginProperties);
                saveAttribute("memory", "randompagecost", randomPageCost.toString(), pluginProperties);
                saveAttribute("memory", "synchronouscommit", synchronousCommit, pluginProperties);
                saveAttribute("memory", "maxstackdepth", maxStackDepth, pluginProperties);
                saveAttribute("memory", "sharedpreloadlibraries", sharedPreloadLibraries, pluginProperties);
                saveAttribute("memory", "maxfilesperprocess", maxFilesPerProcess.toString(), pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading memory tab: " + e.getMessage());
            }

            //get performance tab values

            try
            {
                // Lists queries that have been running for more than five minutes, capped at
                // objectsNumber rows. From 9.2 on, pg_stat_activity names the columns procpid and
                // current_query pid and query.
                if ((dbVersion1 >= 9 && dbVersion2 >= 2) || (dbVersion1 >= 10))
                {
                    // The row cap is bound as a parameter. This statement is also created
                    // scroll-insensitive, so last() and beforeFirst() work on its result.
                    PreparedStatement topSql = connection.prepareStatement("select pid,datname,query,now() - pg_stat_activity.query_start as duration from pg_stat_activity where pg_stat_activity.query <> ''::text and now() - pg_stat_activity.query_start > interval '5 minutes' LIMIT ?;",
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    topSql.setInt(1, objectsNumber);
                    result = topSql.executeQuery();
                }
                else
                {
                    // Before 9.2 the same cap is written into the query text from objectsNumber.
                    query = "select procpid,datname,current_query,now() - pg_stat_activity.query_start as duration from pg_stat_activity where pg_stat_activity.current_query <> ''::text and now() - pg_stat_activity.query_start > interval '5 minutes' LIMIT " + objectsNumber.toString() + ";";

                    result = sql.executeQuery(query);
                }
                result.last();
                constants = new String[result.getRow()][4];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    // The four columns are the pid or procpid, the database name, the query text
                    // and the running time as interval text.
                    constants[row - 1][0] = Integer.toString(result.getInt(1));
                    constants[row - 1][1] = result.getString(2);
                    constants[row - 1][2] = result.getString(3);
                    constants[row - 1][3] = result.getString(4);
                }
                result.close();

                saveAttribute("performance", "topsql", constants, pluginProperties);

                // Ranks tables by tuples fetched through indexes plus tuples read by sequential
                // scans, skipping tables with neither. The sum is read as a long.
                query = "SELECT relname, idx_tup_fetch + seq_tup_read AS Total FROM pg_stat_all_tables WHERE idx_tup_fetch + seq_tup_read != 0 ORDER BY Total desc LIMIT " + objectsNumber.toString() + ";";
                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][2];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    constants[row - 1][0] = result.getString(1);
                    constants[row - 1][1] = Long.toString(result.getLong(2));
                }
                result.close();

                saveAttribute("performance", "topbyrowsread", constants, pluginProperties);

                // Lists the largest relations of any kind in pg_class by page count. The kB column
                // is relpages × 8, as in the general tab.
                query = "SELECT relname, reltuples, relpages, (relpages*8) as \"kB size\" FROM pg_class ORDER BY relpages DESC LIMIT " + objectsNumber.toString() + ";";
                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][4];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    constants[row - 1][0] = result.getString(1);
                    constants[row - 1][1] = String.format("%.1f", result.getFloat(2));
                    // Strips the trailing ".0" from the float text, which is written out in full
                    // rather than as "1.0E7". For example, "1500.0" becomes "1500".
                    constants[row - 1][1] = constants[row - 1][1].substring(0, constants[row - 1][1].length() - 2);
                    constants[row - 1][2] = Integer.toString(result.getInt(3));
                    constants[row - 1][3] = Integer.toString(result.getInt(4));
                }
                result.close();

                saveAttribute("performance", "topobjectsbysize", constants, pluginProperties);

                // Buffer gets are cache hits on heap and index blocks, listed only for tables that
                // had at least one block read from disk.
                query = "SELECT relname, heap_blks_hit+idx_blks_hit as TotalReads FROM pg_statio_all_tables WHERE heap_blks_read+idx_blks_read >0 ORDER BY TotalReads DESC LIMIT " + objectsNumber.toString() + ";";

                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][2];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    constants[row - 1][0] = result.getString(1);
                    constants[row - 1][1] = Long.toString(result.getLong(2));
                }
                result.close();

                saveAttribute("performance", "topbuffergets", constants, pluginProperties);

                // Physical reads are heap plus index blocks read from disk, highest first, with
                // the same filter as above.
                query = "SELECT relname, heap_blks_read+idx_blks_read as TotalReads FROM pg_statio_all_tables WHERE heap_blks_read+idx_blks_read >0 ORDER BY TotalReads DESC LIMIT " + objectsNumber.toString() + ";";
                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][2];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    constants[row - 1][0] = result.getString(1);
                    constants[row - 1][1] = Long.toString(result.getLong(2));
                }
                result.close();

                saveAttribute("performance", "topphysicalreads", constants, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading performance tab: " + e.getMessage());
            }

            //get transactions tab stats
            try
            {

                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    // ratio% is the cache-hit share of block accesses as a percentage with two
                    // decimals, or 0 when there were no accesses; for example, 950 hits and 50
                    // reads give 95.00. From 8.3 on, the inserted, updated and deleted tuple
                    // counts fill columns 6 to 8.
                    query = "select datid,datname,xact_commit,xact_rollback, CASE WHEN (blks_read+blks_hit)>0 THEN (blks_hit::float / (blks_read::float+blks_hit::float)*100.0)::numeric(5,2) ELSE 0  END as \"ratio%\" ,tup_inserted, tup_updated, tup_deleted  from pg_stat_database;";

                    result = sql.executeQuery(query);
                    result.last();
                    constants = new String[result.getRow()][8];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        constants[row - 1][0] = Integer.toString(result.getInt(1));
                        constants[row - 1][1] = result.getString(2);
                        constants[row - 1][2] = Integer.toString(result.getInt(3));
                        constants[row - 1][3] = Integer.toString(result.getInt(4));
                        constants[row - 1][4] = Float.toString(result.getFloat(5));
                        constants[row - 1][5] = Long.toString(result.getLong(6));
                        constants[row - 1][6] = Long.toString(result.getLong(7));
                        constants[row - 1][7] = Long.toString(result.getLong(8));
                    }
                }
                else
                {
                    // Older servers get the same ratio through round(..., 2) and empty strings in
                    // the three tuple columns, so the table keeps eight columns either way.
                    query = "select datid,datname,xact_commit,xact_rollback, CASE WHEN (blks_read+blks_hit)>0 THEN round(cast((blks_hit::float / (blks_read::float+blks_hit::float)*100.0) as numeric),2)ELSE 0  END as \"ratio%\"  from pg_stat_database;";
                    result = sql.executeQuery(query);
                    result.last();
                    constants = new String[result.getRow()][8];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        constants[row - 1][0] = Integer.toString(result.getInt(1));
                        constants[row - 1][1] = result.getString(2);
                        constants[row - 1][2] = Integer.toString(result.getInt(3));
                        constants[row - 1][3] = Integer.toString(result.getInt(4));
                        constants[row - 1][4] = Float.toString(result.getFloat(5));
                        constants[row - 1][5] = "";
                        constants[row - 1][6] = "";
                        constants[row - 1][7] = "";
                    }
                }
                result.close();

                saveAttribute("transactions", "stats", constants, pluginProperties);
            }
            catch (Exception e)
            {
                logger.error("Error loading transactions tab: " + e.getMessage());
            }

            //get diagnostics report stats
            try
            {
                String[] tables_list = null;
                // Finds base tables outside information_schema and pg_catalog that have no column
                // in key_column_usage, meaning no primary key, unique or foreign key column at
                // all. Only the table name is kept, ordered by schema and then name.
                query = "SELECT c.table_schema, c.table_name, c.table_type FROM information_schema.tables c WHERE c.table_type = 'BASE TABLE' AND c.table_schema NOT IN('information_schema', 'pg_catalog') AND NOT EXISTS (SELECT cu.table_name FROM information_schema.key_column_usage cu WHERE cu.table_schema = c.table_schema AND cu.table_name = c.table_name) ORDER BY c.table_schema, c.table_name;";
                result = sql.executeQuery(query);
                result.last();

                tables_list = new String[result.getRow()];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    tables_list[row - 1] = result.getString(2);
                }
                result.close();

                saveAttribute("diagnosticsreport", "tablesmissingprimarykeys", tables_list, pluginProperties);

                // From 8.3 on, tgenabled is a character and D marks a disabled trigger. Before
                // that it is a boolean, so the test is not tgenabled.
                if ((dbVersion1 >= 8 && dbVersion2 >= 3) || (dbVersion1 >= 9))
                {
                    query = "select count(*) from pg_trigger where tgenabled='D';";
                }
                else
                {
                    query = "select count(*) from pg_trigger where not tgenabled;";
                }

                result = sql.executeQuery(query);
                result.next();
                Integer disabledTriggers = result.getInt(1);
                result.close();

                saveAttribute("diagnosticsreport", "numberofdisabledtriggers", disabledTriggers.toString(), pluginProperties);

                // Lists tables never vacuumed, or not vacuumed in the last seven days, from 8.2
                // on. Older servers save no notvacuumedtables entry at all.
                if ((dbVersion1 >= 8 && dbVersion2 >= 2) || (dbVersion1 >= 9))
                {
                    query = "select relname from pg_stat_all_tables where ((last_vacuum is null) or ((now() - last_vacuum)) > interval '7 day')";
                    result = sql.executeQuery(query);
                    result.last();

                    tables_list = new String[result.getRow()];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        tables_list[row - 1] = result.getString(1);
                    }
                    result.close();
                    saveAttribute("diagnosticsreport", "notvacuumedtables", tables_list, pluginProperties);
                }

                // Same rule for ANALYZE: tables never analyzed, or not analyzed within seven days,
                // and only from 8.2 on.
                if ((dbVersion1 >= 8 && dbVersion2 >= 2) || (dbVersion1 >= 9))
                {
                    query = "select relname from pg_stat_all_tables where ((last_analyze is null) or ((now() - last_analyze)) > interval '7 day')";
                    result = sql.executeQuery(query);
                    result.last();

                    tables_list = new String[result.getRow()];
                    result.beforeFirst();

                    while (result.next())
                    {
                        int row = result.getRow();
                        tables_list[row - 1] = result.getString(1);
                    }
                    result.close();

                    saveAttribute("diagnosticsreport", "notanalyzedtables", tables_list, pluginProperties);
                }

                // Selects tables with more than 100 sequential scans and more sequential than
                // index scans, graded by seq minus idx scans: under 500 is Minor, 500 to 2499 is
                // Major, and 2500 or more is Extreme. For example, 3000 seq and 200 idx scans give
                // 2800, an Extreme Problem. Only the table name and grade are kept.
                query = "SELECT pg_stat_all_tables.schemaname, pg_stat_all_tables.relname AS table_in_trouble, pg_stat_all_tables.seq_scan, pg_stat_all_tables.idx_scan, CASE WHEN (pg_stat_all_tables.seq_scan - pg_stat_all_tables.idx_scan) < 500 THEN 'Minor Problem' WHEN (pg_stat_all_tables.seq_scan - pg_stat_all_tables.idx_scan) >= 500 AND (pg_stat_all_tables.seq_scan - pg_stat_all_tables.idx_scan) < 2500 THEN 'Major Problem' WHEN (pg_stat_all_tables.seq_scan - pg_stat_all_tables.idx_scan) >= 2500 THEN 'Extreme Problem' ELSE NULL END AS priority FROM pg_stat_all_tables WHERE pg_stat_all_tables.seq_scan > pg_stat_all_tables.idx_scan AND pg_stat_all_tables.seq_scan > 100;";
                result = sql.executeQuery(query);
                result.last();
                constants = new String[result.getRow()][2];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    constants[row - 1][0] = result.getString(2);
                    constants[row - 1][1] = result.getString(5);
                }
                result.close();
                saveAttribute("diagnosticsreport", "lotofseqscanstables", constants, pluginProperties);

                // Copies pg_locks cell by cell using the metadata. BIT columns go through
                // getBoolean; every other column ends up as getString text.
                result = sql.executeQuery("select * from pg_locks;");

                rsmd = result.getMetaData();
                columns = rsmd.getColumnCount();
                result.last();
                constants = new String[result.getRow()][columns];
                result.beforeFirst();

                while (result.next())
                {
                    int row = result.getRow();
                    for (int i = 0; i < columns; i++)
                    {
                        int type = rsmd.getColumnType(i + 1);
                        if (type == Types.INTEGER || type == Types.SMALLINT)
                        {
                            constants[row - 1][i] = Integer.toString(result.getInt(i + 1));
                        }
                        if (type == Types.BIT)
                        {
                            constants[row - 1][i] = Boolean.toString(result.getBoolean(i + 1));
                        }
                        else
                        {
                            constants[row - 1][i] = result.getString(i + 1);
                        }
                    }
                }
                result.close();
                saveAttribute("diagnosticsreport", "locks", constants, pluginProperties);

            }
            catch (Exception e)
            {
                logger.error("Error loading diagnosticsreport tab: " + e.getMessage());
            }

        }
        catch (ClassNotFoundException e)
        {
            // Reached when the driver class is missing. The message is saved as an
            // error/classnotfound entry after whatever entries were already added.
            logger.error("Could not find the database driver: " + e.getMessage());
            saveAttribute("error", "classnotfound", e.getMessage(), pluginProperties);

        }
        catch (SQLException e)
        {
            // An SQLException can reach this handler only from opening the connection or creating
            // the statement, because each tab catches its own exceptions.
            logger.error("Could not connect to the database: " + e.getMessage());
            saveAttribute("error", "connection", e.getMessage(), pluginProperties);
        }
        catch (Throwable t)
        {
            // Any other failure, including one thrown by the general tab's saveAttribute lines, is
            // also recorded under error/connection.
            logger.error("Load PostgreSql properties error: " + t.getMessage());
            saveAttribute("error", "connection", t.getMessage(), pluginProperties);

        }
        finally
        {
            // Close failures are only logged as warnings, so the collected properties are still
            // returned.
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    logger.warn(e);
                }
            }

            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch (SQLException e)
                {
                    logger.warn(e);
                }
            }
            if (sql != null)
            {
                try
                {
                    sql.close();
                }
                catch (SQLException e)
                {
                    logger.warn(e);
                }
            }
        }

        logger.info("Load PostgreSql module properties - DONE");
        return pluginProperties;
    }

    /**
     * Returns null rather than an empty collection; the device templates come from
     * getDeviceCounterTemplatesV2.
     */
    @Override
    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2()
    {
        return null;
    }

    /**
     * Builds twelve SQL counter templates, each a one-value query on server statistics, all
     * carrying the counter type PostgreSqlCounter.getName(). The locals act as shared settings:
     * each template reads their current values, so a value changed for one template carries over
     * to every later template unless it is reset.
     */
    @SuppressWarnings("static-access")
    @Override
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2()
    {
        Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
        Map<String, String> counterParams = new HashMap<String, String>();
        String counterType = PostgreSqlCounter.getName();
        String query = null;
        String counterName = null;
        int counterType1 = -1;
        int counterType2 = -1;
        // counterInverse, counterType2, thresholdCritical, thresholdWarningMin and
        // thresholdCriticalMin keep these initial values for all twelve templates.
        int counterInverse = 1;
        float thresholdWarning = 0.0f;
        float thresholdCritical = 0.0f;
        float thresholdWarningMin = 0.0f;
        float thresholdCriticalMin = 0.0f;
        int thresholdMinType = -1;

        CounterTemplateDTO template;
        //1
        query = "select count(*) from pg_stat_activity;";
        counterName = "Logged users number";
        // The same map instance is cleared and refilled with a single query entry before each
        // template is built.
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        // The literal arguments after thresholdMinType are identical for every template. Only the
        // first of the two trailing booleans varies, and it is true only for the buffer hits rate.
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of currently logged users.");
        result.add(template);
        //2
        query = "select count(*) from information_schema.tables;";
        // Counts every table visible in information_schema.tables, so system catalog tables are
        // included.
        counterName = "Database tables number";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of tables in database.");
        result.add(template);
        //3
        query = "select xact_commit from pg_stat_database where datname = current_database();";
        // This query and the following pg_stat_database queries filter on current_database(), so
        // they report the database that the counter's connection is attached to.
        counterName = "Number of commits";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of committed transactions in database.");
        result.add(template);
        //4
        query = "select xact_rollback from pg_stat_database where datname = current_database();";
        counterName = "Number of rollbacks";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of rolled back transactions in database.");
        result.add(template);
        //5
        query = "select blks_read from pg_stat_database where datname = current_database();";
        counterName = "Blocks read";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of read blocks.");
        result.add(template);
        //6
        query = "select tup_inserted from pg_stat_database where datname = current_database();";
        counterName = "Number of tuples inserted";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of rows inserted.");
        result.add(template);
        //7
        query = "select tup_updated from pg_stat_database where datname = current_database();";
        counterName = "Number of tuples updated";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of rows updated.");
        result.add(template);
        //8
        query = "select tup_deleted from pg_stat_database where datname = current_database();";

        counterName = "Number of tuples deleted";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of rows deleted.");
        result.add(template);
        //9
        query = "select CASE WHEN (blks_read+blks_hit)>0 THEN round(cast((blks_hit::float / (blks_read::float+blks_hit::float)*100.0) as numeric),2) ELSE 0 END as \"ratio%\" from pg_stat_database where datname = current_database();";

        counterName = "Buffer hits rate";
        counterParams.clear();
        counterParams.put("query", query);
        // Buffer hits rate is the only template with counterType1 set to 4 and a warning threshold
        // of 95. The next template resets both values so that they do not carry into templates 10
        // to 12.
        counterType1 = 4;
        thresholdWarning = 95.0f;
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, true, true);
        template.setDescription("Rate of blocks read from cache memory.");
        result.add(template);

        //10
        query = "select pg_stat_get_db_numbackends((select datid from pg_stat_database where datname=current_database()));";

        // The nested select finds the current database's oid, which the pg_stat_get_db_ functions
        // take as their argument. Templates 11 and 12 use the same pattern.
        counterName = "Active server processes number";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        counterType1 = -1;
        thresholdWarning = 0.0f;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of active server processes for database.");
        result.add(template);
        //11
        query = "select pg_stat_get_db_blocks_fetched((select datid from pg_stat_database where datname=current_database()));";

        counterName = "Disk block fetch requests number";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of disk block fetch requests for database.");
        result.add(template);
        //12
        query = "select pg_stat_get_db_blocks_hit((select datid from pg_stat_database where datname=current_database()));";

        counterName = "Disk block fetch requests found in cache number";
        counterParams.clear();
        counterParams.put("query", query);
        thresholdMinType = 4;
        template = CounterHelper.makeCounterTemplateMultiParams(counterName, counterType1, counterType2, counterInverse, thresholdWarning, thresholdCritical, thresholdWarningMin, thresholdCriticalMin, thresholdMinType, "10", "count", 300000, counterType, counterParams, false, true);
        template.setDescription("Number of disk block fetch requests found in cache for database.");
        result.add(template);

        return result;
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramName Name of parameter
     * @param paramValue Value of parameter
     */
    private static void saveAttribute(String paramType, String paramName, String paramValue, Collection<Object> pluginProperties)
    {
        // Shortcut that stores an empty subtype.
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramSubType Subtype of parameter to be placed in the second array's cell
     * @param paramName Name of parameter
     * @param paramValue Value of parameter
     */
    private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue, Collection<Object> pluginProperties)
    {
        // Scalar values are stored as a four-element String[] in the order type, subtype, name,
        // value. The array-valued overloads below store an Object[] whose fourth slot holds the
        // array itself.
        String[] data = new String[]
        {
            paramType, paramSubType, paramName, paramValue
        };
        pluginProperties.add(data);
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramSubType Subtype of parameter to be placed in the second array's cell
     * @param paramName Name of parameter
     * @param paramValues Values of parameter
     */
    private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues, Collection<Object> pluginProperties)
    {
        // Used for single-column lists such as the diagnostics table names.
        Object[] data = new Object[]
        {
            paramType, paramSubType, paramName, paramValues
        };
        pluginProperties.add(data);
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramName Name of parameter
     * @param paramValue Values of parameter
     */
    private static void saveAttribute(String paramType, String paramName, String[] paramValue, Collection<Object> pluginProperties)
    {
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramSubType Subtype of parameter to be placed in the second array's cell
     * @param paramName Name of parameter
     * @param paramValues Values of parameter
     */
    private static void saveAttribute(String paramType, String paramSubType, String paramName, String[][] paramValues, Collection<Object> pluginProperties)
    {
        // Used for grids such as settings, processes and locks. The overload is chosen by the
        // argument's static type, so a plain null value argument would make the three-argument
        // calls ambiguous.
        Object[] data = new Object[]
        {
            paramType, paramSubType, paramName, paramValues
        };
        pluginProperties.add(data);
    }

    /**
     * Adds an attribute to the plugin properties
     *
     * @param paramType Type of parameter to be placed in the first array's cell
     * @param paramName Name of parameter
     * @param paramValue Values of parameter
     */
    private static void saveAttribute(String paramType, String paramName, String[][] paramValue, Collection<Object> pluginProperties)
    {
        saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
    }

    /**
     * Checks only that a JDBC connection opens with the given parameters; no query is run. It uses
     * the same code lookup and port fallback as loadManagedObjectPropertiesData. Failures return a
     * message naming the cause, with the exception text, instead of throwing, and an opened
     * connection is closed right away.
     */
    @Override
    public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters)
    {
        String result = "Connection was successfully verified.";

        String host = "";
        String pass = "";
        String user = "";
        String database = "";
        Integer port = 0;

        for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters)
        {
            if ("host".equals(mosdDTO.getCode()))
            {

                host = mosdDTO.getValue();
            }
            else if ("user".equals(mosdDTO.getCode()))
            {
                user = mosdDTO.getValue();
            }
            else if ("password".equals(mosdDTO.getCode()))
            {
                pass = mosdDTO.getValue();
            }
            else if ("database".equals(mosdDTO.getCode()))
            {
                database = mosdDTO.getValue();
            }
            else if ("port".equals(mosdDTO.getCode()))
            {
                try
                {
                    port = Integer.parseInt(mosdDTO.getValue());
                }
                catch (Throwable e)
                {
                    port = PostgreSqlTester.DEFAULT_PORT;
                }
            }
        }

        Connection connection = null;
        try
        {
            Class.forName(driver).newInstance();
            // The URL format matches loadManagedObjectPropertiesData, so a passing test means that
            // method can connect with the same values.
            connection = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port.toString() + "/" + database, user, pass);
        }
        catch (SQLException e)
        {
            logger.error("Could not connect to the database: " + e.getMessage());
            result = "Connection verification failed for PostgreSQL. Could not connect to the database: " + e.getMessage();
        }
        catch (ClassNotFoundException e)
        {
            logger.error("Could not find the database driver: " + e.getMessage());
            result = "Connection verification failed for PostgreSQL. Could not find the database driver: " + e.getMessage();
        }
        catch (Throwable t)
        {
            logger.error("Other error: " + t.getMessage());
            result = "Connection verification failed for PostgreSQL: " + t.getMessage();
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException e)
                {
                    logger.warn(e);
                }
            }
        }
        return result;
    }

    /**
     * Uses PostgreSqlTester.simpleTest on the device address as a yes/no probe. On success the
     * response carries the default parameter list, with Host set to that address and status
     * FOUND_BUT_REQUIRES_CONFIGURATION; otherwise the status is NOT_FOUND. Either way a
     * one-element list is returned.
     */
    @Override
    public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(final IPDeviceDTO host)
    {
        final CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();

        if (new PostgreSqlTester().simpleTest(host.getNmsDevice().getAddress()))
        {
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
            result.setSpecificParameters(getMoSpecificData());
            for (Object o : result.getSpecificParameters())
            {
                ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
                // Matches by display name rather than by code, and stops at the first match, so
                // only one entry changes.
                if (mosp.getName().equals("Host"))
                {
                    mosp.setValue(host.getNmsDevice().getAddress());
                    break;
                }
            }
            // The suggested object name is the same fixed text as MODULE_NAME.
            result.setSuggestedObjectName("PostgreSql");
        }
        else
        {
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
        }

        return Arrays.asList(result);
    }
}
