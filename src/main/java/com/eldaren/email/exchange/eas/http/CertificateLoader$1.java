/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.eldaren.email.exchange.eas.http;

class CertificateLoader$1 {
}
