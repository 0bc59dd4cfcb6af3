/*
 * Builds starter Account2 settings for an email address and protocol from a fixed table of known
 * mail domains, falling back to host names derived from the domain. buildSettings fills the
 * identity fields, then one protocol-specific helper sets host, port, SSL and auto-fetch. Each
 * helper tries the table first; a missing domain, a null slot or a parse error leads to generic
 * defaults built by buildHost.
 */
package com.eldaren.email.account;

import com.eldaren.email.account.Account2.AccountBuilder;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.mime.EmailAddress;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultServers {
    // key为邮箱的后缀，如qq.com，sina.com等
    // value是支持协议 POP3,IMAP,EAS,SMTP顺序的列表, null表示不支持
    private static final Map<String, String[]> servers = new HashMap<String, String[]>();
    static {
        // The helpers index these arrays by Protocol ordinal, so the enum's POP3, IMAP, EAS and
        // SMTP ordinals must be 0 to 3 in that order. Lookups use the domain exactly as split from
        // the address, so a mixed-case domain misses the lowercase keys.
        servers.put("qq.com",
                new String[] { "pop.qq.com:995", "imap.qq.com:993", "ex.qq.com:443", "smtp.qq.com:465" });
        servers.put("126.com",
                new String[] { "pop.126.com:995", "imap.126.com:993", "i.163.com:443",
                        "smtp.126.com:465" });
        servers.put("163.com",
                new String[] { "pop.163.com:995", "imap.163.com:993", "i.163.com:443",
                        "smtp.163.com:465" });
        servers.put("outlook.com",
                new String[] { null, "imap-mail.outlook.com:993", "s.outlook.com:443",
                        "smtp-mail.outlook.com:587" });
        servers.put("hotmail.com",
                new String[] { null, "imap-mail.outlook.com:993", "m.hotmail.com:443",
                        "smtp-mail.outlook.com:587" });
        servers.put("sina.com",
                new String[] { "pop3.sina.com:110", "imap.sina.com:993", null, "smtp.sina.com:25" });
        servers.put("yahoo.com",
                new String[] { "pop.mail.yahoo.com:995", "imap.mail.yahoo.com:993", null,
                        "smtp.mail.yahoo.com:465" });
    }

    public static Account2 buildSettings(Protocol protocol, String email, String display) {
        // The address must split into exactly two parts, or IllegalArgumentException is thrown.
        // The display text fills both sender and reply names, and the email fills both email and
        // alias.
        String[] parts = EmailAddress.splitAtSign(email);
        if(parts == null || parts.length != 2) throw new IllegalArgumentException("Wrong email:" + email);
        String domain = parts[1];
        AccountBuilder builder = new AccountBuilder();
        builder.withEmail(email)
                .withSenderName(display)
                .withAlias(email)
                .withReplyName(display)
                .withProtocol(protocol);
        // SMTP, or any protocol other than IMAP, POP3 and EAS, takes applyFallback.
        switch (protocol) {
            case IMAP:
                applyImapDefaults(domain, builder);
                break;
            case POP3:
                applyPop3Defaults(domain, builder);
                break;
            case EAS:
                applyEasDefaults(domain, builder);
                break;
            default:
                applyFallback(domain, builder);
                break;
        }
        return builder.build();
    }

    private static void applyFallback(String domain, AccountBuilder builder) {
        // Uses the bare domain for both hosts and -1 for both ports; SSL and auto-fetch stay at
        // the builder's defaults.
        builder.withIncomingHost(domain);
        builder.withIncomingUser(domain);
        builder.withIncomingPort(-1);
        builder.withOutgoingPort(-1);
    }

    private static void applyPop3Defaults(String domain, AccountBuilder builder) {
        if(servers.containsKey(domain)){
            final String[] config = servers.get(domain);
            String incomingSettings = config[Protocol.POP3.ordinal()];
            String outgoingSettings = config[Protocol.SMTP.ordinal()];
            if(incomingSettings != null && outgoingSettings != null){
                // Each table string is split at ':' into host and port. A missing port or a
                // non-number throws, the exception is swallowed, and the generic defaults below
                // then set the same six fields, overwriting anything set before the failure.
                try{
                    builder.withIncomingHost(incomingSettings.split(":")[0]);
                    builder.withIncomingPort(Integer.valueOf(incomingSettings.split(":")[1]));
                    builder.withSslEnabled(true);
                    // The SMTP host goes into withIncomingUser, the same builder field
                    // AccountConfig fills with the outgoing address.
                    builder.withIncomingUser(outgoingSettings.split(":")[0]);
                    builder.withOutgoingPort(Integer.valueOf(outgoingSettings.split(":")[1]));
                    builder.withAutoFetch(true);
                    return;
                }catch (Exception e){
                }
            }
        }

        // For "example.org" with no table entry, this gives POP3.example.org on port 995 and
        // SMTP.example.org on port 465, with SSL on.
        builder.withIncomingHost(buildHost(domain, Protocol.POP3));
        builder.withIncomingPort(995);
        builder.withSslEnabled(true);
        builder.withIncomingUser(buildHost(domain, Protocol.SMTP));
        builder.withOutgoingPort(465);
        builder.withAutoFetch(true);
    }

    private static void applyImapDefaults(String domain, AccountBuilder builder) {
        if(servers.containsKey(domain)){
            final String[] config = servers.get(domain);
            String incomingSettings = config[Protocol.IMAP.ordinal()];
            String outgoingSettings = config[Protocol.SMTP.ordinal()];
            // Same flow as POP3 but with the IMAP slot; a domain whose IMAP or SMTP slot is null
            // falls through to the defaults below.
            if(incomingSettings != null && outgoingSettings != null){
                try{
                    builder.withIncomingHost(incomingSettings.split(":")[0]);
                    builder.withIncomingPort(Integer.valueOf(incomingSettings.split(":")[1]));
                    builder.withSslEnabled(true);
                    builder.withIncomingUser(outgoingSettings.split(":")[0]);
                    builder.withOutgoingPort(Integer.valueOf(outgoingSettings.split(":")[1]));
                    builder.withAutoFetch(true);
                    return;
                }catch (Exception e){
                }
            }
        }

        // For "example.org", this gives IMAP.example.org on port 993 and SMTP.example.org on port
        // 465.
        builder.withIncomingHost(buildHost(domain, Protocol.IMAP));
        builder.withIncomingPort(993);
        builder.withSslEnabled(true);
        builder.withIncomingUser(buildHost(domain, Protocol.SMTP));
        builder.withOutgoingPort(465);
        builder.withAutoFetch(true);
    }

    private static void applyEasDefaults(String domain, AccountBuilder builder) {
        if(servers.containsKey(domain)){
            final String[] config = servers.get(domain);
            String incomingSettings = config[Protocol.EAS.ordinal()];
            // Only the EAS slot is needed, because its host and port serve as both incoming and
            // outgoing server.
            if(incomingSettings != null){
                try{
                    builder.withIncomingHost(incomingSettings.split(":")[0]);
                    builder.withIncomingPort(Integer.valueOf(incomingSettings.split(":")[1]));
                    builder.withSslEnabled(true);
                    builder.withIncomingUser(incomingSettings.split(":")[0]);
                    builder.withOutgoingPort(Integer.valueOf(incomingSettings.split(":")[1]));
                    builder.withAutoFetch(true);
                    return;
                }catch (Exception e){
                }
            }
        }

        // For "example.org", this gives mail.example.org on port 443 for both sides.
        String easHost = buildHost(domain, Protocol.EAS);
        builder.withIncomingHost(easHost);
        builder.withIncomingPort(443);
        builder.withSslEnabled(true);
        builder.withIncomingUser(easHost);
        builder.withOutgoingPort(443);
        builder.withAutoFetch(true);
    }

    // Prefixes the domain with the protocol name unless it already looks like a server host.
    private static String buildHost(String domain, Protocol protocol) {
        // Only the first label is checked: "imap", "pop3", "pop" or "mail" keep the domain as it
        // is, so "mail.example.org" is returned unchanged for any protocol. A domain without a dot
        // is always prefixed.
        int dot = domain.indexOf('.');
        if (dot != -1) {
            String firstLabel = domain.substring(0, dot).toLowerCase(Locale.US);
            boolean isPossiblyImapOrPop3 = "imap".equalsIgnoreCase(firstLabel)
                    || "pop3".equalsIgnoreCase(firstLabel) || "pop".equalsIgnoreCase(firstLabel);
            boolean isPossiblyMailServer = "mail".equalsIgnoreCase(firstLabel);
            if (isPossiblyImapOrPop3 || isPossiblyMailServer) {
                return domain;
            }
        }
        // EAS uses "mail"; other protocols use the enum constant name, so the prefix is upper
        // case, as in "SMTP.example.org".
        String host = Protocol.EAS == protocol ? "mail" : protocol.name();
        host += "." + domain.substring(0);
        return host;
    }
}
