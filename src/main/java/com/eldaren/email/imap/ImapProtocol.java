package com.eldaren.email.imap;

import android.util.Base64;

import com.eldaren.email.codec.Base64OutputStream;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.imap.command.AuthLoginCommand;
import com.eldaren.email.imap.command.AuthPlainCommand;
import com.eldaren.email.imap.command.CapabilityCommand;
import com.eldaren.email.imap.command.CapabilityCommand2;
import com.eldaren.email.imap.command.IdCommand;
import com.eldaren.email.imap.command.NamespaceCommand;
import com.eldaren.email.imap.command.NoopCommand2;
import com.eldaren.email.imap.command.StartTlsCommand;
import com.eldaren.email.imap.command.XOAuth2Command;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapCommandException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.LoginErrors;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.imap.response.ImapResponseParser;
import com.eldaren.email.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImapProtocol {
    private static final byte[] CRLF = new byte[] {'\r', '\n'};
    private ImapConnection connection;

    public ImapProtocol(ImapConnection newConnection) {
        this.connection = newConnection;
    }

    public Pair2<Integer, String> login(String userName, String password) throws LoginException, IOException {
        CapabilityCommand2 command;

        try {
            String cmd = ImapCommands.login(userName, password);
            String tag = connection.sendCommand(cmd);
            command = new CapabilityCommand2(connection);

            Pair2<Integer, String> capResponse;
            try {
                capResponse = command.readTypedResponse(tag);
                if (capResponse.key != 0 || !TextUtils2.isEmpty(capResponse.value)) {
                    return capResponse;
                }
                // otherwise query the capabilities explicitly
                return capability();
            } finally {
                command.close();
            }
        } catch (BadResponseException | NoResponseException e) {
            throw LoginErrors.createLoginError(connection.getAccount().getUsername(), e.getMessage());
        }
    }

    public Pair2<Integer, String> authenticate(String userName, String password) throws LoginException, IOException {
        boolean tryLogin = false;
        BaseMailException lastException = null;
        try {
            // flag 128 enables AUTHENTICATE LOGIN
            if (connection.hasFlag(128)) {
                try {
                    return authenticateWithLogin(userName, password);
                } catch (BaseMailException e) {
                    lastException = e;
                }
                tryLogin = true;
            }
            // flag 256 enables AUTHENTICATE PLAIN
            if (connection.hasFlag(256)) {
                try {
                    return authenticateWithPlain(userName, password);
                } catch (BaseMailException e) {
                    Logger2.e(Logger2.LogCategory.IMAP, "auth plain failed, will try login command : " + e.getMessage());
                    lastException = e;
                    tryLogin = true;
                }
            }
            return login(userName, password);
        } catch (IOException e) {
            if (tryLogin) {
                if (lastException instanceof LoginException) {
                    throw (LoginException)lastException;
                } else {
                    throw new LoginException(e.toString(), Protocol.IMAP);
                }
            } else {
                throw e;
            }
        }
    }

    public Pair2<Integer, String> loginOAuth(String userName)
            throws StorageException, RemoteException2, IOException {

        try {
            connection.getAccount().refreshTokens(false);
            String oauthUser = connection.getAccount().getOAuthUser();
            String accessToken = connection.getAccount().getOAuthToken();
            if (!TextUtils2.isEmpty(oauthUser) && !TextUtils2.isEmpty(accessToken)) {
                try {
                    return authLogin(oauthUser, accessToken, userName);
                }
                catch (LoginException e) {
                    connection.getAccount().refreshTokens(true);
                    oauthUser = connection.getAccount().getOAuthUser();
                    accessToken = connection.getAccount().getOAuthToken();
                    if (!TextUtils2.isEmpty(oauthUser) && !TextUtils2.isEmpty(accessToken)) {
                        return authLogin(oauthUser, accessToken, userName);
                    }
                }
            }
            throw new StorageException("IMAP OAuth failed");
        } catch (LoginException e) {
            throw new StorageException("IMAP OAuth failed", e);
        }
    }

    private Pair2<Integer, String> authenticateWithLogin(String user, String password)
            throws LoginException, NoResponseException, IOException{
        String tag = connection.sendCommand("AUTHENTICATE LOGIN");
        ImapResponseParser parser = new ImapResponseParser(connection);
        try {
            //receive "+ "
            parser.expectContinuation();
            OutputStream os = connection.getOutputStream();
            writeLine(user, os);
            parser.expectContinuation(); //receive "+ "
            writeLine(password, os);
        } catch (ImapException e) {
            throw new NoResponseException("Expect Continuation Request");
        }finally {
            parser.close();
        }
        AuthLoginCommand command = new AuthLoginCommand(connection);
        try {
            return command.readTypedResponse(tag);
        } catch (BadResponseException e) {
            throw LoginErrors.createLoginError(connection.getAccount().getUsername(), e.getMessage());
        } catch (NoResponseException e) {
            throw LoginErrors.createLoginError(connection.getAccount().getUsername(), e.getMessage());
        }
        finally {
            command.close();
        }
    }

    private Pair2<Integer, String> authenticateWithPlain(String user, String password)
            throws LoginException, ImapCommandException, IOException {
        String tag = connection.sendCommand("AUTHENTICATE PLAIN");
        ImapResponseParser parser = new ImapResponseParser(connection);
        try {
            parser.expectContinuation();
        } finally {
            parser.close();
        }
        OutputStream os = connection.getOutputStream();
        String login = user + '\u0000' + user + '\u0000' + password;
        writeLine(login, os);
        AuthPlainCommand plainCommand = new AuthPlainCommand(connection);
        try {
            return plainCommand.readTypedResponse(tag);
        } catch (BadResponseException e) {
            throw LoginErrors.createLoginError(connection.getAccount().getUsername(), e.getMessage());
        } catch (NoResponseException e) {
            throw LoginErrors.createLoginError(connection.getAccount().getUsername(), e.getMessage());
        } finally {
            plainCommand.close();
        }
    }

    public Pair2<Integer, String> authLogin(String oauthUser, String accessToken, String userName)
            throws LoginException, IOException {

        String command = ImapCommands.authenticateXoauth2(userName, oauthUser, accessToken);
        String tag = connection.sendCommand(command);
        XOAuth2Command _command = new XOAuth2Command(connection);
        try {
            Pair2<Integer, String> capResponse = _command.readTypedResponse(tag);
            if (capResponse != null) {
                return capResponse;
            } else {
                return capability();
            }
        } catch (BadResponseException e) {
            throw new LoginException("Auth Login failed", e, Protocol.IMAP);
        }
        catch (NoResponseException e) {
            throw new LoginException("Auth Login failed", e, Protocol.IMAP);
        }
        finally {
            _command.close();
        }
    }

    private void writeLine(String loginStr, OutputStream os) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream b64 = new Base64OutputStream(baos, Base64.NO_WRAP);
        b64.write(loginStr.getBytes());
        b64.close();
        baos.write(CRLF);
        os.write(baos.toByteArray());
        os.flush();
    }

    public Pair2<Integer, String> capability()
            throws BadResponseException, NoResponseException, IOException{
        String tag = this.connection.sendCommand("CAPABILITY");
        CapabilityCommand capabilityCommand = new CapabilityCommand(connection);
        try {
            return capabilityCommand.readTypedResponse(tag);
        } finally {
            capabilityCommand.close();
        }
    }

    public void startTls()
            throws CertificateVerifyException, ConfigException, IOException{
        String tag = connection.sendCommand("STARTTLS");
        StartTlsCommand startTlsCommand = new StartTlsCommand(connection);
        try {
            try {
                startTlsCommand.readTypedResponse(tag);
            } catch (BadResponseException e) {
                throw new ConfigException("StartTLS not supported. : " + e.getMessage());
            }
        } finally {
            startTlsCommand.close();
        }

        connection.startTls();
    }

    public Pair2<String, String> namespace() throws BadResponseException, IOException {
        String tag = this.connection.sendCommand("NAMESPACE");
        NamespaceCommand result = new NamespaceCommand(connection);
        try {
            return result.readTypedResponse(tag);
        } finally {
            result.close();
        }
    }

    public void id(String uid)
            throws BadResponseException, NoResponseException, IOException {
        String cmd = String.format("%s (%s)", "ID", ImapUtils.buildAguidSuffix(uid));
        String tag = this.connection.sendCommand(cmd);
        IdCommand idResponse = new IdCommand(connection);
        try {
            idResponse.readTypedResponse(tag);
        } finally {
            idResponse.close();
        }
    }

    public void noop() throws IOException, RetryableException {
        final String tag = connection.sendCommand("NOOP");
        NoopCommand2 noop = new NoopCommand2(connection);
        try {
            noop.readTypedResponse(tag);
        } finally {
            noop.close();
        }
    }
}
