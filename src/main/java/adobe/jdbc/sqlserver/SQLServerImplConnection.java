/*
 * Implements the SQL Server side of a JDBC connection. applyProperties normalises and cross-checks
 * the connection properties. open() reads them into fields, opens a TDS channel, logs in and
 * probes the server, and the other methods run transactions, savepoints, isolation changes,
 * impersonation, metadata probes and bulk-load setup over that channel. Almost every round trip
 * builds a QueryRunner on tdsSession, dataReader and dataWriter, sets a query or writes a
 * transaction manager request, sends it with onStatement, reads the reply with processResponse and
 * calls releaseReader before the next request. Flags set in applyProperties become warnings in
 * open(), and the engine edition, server version and TDS version read during open() steer later
 * behaviour.
 */
package adobe.jdbc.sqlserver;

import adobe.jdbc.extensions.DDBulkLoad;
import adobe.jdbc.sqlserver.encryption.ColumnKeyStoreProvider;
import adobe.jdbc.sqlserver.encryption.KeyStoreProviderFactory;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import adobe.jdbc.sqlserver.tds.TdsConstants;
import adobe.jdbc.sqlserver.tds.TransactionManagerRequest;
import adobe.jdbc.sqlserver.tds.QueryRunner;
import adobe.jdbc.sqlserver.tds.LoginPacket;
import adobe.sqlserver.jdbc.base.BaseConnection;
import adobe.sqlserver.jdbc.base.BaseConnectionProperties;
import adobe.sqlserver.jdbc.base.BaseDriverPropertyInfos;
import adobe.sqlserver.jdbc.base.BaseExceptions;
import adobe.sqlserver.jdbc.base.BulkLoadImpl;
import adobe.sqlserver.jdbc.base.BaseData;
import adobe.sqlserver.jdbc.base.TypeInfo;
import adobe.sqlserver.jdbc.base.EscapeTranslator;
import adobe.sqlserver.jdbc.base.AbstractConnection;
import adobe.sqlserver.jdbc.base.BulkLoadHandle;
import adobe.sqlserver.jdbc.base.DatabaseMetaDataBase;
import adobe.sqlserver.jdbc.base.StatementBase;
import adobe.sqlserver.util.DriverException;

import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

public class SQLServerImplConnection extends AbstractConnection
{
    private static String footprint = "$Revision$";
    /**
     * The channel every request uses. open() creates it and may swap it for the channel the login
     * finished on, so other methods read this field each time instead of keeping an earlier value.
     */
    TdsChannel tdsSession;
    /**
     * True when selectMethod is cursor; resetSelectOptions clears it again on Azure Data
     * Warehouse.
     */
    boolean useCursorSelect;
    /**
     * Set in open() from transactionMode: true when the property is absent or equals implicit. It
     * decides whether transactions rely on SET IMPLICIT_TRANSACTIONS or on explicit begin
     * requests.
     */
    boolean implicitTransactions;
    /**
     * One of the DESCRIBE_ constants, parsed from describeInputParameters; only none, if-string,
     * if-datetime and all are recognised for input, and unknown text leaves DESCRIBE_NONE.
     */
    int inputDescribeMode;
    /**
     * Parsed from describeOutputParameters, which also accepts describeIfXML and describeIfBinary;
     * unknown text leaves DESCRIBE_NONE.
     */
    int outputDescribeMode;
    public static final int DESCRIBE_NONE = 0;
    public static final int DESCRIBE_IF_STRING = 1;
    public static final int DESCRIBE_IF_DATETIME = 2;
    public static final int DESCRIBE_IF_XML = 3;
    public static final int DESCRIBE_IF_BINARY = 4;
    public static final int DESCRIBE_ALL = 5;
    public static final String ACTIVE_DIRECTORY_PASSWORD = "ActiveDirectoryPassword";
    public static final String ACTIVE_DIRECTORY_SERVICE_PRINCIPAL = "ActiveDirectoryServicePrincipal";
    /**
     * One of the COLUMN_ENCRYPTION_ constants. open() changes it only for ENABLED or
     * RESULTSETONLY, so DISABLED or any other text keeps this initial value.
     */
    public int columnEncryptionLevel = COLUMN_ENCRYPTION_DISABLED;
    public static final int COLUMN_ENCRYPTION_DISABLED = 0;
    public static final int COLUMN_ENCRYPTION_ENABLED = 1;
    public static final int COLUMN_ENCRYPTION_RESULTSET_ONLY = 2;
    public static final String COLUMN_ENCRYPTION_PROPERTY = "columnEncryption";
    public static final String AE_KEY_CACHE_TTL_PROPERTY = "aeKeyCacheTTL";
    public static final long DEFAULT_AE_KEY_CACHE_TTL = 7200;
    /**
     * Time to live, in seconds per the aeKeyCacheTTL property description, for keys in the
     * connection's symmetric key cache. It keeps 7200 when the property is absent or does not
     * parse.
     */
    private long aeKeyCacheTTL = DEFAULT_AE_KEY_CACHE_TTL;
    public static final long MIN_AE_KEY_CACHE_TTL = 0;
    /**
     * Created by the first getSymmetricKeyCache call or supplied through setSymmetricKeyCache;
     * close() cancels its pending tasks only if one exists.
     */
    private SQLServerSymmetricKeyCache symmetricKeyCache;
    public static final String AE_KEYSTORE_SECRET_PROPERTY = "AEKEYSTORESECRET";
    public static final String AE_KEYSTORE_LOCATION_PROPERTY = "AEKEYSTORELOCATION";
    public static final String AE_KEYSTORE_PRINCIPAL_ID_PROPERTY = "AEKEYSTOREPRINCIPALID";
    public static final String AE_KEYSTORE_CLIENT_SECRET_PROPERTY = "AEKEYSTORECLIENTSECRET";
    /**
     * Key store providers by key store name, created lazily in getKeyInfo so that each name is
     * built at most once while its provider is non-null.
     */
    private Map<String, ColumnKeyStoreProvider> keyInfoCache;
    /**
     * The last ROWCOUNT that setMaxRowsLimit sent. It starts at 0, so a first request for 0 sends
     * nothing.
     */
    private int maxRows_;
    int currentTextSize;
    public static int defaultMaxRows = Integer.MAX_VALUE;
    int maxPrecision;
    /**
     * The writer and the reader of the current tdsSession. open() closes both and replaces them
     * when the login moves to another channel.
     */
    public SQLServerByteOrderedDataWriter dataWriter;
    public SQLServerByteOrderedDataReader dataReader;
    public boolean useServerSideUpdatableCursors;
    public boolean computeColumnNames;
    /**
     * SERVER_CURSOR_SUPPORTED only when lockingMode is optimistic in any case, otherwise
     * SERVER_CURSOR_NONE.
     */
    public int lockingMode;
    public static final int SERVER_CURSOR_NONE = 0;
    public static final int SERVER_CURSOR_SUPPORTED = 1;
    boolean alwaysReportTriggerResults;
    /**
     * NVARCHAR or TYPE_VARCHAR, decided in applyProperties from stringInputParameterType, from the
     * older sendStringParametersAsUnicode and from codePageOverride.
     */
    int stringInputType;
    public int stringOutputType;
    boolean codePageOverridden;
    /**
     * True when both describeParameters and describeInputParameters were given, so the older one
     * was ignored; open() reports it as a warning.
     */
    boolean describeParamsChanged;
    /**
     * These six flags record which failover and retry properties applyProperties overrode for
     * multiSubnetFailover. They are cleared on every applyProperties call and read by open() to
     * queue one warning each.
     */
    private boolean failoverPreconnectChanged;
    private boolean alternateServersChanged;
    private boolean loadBalancingChanged;
    private boolean retryCountChanged;
    private boolean retryDelayChanged;
    private boolean failoverModeChanged;
    public static final int NVARCHAR = 0;
    public static final int TYPE_VARCHAR = 1;
    public static final int TYPE_CHAR = 2;
    /**
     * Starts true, and open() clears it only for useSPForParamMetadata=false;
     * supportsSessionRecovery then also answers false.
     */
    private boolean useSpForParamMetadata;
    /**
     * The number of EXECUTE AS levels that setCurrentUser has opened and that have not been
     * reverted yet.
     */
    private int revertDepth;
    /**
     * currentDatabase is the database after the last impersonation script, originalDatabase is the
     * catalog seen on the first setCurrentUser call, and userDatabaseStack holds the database of
     * each level with originalDatabase at the bottom, so each REVERT can return to the right
     * database.
     */
    private String currentDatabase;
    private String originalDatabase;
    private LinkedList userDatabaseStack;
    /**
     * Used by open() when packetSize is absent, -1, above 63 or unparsable.
     */
    private static int defaultPacketSize = 32767;
    /**
     * The java.sql.Types code used to describe XML columns: LONGVARCHAR (-1), LONGVARBINARY (-4)
     * or SQLXML (2009), chosen in open().
     */
    public short xmlDescribeType;
    /**
     * -1 from the constructor; open() sets it to 72 only when protocolVersion is exactly the text
     * 7.2.
     */
    public int protocolVersion;
    public int defaultScale;
    public boolean fullyProcessReply;
    public boolean truncateFractionalSeconds;
    public boolean fetchTimeAsTime;
    public boolean fetchDatetimeOffsetAsTimestamp;
    public int bulkLoadOptions;
    public boolean suppressConnectionWarnings;
    /**
     * False while open() runs and set true only after every step succeeds, so an exception during
     * open leaves it false.
     */
    public boolean connectionReady;
    public boolean sendTimestampEscapeAsString;
    /**
     * recognised values of the dateTimeInputParameterType connection property
     */
    public int dateTimeInputType;
    /**
     * Uses the same DATETIME_ values as dateTimeInputType, parsed from
     * dateTimeOutputParameterType; auto or unknown text gives DATETIME_DEFAULT.
     */
    public int dateTimeOutputType;
    static public final int DATETIME_DEFAULT = 0;
    static public final int DATETIME_DATETIME = 1;
    static public final int DATETIME_OFFSET = 2;
    /**
     * When true, a port number may be given together with a named instance in serverName.
     */
    public boolean allowPortWithNamedInstance;
    /*
     * Keep engine edition of server to block unsupported use cases.
     */
    private int engineEdition;
    private boolean azureDataWarehouse;
    private boolean parallelDataWarehouse;
    private boolean pdwVersionCheck;
    private String serverVersion;

    /**
     * Stays -1 until open() reads SERVERPROPERTY('EngineEdition'), which happens only for major
     * version 10 or later.
     */
    public int getEngineEdition()
    {
	return engineEdition;
    }
    public boolean isAzureDataWarehouse()
    {
	return azureDataWarehouse;
    }
    public boolean isParallelDataWarehouse()
    {
	return parallelDataWarehouse;
    }
    public boolean isPdwVersionCheck()
    {
	return pdwVersionCheck;
    }
    /*
     * Return the server version.
     */
    public String getServerVersion()
    {
	return serverVersion;
    }
    public boolean useSpForParamMetadata()
    {
	return useSpForParamMetadata;
    }

    /*
     * Application Intent
     */
    public boolean readOnlyIntent;
    /*
     * Multi Subnet Failover
     */
    public boolean multiSubnetFailover;

    /**
     * Taken from servicePrincipalName. fullServicePrincipalName is reset on each open() and is
     * true only when servicePrincipalNameBehavior is full as well.
     */
    public String servicePrincipalName;
    public boolean fullServicePrincipalName;
    public StringBuilder scratchBuilder;
    public boolean pendingFlag;
    // SET FMTONLY ON is in force: set by QueryRunner from the texts it sends
    private boolean fmtOnly;

    /**
     * Sets the defaults that open() relies on: maxPrecision -1 so readMaxPrecision queries once,
     * protocolVersion and engineEdition -1 as "not yet read", and the single quote as literal
     * quote character. currentTextSize starts at Integer.MAX_VALUE through defaultMaxRows.
     */
    public SQLServerImplConnection()
    {
        maxPrecision = -1;
        useSpForParamMetadata = true;
        revertDepth = 0;
        userDatabaseStack = null;
        protocolVersion = -1;
	allowPortWithNamedInstance = false;
        engineEdition = -1;
	azureDataWarehouse = false;
	parallelDataWarehouse = false;
	pdwVersionCheck = false;
        scratchBuilder = new StringBuilder(50);
        pendingFlag = false;
        literalQuoteChar = '\'';
        supportsQuotedLiterals = true;
        currentTextSize = defaultMaxRows;
        dialectCode = 4;
    }

    /**
     * Registers each connection property with its description, its default text and, where given,
     * its allowed choices; serverName is the only entry registered with the last flag true. These
     * defaults are the strings that applyProperties and open() later parse, e.g. packetSize -1,
     * which open() turns into 32767 bytes, and bulkLoadOptions 2.
     */
    @Override
    protected void initPropertyInfos(final BaseDriverPropertyInfos bconnectionprops)
    {
        bconnectionprops.add("user", "Login ID", "", null, false);
        bconnectionprops.add("password", "Login Password", "", null, false);
        bconnectionprops.add("databaseName", "Database name", "", null, false);
        bconnectionprops.add("serverName", "Server name", "", null, true);
        bconnectionprops.add("portNumber", "Port number", "1433", null, false);
        // open() reads selectMethod with no null check and relies on this direct default.
        bconnectionprops.add("selectMethod", "Select Method", "direct", new String[]
        {
                "cursor", "direct"
        }, false);
        final String[] booleanChoices =
        {
                "false", "true"
        };
        final String[] stringTypeChoices =
        {
                "nvarchar", "varchar"
        };
        bconnectionprops.add("stringInputParameterType", "Send String parameters type", "nvarchar", stringTypeChoices, false);
        bconnectionprops.add("stringOutputParameterType", "Receive string parameter type", "nvarchar", stringTypeChoices, false);
        final String[] dateTimeTypeChoices =
        {
                "auto", "datetime", "datetimeoffset"
        };
        bconnectionprops.add("dateTimeInputParameterType", "Send Date/Time/Timestamp parameters type", "auto", dateTimeTypeChoices,
                           false);
        bconnectionprops.add("dateTimeOutputParameterType", "Receive Date/Time/Timestamp parameter type", "auto", dateTimeTypeChoices,
                           false);
        bconnectionprops.add("useServerSideUpdatableCursors", "Use SQLServer native cursors for result set updatabality",
                           "false", booleanChoices, false);
        bconnectionprops.add("programName", "Name of the application program", "", null, false);
        bconnectionprops.add("hostProcess", "Workstation process ID number", "0", null, false);
        bconnectionprops.add("netAddress", "Workstation's network interface card address", "000000000000", null, false);
        bconnectionprops.add("WSID", "Workstation's ID", "", null, false);
        bconnectionprops.add("codePageOverride", "Code page override", "", null, false);
        bconnectionprops.add("alwaysReportTriggerResults", "Always Report Trigger Results", "false", booleanChoices, false);
        // The two Active Directory choices equal the class constants that applyProperties compares
        // in any case to force SSL.
        bconnectionprops.add("authenticationMethod", "Authentication method used to connect", "auto", new String[]
        {
                "auto", "Kerberos", "NTLM", "NTLMJava", "NTLM2Java", "UserIdPassword", "type4", "type2",
                "ActiveDirectoryPassword", "ActiveDirectoryServicePrincipal", "none"
        }, false);
        // open() reads this value as a count of 512-byte units: -1 means the 32767-byte default,
        // and 0 is passed on as 0.
        bconnectionprops.add("packetSize", "Packet size", "-1", null, false);
        bconnectionprops.add("enableCancelTimeout", "Enable Cancel Timeout", "false", null, false);
        bconnectionprops.add("snapshotSerializable",
                           "Determines the meaning of the TRANSACTION_SERIALIZABLE transaction isolation level",
                           "false", null, false);
        bconnectionprops.add("transactionMode", "Transaction mode when autocommit is off", "implicit", new String[]
        {
                "implicit", "explicit"
        }, false);
        // Offers fewer choices than the output property because open() maps the input side only to
        // none, if-string, if-datetime or all.
        bconnectionprops.add("describeInputParameters", "Determines how input parameters are sent to the server",
                           "noDescribe", new String[]
            {
                    "noDescribe", "describeIfString", "describeIfDateTime", "describeAll"
            }, false);
        bconnectionprops.add("describeOutputParameters", "Determines how output parameters are received from the server",
                           "noDescribe", new String[]
            {
                    "noDescribe", "describeIfString", "describeIfDateTime", "describeIfXML", "describeIfBinary",
                    "describeAll"
            }, false);
        bconnectionprops.add("encryptionMethod",
                           "Specifies the driver encryption method. The encryption method determines whether the driver encrypts and decrypts the data sent between the driver and the database server.",
                           "NoEncryption", new String[]
            {
                    "NoEncryption", "SSL", "RequestSSL", "LoginSSL"
            }, false);
        bconnectionprops.add("trustStore", "An override of javax.net.ssl.trustStore", "", null, false);
        bconnectionprops.add("trustStorePassword", "An override of javax.net.ssl.trustStorePassword", "", null, false);
        bconnectionprops.add("validateServerCertificate",
                           "Specifies whether the driver will validate the server certificate returned by the database server.",
                           "true", null, false);
        bconnectionprops.add("hostNameInCertificate",
                           "Specifies the name the driver will use to compare with the Common Name in the certificate returned by the database server during the SSL session establishment.",
                           "", null, false);
        // The empty choice leaves the decision to open(), which then picks LONGVARCHAR for the
        // legacy XML type and SQLXML otherwise.
        bconnectionprops.add("XMLDescribeType", "Specify whether the driver describes XML columns as LONGVARCHAR or LONGVARBINARY", "", new String[]
        {
                "LONGVARCHAR", "LONGVARBINARY", ""
        }, false);
        bconnectionprops.add("longDataCacheSize",
                           "Specifies the maximum amount of memory, in kilobytes, the driver will use to buffer long data",
                           "2048", null, false);
        bconnectionprops.add("defaultScale", "Specifies the default scale for decimal or numeric output parameters", "4",
                           null, false);
        bconnectionprops.add("fetchTWFSasTime",
                           "Allows column values with the TIME with fractional seconds (TWFS) data type (SQL Server 2008 or higher) to be returned as a JDBC TIME data type.",
                           "false", booleanChoices, false);
        bconnectionprops.add("fetchTSWTZasTimestamp",
                           "Allows column values with the DATETIMEOFFSET data type (SQL Server 2008 or higher) to be returned as a JDBC TIMESTAMP data type.",
                           "false", booleanChoices, false);
        bconnectionprops.add("truncateFractionalSeconds",
                           "Determines whether the driver will truncate literal and parameterized timestamp values to have only 3 fractional seconds.",
                           "true", booleanChoices, false);
        bconnectionprops.add("bulkLoadOptions", "Toggles various options for the bulk load process.", "2", null, false);
        bconnectionprops.add("suppressConnectionWarnings", "Suppress the informational warnings at connect time.",
                           "false", booleanChoices, false);
        bconnectionprops.add("domain", "Domain to be used for the 'ntlmjava' authentication method.", "", null, false);
        bconnectionprops.add("applicationIntent", "Applications read intent", "READWRITE", new String[]
        {
                "READONLY", "READWRITE"
        }, false);
        bconnectionprops.add("multiSubnetFailover",
                           "Enable connections to an AlwaysOn Availability Group or an AlwaysOn Failover Cluster Instance.",
                           "false", booleanChoices, false);
        bconnectionprops.add("columnEncryption",
                           "Specifies the support for the Always Encrypted feature. The column encryption setting determines whether the driver encrypts and decrypts the data associated with the encrypted columns.",
                           "DISABLED", new String[]
            {
                    "DISABLED", "ENABLED", "RESULTSETONLY"
            }, false);
        // The default text comes from DEFAULT_AE_KEY_CACHE_TTL, so the advertised default and the
        // field's initial value agree.
        bconnectionprops.add("aeKeyCacheTTL",
                           "Specifies the time to live (in seconds) for encryption keys stored in the connection level Always Encrypted Key Cache.",
                           String.valueOf(DEFAULT_AE_KEY_CACHE_TTL), null, false);
        bconnectionprops.add("AEKEYSTORELOCATION",
                           "The absolute path to the Java keystore file that is to be used to hold the Master Encryption Keys with Always Encrypted feature.",
                           "", null, false);
        bconnectionprops.add("AEKEYSTORESECRET",
                           "The password for the provided Java keystore and the keys in the keystore that is to be used to hold the Master Encryption Keys with Always Encrypted feature.",
                           "", null, false);
        bconnectionprops.add("AEKEYSTOREPRINCIPALID",
                           "Specifies the principalId to use to authenticate against the Azure Key Vault", "", null,
                           false);
        bconnectionprops.add("activeDirectoryPrincipalID",
                           "Specifies the principal id for the ActiveDirectoryServicePrincipal authentication method", "", null,
                           false);
        bconnectionprops.add("activeDirectoryPrincipalSecret",
                           "Specifies the principal secret for the ActiveDirectoryServicePrincipal authentication method", "", null,
                           false);
        bconnectionprops.add("AEKEYSTORECLIENTSECRET",
                           "Specifies the clientSecret to use to authenticate against the Azure Key Vault", "", null,
                           false);
        bconnectionprops.add("enableReplicationUser",
                           "Enables replication user so that the user can insert into IDENTITY columns", "false", booleanChoices,
                           false);
    }//end of initPropertyInfos

    /**
     * Rewrites the property set before connecting. It maps older property names onto newer ones,
     * throws for conflicting server, port and failover settings, forces SSL for Active Directory
     * and token logins, and forces the settings that multiSubnetFailover needs. Changes are
     * written back with put and recorded in flags that open() later reports as warnings.
     */
    @Override
    public void applyProperties(final BaseConnectionProperties bconnectionprops,
    		final BaseConnection baseconnection, final BaseExceptions baseExceptions) throws SQLException
    {
        // Cleared first, so a flag left by an earlier call is not reported again.
        codePageOverridden = false;
        final String stringInputParameterType = bconnectionprops.get("stringInputParameterType");
        // Without the newer property, the older sendStringParametersAsUnicode decides: only FALSE
        // in any case picks varchar, and absence means nvarchar.
        if(stringInputParameterType == null)
        {
            final String sendStringParametersAsUnicode = bconnectionprops.get("sendStringParametersAsUnicode");
            if(sendStringParametersAsUnicode != null && sendStringParametersAsUnicode.equalsIgnoreCase("FALSE"))
                stringInputType = TYPE_VARCHAR;
            else
                stringInputType = NVARCHAR;
        }
        else
            if(stringInputParameterType.equalsIgnoreCase("nvarchar"))
            {
                final String codePageOverride = bconnectionprops.get("codePageOverride");
                if(codePageOverride != null && codePageOverride.length() != 0)
                {
                    stringInputType = TYPE_VARCHAR;
                    // open() warns with 7016 that stringInputParameterType was overridden
                    codePageOverridden = true;
                }
                else
                    stringInputType = NVARCHAR;
            }
            else
                stringInputType = TYPE_VARCHAR;
        // describeParameters is copied only when describeInputParameters is absent, and only for
        // noDescribe in any case or exactly describeIfString; other values are dropped. When both
        // are given the newer property wins and the flag makes open() warn.
        final String describeParameters = bconnectionprops.get("describeParameters");
        if(bconnectionprops.get("describeInputParameters") == null)
        {
            if(describeParameters != null)
            {
                if(describeParameters.equalsIgnoreCase("noDescribe"))
                    bconnectionprops.put("describeInputParameters", "noDescribe");
                else if(describeParameters.equals("describeIfString"))
                    bconnectionprops.put("describeInputParameters", "describeIfString");
            }
        }
        else if(describeParameters != null)
            describeParamsChanged = true;
        final String allowPortWithNamedInstance_String = bconnectionprops.get("allowPortWithNamedInstance");
        if (null != allowPortWithNamedInstance_String)
        {
            // Boolean.valueOf treats every text other than true in any case as false.
            allowPortWithNamedInstance = Boolean.valueOf(allowPortWithNamedInstance_String);
        }
        final String serverName = bconnectionprops.get("serverName");
        // A backslash in serverName marks a named instance. With a non-empty portNumber as well,
        // this throws 7028 with SQLState 08001 unless allowPortWithNamedInstance is true.
        if (!allowPortWithNamedInstance && serverName != null && serverName.length() > 0 && serverName.indexOf('\\') != -1)
        {
            String portNumber = bconnectionprops.get("portNumber");
            if ((portNumber != null) && (portNumber.length() > 0))
            {
                // it is not allowed to specify both a named instance and also to fix the port
                throw baseExceptions.createException(7028, "08001");
            }
        }
        final String authMethod = bconnectionprops.get("authenticationMethod");
        final String accessToken = bconnectionprops.get("accessToken");
        // A non-empty accessToken counts as in use; an empty one does not.
        final boolean bAccessTokenInUse = (accessToken != null && accessToken.length() > 0);
        
        if ((SQLServerImplConnection.ACTIVE_DIRECTORY_SERVICE_PRINCIPAL.equalsIgnoreCase(authMethod)) ||
                (SQLServerImplConnection.ACTIVE_DIRECTORY_PASSWORD.equalsIgnoreCase(authMethod)) || bAccessTokenInUse)
        {
            // Active Directory and access token logins use SSL when no encryption was requested
            String encryptionMethodStr = bconnectionprops.get("encryptionMethod");			
            // Only an absent or NoEncryption setting is raised to SSL; RequestSSL and LoginSSL are
            // kept as given.
            if ((encryptionMethodStr == null) || "NoEncryption".equalsIgnoreCase(encryptionMethodStr))
            {
                bconnectionprops.put("encryptionMethod", "SSL");
            }
        }

        if (bAccessTokenInUse)
        {
            // With a token, the authentication method is set back to auto whatever was asked for.
            bconnectionprops.put("authenticationMethod", "auto");
        }
        // catalogOptions gets the text 0 only when it was not set.
        if(bconnectionprops.get("catalogOptions") == null)
            bconnectionprops.put("catalogOptions", "0");

        failoverPreconnectChanged = false;
        failoverModeChanged = false;
        alternateServersChanged = false;
        loadBalancingChanged = false;
        retryCountChanged = false;
        retryDelayChanged = false;

        // Only true in any case enables these overrides. A named instance must then also have a
        // port, and preconnect, the select failover mode, alternate servers and load balancing are
        // replaced, with a flag set for each change.
        if("true".equalsIgnoreCase(bconnectionprops.get("multiSubnetFailover")))
        {
            //check if port number entered in case of MSF connection string
            if(serverName.indexOf('\\') != -1)
            {
                String portNumber = bconnectionprops.get("portNumber");
                if((portNumber == null) || (portNumber.length() == 0))
                {
                    // port number must be specified with MSF for named instances
                    throw baseExceptions.createException(7039, "08001");
                }
            }

            if("true".equalsIgnoreCase(bconnectionprops.get("failoverPreconnect")))
            {
                bconnectionprops.put("failoverPreconnect", "false");
                failoverPreconnectChanged = true;
            }

            if("select".equalsIgnoreCase(bconnectionprops.get("failoverMode")))
            {
                bconnectionprops.put("failoverMode", "extended");
                failoverModeChanged = true;
            }

            String alternateServers = bconnectionprops.get("alternateServers");
            if((alternateServers != null) && (alternateServers.length() > 0))
            {
                bconnectionprops.put("alternateServers", "");
                alternateServersChanged = true;
            }

            if("true".equalsIgnoreCase(bconnectionprops.get("loadBalancing")))
            {
                bconnectionprops.put("loadBalancing", "false");
                loadBalancingChanged = true;
            }

            String connectionRetryCount = bconnectionprops.get("connectionRetryCount");
            // The count is always forced to 2. It is flagged only when a value was given that did
            // not parse to 2, so abc (which leaves i at 0) is flagged while an absent count is
            // not.
            int i = 0;
            try
            {
                i = connectionRetryCount != null ? Integer.parseInt(connectionRetryCount) : 0;
            }
            catch(NumberFormatException e)
            {
                // applying default value which is currently 0
            }
            if(connectionRetryCount != null && i != 2)
            {
                retryCountChanged = true;
            }
            bconnectionprops.put("connectionRetryCount", "2");

            String connectionRetryDelay = bconnectionprops.get("connectionRetryDelay");
            // The delay is always forced to 0 and flagged only when it parsed to a non-zero value;
            // absent or unparsable text counts as 0 and is not flagged.
            int j = 0;
            try
            {
                j = connectionRetryDelay != null ? Integer.parseInt(connectionRetryDelay) : 0;
            }
            catch(NumberFormatException e)
            {
                // applying default value which is currently 0
            }
            if(j != 0)
                retryDelayChanged = true;
            bconnectionprops.put("connectionRetryDelay", "0");

            // loginTimeout defaults to 15 seconds when it is missing or not positive
            String loginTimeout = bconnectionprops.get("loginTimeout");
            // Unparsable text also leaves k at 0 and so is replaced by 15.
            int k = 0;
            try
            {
                k = loginTimeout != null ? Integer.parseInt(loginTimeout) : 0;
            }
            catch(NumberFormatException e)
            {
                // applying default value which is currently 15
            }
            if(k <= 0) {
                bconnectionprops.put("loginTimeout", "15");
            }
        }
    }//end of applyProperties

    @Override
    public DatabaseMetaDataBase createDatabaseMetaData() throws SQLException
    {
        return new SQLServerImplDatabaseMetaData();
    }
    
    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException
    {
        // Reads the server major version through the JDBC metadata on each call. Version 7 is
        // refused with 6179, the same number open() uses as a warning when it turns bulk load off.
        if (connection.getMetaData().getDatabaseMajorVersion() == 7)
        {
        	throw exceptions.createException(6179, "HY000");
        }
        return new BulkLoadImpl(connection);
    }
    
    /*
     * get a JDBC to sqlserver sql string rewriter
     */
    @Override
    public EscapeTranslator createEscapeTranslator() throws SQLException
    {
        return new SQLServerEscapeTranslator(connection);	
    }


    public TransactionManagerRequest createRequestBuilder()
    {
        // Needs the channel, reader and writer that open() sets up, so it only works on an opened
        // connection.
        return new TransactionManagerRequest(tdsSession, dataReader, dataWriter);
    }
    
    /**
     * Runs one SQL text and reads no rows; server messages go to the connection warnings. Mode 3
     * is used here and by every other call in this class that reads no rows. releaseReader must
     * follow so that the next request can use the shared channel.
     */
    private void executeBatch(String sql_text) throws SQLException
    {
        QueryRunner statement = new QueryRunner(tdsSession, dataReader, dataWriter);
        statement.setQuery(sql_text);
        statement.onStatement(null);
        statement.processResponse(3, warnings);
        statement.releaseReader();
    }

    // Escapes a name for use inside a bracketed identifier.
    private static String quoteIdentifier(String name)
    {
        // Doubling each closing bracket keeps the name inside [ ]: a]b becomes a]]b, and null
        // stays null.
        return name == null ? null : name.replace("]", "]]");
    }

    // Escapes a value for use inside a single-quoted literal.
    private static String quoteLiteral(String value)
    {
        // Doubling each single quote keeps the value inside ' ': O'Brien becomes O''Brien, and
        // null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Turns the prepared properties into fields, opens the TDS channel, logs in and then probes
     * the server. The probes need the logged-in channel. The engine edition must be read before
     * the reauthentication check and the Azure Data Warehouse setup, and before later setCatalog
     * calls that test it. Warnings recorded by applyProperties are queued first.
     */
    @Override
    public void open() throws SQLException
    {
        // nvarchar is used unless the value is varchar in any case; absent or unknown text falls
        // back to nvarchar.
        String prop = connectProps.get("stringOutputParameterType");
        if (prop == null)
        {
            stringOutputType = NVARCHAR;
        } else if (prop.equalsIgnoreCase("nvarchar"))
        {
            stringOutputType = NVARCHAR;
        } else if (prop.equalsIgnoreCase("varchar"))
        {
            stringOutputType = TYPE_VARCHAR;
        } else
        {
            stringOutputType = NVARCHAR;
        }

	/*
	 * Report trigger messages that would otherwise be suppressed
	 */
        prop = connectProps.get("alwaysReportTriggerResults");
        if (prop != null && prop.equalsIgnoreCase("true"))
        {
            alwaysReportTriggerResults = true;
        } else
        {
            alwaysReportTriggerResults = false;
        }

	/*
	 * Put warning about codepage overridden which is a result of setting
	 * stringinputparametertype to nvarchar, and codepageoverride at the same
	 * time
	 */
        String[] args = null;

        // Each override recorded by applyProperties queues one 7016 warning whose argument names
        // the property.
        if (codePageOverridden)
        {
            args = new String[]
            {
                    "stringInputParameterType"
            };
            warnings.addWarning(7016, args);
        }

	/*
	 * Put warning about changing setting of describeParameters to
	 * describeInputParameters
	 */
        if (describeParamsChanged)
        {
            args = new String[]
            {
                    "describeParameters"
            };
            warnings.addWarning(7016, args);
        }

	/*
	 * put warnings about properties overridden/changed when multiSubnetFailover
	 * is true
	 */
        if (failoverPreconnectChanged)
        {
            args = new String[]
            {
                    "failoverPreconnect"
            };
            warnings.addWarning(7016, args);
        }
        if (alternateServersChanged)
        {
            args = new String[]
            {
                    "alternateServers"
            };
            warnings.addWarning(7016, args);
        }
        if (loadBalancingChanged)
        {
            args = new String[]
            {
                    "loadBalancing"
            };
            warnings.addWarning(7016, args);
        }
        if (retryCountChanged)
        {
            args = new String[]
            {
                    "connectionRetryCount"
            };
            warnings.addWarning(7016, args);
        }
        if (retryDelayChanged)
        {
            args = new String[]
            {
                    "connectionRetryDelay"
            };
            warnings.addWarning(7016, args);
        }
        // A changed failoverMode is reported with its own warning, 7038, which takes no argument.
        if (failoverModeChanged)
        {
            warnings.addWarning(7038);
        }

	/*
	 * read connection properties
	 */
        String replyBufferSize_Str = connectProps.get("replyBufferSize");

        // Stays 0 when the property is absent or does not parse.
        int replyBufferSize = 0;

        if (replyBufferSize_Str != null)
        {
            try
            {
                replyBufferSize = Integer.parseInt(replyBufferSize_Str);
            } catch (Exception e)
            {
            }
        }

        String packetSize_Str = connectProps.get("packetSize");
        // Values 1 to 63 count 512-byte units, e.g. 8 gives 4096 bytes. -1, anything above 63 or
        // an absent value gives 32767, 0 stays 0, and unparsable text keeps 32767 because the
        // assignment never happens.
        int packetSize = defaultPacketSize;

        if (packetSize_Str != null)
        {
            try
            {
                packetSize = Integer.parseInt(packetSize_Str);

                if ((packetSize == -1) || (packetSize > 63))
                {
                    packetSize = defaultPacketSize;
                } else
                {
                    if (packetSize == 0)
                    {
                        packetSize = 0;
                    } else
                    {
                        packetSize = packetSize * 512;
                    }
                }
            } catch (Exception e)
            {
            }
        }

        int longDataCacheSize = connection.getLongDataCacheSize();
        // selectMethod has a registered default, so it is read without a null check.
        useCursorSelect = connectProps.get("selectMethod").equalsIgnoreCase("cursor");
        final String transactionMode = connectProps.get("transactionMode");
        // An absent transactionMode means implicit; any text other than implicit selects explicit
        // begins.
        implicitTransactions = true;
        if(transactionMode != null)
            implicitTransactions = transactionMode.equalsIgnoreCase("implicit");
        final String describeInputParameters = connectProps.get("describeInputParameters");
        inputDescribeMode = DESCRIBE_NONE;
        if(describeInputParameters != null)
            if(describeInputParameters.equalsIgnoreCase("describeIfString"))
                inputDescribeMode = DESCRIBE_IF_STRING;
            else if(describeInputParameters.equalsIgnoreCase("describeIfDateTime"))
                inputDescribeMode = DESCRIBE_IF_DATETIME;
            else if(describeInputParameters.equalsIgnoreCase("describeAll"))
                inputDescribeMode = DESCRIBE_ALL;
        final String describeOutputParameters = connectProps.get("describeOutputParameters");
        outputDescribeMode = DESCRIBE_NONE;
        if(describeOutputParameters != null)
            if(describeOutputParameters.equalsIgnoreCase("describeIfString"))
                outputDescribeMode = DESCRIBE_IF_STRING;
            else if(describeOutputParameters.equalsIgnoreCase("describeIfDateTime"))
                outputDescribeMode = DESCRIBE_IF_DATETIME;
            else if(describeOutputParameters.equalsIgnoreCase("describeIfXML"))
                outputDescribeMode = DESCRIBE_IF_XML;
            else if(describeOutputParameters.equalsIgnoreCase("describeIfBinary"))
                outputDescribeMode = DESCRIBE_IF_BINARY;
            else if(describeOutputParameters.equalsIgnoreCase("describeAll"))
                outputDescribeMode = DESCRIBE_ALL;
        final String computeColumnNamesSetting = connectProps.get("computeColumnNames");
        // Column names are computed unless the property is false in any case.
        computeColumnNames = true;
        if(computeColumnNamesSetting != null && computeColumnNamesSetting.equalsIgnoreCase("false"))
            computeColumnNames = false;
        final String useServerSideUpdatableCursorsSetting = connectProps.get("useServerSideUpdatableCursors");
        if(useServerSideUpdatableCursorsSetting != null)
            useServerSideUpdatableCursors = useServerSideUpdatableCursorsSetting.equalsIgnoreCase("true");
        final String useSPForParamMetadataSetting = connectProps.get("useSPForParamMetadata");
        if(useSPForParamMetadataSetting != null && useSPForParamMetadataSetting.equalsIgnoreCase("false"))
            useSpForParamMetadata = false;
        final String xmlDescribeTypeSetting = connectProps.get("XMLDescribeType");
        String s;
        // An explicit LONGVARCHAR or LONGVARBINARY wins; otherwise the connection's legacy XML
        // flag picks between LONGVARCHAR and SQLXML. The local s only records the chosen name.
        if(xmlDescribeTypeSetting.equalsIgnoreCase("LONGVARCHAR"))
        {
            xmlDescribeType = -1;
        } else
        if(xmlDescribeTypeSetting.equalsIgnoreCase("LONGVARBINARY"))
        {
            xmlDescribeType = -4;
        } else
        if(connection.usesLegacyXmlType())
        {
            s = "LONGVARCHAR";
            xmlDescribeType = -1;
        } else
        {
            s = "SQLXML";
            xmlDescribeType = 2009;
        }
        final String protocolVersionSetting = connectProps.get("protocolVersion");
        if(protocolVersionSetting != null)
            if(protocolVersionSetting.equals("7.2"))
                protocolVersion = 72;
        final String defaultScaleSetting = connectProps.get("defaultScale");
        // Negative or unparsable values fall back to 4, e.g. -2 gives 4 while 6 stays 6.
        defaultScale = 4;
        if(defaultScaleSetting != null)
            try
            {
                defaultScale = Integer.parseInt(defaultScaleSetting);
                if(defaultScale < 0)
                    defaultScale = 4;
            }
            catch(Exception ex)
            {
                // Keep defaultScale to 4 if there is an exception.
            }
        // Only true in any case turns fullyProcessReply, fetchTimeAsTime and
        // fetchDatetimeOffsetAsTimestamp on; absent or other text leaves them off.
        final String fullyProcessReplySetting = connectProps.get("fullyProcessReply");
        if(fullyProcessReplySetting != null && fullyProcessReplySetting.equalsIgnoreCase("true"))
            fullyProcessReply = true;
        else
            fullyProcessReply = false;
        final String fetchTWFSasTime = connectProps.get("fetchTWFSasTime");
        if(fetchTWFSasTime != null && fetchTWFSasTime.equalsIgnoreCase("true"))
            fetchTimeAsTime = true;
        else
            fetchTimeAsTime = false;
        final String fetchTSWTZasTimestamp = connectProps.get("fetchTSWTZasTimestamp");
        if(fetchTSWTZasTimestamp != null && fetchTSWTZasTimestamp.equalsIgnoreCase("true"))
            fetchDatetimeOffsetAsTimestamp = true;
        else
            fetchDatetimeOffsetAsTimestamp = false;
        // Defaults to true, and only false in any case turns it off; sendTimestampEscapeAsString
        // below follows the same rule.
        final String truncateFractionalSecondsSetting = connectProps.get("truncateFractionalSeconds");
        if(truncateFractionalSecondsSetting != null && truncateFractionalSecondsSetting.equalsIgnoreCase("false"))
            truncateFractionalSeconds = false;
        else
            truncateFractionalSeconds = true;
        final String bulkLoadOptionsSetting = connectProps.get("bulkLoadOptions");
        // 0 when absent, negative or unparsable; the registered default 2 reaches this point as
        // text and parses to 2.
        bulkLoadOptions = 0;
        if(bulkLoadOptionsSetting != null)
            try
            {
                bulkLoadOptions = Integer.parseInt(bulkLoadOptionsSetting);
                if(bulkLoadOptions < 0)
                    bulkLoadOptions = 0;
            }
            catch(Exception e)
            {
                // Keep bulkLoadOptions to 0 if there is an exception.
            }
        final String suppressConnectionWarningsSetting = connectProps.get("suppressConnectionWarnings");
        if(suppressConnectionWarningsSetting != null && suppressConnectionWarningsSetting.equalsIgnoreCase("true"))
            suppressConnectionWarnings = true;
        else
            suppressConnectionWarnings = false;
        final String sendTimestampEscapeAsStringSetting = connectProps.get("sendTimestampEscapeAsString");
        if(sendTimestampEscapeAsStringSetting != null && sendTimestampEscapeAsStringSetting.equalsIgnoreCase("false"))
            sendTimestampEscapeAsString = false;
        else
            sendTimestampEscapeAsString = true;
        final String dateTimeInputParameterType = connectProps.get("dateTimeInputParameterType");
        // auto and unrecognised text both leave DATETIME_DEFAULT.
        dateTimeInputType = DATETIME_DEFAULT;
        if(dateTimeInputParameterType != null)
        {
            if(dateTimeInputParameterType.equalsIgnoreCase("datetime"))
                dateTimeInputType = DATETIME_DATETIME;
            else if(dateTimeInputParameterType.equalsIgnoreCase("datetimeoffset"))
                dateTimeInputType = DATETIME_OFFSET;
        }
        final String dateTimeOutputParameterType = connectProps.get("dateTimeOutputParameterType");
        dateTimeOutputType = DATETIME_DEFAULT;
        if(dateTimeOutputParameterType != null)
        {
            if(dateTimeOutputParameterType.equalsIgnoreCase("datetime"))
                dateTimeOutputType = DATETIME_DATETIME;
            else if(dateTimeOutputParameterType.equalsIgnoreCase("datetimeoffset"))
                dateTimeOutputType = DATETIME_OFFSET;
        }

        final String applicationIntent = connectProps.get("applicationIntent");
        // An absent value leaves readOnlyIntent as it was; READONLY in any case sets it, and any
        // other text clears it.
        if(applicationIntent != null)
            if(applicationIntent.equalsIgnoreCase("READONLY"))
                readOnlyIntent = true;
            else
                readOnlyIntent = false;

        //setting multiSubnetFailover
        if("true".equalsIgnoreCase(connectProps.get("multiSubnetFailover")))
            multiSubnetFailover = true;
        else
            multiSubnetFailover = false;

        //set servicePrincipalName;
        fullServicePrincipalName = false;
        // servicePrincipalNameBehavior is checked only when a name was given, so full alone has no
        // effect.
        final String servicePrincipalNameSetting = connectProps.get("servicePrincipalName");
        if (servicePrincipalNameSetting !=null)
        {
            servicePrincipalName = servicePrincipalNameSetting;
            final String servicePrincipalNameBehavior = connectProps.get("servicePrincipalNameBehavior");
            if(servicePrincipalNameBehavior != null && servicePrincipalNameBehavior.equalsIgnoreCase("full"))
            {
                fullServicePrincipalName = true;
            }
        }

        final String keyCacheTtl = connectProps.get(AE_KEY_CACHE_TTL_PROPERTY);
        if (null != keyCacheTtl)
        {
            try
            {
                // The value is taken as a whole number of seconds; the previous value stays when
                // parsing fails.
                aeKeyCacheTTL = Long.parseLong(keyCacheTtl);
            }
            catch (Exception e)
            {
                // Keep as default 7200 (2 hrs) if parse fails.
            }
        }

        final String ce = connectProps.get(COLUMN_ENCRYPTION_PROPERTY);
        if (null != ce)
        {
            // The comparison uses the upper-cased text, so enabled and Enabled both match.
            String ceUpper = ce.toUpperCase();
            if ("ENABLED".equals(ceUpper))
            {
                columnEncryptionLevel = COLUMN_ENCRYPTION_ENABLED;
            } else if ("RESULTSETONLY".equals(ceUpper)) {
                columnEncryptionLevel = COLUMN_ENCRYPTION_RESULTSET_ONLY;
            }
        }

        // Socket buffer sizes are filled in only when absent, so explicit settings survive: 0 for
        // sending and 65536 for receiving.
        if (null == connectProps.get("SOCKETDEFAULTSENDBUFFERSIZE"))
        {
            connectProps.setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
        }

        if (null == connectProps.get("SOCKETDEFAULTRECEIVEBUFFERSIZE"))
        {
            connectProps.setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(65536));
        }


        // Kept false until the login and every probe below have succeeded.
        connectionReady = false;
        String userToken = null;
        // The user is copied into a String only when present; otherwise null is passed to the
        // channel.
        if (connectProps.hasUser())
        {
            userToken = new String(connectProps.getUserChars());
        }        
        // The channel gets the server, port, user, authentication and encryption settings and the
        // sizes computed above. Its writer and reader are taken afterwards because the login
        // packet and every QueryRunner use them.
        tdsSession = new TdsChannel(connectProps.get("serverName"), connectProps.get("portNumber"), userToken,
        	connectProps.get("authenticationMethod"), connectProps.get("encryptionMethod"), replyBufferSize, packetSize,
                longDataCacheSize, connectProps.get("codePageOverride"), connectProps, this.warnings,
                this.exceptions, this.connection);
        
        dataWriter = tdsSession.getWriter();
        dataReader = tdsSession.createReader();

        // WSID is the workstation id unless clientHostName is non-empty, in which case
        // clientHostName replaces it.
        String workstationId = connectProps.get("WSID");
        
        // Check if alternate name for client host is set
        final String clientHostName = connectProps.get("clientHostName");
        if (clientHostName != null && !clientHostName.isEmpty())
        {
            workstationId = clientHostName;
        }

        // Check if the token feature is being used
        if(tdsSession.usesAccessToken())
        {
            if(connectProps.getUserChars() != null && connectProps.getUserChars().length > 0) {
                args = new String[]
                        {
                                "user"
                        };
                        warnings.addWarning(7016, args);
            }
            if(connectProps.getPasswordChars() != null && connectProps.getPasswordChars().length > 0) {
                args = new String[]
                        {
                                "password"
                        };
                        warnings.addWarning(7016, args);
            }
        }
        // program name and process id under the names initPropertyInfos declares them
        LoginPacket loginPacket = new LoginPacket(tdsSession, dataReader, dataWriter, warnings,  tdsSession.getUsername(),
            connectProps.get("databaseName"), connectProps.get("programName"), connectProps.get("hostProcess"), connectProps.get("netAddress"), workstationId, connectProps);
        // Send the login request
        loginPacket.onStatement(null);
        // If the login ended up on another tds channel,
        // swap the existing session with the new one
        if(tdsSession != loginPacket.session)
        {
            // The old reader and writer are closed before the fields point at the new channel, so
            // nothing keeps using the first channel.
            dataReader.close();
            dataWriter.close();
            
            tdsSession = loginPacket.session;

            dataReader = tdsSession.createReader();
            dataWriter = tdsSession.getWriter();
        }

        final int databaseMajorVersion = tdsSession.getDatabaseMajorVersion();

        // The flag is only ever set here, never cleared.
        if (databaseMajorVersion >= 9)
            serverVersion9OrLater = true;
        
        // Runs after the login because it queries the server over the final channel.
        readMaxPrecision();

        // Only optimistic in any case gives SERVER_CURSOR_SUPPORTED.
        lockingMode = SERVER_CURSOR_NONE;
        final String lockingModeSetting = connectProps.get("lockingMode");
        if(lockingModeSetting != null)
            try
            {
                if(lockingModeSetting.equalsIgnoreCase("optimistic"))
                    lockingMode = SERVER_CURSOR_SUPPORTED;
            }
            catch(Exception e)
            {
                // Keep lockingMode to SERVER_CURSOR_NONE if there is an exception.
            }
        // Bulk load is not available on SQL Server 7.0
        if(tdsSession.getDatabaseMajorVersion() == 7)
        	if(connection.enableBulkLoad)
            {
                connection.enableBulkLoad = false;
                warnings.addWarning(6179);
            }
        // also obtain Database Engine Edition information for SQL Server 10.0 or later
        if (tdsSession.getDatabaseMajorVersion() >= 10)
        {
        	readEngineEdition();
        }

        // With reauthentication enabled, engine editions 5 and 6 and multiSubnetFailover are
        // refused with 7029, 7041 and 7042. supportsReauthentication refuses the same two
        // editions.
        if(reauthenticationEnabled)
        {
            if (engineEdition == 5)
                throw exceptions.createException(7029);
            if (engineEdition == 6)
                throw exceptions.createException(7041);      		
            if(multiSubnetFailover)
                throw exceptions.createException(7042);
        }

        // Sets the default holdability from the current database before open() returns.
        readCloseCursorsOnCommit();

	/*
	 * We only need to get server version on Azure Datawarehouse connection
	 * to block unsupported properties.
	 */
        if (engineEdition == 6)
        {
            azureDataWarehouse = true;
            readServerVersion();
            /* We need change default values of properties, 
            print warning message if the property is reset */
            resetSelectOptions();
        }

        /*
	 * Disable the network timeout for multi-subnet failover connections.
	 */
        if (multiSubnetFailover)
        {
            try
            {
                // A failure here is queued as a warning and does not fail the connection.
                setNetworkTimeout(0);
            }
            catch (Exception ex)
            {
                SQLException e = exceptions.wrapException(ex);
                this.warnings.addSQLWarning(e);
            }
        }

	connectionReady = true;
    }

    @Override
    public void close() throws SQLException
    {
    	// Both steps are skipped when open() never created the channel; a cache supplied without a
    	// channel is then left alone.
    	if(tdsSession != null)
        {
	    tdsSession.close();
            if (symmetricKeyCache != null)
            {
                symmetricKeyCache.cancelPendingTasks();
            }          
        }
    }
    
    @Override
    protected StatementBase createImplStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException
    {
        // Statements get the channel current at creation time, which after open() is the one the
        // login ended on.
        return new SQLServerImplStatement(tdsSession, resultSetType, resultSetConcurrency, exceptions);
    }

    @Override
    public int getResultSetHoldability()
    {
    	// Answers without asking the server: 0 on Azure Data Warehouse and otherwise 1,
    	// ResultSet.HOLD_CURSORS_OVER_COMMIT.
    	if(isAzureDataWarehouse())
        {
    		return 0;
        }

        return 1;
    }

    @Override
    protected void beginTransaction() throws SQLException
    {
        // In implicit mode, SET IMPLICIT_TRANSACTIONS ON makes the server open a transaction with
        // the next statement, and only this mode sets tdsSession.inTransaction. In explicit mode,
        // TDS versions below 3 send BEGIN TRAN as text and later versions send a transaction
        // manager request of type 5 followed by two zero bytes. sendTransactionRequest and
        // setSavepoint send the same bytes when no transaction descriptor is held.
        if(implicitTransactions)
    	{
            executeBatch("SET IMPLICIT_TRANSACTIONS ON");
    	}
        else
        {
            if (tdsSession.getTdsVersion() < 3)
            {
                executeBatch("BEGIN TRAN");
            } else
            {
                QueryRunner s = new QueryRunner(tdsSession, dataReader, dataWriter);
                s.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                try
                {
                    s.writer.writeShort(5);
                    s.writer.writeByte(0);
                    s.writer.writeByte(0);
                } catch (DriverException de)
                {
                    throw exceptions.wrapException(de);
                }
                s.onStatement(null);

                s.processResponse(3, warnings);
                s.releaseReader();
            }
        }
        if(implicitTransactions)
            tdsSession.inTransaction = true;
    }

    /**
     * Sends a commit (type 7) or rollback (type 8) transaction manager request when the session
     * holds a non-zero transactionDescriptor. The request can name a savepoint and can ask the
     * server to begin a new transaction at a given level. Without a descriptor it sends the plain
     * begin request only if beginNew is true, and otherwise sends nothing.
     */
    private void sendTransactionRequest(boolean commit, boolean beginNew, int isolation_level, String sName)
    throws SQLException
    {
        // JDBC levels map to wire values: 1 to 1, 2 to 2, 4 to 3, 8 to 4 (or to 5 with
        // snapshotSerializable=true), and 16 to 5. 0 and any other level send 0.
        int isolationLevel = 0;
        if(isolation_level != 0)
            switch(isolation_level)
            {
            case 1:
                isolationLevel = 1;
                break;
            case 2:
                isolationLevel = 2;
                break;
            case 4:
                isolationLevel = 3;
                break;
            case 8:
                {
                    final String snapshotSerializable = connectProps.get("snapshotSerializable");
                    if(snapshotSerializable != null && snapshotSerializable.equalsIgnoreCase("true"))
                        isolationLevel = 5;
                    else
                        isolationLevel = 4;
                    break;
                }
            case 16:
                isolationLevel = 5;
                break;
            }

        try
        {
            if(tdsSession.transactionDescriptor != 0L)
            {
                QueryRunner s = new QueryRunner(tdsSession, dataReader, dataWriter);
                s.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                // Transaction manager requests: a 2-byte request type, then bytes (a name as its
                // char count and UCS-2 chars, the begin flag, the isolation level).
                s.writer.writeShort(commit ? 7 : 8);
                // Names longer than 127 characters are cut so that the count fits the single
                // length byte, e.g. a 200-character name sends 127 and its first 127 characters.
                // No name sends a zero count.
                if(sName != null)
                {
                    int nameLength = sName.length();
                    if(nameLength > 127)
                    {
                        nameLength = 127;
                        sName = sName.substring(0, 127);
                    }
                    s.writer.writeByte(nameLength);
                    s.writer.writeString(sName);
                }
                else
                    s.writer.writeByte(0);
                // The begin flag 1 is followed by the mapped level and a zero byte; without a
                // begin, a single zero byte is written.
                if(beginNew)
                {
                    s.writer.writeByte(1);
                    s.writer.writeByte(isolationLevel);
                    s.writer.writeByte(0);
                }
                else
                    s.writer.writeByte(0);
                s.onStatement(null);
                s.processResponse(3, warnings);
                s.releaseReader();
            }
            else
                if(beginNew) {
                    QueryRunner s = new QueryRunner(tdsSession, dataReader, dataWriter);
                    s.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                s.writer.writeShort(5);
                s.writer.writeByte(0);
                s.writer.writeByte(0);
                    s.onStatement(null);
                s.processResponse(3, warnings);
                s.releaseReader();
                }
        }
        catch(DriverException de)
        {
            throw exceptions.wrapException(de);
        }
    }

    @Override
    protected void commitTransaction() throws SQLException
    {
        // Implicit mode only commits, because the server opens the next transaction by itself.
        // Explicit mode commits and begins again at once, so work stays inside a transaction.
        // Below TDS 3 the same choice is made in text guarded by @@TRANCOUNT, so a commit with no
        // open transaction does nothing.
        if(implicitTransactions)
        {
            if(tdsSession.getTdsVersion() < 3)
                executeBatch("IF @@TRANCOUNT > 0 COMMIT TRAN");
            else
            {
                sendTransactionRequest(true, false, 0, null);
            }
        }
        else
            if(tdsSession.getTdsVersion() < 3)
                executeBatch("IF @@TRANCOUNT > 0 COMMIT TRAN BEGIN TRAN");
            else
                sendTransactionRequest(true, true, 0, null);
    }

    @Override
    protected void rollbackTransaction() throws SQLException
    {
        // Mirrors commitTransaction with rollback: implicit mode only rolls back, and explicit
        // mode rolls back and begins a new transaction.
        if(implicitTransactions)
        {
            if(tdsSession.getTdsVersion() < 3)
                executeBatch("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
            else
            {
                sendTransactionRequest(false, false, 0, null);
            }
        }
        else
            if(tdsSession.getTdsVersion() < 3)
                executeBatch("IF @@TRANCOUNT > 0 ROLLBACK TRAN BEGIN TRAN");
            else
                sendTransactionRequest(false, true, 0, null);
    }

    @Override
    protected void rollbackToName(String sName) throws SQLException
    {
        // The text form brackets the escaped savepoint name. The request form sends the name cut
        // to 127 characters without beginning anew, and sends nothing when no transaction
        // descriptor is held.
        if(tdsSession.getTdsVersion() < 3)
            executeBatch("IF @@TRANCOUNT > 0 ROLLBACK TRAN [" + quoteIdentifier(sName) + "]");
        else
            sendTransactionRequest(false, false, 0, sName);
    }

    @Override
    protected void setSavepoint(String sName) throws SQLException
    {
        // Creates a savepoint after making sure a transaction exists. With implicit transactions
        // on and bit 2 of connection.connectionFlags set, one text batch does both. Otherwise TDS
        // below 3 runs BEGIN TRAN when @@TRANCOUNT is 0 and then SAVE TRAN, and later versions
        // send a begin request when no descriptor is held, followed by a type 9 request carrying
        // the name.
        if(implicitTransactions && ((connection.connectionFlags & 2) > 0))
        {
            executeBatch("IF @@TRANCOUNT = 0 BEGIN BEGIN TRAN COMMIT END; SAVE TRAN [" + quoteIdentifier(sName) + "]");
            return;
        }

        if(tdsSession.getTdsVersion() < 3)
        {
            executeBatch("IF @@TRANCOUNT = 0 BEGIN TRAN ; SAVE TRAN [" + quoteIdentifier(sName) + "]");
        }
        else
        {
            // One QueryRunner serves both requests; releaseReader after the begin request lets the
            // same runner write the save request.
            QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);

            if(tdsSession.transactionDescriptor == 0L)
            {
                try
                {
                    stmt.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                    stmt.writer.writeShort(5);
                    stmt.writer.writeByte(0);
                    stmt.writer.writeByte(0);
                }
                catch(DriverException de)
                {
                    throw exceptions.wrapException(de);
                }
                stmt.onStatement(null);
                stmt.processResponse(3, warnings);
                stmt.releaseReader();
            }
            try
            {
                stmt.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                stmt.writer.writeShort(9);
                // The name is cut to 127 characters with a length byte, exactly as in
                // sendTransactionRequest.
                if(sName != null)
                {
                    int nameLength = sName.length();
                    if(nameLength > 127)
                    {
                        nameLength = 127;
                        sName = sName.substring(0, 127);
                    }
                    stmt.writer.writeByte(nameLength);
                    stmt.writer.writeString(sName);
                }
                else
                {
                    stmt.writer.writeByte(0);
                }
               stmt.onStatement(null);

              stmt.processResponse(3, warnings);
               stmt.releaseReader();
            }
            catch(DriverException de)
            {
                throw exceptions.wrapException(de);
            }
        }
    }

    @Override
    protected void endTransaction() throws SQLException
    {
        // In implicit mode or below TDS 3, one batch commits any open transaction and switches
        // IMPLICIT_TRANSACTIONS off. In explicit mode on TDS 3 or later, a commit request with no
        // name and no begin is sent when a descriptor is held. inTransaction is cleared in every
        // case.
        if(implicitTransactions || tdsSession.getTdsVersion() < 3)
        {
            executeBatch("IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF");

	    // On Azure DW, commit again if a transaction is still open.
            if(isAzureDataWarehouse())
            {
                executeBatch("IF @@TRANCOUNT > 0 COMMIT TRAN");
            }
        }
        else
        {
            if(tdsSession.transactionDescriptor != 0L)
                try
                {
                    QueryRunner s = new QueryRunner(tdsSession, dataReader, dataWriter);
                    s.writer.packetType = TdsConstants.PACKET_TRANSACTION_MANAGER;
                    s.writer.writeShort(7);
                    s.writer.writeByte(0);
                    s.writer.writeByte(0);
                    s.onStatement(null);
                    s.processResponse(3, warnings);
                    s.releaseReader();
                }
                catch(DriverException de)
                {
                    throw exceptions.wrapException(de);
                }
        }
        tdsSession.inTransaction = false;
    }

    @Override
    protected int getTransactionIsolation() throws SQLException
    {
	// Answers with a fixed level without asking the server: 1,
	// Connection.TRANSACTION_READ_UNCOMMITTED, on Azure Data Warehouse and 2,
	// TRANSACTION_READ_COMMITTED, elsewhere.
	if(azureDataWarehouse)
	{
	    return 1;
	}
	else
	{
            return 2;
	}
    }

    protected void readCloseCursorsOnCommit() throws SQLException
    {
    	// Reads the IsCloseCursorsOnCommitEnabled property of the current database, with
    	// DATABASEPROPERTY on TDS version 1 and DATABASEPROPERTYEX otherwise. A value of 1 sets
    	// ResultSet.CLOSE_CURSORS_AT_COMMIT (2); 0, any other value or NULL gives
    	// HOLD_CURSORS_OVER_COMMIT (1).
    	QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
    	if(getTdsVersion() == 1)
    		stmt.setQuery("SELECT DATABASEPROPERTY(DB_NAME(), 'IsCloseCursorsOnCommitEnabled')");
    	else
    		stmt.setQuery("SELECT DATABASEPROPERTYEX(DB_NAME(), 'IsCloseCursorsOnCommitEnabled')");
    	stmt.onStatement(null);
    	stmt.processResponse(1, null);
    	stmt.advanceRow(null);
    	stmt.fetchColumn(1, 4);

    	// The property value may be NULL.
    	if(stmt.getColumn(1).value.isNull())
    	{
    		// the reply is read to its end here too, as below, so the channel is free again
    		stmt.releaseReader();
    		setDefaultHoldability(1);
    		return;
    	}

    	int value = stmt.getColumn(1).value.getInt(exceptions);
    	stmt.releaseReader();
    	if(value == 1)
    		setDefaultHoldability(2);
    	else
    		setDefaultHoldability(1);
    }

    @Override
    protected void setTransactionIsolation(int level) throws SQLException
    {
        // While a descriptor is held on TDS 3 or later and reauthentication is off, the level
        // travels with a commit-and-begin request, which commits the open work. Otherwise a SET
        // TRANSACTION ISOLATION LEVEL batch is sent. SNAPSHOT, reached through level 16 or through
        // 8 with snapshotSerializable=true, throws 7023 on major versions below 9.
        if(tdsSession.getTdsVersion() >= 3 && tdsSession.transactionDescriptor != 0L && !reauthenticationEnabled)

        {
            // commit, then begin anew at the level: only a request that begins a transaction carries the level
            sendTransactionRequest(true, true, level, null);
        }
        else
        {
            String sql = new String("SET TRANSACTION ISOLATION LEVEL ");
            switch(level)
            {
            case 1:
                sql = sql + "READ UNCOMMITTED";
                break;
            case 2:
                sql = sql + "READ COMMITTED";
                break;
            case 4:
                sql = sql + "REPEATABLE READ";
                break;
            case 8:
                {
                    final String snapshotSerializable = connectProps.get("snapshotSerializable");
                    if(snapshotSerializable != null && snapshotSerializable.equalsIgnoreCase("true"))
                    {
                        if(tdsSession.getDatabaseMajorVersion() < 9)
                            throw exceptions.createException(7023);
                        sql = sql + "SNAPSHOT";
                    }
                    else
                    {
                        sql = sql + "SERIALIZABLE";
                    }
                    break;
                }
            case 16:
                if(tdsSession.getDatabaseMajorVersion() < 9)
                    throw exceptions.createException(7023);
                sql = sql + "SNAPSHOT";
                break;
            }
            executeBatch(sql);
        }
    }

    @Override
    protected String getCatalog() throws SQLException
    {
        return tdsSession.getCatalog();
    }

    @Override
    protected void setCatalog(String s) throws SQLException 
    {
        // Sends USE with the bracket-escaped name, except on engine edition 5 or while
        // pdwVersionCheck is true, where the call returns without contacting the server.
        if (engineEdition != 5 && !isPdwVersionCheck()) 
        {
            QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
            stmt.setQuery("USE [" + quoteIdentifier(s) + "]");
            stmt.onStatement(null);
            stmt.processResponse(3, warnings);
            stmt.releaseReader();
        }
    }

    private void readMaxPrecision()
    {
    	// Runs only while maxPrecision is negative, so the server is asked once per connection
    	// object. An SQLException sets 28 instead of failing open().
    	if(maxPrecision < 0)
    	{
    		try
    		{
    			QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
				stmt.setQuery("select @@MAX_PRECISION");
				stmt.onStatement(null);
				stmt.processResponse(1, null);
				stmt.advanceRow(null);
		    	stmt.fetchColumn(1, 4);
		    	maxPrecision = stmt.getColumn(1).value.getInt();
		    	stmt.releaseReader();
			}
			catch (SQLException e)
			{
				// Fall back to a precision of 28
				maxPrecision = 28;
			}
	    }
    }

    private void readEngineEdition() throws SQLException
    {
    	 // open() calls this only for major version 10 or later. The value then steers the
    	 // reauthentication checks, the Azure Data Warehouse handling and setCatalog.
    	 QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
    	 stmt.setQuery("SELECT SERVERPROPERTY ('EngineEdition')");
    	 stmt.onStatement(null);
    	 stmt.processResponse(1, null);
    	 stmt.advanceRow(null);
    	 stmt.fetchColumn(1, 4);
    	 engineEdition = stmt.getColumn(1).value.getInt((BaseExceptions)null);
    	 stmt.releaseReader();
    }

    private void readServerVersion() throws SQLException
    {
	// Called only for engine edition 6. pdwVersionCheck starts true and is cleared, with
	// parallelDataWarehouse set, only when @@version contains a '-' and the text before the first
	// one contains PARALLEL DATA WAREHOUSE in any case. For example, a value starting "Parallel
	// Data Warehouse - 10" sets it, and a value without '-' leaves the check on.
	final String dwString = "PARALLEL DATA WAREHOUSE";
        pdwVersionCheck = true;
    	QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
    	stmt.setQuery("select @@version");
    	stmt.onStatement(null);
    	stmt.processResponse(1, null);
    	stmt.advanceRow(null);
    	stmt.fetchColumn(1, 10);
    	serverVersion = stmt.getColumn(1).value.stringValue();
	if (null != serverVersion)
	{
            String[] tokens = serverVersion.split("-");
            if (tokens.length > 1)
            {
                String platform = tokens[0];
                if (platform.toUpperCase().contains(dwString))
                {
                    parallelDataWarehouse = true;
                    pdwVersionCheck = false;
                }
            }
        }
    	stmt.releaseReader();
    }

    private void resetSelectOptions()
    {
    	// Used for Azure Data Warehouse after login: turns off cursor-based selects and
    	// server-side updatable cursors if either was requested, with a 7016 warning naming each
    	// property.
    	String[] args = null;
    	if(useCursorSelect)
        {
            useCursorSelect = false;
            args = new String[] {"selectMethod"};
            warnings.addWarning(7016, args);
        }
        if(useServerSideUpdatableCursors)
        {
            useServerSideUpdatableCursors = false;
            args = new String[] {"useServerSideUpdatableCursors"};
            warnings.addWarning(7016, args);
        }
    }

    /**
     * map sql server numeric error to SQL 92 sqlstate
     *
     **/
    public static String mapSqlState(int code)
    {

        // Maps a SQL Server error number to a five-character SQLSTATE by listing each known number
        // under its state. For example, 2627 returns 23000 and 8134 returns 22012, and every
        // unlisted number, including 0 and negatives, falls to HY000.
        switch(code)
        {
        case 109:
        case 110:
        case 213:
        case 104201:
        return "21S01";

        case 120:
        case 121:
        return "07008";

        case 168:
        case 220:
        case 232:
        case 236:
        case 237:
        case 238:
        case 240:
        case 244:
        case 246:
        case 248:
        case 535:
        case 1007:
        return "22003";

        case 170:
        case 229:
        case 230:
        return "42000";

        case 206:
        case 235:
        case 245:
        case 247:
        case 249:
        case 256:
        case 305:
        case 409:
        case 518:
        case 529:
        return "22018";

        case 207:
        case 1911:
        return "42S22";

        case 208:
        case 239:
        case 267:
        case 1906:
        case 2501:
        case 2706:
        case 3701:
        case 4401:
        case 4701:
        case 4902:
        case 4924:
        case 15165:
        return "42S02";

        case 210:
        case 211:
        case 241:
        case 242:
        case 295:
        case 296:
        case 517:
        return "22007";

        case 221:
        case 233:
        case 234:
        case 272:
        case 273:
        case 515:
        case 544:
        case 547:
        case 1505:
        case 1508:
        case 2601:
        case 2615:
        case 2627:
        case 3604:
        case 3605:
        case 8101:
        return "23000";

        case 266:
        case 628:
        case 3902:
        case 3903:
        case 3906:
        case 3908:
        case 6401:
        return "25000";

        case 310:
        return "22025";

        case 512:
        return "21000";

        case 550:
        return "44000";

        case 919:
        case 926:
        case 3606:
        case 3607:
        case 3622:
        case 5701:
        case 5703:
        return "01000";

        case 976:
        case 983:
        case 4019:
        case 17809:
        case 18450:
        case 18458:
        return "08004";

        case 1010:
        return "22019";

        case 1205:
        case 1211:
        case 7112:
        return "40001";

        case 1913:
        return "42S11";

        case 2705:
        case 2727:
        case 4506:
        return "42S21";

        case 2714:
        return "42S01";

        case 3718:
        return "42S12";

        case 4002:
        case 18456:
        case 18459:
        return "28000";

        case 4060:
        case 40532:
        return "08001";

        case 4409:
        case 4501:
        case 4502:
        return "21S02";

        case 8115:
        case 8152:
        return "22001";

        case 8134:
        return "22012";

        case 8153:
        return "01003";

        case 16902:
        return "HY109";

        case 16916:
        return "34000";

        case 16930:
        case 16931:
        return "24000";

        case 16934:
        case 16947:
        return "01001";

        case 40197:
        case 40501:
        case 40544:
        case 40545:
        case 40549:
        case 40550:
        case 40551:
        case 40552:
        case 40553:
        case 40613:
        return "08S01";

        default:
        return "HY000";
        }

    }

	/**
	 * These capability answers are fixed and do not depend on the server or on the connection
	 * properties.
	 */
	@Override
	public boolean supportsNamedParameters()
	{
		return true;
	}

    @Override
    public boolean supportsMultipleResults()
    {
	return false;
    }

    @Override
    public boolean supportsSavepoints()
    {
	return true;
    }

    @Override
    public boolean supportsGetGeneratedKeys()
    {
	return false;
    }

    @Override
    protected boolean supportsStatementPooling() 
    {
        return true;
    }

    public int getTdsVersion()
    {
        // Delegates to the channel, so it needs open() to have created tdsSession.
        return tdsSession.getTdsVersion();
    }

    @Override
    public void reset() throws SQLException
    {
	// Only the channel's character sets are reset; impersonation, isolation and transaction state
	// are left as they are.
	tdsSession.resetCharsets();
    }

    @Override
    public Socket getSocket()
    {
	return tdsSession.socket;
    }

    @Override
    protected boolean supportsReauthentication()
    {
	// Reauthentication is refused for engine editions 5 and 6, the same editions open() rejects
	// when it is enabled; otherwise it needs major version 9 or later.
	if ((engineEdition == 5) || (engineEdition == 6))
	{
	    return false;
	}
	else
	{
            return	tdsSession.getDatabaseMajorVersion() >= 9;	
	}

    }

    @Override
    protected String getCurrentUser() throws SQLException
    {
	// Returns the login name the server reports for the current security context, read as text
	// from the single row.
	QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
	stmt.setQuery("select suser_sname()");
	stmt.onStatement(null);
	stmt.processResponse(1, null);
	stmt.advanceRow(null);
	stmt.fetchColumn(1, 10);
	String resultUser = stmt.getColumn(1).value.stringValue();
	stmt.releaseReader();
	return resultUser;
    }

    @Override
    protected void setCurrentUser(String userName, Properties properties) throws SQLException
    {
	// Switches the session to EXECUTE AS LOGIN for userName in one batch, first reverting earlier
	// levels unless REVERT_USER is false, and tracks the database of each level. CURRENT_DATABASE
	// names a database to USE after the switch. Each call adds one to revertDepth and pushes the
	// database reached onto userDatabaseStack.
	String addScript = "";
	String database = null;
	String addUser = null;
	boolean needUseDatabase = false;

	// The first call records the catalog as both originalDatabase and currentDatabase. The stack
	// is seeded with it, so unwinding always has a bottom entry to compare against.
	if (originalDatabase == null)
	{
	    originalDatabase = currentDatabase = getCatalog();
	}

	String oldDatabase = currentDatabase;

	if (userDatabaseStack == null)
	{
	    userDatabaseStack = new LinkedList();
	    userDatabaseStack.add(originalDatabase);
	}

	if (properties != null)
	{
	    database = properties.getProperty("CURRENT_DATABASE");
	    addUser = properties.getProperty("REVERT_USER");
	}
	boolean isRevertUser = true;
	if ((addUser != null) && (addUser.equalsIgnoreCase("false")))
	{
	    isRevertUser = false;
	}

	if (isRevertUser)
	{
	    // Each level pops its database and compares it with the entry below. If they differ, USE
	    // switches back before REVERT, so the script ends in the database of the level being
	    // returned to.
	    while (revertDepth > 0)
	    {
		currentDatabase = (String) userDatabaseStack.removeLast();
		String tmp = (String) userDatabaseStack.getLast();
		if (!currentDatabase.equalsIgnoreCase(tmp))
		{
		    addScript += ("USE [" + quoteIdentifier(tmp) + "];");
		    currentDatabase = tmp;
		}
		addScript += "REVERT;";
		revertDepth--;
	    }
	}

	addScript += ("Execute AS LOGIN = '" + quoteLiteral(userName) + "';");

	// If unwinding moved the session and no database was asked for, USE goes back to the database
	// in force before the call. For example, with stack [db1, db2], depth 1 and no
	// CURRENT_DATABASE, the script is USE [db1];REVERT;Execute AS LOGIN = 'u';USE [db2]; and db2
	// is pushed again.
	if (	(database != null && database.length() != 0) ||
		oldDatabase.equalsIgnoreCase(currentDatabase))
	{
	    if ((database != null) &&
		(database.length() != 0) &&
		!database.equalsIgnoreCase(currentDatabase))
	    {
		needUseDatabase = true;
		addScript += ("USE [" + quoteIdentifier(database) + "];");
	    }
	}
	else
	{
	    needUseDatabase = true;
	    addScript += ("USE [" + quoteIdentifier(oldDatabase) + "];");
	    database = oldDatabase;
	}

	QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
	stmt.setQuery(addScript);
	stmt.onStatement(null);
	stmt.processResponse(3, warnings);
	stmt.releaseReader();

	// The depth and the stack change only after the server has accepted the script, so a failed
	// batch leaves them as they were.
	++revertDepth;

        if (needUseDatabase)
        {
            currentDatabase = database;
        }
 
        userDatabaseStack.add(currentDatabase);
    }

    @Override
    protected void resetUser() throws SQLException
    {
	String addScript = "";

	// Unwinds every level the way setCurrentUser does, switching databases between levels before
	// each REVERT, and sends the whole script as one batch. Afterwards the stack holds only
	// originalDatabase.
	while (revertDepth > 0)
	{
	    currentDatabase = (String) userDatabaseStack.removeLast();
	    String tmp = (String) userDatabaseStack.getLast();
	    if (!currentDatabase.equalsIgnoreCase(tmp))
	    {
		addScript += ("USE [" + quoteIdentifier(tmp) + "];");
		currentDatabase = tmp;
	    }
	    addScript += "REVERT;";
	    revertDepth--;
	}

	QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
	stmt.setQuery(addScript);
	stmt.onStatement(null);
	stmt.processResponse(3, warnings);
	stmt.releaseReader();
    }

    public boolean isFmtOnly()
    {
        return fmtOnly;
    }

    public void setFmtOnly(boolean fmtOnly)
    {
        this.fmtOnly = fmtOnly;
    }

    public TdsChannel getTdsSession()
    {
        return tdsSession;
    }

    public boolean isProtocolVersion72()
    {
        return -1 == protocolVersion;
    }

    @Override
    public BulkLoadHandle createBulkLoadHelper()
    {
        return new SQLServerImplDDBulkLoad(this);
    }
    
    @Override
    public boolean supportsBulkLoad()
    {
        return true;
    }

    public SQLServerBulkLoadColumnDescriptions getBulkLoadColumnDescriptions(String table, String columnList)
    		throws SQLException
    {
        // Builds bulk-load column descriptions from two queries. A select with where 0=1 returns
        // the table's column metadata and encryption key table without rows. Then a
        // table-collation procedure chosen by TDS version (sp_tablecollations_100 above 3, _90 at
        // 3, the plain one below) gives each column's collation. A columnList of exactly * matches
        // collation rows by ordinal; any other list matches them by name in any case.
        boolean byColName = false;
        if(!columnList.equals("*"))
            byColName = true;
        String tableQry = "select " + columnList + " from " + table + " where 0=1";
        QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
        stmt.setQuery(tableQry);
        stmt.onStatement(null);
        stmt.processResponse(1, warnings);
        stmt.releaseReader();
        SQLServerColumn[] bulkColumns = stmt.columns;
        SQLServerBulkLoadColumnDescriptions bulkColumnDesc = new SQLServerBulkLoadColumnDescriptions(bulkColumns,
                stmt.getCekTable());
        String tableDetailQry;
        if(tdsSession.getTdsVersion() > 3)
            tableDetailQry = "EXEC ..sp_tablecollations_100 N\'" + quoteLiteral(table) + "\'";
        else
            if(tdsSession.getTdsVersion() == 3)
                tableDetailQry = "EXEC ..sp_tablecollations_90 N\'" + quoteLiteral(table) + "\'";
            else
                tableDetailQry = "EXEC ..sp_tablecollations N\'" + quoteLiteral(table) + "\'";
        stmt.setQuery(tableDetailQry);
        stmt.onStatement(null);
        stmt.processResponse(1, warnings);
        
        // With *, column 1 is a 1-based ordinal, so ordinal 1 fills bulkColumns[0]. With a list,
        // column 2 is the name, and a name not in the list leaves ordinal equal to the array
        // length, so the row is skipped.
        for(; stmt.advanceRow(warnings);)
        {
            int columnOrdinal;
            if(!byColName)
            {
                columnOrdinal = stmt.fetchColumn(1, 4).value.getInt() - 1;
            } else
            {
                int ordinal = 0;
                String columnName = stmt.fetchColumn(2, 10).value.stringValue();
                for(; ordinal < bulkColumns.length; ordinal++)
                    if(bulkColumns[ordinal].name.equalsIgnoreCase(columnName))
                        break;

                columnOrdinal = ordinal;
            }
            if(columnOrdinal < bulkColumns.length)
            {
                // Column 3 holds the collation bytes and column 4 its name. Both are written into
                // the bulkColumns array that was passed to bulkColumnDesc.
                byte brCollation[] = stmt.fetchColumn(3, 2).value.bytesValue();
                bulkColumns[columnOrdinal].collation = brCollation;
                String strCollation = stmt.fetchColumn(4, 10).value.stringValue();
                bulkColumns[columnOrdinal].collationName = strCollation;
            }
        }

        stmt.releaseReader();
        return bulkColumnDesc;
    }

    @Override
    public int getBulkLoadOptions()
    {
        return bulkLoadOptions;
    }

    @Override
    public BaseData createDataValue(int dtdscDataType, TypeInfo dtdsc) {
        final BaseData typeInfo;
        // Picks the value holder for a data type code: each code listed here gets a SQL Server
        // holder built for this connection, and every other code goes to the base class. Several
        // codes share one holder that receives the code itself, e.g. 77, 80 and 81 all build
        // SQLServerDataNVarCharMax.
        switch(dtdscDataType)
        {
        default:
            typeInfo = super.createDataValue(dtdscDataType, dtdsc);
            break;

        case 51:
            typeInfo = new SQLServerDataInteger(connection);
            break;

        case 52:
            typeInfo = new SQLServerDataIntegerNullable(connection);
            break;

        case 53:
            typeInfo = new SQLServerDataVarChar (connection, dtdsc);
            break;

        case 54:
            typeInfo = new SQLServerDataChar(connection, dtdsc);
            break;

        case 55:
            typeInfo = new SQLServerDataTinyInt(connection);
            break;

        case 56:
            typeInfo = new SQLServerDataTinyIntNullable(connection);
            break;

        case 57:
            typeInfo = new SQLServerDataSmallInt(connection);
            break;

        case 58:
            typeInfo = new SQLServerDataSmallIntNullable(connection);
            break;

        case 59:
            typeInfo = new SQLServerDataBigInt(connection);
            break;

        case 60:
            typeInfo = new SQLServerDataBigIntNullable(connection);
            break;

        case 61:
            typeInfo = new SQLServerDataReal(connection);
            break;

        case 62:
            typeInfo = new SQLServerDataRealNullable(connection);
            break;

        case 63:
            typeInfo = new SQLServerDataFloat(connection);
            break;

        case 64:
            typeInfo = new SQLServerDataFloatNullable(connection);
            break;

        case 65:
            typeInfo = new SQLServerDataSmallMoney(connection);
            break;

        case 66:
            typeInfo = new SQLServerDataSmallMoneyNullable(connection);
            break;

        case 67:
            typeInfo = new SQLServerDataMoney(connection);
            break;

        case 68:
            typeInfo = new SQLServerDataMoneyNullable(connection);
            break;

        case 69:
            // These constructors receive the descriptor's getScale value, here and for NChar,
            // Binary and VarBinary below.
            typeInfo = new SQLServerDataNVarChar(connection, dtdsc.getScale());
            break;

        case 70:
            typeInfo = new SQLServerDataNChar(connection, dtdsc.getScale());
            break;

        case 71:
            typeInfo = new SQLServerDataBit(connection);
            break;

        case 72:
            typeInfo = new SQLServerDataBitNullable(connection);
            break;

        case 73:
            typeInfo = new SQLServerDataText(connection, dtdsc.createCodec(connection.getCodecContext()));
            break;

        case 74:
            typeInfo = new SQLServerDataNText(connection);
            break;

        case 75:
        	typeInfo = new SQLServerDataImage(connection);
        	break;

        case 76:
            typeInfo = new SQLServerDataVarCharMax(connection, dtdsc.createCodec(connection.getCodecContext()));
            break;

        case 77:
        case 80:
        case 81:
            typeInfo = new SQLServerDataNVarCharMax(connection, dtdscDataType);
            break;

        case 78:
        case 79:
            typeInfo = new SQLServerDataVarBinaryMax(connection, dtdscDataType);
            break;

        case 151:
            typeInfo = new SQLServerDataUniqueIdentifier(connection);
            break;

        case 152:
            typeInfo = new SQLServerDataDatetime(connection);
            break;

        case 153:
            typeInfo = new SQLServerDataSmallDatetime(connection);
            break;

        case 158:
            typeInfo = new SQLServerDataDatetimeNullable(connection);
            break;

        case 159:
        	typeInfo = new SQLServerDataDecimal(connection, 17, dtdsc.getScale(), dtdsc.getMaxDisplaySize());
            break;

        case 160:
        case 161:
        {
            // Encryption is known only for SQLServerColumn descriptors; any other TypeInfo counts
            // as unencrypted.
            int dtdscIsEncrypted = (dtdsc instanceof SQLServerColumn) ? ((SQLServerColumn) dtdsc).isEncrypted() ? 1 : 0 : 0;
            typeInfo = new SQLServerDataTime(connection, dtdscDataType, dtdsc.getMaxDisplaySize(),0x05,  dtdscIsEncrypted != 0);
            break;
        }

        case 162:
            typeInfo = new SQLServerDataDate(connection);
            break;

        case 163:
            typeInfo = new SQLServerDataBinary(connection, dtdsc.getScale());
            break;

        case 164:
            typeInfo = new SQLServerDataVarBinary(connection, dtdsc.getScale());
            break;

        case 165:
            typeInfo = new SQLServerDataSmallDatetimeNullable(connection);
            break;

        case 166:
        {
            // getMaxDisplaySize serves as the scale and indexes TdsConstants.timeLengths, so it
            // must lie inside that table. The minimum size adds 3 to the time length, as the
            // datetimeoffset case below does before adding 2 more.
            int scale = dtdsc.getMaxDisplaySize();
            int minValueSize = TdsConstants.timeLengths[scale] + 0x03;
            int dtdscIsEncrypted2 = (dtdsc instanceof SQLServerColumn) ? ((SQLServerColumn) dtdsc).isEncrypted() ? 1 : 0 : 0;
            typeInfo = new SQLServerDataDatetime2(connection, scale, minValueSize, dtdscIsEncrypted2 != 0);
            break;
        }

        case 167:
        case 168:
        {
            int scale = dtdsc.getMaxDisplaySize();
            // time length plus the date and offset parts
            int minValueSize = TdsConstants.timeLengths[scale] + 0x03 + 0x02;
            int dtdscIsEncrypted = (dtdsc instanceof SQLServerColumn) ? ((SQLServerColumn) dtdsc).isEncrypted() ? 1 : 0 : 0;
            typeInfo = new SQLServerDataDatetimeOffset(connection, dtdscDataType, scale, minValueSize, dtdscIsEncrypted != 0);
            break;
        }
        /* SQL_VARIANT */
        case 169:
            typeInfo = new SQLServerDataVariant(connection);
            break;
        }
        return typeInfo;
    }

    @Override
    public boolean isLobType(int dtdscDataType)
    {
        // Codes 73 to 81 are the ones createDataValue maps to the text, ntext, image and
        // max-length holders; every other code defers to the base class.
        switch (dtdscDataType)
        {
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                return true;
            default:
                return super.isLobType( dtdscDataType);
        }
    }
    
    public ColumnKeyStoreProvider getKeyInfo(String keyStoreName)
    {
        // Returns the key store provider for a name, building it once from the connection's
        // properties and caching it under the exact name; a null name returns null. A null result
        // from the factory is stored but reads as absent, so the factory runs again on the next
        // call.
        if (null == keyStoreName)
        {
            return null;
        }

        if (null == this.keyInfoCache)
            this.keyInfoCache = new HashMap<>();

        ColumnKeyStoreProvider kiProvider=null;
        if ((kiProvider = this.keyInfoCache.get(keyStoreName)) == null)
        {
            kiProvider = KeyStoreProviderFactory.create(
            		connectProps.getProperties(), keyStoreName);
            this.keyInfoCache.put(keyStoreName, kiProvider);
        }
        return kiProvider;
    }

    public long getAeKeyCacheTtl() 
    {
        return this.aeKeyCacheTTL;
    }

    //This method returns the local key cache that stores symmetric keys on a per connection basis.
    public adobe.jdbc.sqlserver.SQLServerSymmetricKeyCache getSymmetricKeyCache() 
    {
	// Created on first use, so close() has tasks to cancel only if this method ran or
	// setSymmetricKeyCache supplied a cache.
	if (this.symmetricKeyCache == null)
	{
            this.symmetricKeyCache = new adobe.jdbc.sqlserver.SQLServerSymmetricKeyCache();
	}

        return this.symmetricKeyCache;
    }

    //This method sets the local key cache to a different one.
    public void setSymmetricKeyCache(adobe.jdbc.sqlserver.SQLServerSymmetricKeyCache cache) 
    {
	// The pending tasks of the replaced cache are not cancelled here; close() cancels only the
	// cache current at that time.
	symmetricKeyCache = cache;
    }

    public boolean isColumnEncryptionEnabled()
    {
        // RESULTSETONLY does not count; only ENABLED returns true.
        return columnEncryptionLevel == COLUMN_ENCRYPTION_ENABLED;
    }
    
    public boolean supportsSessionRecovery()
    {
	// Needs useSPForParamMetadata left on and a TDS version of 6 or more.
	return (useSpForParamMetadata() && (getTdsVersion() >= 6));
    }

    public void setMaxRowsLimit(int rowCount) throws SQLException
    {
	// Sends SET ROWCOUNT only when the value differs from the last one sent, so 100 followed by
	// 100 costs one round trip. maxRows_ changes only after the server has accepted the batch, so
	// a failure keeps the old value.
	if (rowCount != this.maxRows_)
	{
	    /* Execute a set rowcount command*/
            QueryRunner stmt = new QueryRunner(tdsSession, dataReader, dataWriter);
	    stmt.setQuery("SET ROWCOUNT " + rowCount);
	    stmt.onStatement(null);
	    stmt.processResponse(3, warnings);
	    stmt.releaseReader();

	    /*update the rowcount limit*/
	    this.maxRows_ = rowCount;
	}
    }

}//end of SQLServerImplConnection
