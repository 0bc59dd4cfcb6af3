/*
 * Checks a HostAuth's server settings in the background and reports the outcome as a
 * ProtocolState. For Exchange ActiveSync it reads the server options and, when checkOnly is set,
 * runs a folder sync, following at most two redirects; for IMAP or POP it validates the receive
 * protocol and then SMTP. doInBackground maps each failure type to a ConnectStatus, with login
 * failures refined by handleAuthError. The callback's onComplete runs from onPreExecute, and
 * onError receives the result afterwards unless the task was cancelled.
 */
package com.eldaren.email.sync;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.httpstatus.RedirectException;
import com.eldaren.email.eas.httpstatus.RetryWithException;
import com.eldaren.email.eas.status.BaseStatus;
import com.eldaren.email.eas.status.ProvisionStatus;
import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.MailStateException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.pop.PopFolder;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.d.protocol.Protocol;
import com.eldaren.email.hint.HelpUrls;
import com.eldaren.email.hint.ProviderHints;
import com.eldaren.email.send.AbstractSession;
import com.eldaren.email.send.ErrorCodeException;
import com.eldaren.email.smtp.SmtpTransport;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.sync.model.ConnectStatus;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ProtocolState;
import com.eldaren.email.sync.model.Rule;
import com.eldaren.email.task.Task;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;

/**
 * Task to check whether authentication information is valid
 */
public class ValidateTask extends BackgroundTask<HostAuth, Void, ProtocolState> {
   private Rule.RuleCallback callback;
   /**
    * When true, the ActiveSync check also runs a folder sync, not just the options request.
    */
   private final boolean checkOnly;

   public ValidateTask(Rule.RuleCallback callback, boolean checkOnly) {
      super(Task.TaskPriority.EMERGENCY);
      this.callback = callback;
      this.checkOnly = checkOnly;
   }

   @Override
   protected ProtocolState doInBackground(HostAuth... params) {
      ProtocolState state = new ProtocolState();
      // Null params give UNKNOWN with no connection attempt; otherwise only the first HostAuth is
      // checked.
      if (params == null) {
         state.status = ConnectStatus.UNKNOWN;
         return state;
      }
      HostAuth hostAuth = params[0];
      // Starts as SUCCESS and is overwritten only in a catch block below, so a run that throws
      // nothing, or throws one of the provisioning errors, reports success.
      state.status = ConnectStatus.SUCCESS;
      // Becomes true once the receive protocol has passed, so a later IOException is reported
      // against the send server.
      boolean isSend = false;
      try {
         if (hostAuth.isEas()) {
            EasClient client = new EasClient(hostAuth.createView());
            boolean optionsRead = false;
            int maxRedirect = 3;
            int redirectCount = 0;
            while (true) {
               try {
                  // optionsRead keeps the options request from repeating after a redirect that
                  // came from the folder sync.
                  if(!optionsRead) {
                     String[] credentials = client.getServerInfo();
                     // The first entry is resolved into a protocol version and the second is kept
                     // as the protocol command.
                     state.protocolVersion = ProtocolVersion.resolveVersion(credentials[0], null);
                     state.protocolCommand = credentials[1];
                     optionsRead = true;
                  }
                  if(checkOnly) {
                     client.folderSync("0");
                  }
                  break;
               } catch (RedirectException e) {
                  redirectCount++;
                  // Worked count: the first and second redirects retry, and the third throws an
                  // IOException, reported as RECV_ADDRESS_ERROR because isSend is still false.
                  if(redirectCount >= maxRedirect) {
                     throw new IOException("Exceed max redirect count");
                  }
                  try {
                     // Only the host of the redirect location is kept; an unparsable location is
                     // logged and the client is rebuilt with the old address.
                     hostAuth.setRecvAddress(new URI(e.getLocation()).getHost());
                  } catch (URISyntaxException e1) {
                     Logger2.warn(Logger2.LogCategory.JOB, "redirect url is not valid : " + e.getLocation());
                  }
                  client = new EasClient(hostAuth.createView());
               }
            }

         } else if (hostAuth.isImap() || hostAuth.isPop3()) {
            MailStore mailStore = MailStore.getInstance();
            // Without IMAP/POP support this throws TimeoutException, which the catch below maps to
            // IMAP_POP_DISABLED.
            if(!mailStore.supportsImapPop()) {
               throw new com.eldaren.email.exception.TimeoutException("IMAP or POP account is disabled");
            }
            if(hostAuth.isImap()) {
               validateProtocol(hostAuth, Protocol.IMAP, state);
            } else {
               validateProtocol(hostAuth, Protocol.POP3, state);
            }
            isSend = true;
            validateProtocol(hostAuth, Protocol.SMTP, state);
         } else {
            // IllegalStateException is not caught below, so it leaves doInBackground.
            throw new IllegalStateException("HostAuth has not been fully configured");
         }
      } catch (IOException e) {
         logException(e);
         if (isSend) {
            state.status = ConnectStatus.SEND_ADDRESS_ERROR;
            state.exception = e;
         } else {
            state.status = ConnectStatus.RECV_ADDRESS_ERROR;
            state.exception = e;
         }
      } catch (StorageException e) {
         logException(e);
         state.status = ConnectStatus.OAUTH_FAIL;
         state.exception = e;
      } catch (RemoteException2 e) {
         logException(e);
         state.status = ConnectStatus.REFRESH_TOKEN_FAIL;
         state.exception = e;
      } catch (ProtocolException2 e) {
         logException(e);
         state.status = ConnectStatus.WRONG_PASSWORD;
         state.exception = e;
      } catch (LoginException e) {
         logException(e);
         handleAuthError(hostAuth, state, e);
      } catch (ProvisionStatus e) {
         logException(e);
         state.status = ConnectStatus.AUTH_FAIL;
         state.exception = e;
      } catch (CertificateVerifyException e) {
         logException(e);
         state.status = ConnectStatus.CERTIFICATION_NOT_TRUSTED;
         state.exception = e;
      } catch (MailStateException e) {
         logException(e);
         state.status = ConnectStatus.CLIENT_CERTIFICATION_ERROR;
         state.exception = e;
      } catch (MailException e) {
         logException(e);
         state.status = ConnectStatus.WRONG_CERTIFICATION;
         state.exception = e;
      } catch (RetryWithException|BaseStatus e) {
         // The server asks for a Provision first (HTTP 449, status 140, 142-144): it accepted the
         // credentials, so the status stays SUCCESS and the account provisions afterwards.
         logException(e);
      } catch (com.eldaren.email.exception.TimeoutException e) {
         logException(e);
         state.status = ConnectStatus.IMAP_POP_DISABLED;
         state.exception = e;
      } catch (BaseMailException e) {
         logException(e);
         state.status = ConnectStatus.UNKNOWN;
         state.exception = e;
      }
      return state;
   }

   private void logException(Exception e) {
      Logger2.error(Logger2.LogCategory.LOGIN, e, e.getMessage());
   }

   private void validateProtocol(HostAuth hostAuth, Protocol type, ProtocolState state) throws LoginException, MailException, StorageException, RemoteException2, ProtocolException2, BadResponseException, NoResponseException, PopServerException, PopParseException, LoginSecurityException, IOException {
      AbstractSession protocol = createProtocol(hostAuth, type);
      try {
        // For IMAP and POP the first status entry becomes the protocol command; SMTP contributes
        // its maximum send size and IMAP its idle support.
        String[] status = protocol.getStatus();
        switch(type) {
          case SMTP:
            state.maxSendSize = ((SmtpTransport)protocol).getMaxSize();
            break;
          case IMAP:
          case POP3:
            state.protocolCommand = status[0];
            if(type == Protocol.IMAP) {
              state.idle = ((ImapFolder)protocol).isIdleEnabled();
            }
            break;
          default:
            break;
        }
      } catch(ConfigException ce) {
        // When SSL or TLS is set for this protocol, a ConfigException becomes an SSLException,
        // which is an IOException, so doInBackground reports an address error; otherwise it is
        // only logged and validation counts as passed.
        if(type == Protocol.SMTP && hostAuth.isSmtpSsl() || (type==Protocol.IMAP || type==Protocol.POP3) && hostAuth.isSsl()) {
          throw new SSLException(ce);
        } else if(type == Protocol.SMTP && hostAuth.isSmtpTls() || (type==Protocol.IMAP || type==Protocol.POP3) && hostAuth.isTls()) {
          throw new SSLException(ce);
        } else {
          Logger2.info("ValidateTask", "we do not force ssl/tls and we do not upgrade to ssl/tls while we get a StartTlsUnsupportedException");
        }
      }
   }

   private AbstractSession createProtocol(HostAuth hosrAuth, Protocol type) {
      AbstractSession protocol;
      switch(type) {
         case POP3:
            protocol = new PopFolder(hosrAuth.buildAuthInfo(true));
            break;
         case IMAP:
            protocol = new ImapFolder(hosrAuth.buildAuthInfo(true));
            break;
         case SMTP:
            protocol = new SmtpTransport(hosrAuth.buildAuthInfo(false));
            break;
         default:
            throw new IllegalArgumentException("Invalid protocol type:" + type);
      }
      return protocol;
   }

   private void handleAuthError(HostAuth hostAuth, ProtocolState state, LoginException e) {
      // Wrong credentials give WRONG_PASSWORD, a protocol disabled on the server gives
      // SERVER_DISABLED with a help link for the address, and other failures depend on the error
      // key.
      LoginException.LoginFailure reason = e.getReason();
      if (reason == LoginException.LoginFailure.INVALID_USER_PASSWORD) {
         state.status = ConnectStatus.WRONG_PASSWORD;
         state.exception = e;
      } else if(reason == LoginException.LoginFailure.PROTOCOL_DISABLE) {
         String address = hostAuth.getServerAddress();
         state.status = ConnectStatus.SERVER_DISABLED;
         String help = HelpUrls.getHelpUrl(address, e.getAccount());
         state.exception = new AccountLoginException(e, help);
      } else {
         if (!TextUtils2.isEmpty(e.getErrorKey())) {
            if (ProviderHints.requiresSpecialSetup(hostAuth.getServerAddress(), e)) {
               state.status = ConnectStatus.OAUTH_NEEDED;
               state.exception = new ErrorCodeException(e);
            } else {
               state.status = ConnectStatus.AUTH_FAIL;
               state.exception = e;
            }
         } else {
            // Without an error key no exception is attached, so state.exception stays null for
            // this AUTH_FAIL.
            state.status = ConnectStatus.AUTH_FAIL;
         }
      }
   }

   @Override protected void onPostExecute(ProtocolState result) {
      // The result goes through onError for every status, including SUCCESS; a cancelled task
      // delivers nothing.
      if (!isCancelled()) {
         callback.onError(result);
      }
   }

   @Override
   protected void onPreExecute() {
      callback.onComplete();
   }
}
