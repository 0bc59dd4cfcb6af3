package com.eldaren.email.smtp;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.smtp.SmtpSender.Capabilities;
import com.eldaren.email.smtp.SmtpSender.RcptCallback;
import com.eldaren.email.smtp.SmtpSender.RcptResult;
import com.eldaren.email.smtp.SmtpSender.RcptStatus;
import com.eldaren.email.smtp.error.LoginResult;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.util.stream.ThresholdOutputStream;
import com.eldaren.email.utils.common.ProgressOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpCommands {
    private static final Pattern authLoginPattern = Pattern.compile("^.*AUTH.*LOGIN.*$");
    private static final Pattern authPlainPattern = Pattern.compile("^.*AUTH.*PLAIN.*$");
    private static final Pattern xoauth2Pattern = Pattern.compile("^.*AUTH.*XOAUTH2.*$");
    private static final Pattern angleBracketPattern = Pattern.compile("(?<=\\<)(.+?)(?=\\>)");
    private static final Pattern sizePattern = Pattern.compile("^.*SIZE.*?(\\d+).*$");
    private SmtpConnection connection;

    public SmtpCommands(SmtpConnection connection) {
        this.connection = connection;
    }

    public void authLogin(String username, String password) throws LoginSecurityException, LoginResult, IOException {
        connection.execute("AUTH LOGIN", 334);
        String userCredential = Base64Codec.encodeToString(username.getBytes(), Base64Codec.NO_WRAP);
        String passwordCredential = Base64Codec.encodeToString(password.getBytes(), Base64Codec.NO_WRAP);
        connection.execute(userCredential, 334);
        connection.execute(passwordCredential, 235);
    }

    public void authPlain(String username, String password) throws LoginSecurityException, LoginResult, IOException {
        byte[] b64Bytes = Base64Codec.encode(("\0" + username + "\0" + password).getBytes(), Base64Codec.NO_WRAP);
        StringBuilder builder = new StringBuilder("AUTH PLAIN");
        builder.append(' ').append(new String(b64Bytes));
        String line = builder.toString();
        connection.execute(line, 235);
    }

    public void authXoauth2(String username, String accessToken, String refreshToken) throws LoginSecurityException, LoginResult, IOException {
        String formattedXOAuth = String.format("AUTH XOAUTH2 %s", Base64Codec.encodeToString(String.format("user=%1$s\u0001auth=Bearer %3$s\u0001\u0001", username, refreshToken, accessToken).getBytes(), Base64Codec.NO_WRAP));
        connection.execute(formattedXOAuth, 235);
    }

    public void startTls() throws CertificateVerifyException, ConfigException, LoginSecurityException, LoginResult, IOException {
        SmtpResponse response = connection.execute("STARTTLS", 220);
        if (!response.isSuccess()) {
            throw new ConfigException("StartTLS not supported." + response.toString());
        }
        // connection is now connect through tls
        connection.startTls();
    }

    public void mailFrom(String from, long size) throws LoginSecurityException, LoginResult, IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("MAIL FROM:<").append(from).append(">");
        // 16: SIZE
        if (connection.hasFlag(16)) {
            builder.append(" SIZE=").append(size);
        }
        connection.execute(builder.toString(), SmtpCommand.MAIL, 250);
    }

    public RcptResult rcptTo(String address) throws LoginSecurityException, LoginResult, IOException {
        String forwardAddress = null;
        RcptStatus status = RcptStatus.Ok;
        StringBuilder builder = new StringBuilder();
        builder.append("RCPT TO:<").append(address).append(">");
        SmtpResponse response = connection.execute(builder.toString(), 250, 251);
        if (response.getCode() == 251) {
            status = RcptStatus.Forward;
            Matcher m = angleBracketPattern.matcher(response.getFirstLine());
            if (m.find()) {
                forwardAddress = m.group();
            }
        }

        return new RcptResult(status, forwardAddress);
    }

    public void helo(String host) throws LoginSecurityException, LoginResult, IOException {
        connection.execute("HELO " + host, 250);
    }

    public Capabilities ehlo(String host) throws LoginSecurityException, LoginResult, IOException {
        return parseCapabilities(connection.execute("EHLO " + host, 250));
    }

    private Capabilities parseCapabilities(SmtpResponse response) {
        long size = -1;
        int flags = 0;
        for (String line : response.getLines()) {
            if (authLoginPattern.matcher(line).matches()) {
                flags |= 2;
            }
            if (authPlainPattern.matcher(line).matches()) {
                flags |= 4;
            }
            if (xoauth2Pattern.matcher(line).matches()) {
                flags |= 8;
            }
            if (line.contains("STARTTLS")) {
                flags |= 1;
            }
            Matcher m = sizePattern.matcher(line);
            if (m.matches()) {
                flags |= 0x10;
                try {
                    size = Long.parseLong(m.group(1));
                } catch (NumberFormatException e) {
                    Logger2.e(Logger2.LogCategory.SMTP, "parse size fail, response:" + response.toString());
                }
            }
        }
        connection.setFlags(flags);
        return new Capabilities(flags, size);
    }

    public void data(MessageBody message, final RcptCallback callback) throws LoginSecurityException, LoginResult, IOException {
        // send DATA command
        connection.execute("DATA", 354);
        // send actual message
        OutputStream stream = connection.getOutputStream();
        int mailSize = ((Long) message.getSize()).intValue();
        final ProgressOutputStream progressOut = new ProgressOutputStream(stream, mailSize, callback == null ? null : callback::onProgress);
        message.writeTo(new ThresholdOutputStream(progressOut, new ThresholdOutputStream.Callback() {
            @Override
            public void onThreshold() throws SendIOException {
                if (callback != null) {
                    callback.execute();
                }
            }
        }, mailSize - 10));

        connection.execute("\r\n.", SmtpCommand.DATA, 250);
    }

    public void quit() throws LoginSecurityException, LoginResult, IOException {
        connection.execute("QUIT", 221);
    }

    public enum SmtpCommand {
        UNKNOWN,
        EHLO,
        HELO,
        STARTTLS,
        AUTH_LOGIN,
        AUTH_PLAIN,
        MAIL,
        RCPT,
        DATA,
        QUIT,
        VRFY,
        EXPN,
        NOOP,
        HELP,
        RSET
    }

}
