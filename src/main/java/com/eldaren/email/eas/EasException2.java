package com.eldaren.email.eas;

import java.io.IOException;

/**
 * Holds the failures of reading an EAS response. Parsers implement it (through WbxmlReaderWrapper)
 * so the nested names can be used unqualified.
 */
public interface EasException2 {

    /**
     * The response does not have the structure the parser expects.
     */
    class EasParseException extends IOException {
        public EasParseException() {
            super();
        }

        public EasParseException(String message) {
            super(message);
        }
    }

    /**
     * The response carries no WBXML document at all (an empty body).
     */
    class ResponseException extends EasParseException {
        public ResponseException() {
            super();
        }

        public ResponseException(String message) {
            super(message);
        }
    }
}
