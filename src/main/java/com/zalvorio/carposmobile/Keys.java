/*
 * Shared string constants: the field names used both as preference keys and as request packet
 * fields, the CALL_SVC command, and an enum that pairs intent actions and extra names with their
 * codes. CallWorker reads MBER_SEQ and CENTER_SEQ from preferences and writes them under the same
 * names, so changing a value changes both the stored lookup and the field sent.
 */
package com.zalvorio.carposmobile;

public interface Keys {
    interface PreferenceKeys {
        String VER = "VER";
        String CMD = "CMD";
        String MBER_SEQ = "MBER_SEQ";
        String CENTER_SEQ = "CENTER_SEQ";
        String CAR_NUMBER = "CAR_NUMBER";
        String CUST_TEL = "CUST_TEL";
    }
    interface CommandKeys {
        String Call = "CALL_SVC";
    }
    enum IntentKeys {
        INTENT_FILTER_OPEN_BROWSER("OPEN_BROWSER"),
        INTENT_FILTER_EXTRAS_DATA_TITLE("title"),
        INTENT_FILTER_EXTRAS_DATA_MESSAGE("message"),
        INTENT_FILTER_EXTRAS_DATA_LINK("url"),
        INTENT_FILTER_PUSH("com.bluequetient.carposmobile.push"),
        INTENT_FILTER_PUSH_MESSAGE("com.bluequetient.carposmobile.pushMessage"),
        /**
         * Its code matches PreferenceKeys.CUST_TEL, so one string names both the worker input and
         * the body field.
         */
        CUST_TEL("CUST_TEL")
        ;
        private final String code;
        public String getCode() {
            return code;
        }
        IntentKeys(String code) {
            this.code = code;
        }
    };
}
