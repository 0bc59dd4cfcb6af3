/*
 * Posts EAS commands through EasClient to an HttpServer on a loopback port and checks what the
 * client's parsers make of the answer. When reply is null the handler echoes the request body, so
 * the client reads its own FolderSync request back as a response. Otherwise a test first builds a
 * WBXML document with WbxmlWriter and stores it in reply. The server is created, and the client
 * pointed at its port, before every test, and the server is stopped after each one.
 */
package com.eldaren.email.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldaren.email.eas.foldersync.model.FolderEntry;
import com.eldaren.email.eas.foldersync.model.FolderSyncResult;
import com.eldaren.email.eas.foldersync.model.FolderType;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.exchange.eas.sync.mail.SyncCommands;
import com.eldaren.email.exchange.eas.sync.mail.SyncItemChange;
import com.eldaren.email.send.dto.ContactDetails;
import com.eldaren.email.send.dto.MessageOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's EAS client (EasClient, FolderSyncCommand, EasHttpExecutor) posts a FolderSync to
 * a loopback HTTP endpoint; the WBXML that comes back is read by its own FolderSyncResponseParser.
 * The endpoint echoes the request, or answers with a response written by the program's WbxmlWriter.
 * The application is the program's own (app.Email), as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderSyncRoundTripTest {
    /**
     * Created anew in setUp for each test and stopped in tearDown, so no exchange carries over
     * between tests.
     */
    private HttpServer server;
    /**
     * A test sets this before its client call; the handler reads it on the server's thread when
     * the request arrives.
     */
    private byte[] reply;   // null: echo the request body
    /**
     * Written by the handler on each request, so a test can check the path and query string that
     * the client built.
     */
    private String requestUri;
    private EasClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at the root catches every path, so the handler sees whatever URI the
        // client chooses.
        server.createContext("/", exchange -> {
            requestUri = exchange.getRequestURI().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                // Copies the whole request body in 4096-byte chunks until read reports the end of
                // the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            // With no canned reply, the request bytes go back unchanged.
            byte[] out = reply != null ? reply : body.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.ms-sync.wbxml");
            // The exact body length is sent as Content-Length; the headers must be sent before
            // anything is written to getResponseBody.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        ContactDetails auth = new ContactDetails();   // the stored host auth record
        auth.setGivenName("user@localhost");
        auth.setSurname("password");
        auth.setMiddleName("127.0.0.1");
        // The port the system chose above, so that the client posts to this server.
        auth.setCategory(server.getAddress().getPort());
        auth.setPostalCode(0);                        // no ssl, no tls
        client = new EasClient(new Command.CommandParams(auth));   // as HostAuth.createView builds it
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void folderSyncRequestReadsBackThroughTheResponseParser() throws Exception {
        // Echo mode: the request carries sync key k1, the parser reads that key back, and it finds
        // no added folders because the request has no Changes.
        FolderSyncResult result = client.folderSync("k1");
        // The at sign in the user is URL-encoded as %40; only the prefix is checked, so any later
        // query parameters may vary.
        assertTrue(requestUri, requestUri.startsWith("/Microsoft-Server-ActiveSync?Cmd=FolderSync&User=user%40localhost"));
        assertEquals("k1", result.getSyncKey());
        assertTrue(result.getAddedFolders().isEmpty());
    }

    @Test
    public void folderSyncResponseGivesFolderChanges() throws Exception {
        WbxmlWriter w = new WbxmlWriter();
        // One Add, one Update and one Delete sit inside Changes, and Count gives 3 to match them.
        w.startTag(EasTag.FolderHierarchy_FolderSync)
                .writeTextTag(EasTag.FolderHierarchy_Status, "1")
                .writeTextTag(EasTag.FolderHierarchy_SyncKey, "k2")
                .startTag(EasTag.FolderHierarchy_Changes)
                .writeTextTag(EasTag.FolderHierarchy_Count, "3")
                .startTag(EasTag.FolderHierarchy_Add)
                .writeTextTag(EasTag.FolderHierarchy_ServerId, "5")
                .writeTextTag(EasTag.FolderHierarchy_ParentId, "0")
                .writeTextTag(EasTag.FolderHierarchy_DisplayName, "Inbox \u6536\u4ef6\u7bb1")
                .startTag(EasTag.AirSync_Supported).writeTextTag(EasTag.AirSync_Class, "Email").endTag()
                .writeTextTag(EasTag.FolderHierarchy_Type, "2")
                .endTag()
                .startTag(EasTag.FolderHierarchy_Update)
                .writeTextTag(EasTag.FolderHierarchy_ServerId, "6")
                .writeTextTag(EasTag.FolderHierarchy_ParentId, "5")
                .writeTextTag(EasTag.FolderHierarchy_DisplayName, "Sub")
                .writeTextTag(EasTag.FolderHierarchy_Type, "12")
                .endTag()
                .startTag(EasTag.FolderHierarchy_Delete)
                .writeTextTag(EasTag.FolderHierarchy_ServerId, "7")
                .endTag()
                .endTag().endTag().flush();
        // This must be set before folderSync, because the handler reads the field only when the
        // request comes in.
        reply = w.toByteArray();

        FolderSyncResult result = client.folderSync("k1");
        assertEquals("k2", result.getSyncKey());
        assertEquals(1, result.getAddedFolders().size());
        FolderEntry inbox = result.getAddedFolders().get(0);
        assertEquals("5", inbox.getServerId());
        assertNull(inbox.getParentId());              // "0" is the root
        assertEquals("Inbox \u6536\u4ef6\u7bb1", inbox.getDisplayName());
        // The Type text 2 becomes FolderType.INBOX_TYPE, and the Update's 12 below becomes
        // USER_MAILBOX_TYPE.
        assertEquals(FolderType.INBOX_TYPE, inbox.getType());
        // The Update entry lands in getUpdatedFolders and keeps its ParentId 5, unlike the root
        // value 0 above; the Delete gives only its ServerId 7.
        FolderEntry sub = result.getUpdatedFolders().get(0);
        assertEquals("5", sub.getParentId());
        assertEquals(FolderType.USER_MAILBOX_TYPE, sub.getType());
        assertEquals("7", result.getDeletedFolderIds().get(0));
    }

    @Test
    public void badSyncKeyStatusThrowsPolicyStatus() throws Exception {
        WbxmlWriter w = new WbxmlWriter();
        // A reply holding nothing but Status 9, with no SyncKey and no Changes.
        w.startTag(EasTag.FolderHierarchy_FolderSync)
                .writeTextTag(EasTag.FolderHierarchy_Status, "9").endTag().flush();
        reply = w.toByteArray();
        try {
            client.folderSync("stale");
            fail("status 9 must throw");
        } catch (PolicyStatus expected) {
            assertEquals(9, expected.getCode());
        }
    }

    @Test
    public void changeWithFlagBeforeLastVerbKeepsTheReply() throws Exception {
        WbxmlWriter w = new WbxmlWriter();
        // A Sync reply for collection 5 with one Change whose ApplicationData puts Flag before
        // LastVerbExecuted; reading the flag must not lose the reply verb that follows it.
        w.startTag(EasTag.AirSync_Sync)
                .startTag(EasTag.AirSync_Collections).startTag(EasTag.AirSync_Collection)
                .writeTextTag(EasTag.AirSync_SyncKey, "k3")
                .writeTextTag(EasTag.AirSync_CollectionId, "5")
                .writeTextTag(EasTag.AirSync_Status, "1")
                .startTag(EasTag.AirSync_Commands)
                .startTag(EasTag.AirSync_Change)
                .writeTextTag(EasTag.AirSync_ServerId, "5:1")
                .startTag(EasTag.AirSync_ApplicationData)
                .startTag(EasTag.Email_Flag).writeTextTag(EasTag.Email_Status, "2").endTag()
                .writeTextTag(EasTag.Email2_LastVerbExecuted, "1")
                .endTag().endTag()
                .endTag().endTag().endTag().endTag().flush();
        reply = w.toByteArray();

        // These values go into the request only; the server answers with the canned bytes whatever
        // they are.
        MessageOptions inbox = new MessageOptions();
        inbox.setSubjectPrefix("5");
        inbox.setSignatureId("k2");
        // syncEmail posts the request and parses the canned reply, and getUpdates gives its Change
        // entries, here just one.
        SyncItemChange change = client.syncEmail(new SyncCommands.SyncFetchRequest(0, "2", 0, inbox))
                .getUpdates().get(0);
        assertEquals("5:1", change.getServerId());
        // Flag Status 2 shows as both hasFollowUp and isFlagged, and LastVerbExecuted 1 shows as
        // isReplied.
        assertTrue(change.hasFollowUp());
        assertTrue(change.isFlagged());
        assertTrue(change.isReplied());
    }
}
