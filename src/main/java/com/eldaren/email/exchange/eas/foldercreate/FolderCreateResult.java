/*
 * Declares an empty result holder with no fields or methods.
 */
package com.eldaren.email.exchange.eas.foldercreate;

public class FolderCreateResult {
}
