/*
 * Runs the ActiveSync provisioning exchanges for an account, both accepting the server's security
 * policy and answering a remote wipe request. Each public method first resets the stored policy
 * name to "0", builds a fresh client from the account's host settings, server and policy name, and
 * releases the account's enforcing state in a finally block. provision also records a provision
 * status on the account and turns failures into the provision exception types.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.exception.ProvisionEnforceRequiredException;
import com.eldaren.email.api.exception.ProvisionErrorException;
import com.eldaren.email.api.exception.ProvisionFailException;
import com.eldaren.email.api.exception.UserPasswordException;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCommand;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.NotAllowPartialPolicyException;
import com.eldaren.email.exchange.eas.provision.ApplyPolicyStatus;
import com.eldaren.email.exchange.eas.provision.ApplyWipeStatus;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Policy;
import com.eldaren.email.platform.policy.PolicyUtility;
import com.eldaren.email.protocol.data.PolicyData;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * The eas provision manager: provision for new policy, remote wipe
 *
 */
public class EasProvisionEnforcer {
	private static final String logTag = EasProvisionEnforcer.class.getSimpleName();

	/**
	 * Lombok's SneakyThrows lets the checked provision exceptions leave this method without a
	 * throws clause.
	 */
	@SneakyThrows
	public static void provision(final Account account) {
		try {
			clearPolicyPassword(account);
			final JadeEasClient client = new JadeEasClient(EasProvisionEnforcer.buildValidateParams(account));
			final PolicyData initialPolicy = client.getInitialPolicy();
			final Policy easPolicy = new Policy(initialPolicy);
			account.setPolicy(easPolicy);
			// A policy the device does not comply with sets provision status 1 and stops before
			// any acknowledgement is sent.
			if (!PolicyUtility.getInstance().isCompliant(easPolicy)) {
				account.setProvisionStatus(1);
				throw new ProvisionEnforceRequiredException("need to apply policies from server");
			}
			// Report Incompliant Policies If Any
			final ApplyPolicyStatus status = TextUtils.isEmpty(easPolicy.getUnsignedAttachmentPolicy()) ? ApplyPolicyStatus.SUCCESS : ApplyPolicyStatus.PARTIAL_SUCCESS;
			// The client is rebuilt here so the acknowledgement carries the account's current
			// policy name.
			client.setAccount(buildValidateParams(account));
			try {
				// The key returned by the server replaces the current policy name and is used by
				// every client built afterwards.
				final String easPolicyKey = client.acknowledgePolicy(easPolicy.getPolicyName(), status);
				account.getCurrentPolicy().setPolicyName(easPolicyKey);
			} catch(final NotAllowPartialPolicyException e) {
				account.setProvisionStatus(2);
				throw new ProvisionErrorException("The server is configured to not allow clients that cannot fully apply the policy.");
			}
		} catch (final IOException e) {
			throw new ProvisionFailException(e.toString());
		} catch (final UserPasswordException e) {
            throw e;
        } catch (final ProvisionEnforceRequiredException e) {
            throw e;
        } catch (final ProvisionErrorException e) {
            throw e;
		} catch (final EmailException e) {
            throw new ProvisionFailException(e.toString());
		} finally {
            account.stopEnforcing();
        }
        // Reached only when provisioning succeeded; status 0 is the value the search jobs require
        // before they run.
        account.setProvisionStatus(0);
        try {
            final double version = Eas.parseProtocolVersion(account.getIncomingServer());
            // Device information is sent only for protocol versions 14.0 and 12.1, and a failure
            // here is logged without affecting the provision outcome.
            if (version == 14.0 || 12.1 == version) {
                final JadeEasClient client = new JadeEasClient(EasProvisionEnforcer.buildValidateParams(account));
                client.setDeviceInfo();
            }
        } catch (final Exception e) {
            LogUtils.warn(logTag, e, "set device information fail after provision");
        }
	}

	/**
	 * Provision status 1 is set only when both the initial wipe request and its acknowledgement
	 * return true.
	 */
	public static void applyWipe(final Account account) {
		 try {
			 clearPolicyPassword(account);
	         final JadeEasClient client = new JadeEasClient(EasProvisionEnforcer.buildValidateParams(account));
	         if (client.initialRemoteWipe()) {
	        	 if (client.acknowledgeRemoteWipe(ApplyWipeStatus.SUCCESS)) {
	        		 account.setProvisionStatus(1);
	        		 PolicyUtility.getInstance().isActive();
	        	 }
	         }
		 } finally {
            account.stopEnforcing();
		 }
	}

    /**
     * Overwrites the name of the current policy, when there is one, so the next validate
     * parameters carry "0" as the policy key.
     */
    private static void clearPolicyPassword(Account account) {
        Policy currentPolicy = account.getCurrentPolicy();
        if (currentPolicy != null) {
            currentPolicy.setPolicyName("0");
        }
    }

    private static EasCommand.ValidateParams buildValidateParams(final Account account) {
		return new EasCommand.ValidateParams(account.getHostAuth().toHostAuthData(), account.getIncomingServer(),
				account.getCurrentPolicy() == null ? "" : account.getCurrentPolicy().getPolicyName());
	}
}
