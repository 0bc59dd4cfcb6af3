/*
 * Keeps a process-wide registry of OAuth authenticators in a ConcurrentHashMap and offers static
 * lookups into it. register stores an authenticator under its lower-cased email address and clears
 * its tokens on a separate thread. The finders look entries up by exact key, by the domain of an
 * address, by flag bits, or by matching the proxy's incoming and outgoing servers. findByServer
 * also caches a server match under the caller's address. refreshAll starts a background proxy
 * refresh for each authenticated entry that has a proxy helper.
 */
package com.eldaren.email.oauth;

import android.text.TextUtils;
import com.eldaren.email.api.oauth.IOAuthAuthenticator;
import com.eldaren.email.api.oauth.IProxyHelper.ServerConfig;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.concurrent.JAsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthOutlet {
    /**
     * Shared across threads; ConcurrentHashMap lets findByServer add entries while other callers
     * iterate.
     */
    private static final Map<String, IOAuthAuthenticator> authenticators = new ConcurrentHashMap<String, IOAuthAuthenticator>();

    public static void register(final IOAuthAuthenticator authenticator){
        // Registering again under the same lower-cased address replaces the earlier authenticator.
        authenticators.put(authenticator.getEmailAddress().toLowerCase(), authenticator);
        // Token clearing runs on its own thread, so register returns before it finishes and
        // lookups can already see the entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticator.clearTokens();
            }
        }).start();

    }

    public static boolean supportsFlags(int flags){
        for (IOAuthAuthenticator authenticator : authenticators.values()) {
            // Matches when every bit of the authenticator's getPort value is also set in flags.
            // For example 3 & 7 == 3 matches, but 3 & 1 == 1 does not; a value of 0 matches any
            // flags.
            if((authenticator.getPort() & flags) == authenticator.getPort()){
                return true;
            }
        }
        return false;
    }

    public static int getFlagsByDomain(String domain){
        // Returns 0 for an empty domain or one that is not registered.
        int result = 0;
        if(!TextUtils.isEmpty(domain)) {
            domain = domain.toLowerCase();
            // The lower-cased domain is looked up directly as a key.
            if(authenticators.containsKey(domain)){
                result = authenticators.get(domain).getPort();
            }
        }
        return result;
    }

    public static IOAuthAuthenticator getByKey(String key){
        IOAuthAuthenticator authenticator = null;
        // Unlike the other lookups, the key is not lower-cased.
        if(!TextUtils.isEmpty(key) && authenticators.containsKey(key)){
            authenticator = authenticators.get(key);
        }
        return authenticator;
    }

    public static IOAuthAuthenticator findByEmailAddress(String emailAddress){
        IOAuthAuthenticator authenticator = null;
        if(!TextUtils.isEmpty(emailAddress)) {
            // Only the domain part of the address is used as the key, lower-cased.
            String domain = Address.getDomain(emailAddress);
            if(!TextUtils.isEmpty(domain)) {
                domain = domain.toLowerCase();
                if(authenticators.containsKey(domain)){
                    authenticator = authenticators.get(domain);
                }
            }
        }

        return authenticator;
    }

    public static IOAuthAuthenticator findByFlags(int flags){
        // ConcurrentHashMap iteration order is unspecified, so when several entries match, which
        // one comes back is not fixed.
        for (IOAuthAuthenticator authenticator : authenticators.values()) {
            if((authenticator.getPort() & flags) == authenticator.getPort()){
                return authenticator;
            }
        }
        return null;
    }

    public static IOAuthAuthenticator findByServer(String emailAddress, String receivingHost, int receivingPort, String sendingHost, int sendingPort) {
        IOAuthAuthenticator result = null;
        if(!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(receivingHost) && !TextUtils.isEmpty(sendingHost)) {
            // Here the whole address, lower-cased, is the key.
            String domain = emailAddress.toLowerCase();
            if(authenticators.containsKey(domain)){
                result = authenticators.get(domain);
                // A registered entry is returned only if its SSL flag is on; otherwise the result
                // is null.
                if(!result.isSslEnabled()){
                    result = null;
                }
            }else{
                for (IOAuthAuthenticator authenticator : authenticators.values()) {
                    // Only authenticated entries with a proxy helper can be matched.
                    if(!authenticator.isAuthenticated() || authenticator.getProxyHelper() == null){
                        continue;
                    }
                    ServerConfig mailIn = authenticator.getProxyHelper().getIncomingServer();
                    ServerConfig mailOut = authenticator.getProxyHelper().getOutgoingServer();
                    // All four values must match, and hosts compare ignoring case.
                    if(mailIn.getPort() == receivingPort && receivingHost.equalsIgnoreCase(mailIn.getHost()) && mailOut.getPort() == sendingPort && sendingHost.equalsIgnoreCase(mailOut.getHost())){
                        result = authenticator;
                        // The match is cached under the address before the SSL check, so later
                        // calls take the direct branch above and still return null when SSL is
                        // off.
                        authenticators.put(domain, result);
                        if(!result.isSslEnabled()){
                            result = null;
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static void refreshAll(){
        for (final IOAuthAuthenticator authenticator : authenticators.values()) {
            // Unauthenticated entries are skipped; the proxy helper is checked again inside the
            // task because it is read only when the task runs.
            if(authenticator.isAuthenticated()){
                new JAsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        if(authenticator.getProxyHelper() != null){
                            authenticator.getProxyHelper().refresh();
                        }
                        return null;
                    }
                }.executeOnExecutor(true);
            }
        }
    }
}
