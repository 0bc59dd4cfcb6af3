/*
 * Status exception built with a fixed status of 0 through its protected constructor, so it carries
 * no server code.
 */
package com.eldaren.email.exchange.eas.foldercreate;

import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;

public class FolderAlreadyExistsException extends CommandStatusException {
    protected FolderAlreadyExistsException() {
        super(0);
    }
}
