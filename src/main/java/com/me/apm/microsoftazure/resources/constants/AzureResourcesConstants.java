/*
 * Holds the shared constants of the Azure resource monitor: argument and field key names, REST
 * request path templates, SQL Server diagnostic queries, host names for the global and government
 * clouds, shell command templates, and the marker, header and key prefix strings used to write
 * collected data as text tables and key=value lines. The templates use three placeholder styles,
 * and each must be filled by its own means: ##name## tokens by text replacement, {n} indexes in
 * java.text.MessageFormat syntax, and %s slots with String.format. Most fields are compile-time
 * constants. URL_AZUREMONITOR instead calls EnterpriseUtil.encodeString while the class
 * initialises, so a failure there stops the class from loading. Two instance methods each build a
 * new map from guest operating system counter names to metric names.
 */
package com.me.apm.microsoftazure.resources.constants;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The constants used for Azure resources Monitor
 */
public class AzureResourcesConstants {

	//Arguments
	public static final String RESOURCEID="resourceid";
	public static final String SUBSCRIPTIONID="SubscriptionID";
	public static final String CLIENTID="ClientID";
	public static final String TENANTID="TenantID";
	public static final String APPKEY="AppKey";
	public static final String TIMEOUT="Timeout";
	public static final String VMRESOURCEID="VMResourceID";
	public static final String VMNAME="VMName";
	public static final String ENABLEGUESTOS="EnableGuestOS";
	public static final String IP="IP";
	public static final String ORGUSEREMAIL="AzureOrgUserName";
	public static final String ORGPASS="AzureOrgPassword";
	public static final String RESOURCEGRPNAME="ResourceGroupName";
	public static final String AZURESERVICES="AzureServices";
	public static final String STORAGEACCNAME="StorageAccName";
	public static final String STORAGEACCKEY="StorageAccKey";
	public static final String STORAGE_RESOURCEID = "StorageResourceID";
	/**
	 * The value is a time zone identifier rather than a key name like the fields around it, so it
	 * can be passed to a time zone lookup to get GMT.
	 */
	public static final String TIMEZONE="GMT";	
	public static final String DISCOVERYMODE = "DiscoveryMode";
	public static final String AZURE_ORGMODE_APPKEY="<AZURE_ORGMODE_APPKEY>";
	public static final String AZURE_ORGMODE_PSSCRIPT="DiscoverAzure.ps1";
	/**
	 * Keys are compared as exact strings, so this lower-camel "subscriptionId" and
	 * SUBSCRIPTIONID's "SubscriptionID" are two different keys even though they differ only in
	 * case.
	 */
	public static final String COLUMN_SUBSCRIPTIONID="subscriptionId";
	public static final String ERROR_RESPONSE="errorResponse";
	  public static final String GET_API_ERROR_RESPONSE = "toCheckResponseIfError";
	public static final String REQUESTHEADERS="RequestHeaders";
	public static final String PROVIDERID="providerId";
	public static final String OAUTHMODE="isOAuthMode";
	public static final String USEPUBLICIP="UsePublicIP";
	/**
	 * Property that Azure Resource Manager list responses include while more pages remain; it is
	 * absent on the last page, which is the point where paging stops.
	 */
	public static final String NEXTLINK = "nextLink";
	
	/**
	 * Status texts are matched exactly, so a value arriving in another letter case will not equal
	 * these under String.equals.
	 */
	public static final String RUNNING = "Running";
	public static final String SUCCEEDED = "Succeeded";
	public static final String AZUREVIRTUALMACHINE_AZUREVMSERVICES_ROW = "AzureVirtualMachine_AzureVMServices_ROW";
	public static final String AZURE_CHILDTYPE_VIRTUALMACHINE = "VirtualMachines";
	/**
	 * One comma-separated value whose five items are, in order, the values of the
	 * AZURE_CHILDTYPE_* constants for virtual machines, storage accounts, SQL databases, service
	 * bus and Kubernetes; adding a child type means updating both places.
	 */
	public static final String AZURE_SUPPORTEDSERVICES = "VirtualMachines,StorageAccounts,SQLDatabases,ServiceBus,KubernetesServices";
	public static final String AZURE_CHILDTYPE_STORAGEACCOUNTS = "StorageAccounts";
	
	
	public static final String STORAGE_RESOURCEGROUPNAME = "StorageResourceGroupName";
	public static final String STANDARD_ZRS = "Standard_ZRS";
	
	public static final String PREMIUM = "Premium";
	public static final String TIMESTAMP = "Timestamp";
	public static final String PARTITION_KEY = "PartitionKey";
	public static final String ROLE_INSTANCE = "RoleInstance";
	public static final String ROW_KEY = "RowKey";
	public static final String ROWKEY_USER_ALL = "user;All";
	public static final String ROWKEY_DATA = "data";
	/**
	 * SimpleDateFormat pattern in which 'T' and '00' are quoted literals, so the minutes are
	 * always written as 00: a time of 14:37 gives the date digits followed by T1400, which names
	 * the hour bucket.
	 */
	public static final String HOUR_METRICS_DATEFORMAT = "yyyyMMdd'T'HH'00'";
	/**
	 * The whole 'T0000' is a literal, so every time of the day formats to the same value and only
	 * the date part varies.
	 */
	public static final String CAPACITY_METRICS_DATEFORMAT = "yyyyMMdd'T0000'";
	
	public static final String BLOB = "Blob";
	public static final String TABLE = "Table";
	public static final String QUEUE = "Queue";
	public static final String FILE = "File";
	
	public static final String METRICTYPE_PERFORMANCE = "Performance";
	public static final String METRICTYPE_CAPACITY = "Capacity";

	public static final String CAPACITY_METRICS = "CapacityMetrics";
	
	/**
	 * OData filter operators with their surrounding spaces already percent-encoded as %20, so they
	 * can be joined straight into a URL query: a field, EQUAL and a value give
	 * "field%20eq%20value", and AND joins two such terms.
	 */
	public static final String EQUAL="%20eq%20";
	public static final String GREATER_THAN_OR_EQUAL="%20ge%20";
	public static final String LESS_THAN_OR_EQUAL="%20le%20";
	public static final String AND = "%20and%20";

	public static final String USERNAME="UserName";
	public static final String PASSWORD="Password";
	public static final String AUTHENTICATION="authentication";
	public static final String ERROR="error";
	
	public static final String STORAGE_ACC = "StorageAccount";
	public static final String STORAGE_KEY = "StorageKey1";
	
	public static final String AZURE_CHILDTYPE_SQLDATABASES = "SQLDatabases";
	public static final String SQLDBSERVERID="DBServerID";
	public static final String SQLSERVERNAME="DBServer";
	public static final String SQLDBNAME="DBName";
	public static final String SQLDBDUSERNAME="DBUserName";
	public static final String SQLDBPASSWORD="DBPassword";
	
	/**
	 * Top ten statements by average CPU time from sys.dm_exec_query_stats, whose times are in
	 * microseconds; dividing by execution_count*1000 gives milliseconds per run. The doubled
	 * quotes and {0} follow MessageFormat syntax: formatting with a database name turns each ''
	 * into one quote and makes the outer filter a prefix match on that name. The SUBSTRING cuts
	 * one statement out of its batch: offsets are byte counts of two-byte text, so halving
	 * converts them to characters and +1 suits the 1-based SUBSTRING; start 20 and end 60 give
	 * SUBSTRING(text, 11, 21). An end offset of -1 means the batch end, hence LEN*2.
	 */
	public static final String FINDTOPCPU = "SELECT TOP 10 * from (select ''AverageCPUused'' = total_worker_time / (qs.execution_count*1000), "
			+ "''TotalCPUused'' = total_worker_time/1000, (total_elapsed_time/execution_count)/1000 AS ''AvgExeTime'', ''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1,((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 "
			+ "ELSE qs.statement_end_offset END "
			+ "-qs.statement_start_offset)/2)+1),qs.last_execution_time,''DatabaseName'' =COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') "
			+ "FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt "
			+ "OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa "
			+ "WHERE attribute = ''dbid'')ss "
			+ "where ss.DatabaseName like ''{0}%'' "
			+ "ORDER BY ''AverageCPUused'' DESC";

	/**
	 * Same statement extraction and database prefix filter as FINDTOPCPU, but ranked by logical
	 * reads plus writes per execution; TotalIO is the unaveraged sum. A database name comes from
	 * the statement text or, failing that, from the plan's dbid attribute with a '*' appended, and
	 * otherwise becomes 'Resource'.
	 */
	public static final String FINDTOPIO = "SELECT TOP 10 * from (select ''AverageIO'' = (total_logical_reads + total_logical_writes) / qs.execution_count,"
			+ "''TotalIO'' = (total_logical_reads + total_logical_writes), "
			+ "(total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', "
			+ "''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') "
			+ "FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt "
			+ "OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa "
			+ "WHERE attribute = ''dbid'')ss "
			+ "where ss.DatabaseName like ''{0}%'' "
			+ "ORDER BY [AverageIO] DESC";

	/**
	 * Ranks statements by CLR time per execution in milliseconds. Unlike its neighbours it has no
	 * plan attribute fallback, so rows whose text has no dbid get a NULL name and drop out of the
	 * LIKE filter. The total_clr_time <> 0 test keeps only statements that ran CLR code.
	 */
	public static final String FINDTOPCLR = "SELECT TOP 10 * from (select ''AverageCLRTime'' = total_clr_time / (execution_count*1000) ,''TotalCLRTime'' = total_clr_time/1000 , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', "
			+ "''IndividualQuery''= SUBSTRING (qt.text,(qs.statement_start_offset/2)+1,((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2   ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = DB_NAME(qt.dbid) "
			+ "FROM sys.dm_exec_query_stats as qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt "
			+ "WHERE total_clr_time <> 0)ss "
			+ "where ss.DatabaseName like ''{0}%'' "
			+ "ORDER BY ''AverageCLRTime'' DESC";
	
	
	/**
	 * Ranks statements by how many times they ran, keeping the average elapsed time in
	 * milliseconds beside each count; formatted with MessageFormat like the other {0} queries.
	 */
	public static final String FINDFREQ = "SELECT TOP 10 * from (select ''Executioncount'' = execution_count , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', "
			+ "''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') "
			+ "FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt "
			+ "OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa "
			+ "WHERE attribute = ''dbid'')ss "
			+ "where ss.DatabaseName like ''{0}%'' "
			+ "ORDER BY ''Executioncount'' DESC";

	/**
	 * Treats elapsed time minus worker (CPU) time as time spent waiting: a statement with 500000
	 * microseconds elapsed and 200000 worker over 3 runs gives (300000)/(3*1000) = 100 ms average.
	 */
	public static final String FINDBLOCK = "SELECT TOP 10 * from (select ''AverageTimeBlocked'' = (total_elapsed_time - total_worker_time) / (qs.execution_count*1000) ,''TotalTimeBlocked'' = (total_elapsed_time - total_worker_time)/1000 , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', "
			+ "''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' =  COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') "
			+ "FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt "
			+ "OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa "
			+ "WHERE attribute = ''dbid'')ss "
			+ "where ss.DatabaseName like ''{0}%'' "
			+ "ORDER BY ''AverageTimeBlocked'' DESC";
	
	/**
	 * Server-wide top ten wait types, excluding a fixed list of background waits. It uses plain
	 * single quotes and no placeholder, so it is valid SQL as written and would lose its quotes if
	 * run through MessageFormat. The waiting_tasks_count > 0 filter keeps the AvgWait division
	 * from dividing by zero.
	 */
	public static final String FINDTOPWAITS ="SELECT top 10  [wait_type], [wait_time_ms] AS [Wait], [waiting_tasks_count] AS [WaitCount],[wait_time_ms] / [waiting_tasks_count] AS [AvgWait],[signal_wait_time_ms] AS [SignalWait] FROM sys.dm_os_wait_stats "
			+ "WHERE [wait_type] NOT IN "
			+ "('BROKER_EVENTHANDLER','BROKER_RECEIVE_WAITFOR','BROKER_TASK_STOP','BROKER_TO_FLUSH','BROKER_TRANSMITTER','CHECKPOINT_QUEUE',"
			+ "'CHKPT','CLR_AUTO_EVENT','CLR_MANUAL_EVENT','CLR_SEMAPHORE','DBMIRROR_DBM_EVENT','DBMIRROR_EVENTS_QUEUE',"
			+ "'DBMIRROR_WORKER_QUEUE','DBMIRRORING_CMD','DIRTY_PAGE_POLL','DISPATCHER_QUEUE_SEMAPHORE','EXECSYNC','FSAGENT',"
			+ "'FT_IFTS_SCHEDULER_IDLE_WAIT','FT_IFTSHC_MUTEX','HADR_CLUSAPI_CALL','HADR_FILESTREAM_IOMGR_IOCOMPLETION',"
			+ "'HADR_LOGCAPTURE_WAIT','HADR_NOTIFICATION_DEQUEUE','HADR_TIMER_TASK','HADR_WORK_QUEUE',"
			+ "'KSOURCE_WAKEUP','LAZYWRITER_SLEEP','LOGMGR_QUEUE','ONDEMAND_TASK_QUEUE',"
			+ "'PWAIT_ALL_COMPONENTS_INITIALIZED','QDS_PERSIST_TASK_MAIN_LOOP_SLEEP','SLEEP_MASTERDBREADY',"
			+ "'QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP','REQUEST_FOR_DEADLOCK_SEARCH','RESOURCE_QUEUE','SERVER_IDLE_CHECK',"
			+ "'SLEEP_BPOOL_FLUSH','SLEEP_DBSTARTUP','SLEEP_DCOMSTARTUP','SLEEP_MASTERMDREADY','SLEEP_MASTERUPGRADED','SLEEP_MSDBSTARTUP',"
			+ "'SLEEP_SYSTEMTASK','SLEEP_TASK','SLEEP_TEMPDBSTARTUP','SNI_HTTP_ACCEPT','SP_SERVER_DIAGNOSTICS_SLEEP',"
			+ "'SQLTRACE_BUFFER_FLUSH','SQLTRACE_INCREMENTAL_FLUSH_SLEEP','SQLTRACE_WAIT_ENTRIES','WAIT_FOR_RESULTS',"
			+ "'WAITFOR','WAITFOR_TASKSHUTDOWN','WAIT_XTP_HOST_WAIT','WAIT_XTP_OFFLINE_CKPT_NEW_LOG','WAIT_XTP_CKPT_CLOSE',"
			+ "'XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT') "
			+ "AND [waiting_tasks_count] > 0 "
			+ "ORDER BY [wait_time_ms] DESC";
	
	/**
	 * Server-wide ten slowest statements by average elapsed milliseconds, with min and max per run
	 * and execution counts. Its column aliases contain spaces and are single-quoted, and it has no
	 * {0} placeholder, so like FINDTOPWAITS it is used without MessageFormat.
	 */
	public static final String FINDSLOWRUNNINGQUERIES = "SELECT TOP 10 (total_elapsed_time/execution_count)/1000 AS 'Avg Exec Time in ms'" +
			",max_elapsed_time/1000 AS 'MaxExecTime in ms' , min_elapsed_time/1000 AS 'MinExecTime in ms'," +
			"qs.execution_count AS 'NumberOfExecs', (SELECT SUBSTRING(text,(statement_start_offset/2)+1,((CASE WHEN statement_end_offset = -1 then" +
			" LEN(CONVERT(nvarchar(max), text)) * 2 ELSE statement_end_offset end -statement_start_offset)/2 )+1) FROM sys.dm_exec_sql_text(sql_handle) )" +
			" AS 'query_text', qs.last_execution_time FROM sys.dm_exec_query_stats qs ORDER BY 'Avg Exec Time in ms' DESC";	
	
	public static final String CONTAINER="insights-metrics-pt1m";

	public static final String DIAGBLOBNAME="PT1H.json";
	
	//Fields
	public static final String SQLDATABASES_COUNT = "NumofAzureSQLDatabases";
	/**
	 * Result status values, as distinct from the argument keys above.
	 */
	public static final String INVALIDINPUTS = "InvalidInputs";
	public static final String VALIDINPUTS = "ValidInputs";
	public static final String CONNECTIONFAILED = "ConnectionFailed";
	public static final String INVALIDCREDENTIAL = "InvalidCredential";
	
	public static final String AZURE_CHILDTYPE_SERVICEBUSES = "ServiceBus";
	public static final String AZURE_CHILDTYPE_KUBERNETES = "KubernetesServices"; 
	
	public static final String ERROR_MESSAGE = "Message";
	public static final String ERROR_CODE = "Code";
	
	//Azure Govcloud Constants
	public static final String AZURE_ACCOUNT_TYPE = "AzureAccountType";
	/**
	 * Account type values; each one selects the member of the paired global and GovCloud host
	 * constants below.
	 */
	public static final String AZURE_GLOBAL_ACCOUNT_TYPE = "AzureGlobal";
	public static final String AZURE_GOVCLOUD_ACCOUNT_TYPE = "AzureGovCloud";
	
	/**
	 * Identity, management, table storage and SQL hosts come in global and GovCloud pairs, so code
	 * choosing a host by account type needs one branch per pair.
	 */
	public static final String AZURE_AD_IDENTITY_HOST = "login.microsoftonline.com";
	public static final String GOVCLOUD_AZURE_AD_IDENTITY_HOST = "login.microsoftonline.us";
	
	public static final String AZURE_API_MANAGEMENT_HOST = "management.azure.com";
	public static final String GOVCLOUD_AZURE_API_MANAGEMENT_HOST = "management.usgovcloudapi.net";
	
	public static final String AZURE_GLOBAL_STORAGE_TABLE_API_HOST = "table.core.windows.net";
	public static final String AZURE_GOVCLOUD_STORAGE_TABLE_API_HOST = "table.core.usgovcloudapi.net";
	
	public static final String AZURE_GLOBAL_SQL_DB_API_HOST = "database.windows.net";
	public static final String AZURE_GOVCLOUD_SQL_DB_API_HOST = "database.usgovcloudapi.net";
	
	/**
	 * Azure CLI commands selecting the cloud; the names after --name are the same strings as the
	 * two environment-name constants below.
	 */
	public static final String AZ_SET_CLOUD_ACCOUNTTYPE_GLOBAL = "az cloud set --name AzureCloud";
	public static final String AZ_SET_CLOUD_ACCOUNTTYPE_USGOVCLOUD = "az cloud set --name AzureUSGovernment";
	
	public static final String AZURE_AZ_ENVIRONMENT_NAME_GLOBAL = "AzureCloud";
	public static final String AZURE_AZ_ENVIRONMENT_NAME_USGOVCLOUD = "AzureUSGovernment";

	/**
	 * A compile-time constant expression, so the concatenation happens at build time and other
	 * classes using it hold a copy; changing it needs those classes recompiled.
	 */
	public static final String GLOBAL_RESOURCEURL_AZURE_API_MANAGEMENT_HOST = "https://"+AZURE_API_MANAGEMENT_HOST;
	public static final String GOVCLOUD_RESOURCEURL_AZURE_API_MANAGEMENT_HOST = "https://"+GOVCLOUD_AZURE_API_MANAGEMENT_HOST;
	
	/**
	 * JSON body whose single resource field is the management URL with a trailing slash.
	 */
	public static final String GLOBAL_OAUTH_TOKENREQPARAMS = "{\"resource\":\""+GLOBAL_RESOURCEURL_AZURE_API_MANAGEMENT_HOST+"/\"}";
	public static final String GOVCLOUD_OAUTH_TOKENREQPARAMS = "{\"resource\":\""+GOVCLOUD_RESOURCEURL_AZURE_API_MANAGEMENT_HOST+"/\"}";
	
	/**
	 * Prefix ending in a slash; appending a tenant id and then OAUTH_TOKENURIENDS gives the full
	 * token endpoint, for example the prefix, "abc" and "/oauth2/token" give prefix +
	 * "abc/oauth2/token".
	 */
	public static final String GLOBAL_OAUTH_TOKENURISTARTS = "https://"+AZURE_AD_IDENTITY_HOST+"/";
	public static final String GOVCLOUD_OAUTH_TOKENURISTARTS = "https://"+GOVCLOUD_AZURE_AD_IDENTITY_HOST+"/";
	
	//OAuthDetails
	public static final String OAUTH_GRANTTYPE = "authCode";
    public static final String OAUTH_TOKENREQUESTMETHOD = "2";
    public static final String OAUTH_TOKENURIENDS = "/oauth2/token";
    public static final String OAUTH_AUTHURIENDS = "/oauth2/authorize";
    public static final String OAUTH_REQPARAMS = "&prompt=admin_consent";
    public static final String CLIENTSECRET = "ClientSecret";
    /**
     * Path template whose ##tenantId## token is filled by text replacement, not MessageFormat.
     */
    public static final String TOKENURL = "/##tenantId##/oauth2/token";

	//api versions
	public static final String V2019_11_01 = "2019-11-01";
	public static final String V2020_08_04 = "2020-08-04";
	
	/**
	 * The api-version is appended by concatenation here, so only the ##subscriptionId## token is
	 * left to replace.
	 */
	public static final String URL_GETSUBSCRIPTION = "/subscriptions/##subscriptionId##?api-version="+V2019_11_01;
	/**
	 * Four ##...## tokens to replace, including ##action##, the last path segment before the query
	 * string.
	 */
	public static final String URL_VMACTION = "/subscriptions/##subscriptionId##/resourceGroups/##resourceGroupName##/providers/Microsoft.Compute/virtualMachines/##vmName##/##action##?api-version=2019-12-01";

	//UI constants
	public static final String INSTANCETABLESTARTS = "<--childresource AzureVirtualMachine starts-->\n";
	/**
	 * INSTANCETABLESTARTS and this end marker are the same strings as VIRTUALMACHINE_TABLE_STARTS
	 * and VIRTUALMACHINE_TABLE_ENDS, but INSTANCETABLECOLUMNS has eight columns where
	 * VIRTUALMACHINE_TABLE_COLUMNS has thirteen, so mixing the two sets gives a header that does
	 * not match the rows.
	 */
	public static final String INSTANCETABLEENDS = "<--childresource AzureVirtualMachine ends-->\n";
	public static final String INSTANCETABLECOLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-VMName|@Argument-VMResourceID|@Argument-ResourceGroupName|@Argument-EnableGuestOS|@Argument-allowEdit\n";
	
	public static final String STORAGEACCOUNTTABLESTARTS = "<--childresource AzureStorageAccount starts-->\n";
	public static final String STORAGEACCOUNTTABLEENDS = "<--childresource AzureStorageAccount ends-->\n";
	/**
	 * Nine columns including StorageAccKey and Timeout, whereas STORAGEACCOUNT_TABLE_COLUMNS has
	 * seven without them, although both tables use the same start marker text.
	 */
	public static final String STORAGEACCOUNTTABLECOLUMNS = "Resource Name|Display Name|@Argument-SubscriptionID|@Argument-StorageAccName|@Argument-StorageAccKey|@Argument-StorageResourceID|@Argument-StorageResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";
	
	public static final String PREMIUMSTORAGEACCOUNTTABLESTARTS = "<--table AzurePremiumStorageAccounts starts-->\n";
	public static final String PREMIUMSTORAGEACCOUNTTABLEENDS = "<--table AzurePremiumStorageAccounts ends-->\n";
	/**
	 * Columns here are separated by a tab and a pipe, unlike the child resource headers, which use
	 * a pipe alone.
	 */
	public static final String PREMIUMSTORAGEACCOUNTTABLECOLUMNS = "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\n";
	
	public static final String SQLDATABASETABLESTARTS = "<--childresource AzureSQLDatabase starts-->\n";
	public static final String SQLDATABASETABLEENDS = "<--childresource AzureSQLDatabase ends-->\n";
	/**
	 * Identical text to SQLDATABASE_TABLE_COLUMNS, and the start and end markers match
	 * SQLDATABASE_TABLE_STARTS and SQLDATABASE_TABLE_ENDS as well, so either set produces the same
	 * block.
	 */
	public static final String SQLDATABASETABLECOLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-DBName|@Argument-DBUserName|@Argument-DBPassword|@Argument-DBServer|@Argument-DBServerID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";
	
	//Resource Types
	public static final String MICROSOFTAZURE = "MicrosoftAzure";
	public static final String AZUREVIRTUALMACHINE = "AzureVirtualMachine";
	public static final String AZURESTORAGEACCOUNT = "AzureStorageAccount";
	public static final String AZURESQLDATABASE = "AzureSQLDatabase";
	public static final String AZUREARMSERVICEBUS = "AzureARMServiceBus";
	public static final String AZUREKUBERNETES = "AzureKubernetesService";
    //actionauditid
	public static final int AZUREVMACTIONAUDITID = 252;
	
	/**
	 * Not static, so a caller needs an instance of this class. Each call builds a new Hashtable
	 * keyed by Windows performance counter paths; the doubled backslashes are Java escapes, so the
	 * first key is \Processor Information(_Total)\% User Time. Callers may change the returned map
	 * without affecting later calls.
	 */
	public Hashtable<String,String> windowsMetricsMap(){
		Hashtable<String,String> metricsMap = new Hashtable<String,String>();
		metricsMap.put("\\Processor Information(_Total)\\% User Time","TotalProcessorUserTime");
		metricsMap.put("\\Processor Information(_Total)\\% Privileged Time","TotalProcessorPriviledgedTime");
		metricsMap.put("\\Processor Information(_Total)\\Processor Frequency","TotalProcessorFrequency");
		metricsMap.put("\\System\\Processes","SystemProcessCount");
		metricsMap.put("\\System\\Context Switches/sec","NumOfContextSwitchesPerSec");
		metricsMap.put("\\Process(_Total)\\Thread Count","TotThreadCountofProcesses");
		metricsMap.put("\\Process(_Total)\\Handle Count","TotObjHandleCountofProcesses");
		metricsMap.put("\\Memory\\Committed Bytes","CommittedBytesMB");
		metricsMap.put("\\Memory\\Available Bytes","AvailableBytesMB");
		metricsMap.put("\\Memory\\% Committed Bytes In Use","CommittedBytesInUsePercent");
		metricsMap.put("\\Memory\\Page Faults/sec","PageFaultsPerSec");
		metricsMap.put("\\Memory\\Pool Paged Bytes","PoolPagedBytesMB");
		metricsMap.put("\\Memory\\Pool Nonpaged Bytes","PoolNonpagedBytesMB");
		return metricsMap;
	}
	/**
	 * Linux counterpart of windowsMetricsMap: a new Hashtable on each call, with nine keys that
	 * are diagnostic counter paths such as /builtin/memory/usedmemory and values that are the
	 * metric names, all prefixed LINUX.
	 */
	public Hashtable<String,String> linuxMetricsMap(){
		Hashtable<String,String> metricsMap = new Hashtable<String,String>();
		metricsMap.put("/builtin/disk/averagereadtime","LINUXAverageReadTime");
		metricsMap.put("/builtin/disk/averagewritetime","LINUXAverageWriteTime");
		metricsMap.put("/builtin/memory/availablememory","LINUXAvailableMemory");
		metricsMap.put("/builtin/memory/percentusedswap","LINUXPercentUsedSwap");
		metricsMap.put("/builtin/memory/usedmemory", "LINUXUsedMemory");
		metricsMap.put("/builtin/memory/percentavailablememory","LINUXPercentAvailableMemory");
		metricsMap.put("/builtin/processor/percentidletime","LINUXPercentIdleTime");
		metricsMap.put("/builtin/processor/percentiowaittime","LINUXPercentIOWaitTime");
		metricsMap.put("/builtin/processor/percentprocessortime", "LINUXPercentProcessorTime");
		return metricsMap;
	}


	
	/**
	 * Paths relative to the process working directory, joined with the platform separator; on
	 * Unix-like systems this gives ./conf/MicrosoftAzureConfigurations/AzureVirtualMachine.xml.
	 */
	public static final String FRAMEWORK_XML_AZUREVIRTUALMACHINE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureVirtualMachine.xml";
	public static final String FRAMEWORK_XML_AZUREARMSERVICEBUS = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureARMServiceBus.xml";
	public static final String FRAMEWORK_XML_AZURESQLDATABASE= "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureSQLDatabase.xml";
	public static final String FRAMEWORK_XML_AZURESTORAGEBLOBSERVICE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureStorageBlobService.xml";
	public static final String FRAMEWORK_XML_AZURESTORAGETABLESERVICE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureStorageTableService.xml";
	public static final String FRAMEWORK_XML_AZURESTORAGEFILESERVICE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureStorageFileService.xml";
	public static final String FRAMEWORK_XML_AZURESTORAGEQUEUESERVICE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureStorageQueueService.xml";
	public static final String FRAMEWORK_XML_AZURESTORAGECAPACITYMETRICS = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureStorageCapacityMetrics.xml";
	public static final String FRAMEWORK_XML_AZUREKUBERNETESSERVICE = "."+File.separator+"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureAKSFramework.xml";
	
	//AzureVM
	public static final String V2021_03_01 = "2021-03-01";
	/**
	 * {0} takes a full resource id path, and $expand=instanceView asks for runtime state in the
	 * same response; $ needs no escaping in MessageFormat.
	 */
	public static final String URL_GETAZUREVIRTUALMACHINE = "{0}?$expand=instanceView&api-version="+V2021_03_01;
	public static final String URL_GETAZURENETWORKINTERFACE = "{0}?api-version=2020-11-01";	
	
	//DiskSpaceDetails
	public static final String VM_DISKSPACE_STARTS = "<--table DiskSpace starts-->\n";
	/**
	 * Tab-and-pipe header of the two-column disk table written between the start and end markers
	 * around it.
	 */
	public static final String VM_DISKSPACE_HEADERS = "DiskName\t|DiskSize\n";
	public static final String VM_DISKSPACE_ENDS = "<--table DiskSpace ends-->\n";
	
//AzureStorageAccount
	public static final String V2021_01_01 = "2021-01-01";
	/**
	 * Subscription-wide list path with {0} for the subscription id; the same text as
	 * URL_GETAZURESTORAGEACCLIST.
	 */
	public static final String URL_GETAZURESTORAGEACCOUNTLIST =  "/subscriptions/{0}/providers/Microsoft.Storage/storageAccounts?api-version="+V2021_01_01;
	/**
	 * {0} is a storage account id; the listKeys action is appended before the query string.
	 */
	public static final String URL_GETAZURESTORAGEACCOUNTKEY= "{0}/listKeys?api-version="+V2021_01_01;
	
	//AzureServiceBuses
    public static final String NOTRUNNING = "NotRunning";
    public static final String NAMESPACENAME = "Namespace";
	public static final String V2017_04_01 = "2017-04-01";
	public static final String SERVICEBUSNAMESPACE = "Microsoft.ServiceBus/namespaces";
	public static final String URL_GETAZURESERVICEBUSNAMESPACES =  "/subscriptions/{0}/providers/Microsoft.ServiceBus/namespaces?api-version=" + V2017_04_01;
	public static final String SB_API_VERSION = "?api-version=2017-04-01";
	/**
	 * Has no query string; pairing it with SB_API_VERSION, which starts with '?', gives a complete
	 * path.
	 */
	public static final String URL_GETSERVICEBUSDETAILS = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}";
	public static final String URL_GETTOPICSBYNAMESPACE = "{0}/topics?api-version="+V2017_04_01;
	public static final String URL_GETQUEUESBYNAMESPACE = "{0}/queues?api-version="+V2017_04_01;
	/**
	 * MessageFormat template with six slots: {0} resource id, {1} interval, {2} metric namespace,
	 * {3} metric names, {4} timespan and {5} entity name. The doubled quotes around {5} become
	 * single quotes after formatting, quoting the name inside the filter expression. Fixed parts
	 * go through EnterpriseUtil.encodeString when the class loads, while the slot values are
	 * inserted as given.
	 */
	public static final String URL_AZUREMONITOR = "{0}/providers/microsoft.insights/metrics" +
			"?api-version="+EnterpriseUtil.encodeString("2018-01-01")+
			"&interval={1}&metricnamespace={2}"+
			"&aggregation="+EnterpriseUtil.encodeString("Average,Total")+
			"&metricnames={3}&timespan={4}&"+
			EnterpriseUtil.encodeString("$filter")+"="+
			EnterpriseUtil.encodeString("EntityName eq ")+"''{5}''";
	/**
	 * Lists every resource in the subscription given as {0}.
	 */
	public static final String URL_AZURERESOURCES = "/subscriptions/{0}/resources?api-version=2020-10-01";
	/**
	 * One comma-separated value holding eight entity metric names, so it fills a single slot such
	 * as {3} in URL_AZUREMONITOR.
	 */
	public static final String SB_ENTITY_METRICNAMES = "IncomingMessages,IncomingRequests,OutgoingMessages,ScheduledMessages,ServerErrors,SuccessfulRequests,ThrottledRequests,UserErrors";
	
	//ServiceBus-Table
	public static final String SERVICEBUS_TABLE_STARTS = "<--childresource AzureARMServiceBus starts-->\n";
	/**
	 * Only two argument columns, namespace and resource group, so each row carries four values.
	 */
	public static final String SERVICEBUS_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-Namespace|@Argument-ResourceGroupName\n";
	public static final String SERVICEBUS_TABLE_ENDS = "<--childresource AzureARMServiceBus ends-->\n";
	
	//SB-Topic
	public static final String SERVICEBUS_TOPIC_TABLE_STARTS = "<--table Topic Metrics starts-->\n";
	/**
	 * Eighteen pipe-separated columns. The last eight are the same metrics as
	 * SB_ENTITY_METRICNAMES but in another order, so a metric's place in that list does not give
	 * its place in the row.
	 */
	public static final String SERVICEBUS_TOPIC_TABLECOLUMNS = "Topic-Name|Topic-Status|" +
			"Topic-maxSizeMB|Topic-usedSizeMB|Topic-freeSizeMB|Topic-SubscriptionCount|" +
			"Topic-ActiveMessageCount|Topic-DeadLetterMessageCount|Topic-TransferMessageCount|Topic-TransferDeadLetterMessageCount|" +
			"Topic-IncomingRequests|Topic-SuccessfulRequests|Topic-ThrottledRequests|" +
			"Topic-IncomingMessages|Topic-OutgoingMessages|Topic-ScheduledMessages|" +
			"Topic-UserErrors|Topic-ServerErrors\n";
	public static final String SERVICEBUS_TOPIC_TABLE_ENDS = "<--table Topic Metrics ends-->\n";
	
	//SB-Queue
	public static final String SERVICEBUS_QUEUE_TABLE_STARTS = "<--table Queue Metrics starts-->\n";
	/**
	 * Matches the topic header column for column, except that Queue-MessageCount stands where
	 * topics have a subscription count.
	 */
	public static final String SERVICEBUS_QUEUE_TABLECOLUMNS = "Queue-Name|Queue-Status|" +
			"Queue-maxSizeMB|Queue-usedSizeMB|Queue-freeSizeMB|Queue-MessageCount|" +
			"Queue-ActiveMessageCount|Queue-DeadLetterMessageCount|Queue-TransferMessageCount|Queue-TransferDeadLetterMessageCount|" +
			"Queue-IncomingRequests|Queue-SuccessfulRequests|Queue-ThrottledRequests|" +
			"Queue-IncomingMessages|Queue-OutgoingMessages|Queue-ScheduledMessages|" +
			"Queue-UserErrors|Queue-ServerErrors\n";
	public static final String SERVICEBUS_QUEUE_TABLE_ENDS = "<--table Queue Metrics ends-->\n";
	
	//SB-Count
	public static final String SERVICEBUS_COUNT = "NumofAzureServiceBuses=";
	
	
	/**
	 * final fixes only the array reference; its elements can still be overwritten by any code, and
	 * that would change what every user of the array sees.
	 */
	public static final String[] ENTITYMETRICS_WITHAVERAGESTATISTICS = {"Messages","ActiveMessages","DeadletteredMessages","ScheduledMessages"};
	
	//AzureSQLDatabases
	public static final String V2020_08_01 = "2020-08-01";
	/**
	 * Appends a -preview suffix to the version, so this string and the three SQL list paths ask
	 * for the preview API.
	 */
	public static final String SQLDATABASE_API_VERSION = "?api-version="+V2020_08_01+"-preview";
	public static final String URL_GETAZURESQLSERVERLIST = "/subscriptions/{0}/providers/Microsoft.Sql/servers?api-version="+V2020_08_01+"-preview";
	public static final String URL_GETAZURESQLDATABASELIST = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases?api-version="+V2020_08_01+"-preview";
	/**
	 * Has no query string; SQLDATABASE_API_VERSION supplies it. Slots: {0} subscription, {1}
	 * resource group, {2} server, {3} database.
	 */
	public static final String URL_GETAZURESQLDATABASE= "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases/{3}";
	
	
	/**
	 * Same marker, header and end texts as the SQLDATABASETABLE* constants above.
	 */
	public static final String SQLDATABASE_TABLE_STARTS = "<--childresource AzureSQLDatabase starts-->\n";
    public static final String SQLDATABASE_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-DBName|@Argument-DBUserName|@Argument-DBPassword|@Argument-DBServer|@Argument-DBServerID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";
	public static final String SQLDATABASE_TABLE_ENDS = "<--childresource AzureSQLDatabase ends-->\n";
	//AzureStorageAccounts
	
	public static final String STORAGEACCOUNT_API_VERSION = "?api-version="+V2021_01_01;
	/**
	 * Same text as URL_GETAZURESTORAGEACCOUNTLIST.
	 */
	public static final String URL_GETAZURESTORAGEACCLIST = "/subscriptions/{0}/providers/Microsoft.Storage/storageAccounts?api-version="+V2021_01_01;
	/**
	 * Needs STORAGEACCOUNT_API_VERSION appended to be a complete request path.
	 */
	public static final String URL_GETAZURESTORAGEACCOUNT = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Storage/storageAccounts/{2}";

	public static final String STORAGEACCOUNT_TABLE_STARTS = "<--childresource AzureStorageAccount starts-->\n";
    public static final String STORAGEACCOUNT_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-SubscriptionID|@Argument-StorageAccName|@Argument-StorageResourceID|@Argument-StorageResourceGroupName|@Argument-allowEdit\n";
    /**
     * Unlike most end markers it has no trailing newline, so anything written after it continues
     * on the same line unless the caller adds one.
     */
    public static final String STORAGEACCOUNT_TABLE_ENDS = "<--childresource AzureStorageAccount ends-->";
	
    
    //premiumstorageaccounts
    public static final String PREMIUMACCOUNT_COUNT = "NumofAzurePremiumStorageAccounts=";
    /**
     * Count prefixes end in '=' so that appending the number completes a key=value line, for
     * example PREMIUMACCOUNT_COUNT + 2 gives NumofAzurePremiumStorageAccounts=2.
     */
    public static final String STANDARADACCOUNT_COUNT = "NumofAzureStandardStorageAccounts=";
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_STARTS = "<--table AzurePremiumStorageAccounts starts-->\n";
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_ENDS = "<--table AzurePremiumStorageAccounts ends-->\n";
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_COLUMNS = "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\n";
    
    
    //AzureVirtualMachines
    public static final String V2020_12_01 = "2020-12-01";
	/**
	 * Subscription-wide VM list; {0} is the subscription id.
	 */
	public static final String URL_GETAZUREVIRTUALMACHINELIST = "/subscriptions/{0}/providers/Microsoft.Compute/virtualMachines?api-version="+V2020_12_01;
	/**
	 * Fetches only the runtime view of one VM; slots are subscription, resource group and VM name.
	 */
	public static final String URL_GETAZUREVIRTUALMACHINEINSTANCEVIEW = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}/instanceView?api-version="+V2020_12_01;
	public static final String VIRTUALMACHINE_API_VERSION = "?api-version="+V2020_12_01;
	/**
	 * Bare VM path; VIRTUALMACHINE_API_VERSION completes it.
	 */
	public static final String URL_GETAZUREVM = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}";
	
	public static final String VIRTUALMACHINE_TABLE_STARTS = "<--childresource AzureVirtualMachine starts-->\n";
	/**
	 * Thirteen columns, including guest OS credentials, diagnostics and public IP arguments; rows
	 * must supply all of them in this order.
	 */
	public static final String VIRTUALMACHINE_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-VMName|@Argument-VMResourceID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-EnableGuestOS|@Argument-UserName|@Argument-Password|@Argument-allowEdit|@Argument-IsDiagnosticsEnabled|@Argument-UsePublicIP\n";
	public static final String VIRTUALMACHINE_TABLE_ENDS = "<--childresource AzureVirtualMachine ends-->\n";
	
	/**
	 * Like the other count prefixes, the caller appends the number: VM_RUNNING_COUNT + 3 gives
	 * NumofAzureVMsRunning=3.
	 */
	public static final String VM_PROVISIONED_COUNT = "NumOfAzureVMsProvisioned=";
	public static final String VM_RUNNING_COUNT = "NumofAzureVMsRunning=";
	
	public static final String V2021_05_01= "2021-05-01";
	public static final String V2021_09_01= "2021-09-01";
	/**
	 * Query suffix for URL_GETAZUREKUBERNETESCLUSTER, which has no query string of its own.
	 */
	public static final String KUBERNETES_API_VERSION = "?api-version="+V2021_09_01;
	public static final String KUBERNETES_CLUSTERNAME = "AKSClusterName";
	public static final String URL_GETAZUREKUBERNETESCLUSTERLIST = "/subscriptions/{0}/providers/Microsoft.ContainerService/managedClusters?api-version="+V2021_09_01;
	public static final String URL_GETAZUREKUBERNETESCLUSTER = "/subscriptions/{0}/resourcegroups/{1}/providers/Microsoft.ContainerService/managedClusters/{2}";
	public static final String KUBERNETES_TABLE_STARTS = "<--childresource AzureKubernetesService starts-->\n";
	/**
	 * Seven columns; AKSClusterName and AKSClusterID are the argument names also held in
	 * KUBERNETES_CLUSTERNAME and AKSCLUSTER_ID.
	 */
	public static final String KUBERNETES_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-AKSClusterName|@Argument-AKSClusterID|@Argument-ResourceGroupName|@Argument-timeout|@Argument-allowEdit\n";
	public static final String KUBERNETES_TABLE_ENDS = "<--childresource AzureKubernetesService ends-->\n";
	
	public static final String NODEPOOLDETAILS_TABLE_STARTS = "<--table Node Pool Details starts-->\n";
	/**
	 * Sixteen tab-and-pipe columns, one node pool per row.
	 */
	public static final String NODEPOOLDETAILS_TABLE_COLUMNS = "NodePoolName\t|NPStatus\t|NPVMSize\t|NPKubernetesVersion\t|NPImageVersion\t|NPMinSize\t|NPMaxSize\t|NPMaxPods\t|NPOSType\t|NPOSSKU\t|NPOSDiskType\t|NPOSDiskSize\t|NPCPUUsage\t|NPDiskUsage\t|NPMemoryRss\t|NPMemoryWS\n";	
	public static final String NODEPOOLDETAILS_TABLE_ENDS = "<--table Node Pool Details ends-->\n";
	
	public static final String AKS_NODEDETAILS_STARTS = "<--table Node Details starts-->";
	/**
	 * Twenty-five columns ending in custom_row_availability, and, like the other AKS headers after
	 * it, no trailing newline.
	 */
	public static final String NODE_DETAILS_HEADERS = "NodeName\t|NodeOSImage\t|NodeOS\t|NodeArchitecture\t|NodeType\t|NodeKubeletVersion\t|NodeCreatedTime\t|NodeCondition\t|KSPodsCount\t|NKSPodsCount\t|NodesPodsCount\t|NodeMaxPods\t|ImageCount\t|NodeEphemeralStorage\t|NodeCPUUsage\t|NodeCPUUsagePercent\t|NodeDiskUsage\t|NodeDiskUsagePercent\t|NodeMemoryRSS\t|NodeMemoryRSSPercent\t|NodeMemoryWorkingSet\t|NodeMemoryWorkingSetPercent\t|NodeNetworkInUsage\t|NodeNetworkOutUsage\t|custom_row_availability";
	public static final String AKS_NODEDETAILS_ENDS = "<--table Node Details ends-->";
	
	public static final String AKS_NAMESPACE_STARTS = "<--table Namespace Details starts-->\n";
	/**
	 * Fourteen columns; this header ends in a newline, while its end marker does not.
	 */
	public static final String AKS_NAMESPACE_HEADER = "NamespaceName\t|NamespaceUuid\t|NamespaceCreatedTime\t|NamespaceStatus\t|ResourceVersion\t|NamespaceRunningPodsCount\t|NamespacePendingPodsCount\t|NamespaceSucceededPodsCount\t|NamespaceFailedPodsCount\t|NamespaceUnknownPodsCount\t|PodsRestartingContainersCount\t|PodsOOMKilledContainersCount\t|PodsCount\t|PodsReadyPercent\n";
	public static final String AKS_NAMESPACE_ENDS = "<--table Namespace Details ends-->";
	
	public static final String AKS_PODSDETAILS_STARTS = "<--table Pods Details starts-->";
	public static final String AKS_PODSDETAILS_HEADER = "PodsName\t|PodsUuid\t|PodsNamespace\t|PodsCreatedTime\t|PodsApp\t|PodsType\t|PodsStatus\t|PodsStartTime\t|PodsNodeName\t|ContainersCount\t|PodsPVC\t|PodsCPURequest\t|PodsCPULimit\t|PodsMemoryRequest\t|PodsMemoryLimit\t|PodsCreated\t|PodsCreatedMemory\t|PodsAge";
	public static final String AKS_PODSDETAILS_ENDS = "<--table Pods Details ends-->";
	
	public static final String AKS_SERVICEDETAILS_STARTS = "<--table Service Details starts-->";
	public static final String AKS_SERVICEDETAILS_HEADER = "ServiceName\t|ServiceUuid\t|ServiceNamespace\t|ServiceCreatedTime\t|ServiceType\t|ServiceHostIP\t|ServiceProtocol\t|ServiceTargetPort\t|ServiceApplication";
	public static final String AKS_SERVICEDETAILS_ENDS = "<--table Service Details ends-->";
	
	public static final String AKS_CONTAINERDETAILS_STARTS = "<--table Container Details starts-->";
	public static final String AKS_CONTAINERDETAILS_HEADER = "ContainerId\t|ContainerName\t|ContainerImage\t|ContainerPodsName\t|ContainerRestartCount\t|ContainerRunningStatus\t|ContainerStartedTime\t|ContainerAge";
	public static final String AKS_CONTAINERDETAILS_ENDS ="<--table Container Details ends-->";
	
	public static final String AKS_DEPLOYMENTDETAILS_STARTS = "<--table Deployment Details starts-->";
	public static final String AKS_DEPLOYMENTDETAILS_HEADER = "DeploymentName\t|DeploymentUuid\t|DeploymentNamespace\t|DeploymentReplicaCount\t|DeploymentAvailableReplica\t|DeploymentAvailability";
	public static final String AKS_DEPLOYMENTDETAILS_ENDS = "<--table Deployment Details ends-->";
	
	public static final String AKS_PVDETAILS_STARTS = "<--table Persistent Volumes Details starts-->";
	public static final String AKS_PVDETAILS_HEADER = "PVName\t|PVUuid\t|PVCreatedTime\t|PVStatus\t|PVStorageClass\t|PVCapacity\t|PVAccessMode\t|PVClaim";
	public static final String AKS_PVDETAILS_ENDS = "<--table Persistent Volumes Details ends-->";
	
	public static final String AKS_PVCDETAILS_STARTS = "<--table Persistent Volumes Claim Details starts-->";
	public static final String AKS_PVCDETAILS_HEADER = "PVCName\t|PVCUuid\t|PVCNamespace\t|PVCCreatedTime\t|PVCStatus\t|PVCStorageClass\t|PVCVolume\t|PVCAccessMode\t|PVCRequest";
	public static final String AKS_PVCDETAILS_ENDS = "<--table Persistent Volumes Claim Details ends-->";
	
	public static final String KUBERNETES_CLUSTER_COUNT = "NumofAKSClusterCount=";
	public static final String AKSCLUSTER_ID = "AKSClusterID";
	public static final String CLUSTER_STATUS = "ClusterStatus=";
	public static final String CLUSTER_FQDN = "ClusterFQDN=";
	public static final String CLUSTER_LOCATION = "ClusterLocation=";
	public static final String AKS_CLUSTER_NODE_READY = "NodeReady=";
	public static final String AKS_CLUSTER_NODE_NOT_READY = "NodeNotReady=";
	public static final String AKS_CLUSTER_POD_RUNNING = "RunningPodsByPhase=";
	public static final String AKS_CLUSTER_POD_PENDING = "PendingPodsByPhase=";
	public static final String AKS_CLUSTER_POD_SUCCEEDED = "SucceededPodsByPhase=";
	public static final String AKS_CLUSTER_POD_FAILED = "FailedPodsByPhase=";
	public static final String AKS_CLUSTER_POD_UNKNOWN = "UnknownPodsByPhase=";
	
	/**
	 * String.format template whose three %s slots take, in order, the service principal user, its
	 * password and the tenant.
	 */
	public static final String KUBE_AKS_LOGIN = "az login --service-principal -u %s -p %s --tenant %s"; 
	public static final String KUBE_SET_SUBSCRIPTIONID = "az account set --subscription %s";
	/**
	 * The third slot is wrapped in escaped quotes, so a file path containing spaces reaches the
	 * command as one argument.
	 */
	public static final String KUBE_GET_CREDENTIAL = "az aks get-credentials --resource-group %s --name %s --file \"%s\"";
	
	/**
	 * Key prefixes ending in '=', each completed by appending a value to form a key=value line.
	 */
	public static final String CLUSTER_AUTOSCALER_ENABLED = "IsClusterAutoScalerEnabled=";
	public static final String CLUSTER_KUBERNETES_VERSION = "KubernetesVersion=";	
	public static final String CLUSTER_AUTOSCALER_HEALTH = "ClusterAutoScaleHealth=";
	public static final String CLUSTER_AUTOSCALER_SCALEDOWN_COOLDOWN = "ClusterScaledownCooldown=";
	public static final String CLUSTER_AUTOSCALER_UNNEEDED_NODES = "ClusterUnneededNodes=";
	public static final String CLUSTER_AUTOSCALER_UNSCHEDULABLE_PODS = "ClusterUnschedulablePods=";
	public static final String CLUSTER_NODE_READY_COUNT = "NodeReadyCount=";
	public static final String CLUSTER_NODE_NOT_READY_COUNT = "NodeNotReadyCount=";
	
	/**
	 * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
	 * while set works and would change the list for every user.
	 */
	public static final List<String> FRAMEWORKGROUPNAMES = Arrays.asList("ClustersLevelMetrics","ClustersAutoscalerMetrics","NodePoolDetails","NodeDetailsAvailableInAM","NampespacePodsDetails","NodeDetailsAvailableInCI","NodeDetailsNotAvailableInCI","ClusterNodesReadyCount","ClusterNodesNotReadyCount","ClusterAMNodesReadyCount","ClusterAMNodesNotReadyCount");
	public static final String CLUSTER_ID = "ClusterID=";
}
