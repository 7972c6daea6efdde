/*
 * Holds the database's table and column names as string constants. DB.Table gives each table's
 * name, and a nested class named like each Table constant (TB_USER, TB_CALL and so on) gives that
 * table's column names, so code writes DB.Table.TB_USER for the table and DB.TB_USER.USER_NAME for
 * one of its columns. There is no state and no logic: changing a value changes the name used by
 * every caller that reads it. Table and column holders are linked only by matching identifiers,
 * not by any reference in code.
 */
package com.welbefen.smarthome.dbmanager;

public class DB {
    /**
     * Table names.
     */
    public static class Table {

        /**
         * The constant's identifier is TB_SubData but its value is "T_SubData"; the table name
         * comes from the value, while DB.TB_SubData holds its columns.
         */
        public static final String TB_SubData = "T_SubData";
        public static final String TB_TalkMsg = "T_TalkMsg";
        /**
         * Serial number table.
         */
        public static final String TB_SERIAL_NUMBER = "serial_number";
        /**
         * TB_SERIAL_NUMBER above and the table constants from here down use lowercase snake_case
         * values, unlike the two "T_" names before them.
         */
        public static final String TB_PHONE_NO = "tb_phone_no";
        public static final String TB_USER = "tb_user";
        public static final String TB_HOUSE = "tb_house";
        public static final String TB_CALL = "tb_call";
        public static final String TB_CONFIG = "tb_config";
        public static final String TB_SERVER_CONFIG = "tb_server_config";
        public static final String TB_CONFIG_DOMAIN = "tb_config_domain";
        public static final String TB_DEBUG_INFO = "tb_debug_info";
        public static final String TB_AUTO_TEST_HISTORY = "tb_auto_test_history";




    }

    /**
     * Members are lowercase field-style names whose values equal the identifiers, unlike the
     * uppercase constants in later holders.
     */
    public static class TB_SubData {
        public static final String action = "action";
        public static final String time = "time";
        public static final String jsoncontent = "jsoncontent";
    }
    public static class TB_TalkMsg {
        public static final String userid = "userid";
        public static final String title = "title";
        public static final String content = "content";
        /**
         * The same "time" string is also a column in TB_SubData; each holder class scopes its own
         * copy, so the two stay independent.
         */
        public static final String time = "time";
        public static final String isRead = "isRead";
        public static final String type = "type";
    }
    /**
     * Its identifier matches DB.Table.TB_SERIAL_NUMBER, whose value is "serial_number".
     */
    public static class TB_SERIAL_NUMBER {

        public static final String no = "no";
        public static final String number = "number";
        public static final String date = "date";

    }




    /**
     * Phone number table.
     */
    public static class TB_PHONE_NO {
        /**
         * The only int member in this class; the other two are column-name strings.
         */
        public static final int PHONE_NO_TYPE_SHAKE = 1;
        public static final String PHONE_NO = "phone_no";
        public static final String PHONE_NO_TYPE = "phone_no_type";
    }

    /**
     * User table.
     */
    public static class TB_USER {
        /**
         * Column values here and in the later holders use mixed case with a table prefix, such as
         * "User_Id" for USER_ID.
         */
        public static final String USER_ID = "User_Id";
        public static final String USER_NAME = "User_Name";
        public static final String USER_PWD = "User_Pwd";
        public static final String USER_COMMENT = "User_Comment";
        public static final String USER_ISAUTO_LOGIN = "User_IsAuto_Login";
    }

    /**
     * House table.
     */
    public static class TB_HOUSE {
        public static final String HOUSE_ID = "House_Id";
        public static final String HOUSE_SEQ = "House_Seq";
        public static final String HOUSE_NO = "House_No";
        public static final String HOUSE_COMMENT = "House_Comment";
    }

    /**
     * Call record table.
     */
    public static class TB_CALL {
        public static final String CALL_ID = "Call_Id";
        public static final String IS_CALL_IN = "Is_Call_In";
        public static final String CALL_COMMENT = "Call_Comment";
    }

    /**
     * Settings table.
     *
     */
    public static class TB_CONFIG {
        public static final String CONFIG_ID = "Config_Id";
        public static final String CONFIG_ENABLE_DOORBELL = "Enable_DoorBell";
        public static final String CONFIG_ENABLE_DEBUGMODE = "Enable_DebugMode";
        public static final String CONFIG_DEBUGMODE_URL = "Config_DebugMode_Url";
    }

    /**
     * Server settings table.
     *
     */
    public static class TB_SERVER_CONFIG {
        public static final String SERVER_CONFIG_ID = "Server_Config_Id";
        public static final String SERVER_DOMAIN = "Server_Domain";
        public static final String SERVER_DEFAULT_HOST_IP = "Server_Default_Host_Ip";
        public static final String SERVER_PORT = "Server_Port";
        public static final String SERVER_UDP_PORT = "Server_Udp_Port";
        public static final String SERVER_FIND_SERVER_URL = "Server_Find_Server_Url";
        public static final String SERVER_SERVER_URL = "Server_Server_Url";
        public static final String SERVER_APK_UPDATE_URL = "Server_APKUpdate_Url";
    }

    /**
     * Domain settings table.
     *
     */
    public static class TB_CONFIG_DOMAIN {
        public static final String DOMAIN_ID = "Domain_Id";
        public static final String DOMAIN_IP = "Domain_Ip";
        public static final String DOMAIN_COMMENT = "Domain_Comment";
    }

    /**
     * Debug info table.
     *
     */
    public static class TB_DEBUG_INFO {
        public static final String DEBUG_ID = "Debug_Id";
        public static final String DEBUG_MODE = "Debug_Mode";
        public static final String DEBUG_COUNT = "Debug_Count";
    }

    /**
     * Auto test history table.
     */
    public static class TB_AUTO_TEST_HISTORY {
        public static final String AUTO_TEST_HISTORY_ID = "Auto_Test_History_Id";
        public static final String AUTO_TEST_HISTORY_DATETIME = "Auto_Test_History_Datetime";
        /**
         * Holds the same "Debug_Id" string as TB_DEBUG_INFO.DEBUG_ID, so both tables have a column
         * of that name.
         */
        public static final String DEBUG_ID = "Debug_Id";
    }

}
