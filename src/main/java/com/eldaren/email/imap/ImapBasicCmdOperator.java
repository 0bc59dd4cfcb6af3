package com.eldaren.email.imap;

import android.util.Base64OutputStream;
import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.imap.elements.CmdResponses;
import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.imap.elements.Response;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapLoginExceptionFactory;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImapBasicCmdOperator {
    private static final byte[] CRLF = {0x0D, 0x0A};
    private ImapConnection connection;

    public ImapBasicCmdOperator(ImapConnection connection) {
        this.connection = connection;
    }

    private CmdResponses executeCommand(String command) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        CmdResponses responses = connection.sendAndReceive(command);
        Response response = responses.getCompletion();
        if (!response.isOk()) {
            connection.dumpLog();
            String feedback = response.toString();
            if (response.isBad()) {
                throw new ImapCmdBadException(feedback);
            } else if (response.isNo()) {
                throw new ImapCmdFailException(feedback);
            }
        }

        return responses;
    }

    public Pair<Integer, String> login(String username, String password) throws AuthenticationException, ImapConnectionClosedException, ImapParseException, IOException {
        try {
            CmdResponses responses = executeCommand(ImapCommandFactory.buildLoginCommand(username, password));
            return parseCapabilities(responses);
        } catch (ImapCmdFailException | ImapCmdBadException e) {
            throw ImapLoginExceptionFactory.createLoginException(connection.getConnectionInfo().getHost(), e.getMessage());
        }
    }

    public Pair<Integer, String> loginWithFallback(String username, String password)throws AuthenticationException, ImapConnectionClosedException, ImapParseException, IOException {
        boolean errored = false;
        EmailException throwable = null;

        try {
            // 0x80: AUTH=LOGIN capability bit
            if(connection.hasFlag(0x80)) {
                try {
                    return this.authenticateLogin(username, password);
                } catch (EmailException e) {
                    throwable = e;
                }

                errored = true;
            }

            // 0x100: AUTH=PLAIN capability bit
            if(connection.hasFlag(0x100)) {
                try {
                    return this.authenticatePlain(username, password);
                } catch (EmailException e) {
                    throwable = e;
                    errored = true;
                }
            }

            return this.login(username, password);
        } catch (IOException e) {
            if(errored) {
                if(throwable instanceof AuthenticationException) {
                    throw (AuthenticationException)throwable;
                } else {
                    throw new AuthenticationException(e.toString(), ProtocolType.IMAP);
                }
            } else {
                throw e;
            }
        }
    }

    public Pair<Integer, String> oauthLogin(String oauthServiceType) throws AuthenticationException, OAuthAuthenticateException, ServerUnreachableException, IOException {
        try {
            connection.getOAuthHelper().refreshToken(false);
            String accountName = connection.getOAuthHelper().getAccountName();
            String token = connection.getOAuthHelper().getAccessToken();
            if(TextUtils.isEmpty(accountName) || TextUtils.isEmpty(token)) {
                throw new OAuthAuthenticateException("IMAP OAuth failed");
            } else {
                try {
                    return authenticateXoauth(accountName, token, oauthServiceType);
                } catch (AuthenticationException e) {
                    connection.getOAuthHelper().refreshToken(true);
                    accountName = connection.getOAuthHelper().getAccountName();
                    token = connection.getOAuthHelper().getAccessToken();
                    if(!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(token)) {
                        return authenticateXoauth(accountName, token, oauthServiceType);
                    }
                    throw new OAuthAuthenticateException("IMAP OAuth failed");
                }
            }
        } catch (ImapException e) {
            throw new OAuthAuthenticateException("IMAP login failed", e);
        }
    }

    private Pair<Integer, String> authenticateLogin(String username, String password) throws AuthenticationException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        String tag = connection.sendContinuationCommand("AUTHENTICATE LOGIN");
        OutputStream out = connection.getOutputStream();
        this.writeBase64Line(username, out);
        Response response = connection.readResponse();
        if(!response.isContinuation()) {
            throw new ImapCmdFailException("Expect Continuatin Request");
        } else {
            this.writeBase64Line(password, out);
            CmdResponses responses = connection.readTaggedResponses(tag);
            if(!responses.isOk()) {
                throw ImapLoginExceptionFactory.createLoginException(connection.getConnectionInfo().getHost(), responses.getCompletion().toString());
            } else {
                return this.parseCapabilities(responses);
            }
        }
    }

    private Pair<Integer, String> authenticatePlain(String username, String password) throws AuthenticationException, ImapCmdBadException, ImapConnectionClosedException, ImapParseException, IOException {
        String tag = connection.sendContinuationCommand("AUTHENTICATE PLAIN");
        OutputStream out = connection.getOutputStream();
        String token = String.format("%s\u0000%s\u0000%s", new Object[]{username, username, password});
        this.writeBase64Line(token, out);
        CmdResponses responses = connection.readTaggedResponses(tag);
        if(!responses.isOk()) {
            throw ImapLoginExceptionFactory.createLoginException(connection.getConnectionInfo().getHost(), responses.getCompletion().toString());
        } else {
            return this.parseCapabilities(responses);
        }
    }

    public Pair<Integer, String> authenticateXoauth(String username, String authToken, String oauthServiceType) throws AuthenticationException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        String loginCommand = ImapCommandFactory.buildXoauth2Command(oauthServiceType, username, authToken);
        String tag = connection.sendCommand(loginCommand);
        Response response = connection.readResponse();
        Pair<Integer, String> capabilities;
        if(response.isTagged()) {
            if(!response.isOk()) {
                throw new AuthenticationException("Auth Login failed", ProtocolType.IMAP);
            }

            capabilities = this.getCapability();
        } else {
            if(response.isContinuation()) {
                connection.sendCommand("");
            }

            CmdResponses responses = connection.readTaggedResponses(tag);
            if(!responses.isOk()) {
                LogUtils.e("Imap Fail Response", oauthServiceType + ":" + response.toString());
                throw new AuthenticationException("Auth Login failed", ProtocolType.IMAP);
            }

            List<Response> responseList = new ArrayList<>(responses.getResponses().size() + 1);
            if(!response.isContinuation()) {
                responseList.add(response);
            }

            responseList.addAll(responses.getResponses());
            capabilities = this.parseCapabilityList(responseList);
            if(capabilities.first == 0) {
                capabilities = this.getCapability();
            }
        }

        return capabilities;
    }

    private void writeBase64Line(String data, OutputStream out) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream bos = new Base64OutputStream(baos, 2);
        bos.write(data.getBytes());
        bos.close();
        baos.write(CRLF);
        out.write(baos.toByteArray());
        out.flush();
    }

    public Pair<Integer, String> getCapability() throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        CmdResponses responses = executeCommand("CAPABILITY");
        return parseCapabilities(responses);
    }

    public void startTls() throws CertificateNotTrustException, StartTlsUnsupportedException, ImapCmdBadException, ImapConnectionClosedException, ImapParseException, IOException {
        CmdResponses responses = connection.sendAndReceive("STARTTLS");
        if(!responses.isOk()) {
            throw new StartTlsUnsupportedException("StartTLS not supported." + responses.getCompletion().toString());
        } else {
            connection.startTls();
        }
    }

    public Pair<String, String> getNamespace() throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        Pair namespace = null;
        CmdResponses responses = executeCommand("NAMESPACE");
        Iterator<Response> iterator = responses.getResponses().iterator();

        while(iterator.hasNext()) {
            Response response = iterator.next();
            if(response.matchesAt(1, "NAMESPACE")) {
                ImapList packet = response.getList(2).getList(0);
                String prefix = packet.getString(0).getText();
                String delim = packet.getString(1).getText();
                String dir = !TextUtils.isEmpty(prefix)?ImapUtils.decodeFolderPath(prefix, (String)null, delim):"";
                namespace = new Pair(dir, delim);
                break;
            }
        }

        return namespace;
    }

    public void sendId(String versionName) throws ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, IOException {
        executeCommand(String.format("%s (%s)", new Object[]{"ID", ImapUtils.buildClientIdentity(versionName)}));
    }

    private Pair<Integer, String> parseCapabilities(CmdResponses responses) {
        return parseCapabilityList(responses.getResponses());
    }

    private Pair<Integer, String> parseCapabilityList(List<Response> responses) {
        int capability = 0;
        String serverId = null;
        Iterator<Response> iterator = responses.iterator();

        while(iterator.hasNext()) {
            Response response = iterator.next();
            if(response.matchesAt(1, "CAPABILITY")) {
                if(response.containsValue("ID")) {
                    capability |= 0x01;
                }

                if(response.containsValue("NAMESPACE")) {
                    capability |= 0x02;
                }

                if(response.containsValue("UIDPLUS")) {
                    capability |= 0x08;
                }

                if(response.containsValue("STARTTLS")) {
                    capability |= 0x04;
                }

                if(response.containsValue("IDLE")) {
                    capability |= 0x10;
                }

                if(response.containsValue("X-GM-EXT-1")) {
                    capability |= 0x20;
                }

                if(response.containsValue("MOVE")) {
                    capability |= 0x40;
                }

                if(response.containsValue("AUTH=LOGIN") || response.containsValue("AUTH-LOGIN")) {
                    capability |= 0x80;
                }

                if(response.containsValue("AUTH=PLAIN")) {
                    capability |= 0x100;
                }

                if(response.containsValue("AUTH=XOAUTH2")) {
                    capability |= 0x200;
                }

                serverId = response.getText();
                break;
            }
        }

        return new Pair(capability, serverId);
    }
}
