/*
 * Adds a parse result code to the signature read-out defined by ReadSignature.
 */
package com.eldaren.email.smime;

public interface ISmime extends ReadSignature {
    ParseSmimeException.ResolveSmimeResult getParseResult();
}
