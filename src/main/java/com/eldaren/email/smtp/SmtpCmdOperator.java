package com.eldaren.email.smtp;

import android.util.Base64;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.protocol.Rfc822;
import com.eldaren.email.protocol.SokcetNotClosedException;
import com.eldaren.email.smtp.SmtpClient.EhloResult;
import com.eldaren.email.smtp.SmtpClient.RcptResult;
import com.eldaren.email.smtp.SmtpClient.RcptStatus;
import com.eldaren.email.smtp.SmtpClient.SendCallback;
import com.eldaren.email.smtp.SmtpConstants.SmtpCode;
import com.eldaren.email.smtp.SmtpConstants.SmtpCommand;
import com.eldaren.email.smtp.exception.SmtpParseException;
import com.eldaren.email.smtp.exception.SmtpResponseException;
import com.eldaren.email.utils.io.FixedLengthOutputStream;
import com.eldaren.email.utils.io.SpecificLengthCallBackOutputStream;
import com.eldaren.email.utils.io.SpecificLengthCallBackOutputStream.SpecificLengthWritten;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpCmdOperator {

    public static enum CommandType {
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

    private static final Pattern authLoginPattern = Pattern.compile("^.*AUTH.*LOGIN.*$");
    private static final Pattern authPlainPattern = Pattern.compile("^.*AUTH.*PLAIN.*$");
    private static final Pattern xoauth2Pattern = Pattern.compile("^.*AUTH.*XOAUTH2.*$");

    private static final Pattern addressPattern = Pattern.compile("(?<=\\<)(.+?)(?=\\>)");
    private static final Pattern sizePattern = Pattern.compile("^.*SIZE.*?(\\d+).*$");

    private SmtpConnection connection;

    public SmtpCmdOperator(SmtpConnection connection) {
        this.connection = connection;
    }

    public void authLogin(String user, String password)
            throws SmtpParseException, SmtpResponseException, IOException {
        connection.sendCommand(SmtpCommand.AUTH_LOGIN, SmtpCode.CODE_334);
        final String userEnc = Base64.encodeToString(user.getBytes(), Base64.NO_WRAP);
        final String passwordEnc = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
        connection.sendCommand(userEnc, SmtpCode.CODE_334);
        connection.sendCommand(passwordEnc, SmtpCode.CODE_235);
    }

    public void authPlain(String user, String password)
            throws SmtpParseException, SmtpResponseException, IOException {
        final String userEnc = user;
        final String authString = "\0" + userEnc + "\0" + password;
        final byte[] authBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
        final StringBuilder commandBuilder = new StringBuilder(SmtpCommand.AUTH_PLAIN);
        commandBuilder.append(' ').append(new String(authBytes));
        final String command = commandBuilder.toString();
        connection.sendCommand(command, SmtpCode.CODE_235);
    }

    public void authOAuth(String userName, String accessToken, String refreshToken)
            throws SmtpParseException, SmtpResponseException, IOException {
        final String command = String.format("AUTH XOAUTH2 %s",
                Base64.encodeToString(String.format("user=%1$s\u0001auth=Bearer %3$s\u0001\u0001", userName, refreshToken,
                        accessToken).getBytes(), 2));
        connection.sendCommand(command, SmtpCode.CODE_235);
    }

    public void startTls() throws CertificateNotTrustException,
            StartTlsUnsupportedException, SmtpParseException, SmtpResponseException, IOException {
        final SmtpResponse response = connection.sendCommand(SmtpCommand.STARTTLS, SmtpCode.CODE_220);
        if (!response.isSuccess()) {
            throw new StartTlsUnsupportedException("StartTLS not supported."
                    + response.toString());
        }

        connection.startTls();
    }

    public void mailFrom(String addr, long size) throws SmtpParseException,
            SmtpResponseException, IOException {
        final StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("MAIL FROM:<").append(addr).append(">");
        // 16: server announced SIZE
        if (connection.hasFlag(16)) {
            commandBuilder.append(" SIZE=").append(size);
        }
        connection.sendCommandChecked(commandBuilder.toString(), CommandType.MAIL, SmtpCode.CODE_250);
    }

    public RcptResult rcptTo(String addr) throws SmtpParseException, SmtpResponseException,
            IOException {
        RcptStatus status = RcptStatus.Ok;
        String forwardTo = null;
        final StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("RCPT TO:<").append(addr).append(">");
        SmtpResponse response = connection.sendCommand(commandBuilder.toString(), SmtpCode.CODE_250,
                SmtpCode.CODE_251);
        if (response.getCode() == SmtpCode.CODE_251) {
            status = RcptStatus.Forward;
            final Matcher matcher = addressPattern.matcher(response.getFirstLine());
            if (matcher.find()) {
                forwardTo = matcher.group();
            }
        }

        return new RcptResult(status, forwardTo);
    }

    public void helo(String clientDomain) throws SmtpParseException, SmtpResponseException, IOException {
        connection.sendCommand(SmtpCommand.HELO + clientDomain, SmtpCode.CODE_250);
    }

    public EhloResult ehlo(String clientDomain) throws SmtpParseException,
            SmtpResponseException, IOException {
        final SmtpResponse response = connection.sendCommand("EHLO " + clientDomain,
                SmtpCode.CODE_250);
        return parseEhlo(response);
    }

    // Capability bits: 1 STARTTLS, 2 AUTH LOGIN, 4 AUTH PLAIN, 8 AUTH XOAUTH2, 16 SIZE
    private EhloResult parseEhlo(SmtpResponse response) {
        int sessionId = 0;
        long maxSize = -1;
        for (String line : response.getLines()) {
            if (authLoginPattern.matcher(line).matches()) {
                sessionId |= 2;
            }
            if (authPlainPattern.matcher(line).matches()) {
                sessionId |= 4;
            }
            if (xoauth2Pattern.matcher(line).matches()) {
                sessionId |= 8;
            }
            if (line.contains("STARTTLS")) {
                sessionId |= 1;
            }
            final Matcher matcher = sizePattern.matcher(line);
            if (matcher.matches()) {
                sessionId |= 16;
                try {
                    maxSize = Long.parseLong(matcher.group(1));
                } catch (NumberFormatException x) {
                    LogUtils.e(LogCategory.SMTP, "parse size fail, response:"
                            + response.toString());
                }
            }
        }
        connection.setFlags(sessionId);

        return new EhloResult(sessionId, maxSize);
    }

    public void data(final Rfc822 rfc822, final SendCallback callback) throws SmtpParseException,
            SmtpResponseException, IOException {
        connection.sendCommand(SmtpCommand.DATA, SmtpCode.CODE_354);

        final OutputStream outputStream = connection.getOutputStream();
        final int size = Long.valueOf(rfc822.getSize()).intValue();
        final FixedLengthOutputStream fixedLengthOutputStream = new FixedLengthOutputStream(
                outputStream, size, callback);
        rfc822.writeTo(new SpecificLengthCallBackOutputStream(fixedLengthOutputStream,
                new SpecificLengthWritten() {
                    @Override
                    public void onSpecificLengthWritten() throws SokcetNotClosedException {
                        callback.onDataWritten();
                    }
                }, size - 10));
        connection.sendCommandChecked("\r\n.", CommandType.DATA, SmtpCode.CODE_250);
    }

    public void quit() throws SmtpParseException, SmtpResponseException,
            IOException {
        connection.sendCommand(SmtpCommand.QUIT, SmtpCode.CODE_221);
    }
}
