/*
 * Validates a password and its encryption name against the nested enum, and maps protocol values
 * to display labels. Validation throws on bad input, while the enum lookups fall back to NONE
 * instead of failing.
 */
package com.soldetix.muse.proxy.util;

public class GlobalInfoBaseUtils {

    public static final GlobalInfoBasePasswordEncryption DEFAULT_PASSWORD_ENCRYPTION = GlobalInfoBasePasswordEncryption.SHA1;

    public static void validatePasswordWithEncryption(String password, String encryption) throws Exception {
        if(password == null || password.length() == 0) {
            throw new Exception("Global InfoBase password cannot be empty.");
        }
        if(encryption == null) {
            throw new Exception("Global InfoBase password encryption cannot be empty.");
        } else {
            try {
                // valueOf matches only the exact constant name, so "SHA1" passes but "sha1" or the
                // label "None" fail. Its exception is replaced by a message listing the accepted
                // names.
                GlobalInfoBasePasswordEncryption.valueOf(encryption);
            } catch(Exception e) {
                throw new Exception("Global InfoBase password encryption is invalid. Expected one of the following: " +
                        GlobalInfoBasePasswordEncryption.valuesAsString() + ".");
            }
        }
    }

    public static String getPasswordEncryptionLabelByProtocolValue(String protocolValue) {
        // A null, empty or unknown value resolves to NONE, so this returns "None" rather than
        // throwing.
        GlobalInfoBasePasswordEncryption encryption = GlobalInfoBasePasswordEncryption.valueOfByProtocolValue(protocolValue);
        return encryption.getLabel();
    }

    public static enum GlobalInfoBasePasswordEncryption {
        NONE("None", ""),
        MD5("MD5", "MD5"),
        SHA1("SHA1", "SHA1");

        private String label = null;
        private String protocolValue = null;

        private GlobalInfoBasePasswordEncryption(String label, String protocolValue) {
            this.label = label;
            this.protocolValue = protocolValue;
        }

        public String getLabel() {
            return label;
        }

        public String getProtocolValue() {
            return protocolValue;
        }

        public static GlobalInfoBasePasswordEncryption valueOfByLabel(String label) {
            // The label comparison is case-sensitive, so "md5" matches nothing and yields NONE.
            if(label == null || label.length() == 0) {
                return NONE;
            }
            for(GlobalInfoBasePasswordEncryption encryption : values()) {
                if(label.equals(encryption.getLabel())) {
                    return encryption;
                }
            }
            return NONE;
        }

        public static GlobalInfoBasePasswordEncryption valueOfByProtocolValue(String protocolValue) {
            // NONE's protocol value is empty, so empty input goes straight to NONE, and input that
            // matches nothing also ends at NONE.
            if(protocolValue == null || protocolValue.length() == 0) {
                return NONE;
            }
            for(GlobalInfoBasePasswordEncryption encryption : values()) {
                if(protocolValue.equals(encryption.getProtocolValue())) {
                    return encryption;
                }
            }
            return NONE;
        }

        public static String valuesAsString() {
            // Builds "[NONE, MD5, SHA1]" from the constant names, which are the strings valueOf
            // accepts in the validator.
            StringBuilder valuesAsString = new StringBuilder("[");
            boolean startValue = true;
            for(GlobalInfoBasePasswordEncryption encryption : values()) {
                if(!startValue) {
                    valuesAsString.append(", ");
                } else {
                    startValue = false;
                }
                valuesAsString.append(encryption.toString());
            }
            valuesAsString.append("]");
            return valuesAsString.toString();
        }
    }
}
