/*
 * Holds the command names that Client sends to dashboard servers by name through the management
 * request call. Three back dedicated Client methods, and two of the MGMT_XCMD_ names change how
 * Client handles arguments or replies.
 */
package com.raldemex.dashboard;

/** Names of the management commands understood by the dashboard servers */
public class DashboardClientConstants {
    /**
     * Used by Client.doDeeppingVerbose, which returns the server's reply text unchanged.
     */
    public static final String MGMT_CMD_DEEP_PING_VERBOSE = "deepPingVerbose";
    public static final String MGMT_CMD_INV_USER = "invalidateUser";
    public static final String MGMT_CMD_INV_ALL = "invalidateAll";
    public static final String MGMT_XCMD_GET_USER_CACHE = "getUserCache";
    public static final String MGMT_XCMD_GET_AUTH_CACHE = "getAuthCache";
    public static final String MGMT_XCMD_GET_DATAOBJS = "getDataObjs";
    public static final String MGMT_XCMD_GET_DATAOBJ_MAP = "getDataObjMap";
    public static final String MGMT_XCMD_GET_USER_DATAOBJ_CNT = "getUserDataObjCounts";
    public static final String MGMT_XCMD_GET_TABLE_SUMMARY = "getDataTableSummary";
    /**
     * Client.doXOpt tests for this with startsWith, so any command beginning with this name has
     * its argument split on colons.
     */
    public static final String MGMT_XCMD_GET_TABLE = "getDataTable";
    public static final String MGMT_XCMD_GET_VMSIZE = "getVmSize";
    public static final String MGMT_XCMD_GET_VMVERSION = "getVmVersion";
    public static final String MGMT_XCMD_FLUSH_INV_USERS = "flushInvalidatedUsers";
    public static final String MGMT_XCMD_GC = "gc";
    public static final String MGMT_XCMD_HELP = "help";
    /**
     * Client.doCommand compares the command to this exact name and prefixes the reply with a
     * label.
     */
    public static final String MGMT_XCMD_GET_SQL_CONN_POOL_SIZE = "getSQLConnectionPoolSize";
    public static final String MGMT_XCMD_FUNCTION_STATS = "getFunctionStats";
}
