package com.valnotor.machat.utils.extend;

/**
 * The red-packet SDK's secret is kept encrypted in the code and is not decoded in this build:
 * no decoder is written, so the token built from it stays empty.
 */
public class DataSecretUtils {

    public static class TEA {

        /**
         * Always throws. Callers have to catch UnsupportedOperationException.
         */
        public static String decryptByTea(String cipher) {
            throw new UnsupportedOperationException("the red-packet secret is not decoded in this build");
        }
    }
}
