/*
 * Parses the reply to a wipe acknowledgement and reports whether any top-level status under 907
 * maps to SUCCESS. A success returns true at once, while other statuses are logged and scanning
 * goes on, so false means the document ended without a success status. The IOException for a wrong
 * first tag escapes undeclared through sneakyThrow, and the input is closed on every exit.
 */
package com.eldaren.email.exchange.eas.provision;

import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.io.IOException;
import java.io.InputStream;

public class AcknowledgeRemoteWipeParser extends EasParser {
	public AcknowledgeRemoteWipeParser(InputStream in) {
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
							int status = this.readInt();
							ProvisionStatus pStatus = ProvisionStatus.fromCode(status);
							if(ProvisionStatus.SUCCESS == pStatus){
								// Returning from inside try still runs the finally block, so the
								// input is closed.
								return true;
							}
							LogUtils.error(LogCategory.EAS, "acknowledge wipe fail, status " + status);
							break;
						default:
							this.skipElement();
					}
				}

				return bool;
			}finally {
				closeInput();
			}
		} catch (Throwable t) {
			// The caught Throwable is rethrown unchanged, so a caller may receive an IOException
			// even though parse declares no checked exception.
			throw AcknowledgeRemoteWipeParser.<RuntimeException>sneakyThrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
