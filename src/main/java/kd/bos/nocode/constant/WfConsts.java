package kd.bos.nocode.constant;

/**
 * Workflow constants of no-code forms: the context a formula runs in, how a saved bill triggers its
 * flow, what a user-input node does with a field, and the lock-status field.
 */
public class WfConsts {

    /** The context a formula is computed in; NOTIFY formats values for a notification text. */
    public enum ExpressionCtxType {
        DEFAULT,
        NOTIFY
    }

    /** When a saved bill triggers its flow: on a new bill, on an edited bill, or on both. */
    public enum FireTypeEnum {
        /**
         * Each code is the constant name in lower case, e.g. NEWSUBMIT gives "newsubmit".
         */
        NEWSUBMIT("newsubmit"),
        EDITSUBMIT("editsubmit"),
        NEWANDEDITSUBMIT("newandeditsubmit");

        private final String code;

        FireTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** What a user-input node of a flow does with a field of the bill. */
    public enum UserInputContentType {
        /**
         * Each value is the lower-case constant name, e.g. MUSTINPUT gives "mustinput".
         */
        DEFAULT("default"),
        MUSTINPUT("mustinput"),
        READONLY("readonly"),
        HIDDEN("hidden"),
        DISABLED("disabled");

        private final String value;

        UserInputContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** The lock status a running flow puts on its bill. */
    public enum WfLockStatusEnum {
        /**
         * Has no constants; the enum only holds the field key.
         */
        ;

        /** The system field that holds the lock status. */
        public static final String LOCK_STATUS_KEY = "wflockstatus";
    }
}
