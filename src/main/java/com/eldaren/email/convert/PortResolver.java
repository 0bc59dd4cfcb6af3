/*
 * Picks a default port from protocol, SSL flag and direction: incoming POP3, IMAP and EAS give
 * 995/110, 993/143 and 443/80, any other incoming protocol gives -1, and outgoing gives 443/80 for
 * EAS and 465/25 otherwise.
 */
package com.eldaren.email.convert;

import com.eldaren.email.d.protocol.Protocol;

public class PortResolver {

	public static int getPort(Protocol protocol, boolean useSsl, boolean incoming) {
		int port;
		if (incoming) {
			if (protocol == Protocol.POP3) {
				port = useSsl ? 995 : 110;
			} else if (protocol == Protocol.IMAP) {
				port = useSsl ? 993 : 143;
			} else if (protocol == Protocol.EAS) {
				port = useSsl ? 443 : 80;
			} else {
				port = -1;
			}
		} else {
			if (protocol == Protocol.EAS) {
				port = useSsl ? 443 : 80;
			} else {
				port = useSsl ? 465 : 25;
			}
		}

		return port;
	}
}
