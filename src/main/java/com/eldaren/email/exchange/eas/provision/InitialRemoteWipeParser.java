/*
 * Parses a Provision reply and returns true when a 908 tag appears at the top level, and false
 * otherwise. A non-success status under 907 throws CommandStatusException. Like the IOException
 * for a wrong first tag, it escapes undeclared through sneakyThrow, and the input is always
 * closed.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;

import java.io.IOException;
import java.io.InputStream;

public class InitialRemoteWipeParser extends EasParser {
	public InitialRemoteWipeParser(InputStream in) {
		super(in);
	}

	public boolean parse(){
		try {
			boolean bool = false;
			try {
				if (seekTag(0) != 901) {
					throw new IOException();
				}

				while (this.seekTag(0) != 3) {
					switch (this.tagCode) {
						case 907:
							int status = readInt();
							ProvisionStatus pStatus = ProvisionStatus.fromCode(status);
							if (ProvisionStatus.SUCCESS != pStatus) {
								throw new CommandStatusException(status);
							}
							break;
						case 908:
							// Only the presence of 908 counts; its content is not read here.
							bool = true;
							break;
						default:
							this.skipElement();
					}
				}
			}finally {
				closeInput();
			}

			return bool;
		} catch (Throwable t) {
			throw InitialRemoteWipeParser.<RuntimeException>sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
