/*
 * Parser subclass whose only constructor passes a null stream to EasParser; it adds no parsing
 * methods.
 */
package com.eldaren.email.exchange.eas.foldercreate;

import com.eldaren.email.exchange.eas.EasParser;

import java.io.InputStream;

public class FolderCreateParser extends EasParser {

    protected FolderCreateParser() {
        super((InputStream) null);
    }
}
