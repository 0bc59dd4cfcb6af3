/*
 * Keeps a process-wide registry of OAuth authenticators and a lower-cased domain-to-authenticator
 * map, filled in the static block and extended as new domains are resolved. Lookups go by domain
 * (findProvider, findAuthenticator), by priority bit mask (getAuthenticator, isTokenFlag) or by
 * server settings (findOAuthAuthenticator), which scans the authenticators and caches the domain
 * it resolves. Each registration starts the authenticator's initialize() on its own thread, and
 * startAll later refreshes the sessions of those that report themselves initialized.
 */
package com.eldaren.email.registry;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.oauth.GoogleAuthenticator;
import com.eldaren.email.oauth.OAuthAuthenticator;
import com.eldaren.email.oauth.Office365Authenticator;
import com.eldaren.email.oauth.OutlookOAuthProvider;
import com.eldaren.email.oauth.YahooOAuthProvider;
import com.eldaren.email.async.BackgroundTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountLookup {

    /**
     * A plain HashSet, so iteration order is unspecified; where several authenticators match a
     * scan, which one is returned is not fixed.
     */
    private static final Set<OAuthAuthenticator> providers = new HashSet<>();
    /**
     * Keys are lower-cased by recordEmail; a later put for the same domain replaces the earlier
     * authenticator.
     */
    private static final Map<String, OAuthAuthenticator> providersByName = new ConcurrentHashMap<>();
    static {
        register(GoogleAuthenticator.getInstance());
        register(YahooOAuthProvider.getInstance());
        register(OutlookOAuthProvider.getInstance());
        register(Office365Authenticator.getInstance());
    }

    private static void register(final OAuthAuthenticator authenticator) {
        providers.add(authenticator);
        String[] aliases = authenticator.getSupportedDomains();
        if (aliases != null) {
            for (String alias : aliases) {
                recordEmail(alias, authenticator);
            }
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread for each authenticator, so the static block returns without
                // waiting for it; findOAuthAuthenticator and startAll check isInitialized() rather
                // than assuming it has finished.
                authenticator.initialize();
            }
        })).start();
    }

    public static void recordEmail(String aliasDomain, OAuthAuthenticator authenticator) {
        providers.add(authenticator);
        // aliasDomain must be non-null for toLowerCase(), and ConcurrentHashMap rejects a null
        // authenticator.
        providersByName.put(aliasDomain.toLowerCase(), authenticator);
    }

    /**
     * Every registered authenticator, as a read-only view.
     */
    public static Set<OAuthAuthenticator> getProviders() {
        return Collections.unmodifiableSet(providers);
    }

    public static boolean isTokenFlag(int priority) {
        return getAuthenticator(priority) != null;
    }

    public static OAuthAuthenticator findProvider(String name) {
        return !TextUtils2.isEmpty(name)?providersByName.get(name.toLowerCase()):null;
    }

    public static OAuthAuthenticator findAuthenticator(String nameOrAddress) {
        return TextUtils2.isEmpty(nameOrAddress)?null:findProvider(EmailAddress.getDomain(nameOrAddress));
    }

    /**
     * Returns the first authenticator whose priority bits are all contained in the mask: with mask
     * 0b0110, priority 0b0100 matches because 0b0100 & 0b0110 == 0b0100, while 0b1000 does not. A
     * priority of 0 matches any mask, and no match gives null.
     */
    public static OAuthAuthenticator getAuthenticator(int priority) {
        Iterator<OAuthAuthenticator> customAuthenticator = providers.iterator();

        OAuthAuthenticator authenticator;
        do {
            if(!customAuthenticator.hasNext()) {
                return null;
            }

            authenticator = customAuthenticator.next();
        } while((authenticator.getPriority() & priority) != authenticator.getPriority());

        return authenticator;
    }

    public static OAuthAuthenticator findOAuthAuthenticator(String domain, String imapHost, int imapPort, String smtpHost, int smtpPort) {
        OAuthAuthenticator authenticator = null;
        // Ports are not checked here; an empty domain, IMAP host or SMTP host gives null without a
        // scan.
        if (!TextUtils2.isEmpty(domain) && !TextUtils2.isEmpty(imapHost) && !TextUtils2.isEmpty(smtpHost)) {
            domain = domain.toLowerCase();
            // For an unknown domain, take the first initialized authenticator whose servers match,
            // and return null if none does.
            if (!providersByName.containsKey(domain)) {
                Iterator<OAuthAuthenticator> customAuthenticator = providers.iterator();

                do {
                    if (!customAuthenticator.hasNext()) {
                        return null;
                    }

                    authenticator = customAuthenticator.next();
                } while (!authenticator.isInitialized() || !authenticator.matchesServer(imapHost, imapPort, smtpHost, smtpPort));

                // The domain is cached even for an authenticator that is not OAuth-only, so the
                // next call for it takes the map branch and skips the server match.
                recordEmail(domain, authenticator);
                // Only OAuth-only authenticators are returned; any other match yields null.
                if (!authenticator.isOAuthOnly()) {
                    authenticator = null;
                }
            } else {
                authenticator = providersByName.get(domain);
                if (!authenticator.isOAuthOnly()) {
                    authenticator = null;
                }
            }
        }

        return authenticator;
    }

    /**
     * Only authenticators reporting isInitialized() at the time of the call are refreshed, each in
     * its own BackgroundTask, and a null session is skipped.
     */
    public static void startAll() {
        Iterator<OAuthAuthenticator> iterator = providers.iterator();

        while(iterator.hasNext()) {
            final OAuthAuthenticator authenticator = iterator.next();
            if(authenticator.isInitialized()) {
                (new BackgroundTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if(authenticator.getSession() != null) {
                            authenticator.getSession().refresh();
                        }
                        return null;
                    }
                }).executeWith(true, new Void[0]);
            }
        }
    }
}
