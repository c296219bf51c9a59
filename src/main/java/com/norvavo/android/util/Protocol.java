/*
 * Groups the string constants of the client-server protocol into nested holder classes. CC names
 * condition fields, SC lists response status codes, and MC names message fields and upload
 * parameters, with enums for message group, type and log level. HC holds handshake keys that IC
 * and LC inherit and extend. The holders only carry constants and cannot be instantiated from
 * outside. Each enum stores its wire text in a field whose text matches the constant's own name.
 */
package com.norvavo.android.util;

/**
 * Static constants for protocol-specific descriptions.
 */
public final class Protocol
{

    // Prohibits instantiation
    private Protocol()
    {
    }

    /**
     * String constants which define the possible condition commands 
     */
    public static final class CC
    {
        /**
         * Each CC constant's text is its name in lower case, so TIMESTAMP is sent as "timestamp"
         * and SESSION_KEY as "session_key".
         */
        public static final String TIMESTAMP   = "timestamp";
        public static final String NAME        = "name";
        public static final String STATUS      = "status";
        public static final String NUMBER      = "number";
        public static final String SESSION_KEY = "session_key";

        // Prohibits instantiation
        private CC()
        {
        }
    }

    /**
     * String constants which define the possible status codes of the response.
     */
    public static final class SC
    {
        /**
         * OK is the single success value; the other twelve are the named error codes, and each
         * text is identical to its constant name.
         */
        public static final String OK                   = "OK";
        public static final String BAD_REQUEST          = "BAD_REQUEST";
        public static final String BAD_APPLICATION      = "BAD_APPLICATION";
        public static final String BAD_MODE             = "BAD_MODE";
        public static final String BAD_CREDENTIALS      = "BAD_CREDENTIALS";
        public static final String BAD_SESSION          = "BAD_SESSION";
        public static final String BAD_ENVIRONMENT      = "BAD_ENVIRONMENT";
        public static final String BAD_CONDITION        = "BAD_CONDITION";
        public static final String BAD_TIMESTAMP        = "BAD_TIMESTAMP";
        public static final String BAD_LIBRARY          = "BAD_LIBRARY";
        public static final String INTERNAL_ERROR       = "INTERNAL_ERROR";
        public static final String APPLICATION_INACTIVE = "APPLICATION_INACTIVE";
        public static final String TOO_MANY_DEVICES     = "TOO_MANY_DEVICES";

        // Prohibits instantiation
        private SC()
        {
        }
    }

    /**
     * String constants which define a set of operations, performed by the
     * client.
     */
    public static final class MC
    {
        /**
         * MC key texts are the constant name in lower case, except TEST_CYCLE, which is
         * "ut_test_cycle_id", and the two ATTACHMENT_ constants below.
         */
        public static final String TAG                = "tag";
        public static final String DEBUG_INFO         = "debug_info";
        public static final String TEST_CYCLE         = "ut_test_cycle_id";
        public static final String MESSAGES           = "messages";
        public static final String TYPE               = "type";
        public static final String LEVEL              = "level";
        public static final String DATA               = "data";
        public static final String GROUP              = "group";
        public static final String UPLOAD_URLS        = "upload_urls";
        public static final String NUM_ATTACHMENTS    = "num_attachments";
        public static final String MESSAGE            = "message";
        public static final String RATING             = "rating";
        public static final String ISSUE_ID           = "issue_id";
        public static final String PACKET_ID          = "packet_id";
        public static final String OVERLAY_URLS       = "overlay_urls";

        /**
         * These are form parameter names for attached files; Network.uploadFiles posts each
         * screenshot under ATTACHMENT_SCREENSHOT.
         */
        public static final String ATTACHMENT_SCREENSHOT = "screenshot";
        public static final String ATTACHMENT_OVERLAY    = "overlay";

        /**
         * Possible group of messages.
         */
        public static enum MessageGroup
        {
            /**
             * The wire text of each group equals the constant's name(), so group and name() yield
             * the same string.
             */
            ISSUE( "ISSUE" ),
            LOG( "LOG" ),
            CONDITION( "CONDITION" );

            public String group;

            private MessageGroup( String group )
            {
                this.group = group;
            }

        }

        /**
         * Possible types of messages, sent from the client to the server.
         */
        public static enum MessageType
        {
            CRASH( "CRASH" ),
            PROBLEM( "PROBLEM" ),
            FEEDBACK( "FEEDBACK" ),
            DEBUG( "DEBUG" );

            /**
             * This field is package-private, so code outside com.norvavo.android.util cannot read
             * it; name() gives the same text there.
             */
            String name;

            private MessageType( String name )
            {
                this.name = name;
            }
        }

        /**
         * Possible logging levels.
         */
        public static enum LogLevel
        {
            FATAL( "FATAL" ),
            ERROR( "ERROR" ),
            WARNING( "WARNING" ),
            INFO( "INFO" ),
            VERBOSE( "VERBOSE" );

            /** Corresponded logging level */
            public String level;

            private LogLevel( String level )
            {
                this.level = level;
            }

            /**
             * Converts string- value of logging to its enum constant. Falls
             * back to INFO if the value is unknown or null.
             */
            public static LogLevel fromString( String value )
            {
                // Starting at INFO means null, empty or unrecognised input still yields a level,
                // never null.
                LogLevel result = INFO;
                if( value != null )
                {
                    for( LogLevel lv : values() )
                    {
                        // Matching is against the enum name and ignores case: "warning" gives
                        // WARNING, while "WARN" matches nothing and stays INFO.
                        if( value.equalsIgnoreCase( lv.name() ) )
                        {
                            result = lv;
                            // The names are distinct, so stopping at the first match gives the
                            // same result as scanning them all.
                            break;
                        }
                    }
                }
                return result;
            }
        }

        // Prohibits instantiation
        private MC()
        {
        }
    }

    /**
     * Handshake constants class.
     */
    private static class HC
    {
        /**
         * HC is private, but IC and LC inherit its public constants, so outside code reaches them
         * as IC.APP_KEY or LC.APP_KEY.
         */
        public static final String APP_KEY          = "application_key";
        public static final String CHANGELOG        = "changelog";
        public static final String MODE             = "mode";
        public static final String MODE_MARKET      = "MARKET_MODE";
        public static final String MODE_QA          = "QA_MODE";
        public static final String MODE_SILENT      = "SILENT_MODE";
        public static final String LINK             = "link";
        public static final String PERMISSIONS      = "permissions";
        public static final String LOG_EMULATOR     = "log_emulator";
        public static final String PERM_FULL        = "FULL";
        public static final String PERM_DONT_LOG    = "DONT_LOG";
        public static final String PERM_NONE        = "NONE";
        public static final String UPDATE           = "update";
        public static final String CURRENT_VERSION  = "current_version";
        public static final String CONFIGURATION    = "configuration";
        public static final String CONDITION_FILTER = "condition_filter";
        public static final String APP_VERSION      = "application_version";
        public static final String LIBRARY_VERSION  = "library_version";
        public static final String BOOTSTRAP        = "bootstrap";
        public static final String LOG_LEVEL        = "logging_level";
    }

    /**
     * Initial constants class.
     */
    public static final class IC extends HC
    {
        /**
         * IC.EMAIL and LC.EMAIL are both "email", and IC.MESSAGE matches MC.MESSAGE; they are
         * separate constants, so editing one leaves the others unchanged.
         */
        public static final String NAME            = "name";
        public static final String EMAIL           = "email";
        public static final String MESSAGE         = "message";
        public static final String MESSAGE_CONTENT = "content";
        public static final String MESSAGE_HASH    = "hash";
        public static final String AVATAR          = "avatar";
        public static final String USERS           = "users";

        // Prohibits instantiation
        private IC()
        {
        }

    }

    /**
     * Login constants class. LC.
     */
    public static final class LC extends HC
    {
        /**
         * These login keys sit next to the inherited HC handshake keys, so LC alone covers both
         * sets.
         */
        public static final String PASSWORD          = "password";
        public static final String APP_PLATFORM_ID   = "app_platform_id";
        public static final String INITIAL_CONDITION = "initial_condition";
        public static final String UT_TEST_CYCLES    = "ut_test_cycles";
        public static final String EMAIL             = "email";

        // Prohibits instantiation
        private LC()
        {
        }

    }
}
