/*
 * Declares an empty package-private class that has no members at all.
 */
package com.eldaren.email.autoconfig;

class ServerDisabledHelper$1 {
}
