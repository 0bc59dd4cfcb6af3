/*
 * Checks an account's server settings by connecting to them and reporting a ValidateResult that
 * holds a result code and, on failure, the exception. doInBackground picks the path by protocol.
 * Exchange ActiveSync accounts read server info and, when followRedirects is set, run one folder
 * sync that may follow redirects. IMAP or POP3 accounts verify the receiving server first, then
 * SMTP. One catch chain maps each failure type to a ValidateResultCode, and handleAuthException
 * refines authentication failures. validateProtocol gets a client from createClient and re-runs
 * itself after clearing a flag when STARTTLS is missing and an upgrade is allowed.
 */
package com.eldaren.email.job;

import android.text.TextUtils;
import com.eldaren.email.api.exception.AuthenticationException;
import com.eldaren.email.api.exception.CertificateNotTrustException;
import com.eldaren.email.api.exception.CertificationException;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.OAuthAuthenticateException;
import com.eldaren.email.api.exception.ServerDisabledException;
import com.eldaren.email.api.exception.ServerUnreachableException;
import com.eldaren.email.api.exception.StartTlsUnsupportedException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.model.IHostAuth;
import com.eldaren.email.api.model.ValidateResult;
import com.eldaren.email.api.model.ValidateResultCode;
import com.eldaren.email.api.protocol.ProtocolType;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.AccessDeniedException;
import com.eldaren.email.exchange.eas.commandstatus.ProvisionNeededException;
import com.eldaren.email.exchange.eas.httpstatus.ProvisionException;
import com.eldaren.email.exchange.eas.httpstatus.RedirectException;
import com.eldaren.email.imap.JadeImapClient;
import com.eldaren.email.imap.exception.ImapCmdBadException;
import com.eldaren.email.imap.exception.ImapCmdFailException;
import com.eldaren.email.imap.exception.ImapConnectionClosedException;
import com.eldaren.email.imap.exception.ImapParseException;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.login.OAuthNeededHelper;
import com.eldaren.email.login.ServerDisabledHelper;
import com.eldaren.email.model.HostAuth;
import com.eldaren.email.pop.JadePopClient;
import com.eldaren.email.pop.exception.PopCmdFailException;
import com.eldaren.email.pop.exception.PopParseException;
import com.eldaren.email.protocol.AbsNonExchangeClient;
import com.eldaren.email.protocol.OAuthNeededException;
import com.eldaren.email.smtp.JadeSmtpClient;
import com.eldaren.email.smtp.exception.SmtpParseException;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;

public class ValidateTask extends JAsyncTask<HostAuth,Void,ValidateResult>{
  /**
   * Receives the outcome from the onPreExecute and onPostExecute hooks.
   */
  private IHostAuth.ValidateCallback callback;
  /**
   * Only affects the EAS path; when false, the check ends after getServerInfo and no folder sync
   * is sent.
   */
  private final boolean followRedirects;
  public ValidateTask(IHostAuth.ValidateCallback callback, boolean followRedirects){
    super(Job.Priority.EMERGENCY);
    this.callback = callback;
    this.followRedirects = followRedirects;
  }

  @Override
  protected ValidateResult doInBackground(HostAuth... hostAuths) {
    ValidateResult result = new ValidateResult();
    // A null argument gives UNKNOWN without contacting any server; only the first HostAuth is ever
    // used.
    if (hostAuths == null) {
      result.resultCode = ValidateResultCode.UNKNOWN;
      return result;
    }

    HostAuth hostAuth = hostAuths[0];
    // Starts as SUCCESS and only a catch clause below overwrites it, so a run with no exception
    // reports SUCCESS.
    result.resultCode = ValidateResultCode.SUCCESS;
    // Tells the IOException handler which stage failed, so it can choose between
    // SEND_ADDRESS_ERROR and RECV_ADDRESS_ERROR.
    boolean sending = false;
    try{
      if (hostAuth.isEas()){
        JadeEasClient easClient = new JadeEasClient(new EasCommand.ValidateParams(hostAuth.getEasServerInfo()));
        // Element 0 of the returned array is stored as the protocol version and element 1 as the
        // protocol command.
        String[] serverInfo = easClient.getServerInfo();
        result.protocolVersion = serverInfo[0];
        result.protocolCommand = serverInfo[1];

        if (followRedirects) {
          int redirectTimes = 0;
          while (true) {
            try {
              // A single successful folderSync ends the loop; each RedirectException sends control
              // to the retry logic below.
              easClient.folderSync("0");
              break;
            } catch (RedirectException redirectException) {
              // The counter is checked after being incremented: the first and second redirects are
              // retried, and the third raises an IOException. Because sending is still false, that
              // IOException becomes RECV_ADDRESS_ERROR.
              if (++redirectTimes >= 3) {
                throw new IOException("Exceed max redirect count");
              }

              try {
                URI redirectUri = new URI(redirectException.getLocation());
                hostAuth.setUsername(redirectUri.getHost());
              } catch (URISyntaxException e) {
                // An unparseable location is only logged, and the client is rebuilt from the
                // unchanged settings.
                LogUtils.warn(LogUtils.LogCategory.JOB, "redirect url is not valid : " + redirectException.getLocation());
              }
              // The redirect handler changed hostAuth, so a fresh client is built from the current
              // server info.
              easClient = new JadeEasClient(new EasCommand.ValidateParams(hostAuth.getEasServerInfo()));
            }
          }
        }
      }else if (hostAuth.isImap() || hostAuth.isPop3()){
        if (hostAuth.isImap()){
          // The receiving server is checked first; a throw here skips the SMTP check entirely.
          validateProtocol(hostAuth, ProtocolType.IMAP, result);
        }else {
          validateProtocol(hostAuth, ProtocolType.POP3, result);
        }
        // Set before the SMTP check so that an IOException raised from here on is reported as a
        // send error.
        sending = true;
        validateProtocol(hostAuth, ProtocolType.SMTP, result);
      }else{
        // This IllegalStateException is not caught below, so it leaves doInBackground.
        throw new IllegalStateException("HostAuth has not been fully configured");
      }
    } catch (IOException e){
      logError(e);
      if (sending){
        result.resultCode = ValidateResultCode.SEND_ADDRESS_ERROR;
        result.exception = e;
      }else{
        result.resultCode = ValidateResultCode.RECV_ADDRESS_ERROR;
        result.exception = e;
      }
    } catch (OAuthAuthenticateException e) {
      logError(e);
      result.resultCode = ValidateResultCode.OAUTH_FAIL;
      result.exception = e;
    } catch (ServerUnreachableException e) {
      logError(e);
      result.resultCode = ValidateResultCode.SERVER_UNREACHABLE;
      result.exception = e;
    } catch (UserPasswordException e) {
      logError(e);
      result.resultCode = ValidateResultCode.WRONG_PASSWORD;
      result.exception = e;
    } catch (AuthenticationException e) {
      logError(e);
      handleAuthException(hostAuth, result, e);
    } catch (AccessDeniedException e) {
      logError(e);
      result.resultCode = ValidateResultCode.AUTH_FAIL;
      result.exception = e;
    } catch (CertificateNotTrustException e) {
      logError(e);
      result.resultCode = ValidateResultCode.CERTIFICATION_NOT_TRUSTED;
      result.exception = e;
    } catch (CertificationException e) {
      logError(e);
      result.resultCode = ValidateResultCode.WRONG_CERTIFICATION;
      result.exception = e;
    } catch (ProvisionException | ProvisionNeededException e){
      logError(e);
    }catch (EmailException e){
      logError(e);
      result.resultCode = ValidateResultCode.UNKNOWN;
      result.exception = e;
    }
    return result;
  }

  /**
   * Messages that are null or empty are not logged.
   */
  private void logError (Exception e) {
    if (!TextUtils.isEmpty(e.getMessage())) {
      LogUtils.e(LogUtils.LogCategory.LOGIN, e.getMessage());
    }
  }

  private static final String TAG = ValidateTask.class.getSimpleName();
  /**
   * Verifies one protocol and copies what it learns into result. The StartTlsUnsupportedException
   * handler below may change hostAuth and call this method again.
   */
  private void validateProtocol(HostAuth hostAuth, ProtocolType type,ValidateResult result) throws AuthenticationException, CertificationException, OAuthAuthenticateException, ServerUnreachableException, UserPasswordException, ImapCmdBadException, ImapCmdFailException, ImapConnectionClosedException, ImapParseException, PopCmdFailException, PopParseException, SmtpParseException, IOException {
    AbsNonExchangeClient client = createClient(hostAuth, type);
    try {
      // For POP3 and IMAP, the first entry of the array becomes protocolCommand; SMTP ignores the
      // array and reads the maximum message size from the client.
      String[] info = client.verify();
      switch (type){
        case POP3:
        case IMAP:
          result.protocolCommand = info[0];
          if (type == ProtocolType.IMAP) {
            result.idle = ((JadeImapClient) client).hasExtraFlag();
          }
          break;
        case SMTP:
          result.maxSendSize = ((JadeSmtpClient)client).getMaxSize();
          break;
        default:
          break;
      }
    } catch (StartTlsUnsupportedException exception) {
      // Because && binds tighter than ||, this means: SMTP with forced send security, or IMAP or
      // POP3 with forced receive security. SSLException is an IOException, so doInBackground
      // reports an address error.
      if (type == ProtocolType.SMTP && hostAuth.isSendSecurityForced() || (type == ProtocolType.IMAP || type == ProtocolType.POP3) && hostAuth.isReceiveSecurityForced()) {
        throw new SSLException(exception);
      } else if (
        type == ProtocolType.SMTP && hostAuth.isSendSecurityUpgradeAllowed() ||
          (type == ProtocolType.IMAP || type == ProtocolType.POP3) && hostAuth.isReceiveSecurityUpgradeAllowed()) {
        // Clears flag 32 for SMTP or 2 otherwise on the caller's HostAuth, then repeats the check
        // with a new client.
        hostAuth.removeFlags(type == ProtocolType.SMTP ? 32 : 2);
        validateProtocol(hostAuth, type, result);
      } else {
        // Otherwise the exception is absorbed and this protocol's fields in result stay unset.
        LogUtils.warn(TAG, "we do not force ssl/tls and we do not upgrade to ssl/tls while we get a StartTlsUnsupportedException");
      }
    }
  }

  /**
   * Receiving clients get getServerParams(true) and SMTP gets getServerParams(false).
   */
  private AbsNonExchangeClient createClient (HostAuth hostAuth, ProtocolType type) {
    AbsNonExchangeClient result;
    switch (type){
      case POP3:
        result =  new JadePopClient(hostAuth.getServerParams(true));
        break;
      case IMAP:
        result = new JadeImapClient(hostAuth.getServerParams(true));
        break;
      case SMTP:
        result = new JadeSmtpClient(hostAuth.getServerParams(false));
        break;
      default:
        throw new IllegalArgumentException("Invalid protocol type:" + type);
    }
    return result;
  }

  /**
   * Sets a code from the exception type: wrong password, server disabled with a help link, OAuth
   * needed, or plain AUTH_FAIL.
   */
  private void handleAuthException (HostAuth hostAuth, ValidateResult result, AuthenticationException exception) {
    AuthenticationException.ExceptionType errorType = exception.getExceptionType();
    if (errorType == AuthenticationException.ExceptionType.INVALID_USER_PASSWORD){
      result.resultCode = ValidateResultCode.WRONG_PASSWORD;
      result.exception = exception;
    }else if (errorType == AuthenticationException.ExceptionType.PROTOCOL_DISABLE){
      String provider = hostAuth.getProvider();
      result.resultCode = ValidateResultCode.SERVER_DISABLED;
      // The help URL depends on both the account's provider and the protocol that reported being
      // disabled.
      String serverDisabledHelpPageUrl = ServerDisabledHelper.getHelpUrl(provider, exception.getProtocol());
      result.exception = new ServerDisabledException(exception, serverDisabledHelpPageUrl);
    }else{
      // Only exceptions with detail text are passed to OAuthNeededHelper. Without detail,
      // AUTH_FAIL is set and no exception is attached.
      if (!TextUtils.isEmpty(exception.getDetail())) {
        String provider = hostAuth.getProvider();
        if (OAuthNeededHelper.reauthenticate(provider, exception)) {
          result.resultCode = ValidateResultCode.OAUTH_NEEDED;
          result.exception = new OAuthNeededException(exception);
        } else {
          result.resultCode = ValidateResultCode.AUTH_FAIL;
          result.exception = exception;
        }
      } else {
        result.resultCode = ValidateResultCode.AUTH_FAIL;
      }
    }
  }

  @Override
  protected void onPostExecute(ValidateResult result) {
    // A cancelled task does not pass its result to the callback.
    if (!isCancelled()) {
      callback.onValidateFailed(result);
    }
  }

  @Override
  protected void onPreExecute() {
    callback.onValidateSucceeded();
  }
}
