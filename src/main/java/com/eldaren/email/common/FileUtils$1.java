/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.eldaren.email.common;

class FileUtils$1 {}
