/*
 * Syncs a Google account's contacts and contact groups with the GData contacts feeds over HTTP.
 * Downloads refresh the account's tokens, then page through a feed 50 entries at a time, recursing
 * while the feed reports more results and collecting every entry into one SyncState. Uploads
 * serialize a PageInfo of changed items in slices of 50 links, POST each slice to the matching
 * batch endpoint and sort the per-entry results from the returned feed into a SyncState. Every
 * request carries the account's access token as a query parameter and gets its timeouts and
 * optional proxy from configureRequest. The response handlers parse the body into a Feed and leave
 * it null on failure, which is how callers detect a failed request.
 */
package com.eldaren.email.google;

import com.eldaren.email.contact.gdata.ContactEntry2;
import com.eldaren.email.contact.gdata.ContactEntry2.BatchOperation.OperationType;
import com.eldaren.email.contact.gdata.ContactEntry2.LinkSet;
import com.eldaren.email.contact.gdata.ContactEntry2.QueryParams;
import com.eldaren.email.contact.gdata.Feed;
import com.eldaren.email.contact.gdata.PageInfo;
import com.eldaren.email.contact.gdata.SyncState;
import com.eldaren.email.context.Preferences;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.oauth.OAuthSession;
import com.eldaren.email.google.contacts.GoogleContactsXmlParser;
import com.eldaren.email.google.contacts.GoogleContactsXmlSerializer;
import com.eldaren.email.http.HttpErrorException;
import com.eldaren.email.http.SimpleHttpRequest;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.AccountConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only the account; each public call builds its own requests, handlers and SyncState, so no
 * result state is kept between calls.
 */
public class GoogleContactsClient {
    private static final String TAG = "GoogleContactsClient";
    /**
     * Sent as max-results and also used as the step between start indexes when paging, so the two
     * stay equal and pages neither overlap nor skip entries.
     */
    private static final int DOWNLOAD_PAGE_SIZE = 50;
    private static final String CONTACTS_GET_URI = "https://www.google.com/m8/feeds/contacts/default/full";
    private static final String GROUPS_GET_URI = "https://www.google.com/m8/feeds/groups/default/full";
    private static final String CONTACTS_PATCH_URI
            = "https://www.google.com/m8/feeds/contacts/default/full/batch";
    private static final String GROUPS_PATCH_URI
            = "https://www.google.com/m8/feeds/groups/default/full/batch";
    private static final String GDATA_VERSION = "3.0";

    /**
     * Number of PageInfo links serialized into one batch POST; 120 links go out as the slices
     * [0,50), [50,100) and [100,120).
     */
    private static final int PATCH_BATCH_SIZE = 50;

    /**
     * Supplies the access token, the token refresh and the OAuth session that decides whether a
     * proxy is used.
     */
    private AccountConfig account;

    public GoogleContactsClient(AccountConfig account) {
        this.account = account;
    }

    /**
     * A since of -1 fails the updateMin > 0 check, so no updated-min or showdeleted parameters are
     * sent.
     */
    public SyncState downloadContacts() {
        return downloadContacts(-1);
    }

    public SyncState downloadGroups() {
        return downloadGroups(-1);
    }

    /**
     * since is in epoch milliseconds. Tokens are refreshed before the first page, so every page
     * request reads the refreshed access token. If the refresh or a page fetch throws
     * RemoteException2 or StorageException, the partly filled state is dropped in favour of
     * emptyResult().
     */
    public SyncState downloadContacts(long since) {
        SyncState result = null;
        try {
            account.refreshTokens(false);
            result = new SyncState();
            // Offset -1 makes the first request omit start-index; later pages come from the
            // recursion inside fetchContactsPage.
            fetchContactsPage(-1, since, result);
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "Download google contacts completed.");
            }
        } catch (RemoteException2 e) {
            // Failures are only logged at debug level; the caller learns of them solely through
            // the returned state.
            Logger2.debug(TAG, e, "Sync contacts failed. Exception :%s", e.toString());
            result = emptyResult();
        } catch (StorageException e) {
            Logger2.debug(TAG, e, "Sync contacts failed. Exception :%s", e.toString());
            result = emptyResult();
        }
        return result;
    }

    /**
     * Same flow as downloadContacts, against the groups feed and its handler.
     */
    public SyncState downloadGroups(long since) {
        SyncState result = null;
        try {
            account.refreshTokens(false);
            result = new SyncState();
            fetchGroupsPage(-1, since, result);
            if (Logger2.DEBUG) {
                Logger2.debug(TAG, "Download google groups completed.");
            }
        } catch (RemoteException2 e) {
            Logger2.debug(TAG, e, "Sync groups failed. Exception :%s", e.toString());
            result = emptyResult();
        } catch (StorageException e) {
            Logger2.debug(TAG, e, "Sync groups failed. Exception :%s", e.toString());
            result = emptyResult();
        }
        return result;
    }

    /**
     * Returns an empty SyncState for a null PageInfo or when the serializer can't be built. Each
     * loop pass sends one batch and merges its results. A serialize failure or a null result feed
     * stops the loop, keeping whatever earlier batches already added.
     */
    public SyncState uploadContacts(PageInfo invalidContactPageInfo) {
        int syncIndex = 0;
        SyncState result = new SyncState();
        if (invalidContactPageInfo == null)
            return result;
        GoogleContactsXmlSerializer serializer = null;
        try {
            serializer = new GoogleContactsXmlSerializer(invalidContactPageInfo);
        } catch (XmlPullParserException e) {
            return result;
        }
        while (syncIndex < invalidContactPageInfo.getLinks().size()) {
            // Clamp the slice end to the link count: with 120 links and syncIndex 100, syncNext is
            // 120, not 150.
            int syncNext = syncIndex + PATCH_BATCH_SIZE <= invalidContactPageInfo.getLinks().size()
                    ? syncIndex + PATCH_BATCH_SIZE
                    : invalidContactPageInfo.getLinks().size();
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try {
                // Writes only links syncIndex up to syncNext into a fresh buffer, so each POST
                // body holds exactly one batch.
                serializer.serialize(builder, syncIndex, syncNext);
            } catch (IOException e) {
                Logger2.warn(TAG, "Serialize google contacts feed failed. Abort upload changes.");
                break;
            } catch (XmlPullParserException e) {
                Logger2.warn(TAG, "Serialize google contacts feed failed. Abort upload changes.");
                break;
            }

            SimpleHttpRequest request = new SimpleHttpRequest();
            request.setUrl(endpoint(CONTACTS_PATCH_URI));
            request.setMethod(SimpleHttpRequest.HttpMethod.POST);
            request.addHeader("GData-Version", GDATA_VERSION);

            Map<String, String> params = new HashMap<>();
            // The token is read for each batch, but no refreshTokens call happens on this path, so
            // it must already be valid.
            params.put("access_token", account.getAccessToken());
            request.setQueryParams(params);
            // The serialized bytes are decoded as UTF-8 to form the request body.
            String post = new String(builder.toByteArray(), StandardCharsets.UTF_8);
            request.setBody(post);
            configureRequest(request);
            ContactsResponseHandler handler = new ContactsResponseHandler();
            request.setListener(handler);
            // The feed is read straight after execute returns; a null feed means the request
            // failed or its body could not be parsed.
            request.execute();

            // Stop at the first failed batch, so later slices are never sent and result holds only
            // earlier batches.
            if (handler.getFeed() == null) {
                Logger2.warn(TAG, "Upload result feed is null!");
                break;
            }
            processUploadFeed(handler.getFeed(), result);
            // Advance by the full batch size; after the final short slice this passes the link
            // count and ends the loop.
            syncIndex += PATCH_BATCH_SIZE;
        }
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Upload contacts changes completed.");
        }
        return result;
    }

    /**
     * Same batching as uploadContacts, against the groups batch endpoint; a serialize failure
     * returns at once with the results gathered so far.
     */
    public SyncState uploadGroups(PageInfo invalidGroupPageInfo) {
        int syncIndex = 0;
        SyncState result = new SyncState();
        if (invalidGroupPageInfo == null)
            return result;
        GoogleContactsXmlSerializer serializer = null;
        try {
            serializer = new GoogleContactsXmlSerializer(invalidGroupPageInfo);
        } catch (XmlPullParserException e) {
            return result;
        }
        while (syncIndex < invalidGroupPageInfo.getLinks().size()) {
            int syncNext = syncIndex + PATCH_BATCH_SIZE <= invalidGroupPageInfo.getLinks().size()
                    ? syncIndex + PATCH_BATCH_SIZE
                    : invalidGroupPageInfo.getLinks().size();
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try {
                serializer.serialize(builder, syncIndex, syncNext);
            } catch (IOException | XmlPullParserException e) {
                Logger2.warn(TAG, "Serialize google contacts feed failed. Abort upload changes.");
                return result;
            }

            SimpleHttpRequest request = new SimpleHttpRequest();
            request.setUrl(endpoint(GROUPS_PATCH_URI));
            request.setMethod(SimpleHttpRequest.HttpMethod.POST);
            request.addHeader("GData-Version", GDATA_VERSION);

            Map<String, String> params = new HashMap<>();
            params.put("access_token", account.getAccessToken());
            request.setQueryParams(params);
            String post = new String(builder.toByteArray(), StandardCharsets.UTF_8);
            request.setBody(post);
            configureRequest(request);
            GroupsResponseHandler handler = new GroupsResponseHandler();
            request.setListener(handler);
            request.execute();

            if (handler.getFeed() == null) {
                Logger2.warn(TAG, "Upload result feed is null!");
                break;
            }
            processUploadFeed(handler.getFeed(), result);
            syncIndex += PATCH_BATCH_SIZE;
        }
        if (Logger2.DEBUG) {
            Logger2.debug(TAG, "Upload contacts changes completed.");
        }
        return result;
    }

    /**
     * Sorts one batch response into result. Entries carrying query params are logged as
     * interrupted and skipped. The link set's edit url is parsed as the entry's status code, and
     * anything outside 200–299 is logged with the self url as its reason and skipped. A
     * non-numeric value throws NumberFormatException out of the upload. Successful entries go to
     * the SyncState list chosen by their batch operation type, and any other type is ignored.
     */
    private void processUploadFeed(Feed feed, SyncState result) {
        for (ContactEntry2 entry : feed.getContributors()) {
            QueryParams interruption = entry.getQueryParams();
            if (interruption != null) {
                Logger2.warn(TAG, "upload failed, interrupted " + interruption.getSortOrder());
                Logger2.warn(TAG, "Entry id = " + entry.getFamilyName());
                continue;
            }
            LinkSet linkSet = entry.getLinkSet();
            int responseCode = Integer.parseInt(linkSet.getEditUrl());
            // Example: 201 passes this check, while 409 is logged and skipped.
            if (responseCode < 200 || responseCode >= 300) {
                Logger2.warn(TAG, "upload failed, code = " + responseCode
                        + ", reason = " + linkSet.getSelfUrl());
                Logger2.warn(TAG, "Entry id = " + entry.getFamilyName());
                continue;
            }

            if (entry.getBatchOperation().getOperationType() == OperationType.DELETE) {
                result.addLink(entry);
            } else if (entry.getBatchOperation().getOperationType() == OperationType.INSERT) {
                result.addEntry(entry);
            } else if (entry.getBatchOperation().getOperationType() == OperationType.UPDATE) {
                result.addDeletedEntry(entry);
            }
        }
    }

    /**
     * Used by the download paths on failure, in place of the partly filled state.
     */
    private SyncState emptyResult() {
        return SyncState.getInstance();
    }

    /**
     * Recursion depth grows by one per page. Example: with startIndex 1 and totalResults 120,
     * pages are fetched at 51 and 101, then fetching stops because 151 > 120. A null feed on any
     * page marks result as not valid but keeps the entries from earlier pages.
     */
    private void fetchContactsPage(final int startOffset, final long since, final SyncState result) {
        SimpleHttpRequest request = buildContactsRequest(startOffset, since);
        ContactsResponseHandler handler = new ContactsResponseHandler();
        request.setListener(handler);
        request.execute();

        if (handler.getFeed() != null) {
            Feed feed = handler.getFeed();
            addFeedEntries(feed, result);
            // Fetch the following page while the feed reports more results
            if (feed.getStartIndex() + DOWNLOAD_PAGE_SIZE <= feed.getTotalResults()) {
                fetchContactsPage(feed.getStartIndex() + DOWNLOAD_PAGE_SIZE, since, result);
            }
        } else {
            Logger2.warn(TAG, "Contact feed is null.");
            // The invalid flag is the only sign that the later pages are missing; entries already
            // added stay in result.
            result.setValid(false);
        }
    }

    /**
     * Called once per page, so version and updatedAt end up holding the last page's totalResults
     * and feed id. Deleted entries go through addLink and all others through addEntry.
     */
    private void addFeedEntries(Feed feed, final SyncState result) {
        result.setVersion(feed.getTotalResults());
        result.setUpdatedAt(feed.getFeedId());
        for (ContactEntry2 entry : feed.getContributors()) {
            if (entry.isDeleted()) {
                result.addLink(entry);
            } else {
                result.addEntry(entry);
            }
        }
    }

    /**
     * Builds one GET for a page of the contacts feed, using the token current at build time.
     */
    private SimpleHttpRequest buildContactsRequest(int offset, long updateMin) {
        SimpleHttpRequest request = new SimpleHttpRequest();
        request.setUrl(endpoint(CONTACTS_GET_URI));
        request.setMethod(SimpleHttpRequest.HttpMethod.GET);
        request.addHeader("GData-Version", GDATA_VERSION);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", account.getAccessToken());
        params.put("max-results", String.valueOf(DOWNLOAD_PAGE_SIZE));

        // Only positive offsets are sent, so the first call's -1 leaves the start to the server's
        // default.
        if (offset > 0)
            params.put("start-index", String.valueOf(offset));

        // An incremental download also asks for deleted entries, so addFeedEntries can record
        // removals.
        if (updateMin > 0) {
            params.put("showdeleted", String.valueOf(true));
            GregorianCalendar gCalendar = new GregorianCalendar();
            gCalendar.setTimeInMillis(updateMin);
            // Formats epoch millis as a timestamp; Locale.US keeps the digits ASCII, and the GMT
            // zone set below makes the literal Z suffix match the printed time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                    Locale.US);
            Date updateMinDate = gCalendar.getTime();
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            params.put("updated-min", dateFormat.format(updateMinDate));
        }
        request.setQueryParams(params);
        configureRequest(request);
        return request;
    }

    /**
     * Same paging as fetchContactsPage, using the groups feed and GroupsResponseHandler.
     */
    private void fetchGroupsPage(int startOffset, long since, SyncState result) {
        SimpleHttpRequest request = buildGroupsRequest(startOffset, since);
        GroupsResponseHandler handler = new GroupsResponseHandler();
        request.setListener(handler);
        request.execute();

        if (handler.getFeed() != null) {
            Feed feed = handler.getFeed();
            addFeedEntries(feed, result);
            // Fetch the following page while the feed reports more results
            if (feed.getStartIndex() + DOWNLOAD_PAGE_SIZE <= feed.getTotalResults()) {
                fetchGroupsPage(feed.getStartIndex() + DOWNLOAD_PAGE_SIZE, since, result);
            }
        } else {
            Logger2.warn(TAG, "Group feed is null.");
            result.setValid(false);
        }
    }

    /**
     * Mirrors buildContactsRequest, with the groups feed url.
     */
    private SimpleHttpRequest buildGroupsRequest(int offset, long updateMin) {
        SimpleHttpRequest request = new SimpleHttpRequest();
        request.setUrl(endpoint(GROUPS_GET_URI));
        request.setMethod(SimpleHttpRequest.HttpMethod.GET);
        request.addHeader("GData-Version", GDATA_VERSION);
        Map<String, String> params = new HashMap<>();
        params.put("access_token", account.getAccessToken());
        params.put("max-results", String.valueOf(DOWNLOAD_PAGE_SIZE));

        if (offset > 0)
            params.put("start-index", String.valueOf(offset));

        if (updateMin > 0) {
            params.put("showdeleted", String.valueOf(true));
            GregorianCalendar gCalendar = new GregorianCalendar();
            gCalendar.setTimeInMillis(updateMin);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                    Locale.US);
            Date updateMinDate = gCalendar.getTime();
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            params.put("updated-min", dateFormat.format(updateMinDate));
        }
        request.setQueryParams(params);
        configureRequest(request);
        return request;
    }

    /**
     * The url on the host that the "googleContactsServer" setting names (scheme, host and port
     * replaced, path and query kept), or the url itself when the setting is unset.
     */
    private static String endpoint(String url) {
        return com.eldaren.email.oauth.AbsOAuth2Provider.rebase(Preferences.getInstance().getGoogleContactsServer(), url);
    }

    /**
     * Applied to every request: 60,000 ms connect and read timeouts, plus the session's proxy host
     * and port when usesProxy is true.
     */
    private void configureRequest(SimpleHttpRequest request) {
        request.setConnectTimeout(1 * 60 * 1000);
        request.setReadTimeout(1 * 60 * 1000);
        OAuthSession session = account.getCapabilities();
        if (session.usesProxy()) {
            OAuthSession.ProxyAddress proxyAddress = session.getProxyAddress();
            request.setProxy(proxyAddress.getHost(), proxyAddress.getPort());
            if (Logger2.VERBOSE) {
                Logger2.verbose(TAG, "Set http proxy : %s", proxyAddress);
            }
        }
    }

    /**
     * Parses a contacts feed or batch result body into feed. feed stays null when reading fails or
     * when onError runs instead of handleResponse.
     */
    private static class ContactsResponseHandler implements SimpleHttpRequest.ResponseHandler {
        Feed feed;

        Feed getFeed() {
            return feed;
        }

        @Override
        public boolean handleResponse(HttpURLConnection response) {
            try {

                if (Logger2.DEBUG) {
                    // Log the raw response in chunks of 1000 characters, then parse the buffered copy
                    String logMessage = org.apache.commons.io.IOUtils.toString(response.getInputStream());
                    for (int i = 0; i < logMessage.length(); i += 1000) {
                        int end = i + 1000 < logMessage.length()
                                ? i + 1000
                                : logMessage.length();
                        Logger2.debug(TAG, logMessage.substring(i, end));
                    }

                    ByteArrayInputStream in = new ByteArrayInputStream(logMessage.getBytes());
                    GoogleContactsXmlParser parser = new GoogleContactsXmlParser(in);
                    feed = parser.parseFeed();
                } else {
                    GoogleContactsXmlParser parser = new GoogleContactsXmlParser(response.getInputStream());
                    feed = parser.parseFeed();
                }
            } catch (IOException e) {
                Logger2.debug(TAG, e, "Handle sync contacts http response failed. Exception :%s", e.toString());
                // Returning false leaves feed null, which the callers read as a failed request.
                return false;
            }

            return true;
        }

        /**
         * Logs the status code and the error body; feed is left unset, so the caller sees null.
         */
        @Override
        public void onError(HttpErrorException e) {
            Logger2.warn(TAG, "HttpRequestException : " + e.toString());
            Logger2.warn(TAG, "HttpRequestException response code: " + e.statusCode);
            try {
                Logger2.warn(TAG, "Http response ERROR Message: "
                        + org.apache.commons.io.IOUtils.toString(e.errorStream));
            } catch (IOException e1) {
                Logger2.debug(TAG, e1, "Handle sync contacts http response failed. Exception :%s", e1.toString());
            }
        }
    }

    /**
     * Like ContactsResponseHandler, but it always parses straight from the connection stream, with
     * no debug dump of the body.
     */
    private static class GroupsResponseHandler implements SimpleHttpRequest.ResponseHandler {
        Feed feed;

        Feed getFeed() {
            return feed;
        }

        @Override
        public boolean handleResponse(HttpURLConnection response) {
            try {
                GoogleContactsXmlParser parser = new GoogleContactsXmlParser(response.getInputStream());
                feed = parser.parseFeed();
            } catch (IOException e) {
                Logger2.debug(TAG, e, "Handle sync groups http response failed. Exception :%s", e.toString());
                // Returning false leaves feed null, so the group download or upload treats this
                // page or batch as failed.
                return false;
            }

            return true;
        }

        @Override
        public void onError(HttpErrorException e) {
            Logger2.warn(TAG, "sync groups http errpr : " + e.toString());
            Logger2.warn(TAG, "sync groups http error code : " + e.statusCode);
            try {
                Logger2.warn(TAG, "ERROR Message: " + org.apache.commons.io.IOUtils.toString(e.errorStream));
            } catch (IOException e1) {
                Logger2.debug(TAG, e1, "Sync groups http response error exception. Exception :%s", e1.toString());
            }
        }
    }

}
