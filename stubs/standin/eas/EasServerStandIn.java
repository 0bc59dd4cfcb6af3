// Stand-in for an Exchange ActiveSync server (outside host): WBXML over HTTP on loopback, with the commands the EAS jobs send.
package standin.eas;

import com.eldaren.email.eas.EasTag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * One mailbox for one user (Basic authentication). Folders are fixed (Inbox, Drafts, Deleted
 * Items, Sent Items, Outbox, Calendar, Contacts, Tasks); messages, contacts and events live in
 * memory. Handled:
 * OPTIONS, Provision, FolderSync, Settings (user information, out-of-office), GetItemEstimate, Sync
 * (server adds, client changes of mail read state and whole tasks, deletes, adds and fetches), Ping, SendMail, ItemOperations (body
 * fetch), MoveItems, MeetingResponse and Search (the mailbox's mail and the global address list, the
 * user and the entries added with addGalEntry); OPTIONS advertises these. Other commands answer HTTP 501.
 */
public class EasServerStandIn {
    private static final String PATH = "/Microsoft-Server-ActiveSync";
    private static final String VERSIONS = "2.5,12.0,12.1,14.0,14.1";
    private static final String COMMANDS = "Sync,SendMail,FolderSync,MoveItems,GetItemEstimate,MeetingResponse,Settings,"
            + "Ping,ItemOperations,Provision,Search";
    /** Folder id, name, EAS folder type. */
    private static final String[][] FOLDERS = {
            {"1", "Inbox", "2"}, {"2", "Drafts", "3"}, {"3", "Deleted Items", "4"}, {"4", "Sent Items", "5"},
            {"5", "Outbox", "6"}, {"6", "Calendar", "8"}, {"7", "Contacts", "9"}, {"8", "Tasks", "7"}};
    private static final String INBOX = "1";
    private static final String DELETED = "3";
    private static final String SENT = "4";
    private static final String CALENDAR = "6";
    private static final String CONTACTS = "7";
    private static final String TASKS = "8";

    private final String user;
    private final String password;
    private final Map<String, Map<String, Message>> folders = new LinkedHashMap<>();
    /** Per collection: the sync key the client holds and the ids it has been sent. */
    private final Map<String, Integer> syncKeys = new HashMap<>();
    private final Map<String, Set<String>> delivered = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;
    /** Whether the policy demands a device password; the key of the last acknowledged policy. */
    private boolean passwordRequired;
    private String acknowledgedKey;
    /** The global address list: display name, address, company, phone of each entry. */
    private final List<String[]> gal = new ArrayList<>();
    /** The out-of-office settings last set (OofState, times, OofMessage elements); none at first. */
    private final List<Node> oof = new ArrayList<>();
    /** The SMTP server that mail for other addresses goes on to (relayTo); none at first. */
    private String smtpHost;
    private int smtpPort;

    public EasServerStandIn(String user, String password) {
        this.user = user;
        this.password = password;
        for (String[] folder : FOLDERS) {
            folders.put(folder[0], new LinkedHashMap<String, Message>());
        }
        addGalEntry(user.substring(0, user.indexOf('@')), user, null, null);
    }

    /** Mail sent to other addresses than the user's goes on by SMTP to host:port, as a server relays it. */
    public void relayTo(String host, int port) {
        smtpHost = host;
        smtpPort = port;
    }

    /** Puts a person into the organisation's global address list; company and phone may be null. */
    public synchronized void addGalEntry(String displayName, String email, String company, String phone) {
        gal.add(new String[]{displayName, email, company, phone});
    }

    /**
     * Listens on loopback, on the port -DeasPort gives (any free one without it); -DeasDevicePassword=true
     * makes the policy demand a device password from the start (requireDevicePassword);
     * -DeasMeetingRequest=SUBJECT puts a meeting request for tomorrow 10:00 UTC into the Inbox;
     * -DeasTasks=SUBJECT,SUBJECT puts tasks due tomorrow into the Tasks folder;
     * -DeasContacts=GIVEN FAMILY ADDRESS,... puts contacts into the Contacts folder and
     * -DeasEvents=SUBJECT,SUBJECT events tomorrow 09:00-10:00 UTC into the Calendar folder;
     * -DeasGal=GIVEN FAMILY ADDRESS,... puts people into the global address list.
     */
    public synchronized void start() throws IOException {
        if (Boolean.getBoolean("easDevicePassword")) {
            requireDevicePassword();
        }
        if (System.getProperty("easMeetingRequest") != null) {
            long tomorrow = (System.currentTimeMillis() / 86400000L + 1) * 86400000L + 10 * 3600000L;
            deliverMeetingRequest("organizer@example.test", System.getProperty("easMeetingRequest"), tomorrow,
                    tomorrow + 3600000L, "Room 1");
        }
        for (String task : System.getProperty("easTasks", "").split(",")) {
            if (!task.isEmpty()) {
                addTask(task, System.currentTimeMillis() + 86400000L);
            }
        }
        for (String contact : System.getProperty("easContacts", "").split(",")) {
            String[] names = contact.trim().split("\\s+");
            if (names.length == 3) {
                addContact(names[0], names[1], names[2], null, null, null, null);
            }
        }
        for (String event : System.getProperty("easEvents", "").split(",")) {
            if (!event.isEmpty()) {
                long tomorrow = (System.currentTimeMillis() / 86400000L + 1) * 86400000L + 9 * 3600000L;
                addEvent("uid-" + event.hashCode(), event, tomorrow, tomorrow + 3600000L, "Room 2");
            }
        }
        for (String person : System.getProperty("easGal", "").split(",")) {
            String[] names = person.trim().split("\\s+");
            if (names.length == 3) {
                addGalEntry(names[0] + " " + names[1], names[2], null, null);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("easPort", 0)), 0);
        server.createContext(PATH, this::handle);
        // a Ping holds its request open; the other requests go on meanwhile
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * From now on the policy demands a device password (a minimum length of 4), and every command
     * but Provision is refused (HTTP 449) until the device has acknowledged that policy.
     */
    public synchronized void requireDevicePassword() {
        passwordRequired = true;
        acknowledgedKey = null;
    }

    private synchronized boolean provisioned(String policyKey) {
        return !passwordRequired || acknowledgedKey != null && acknowledgedKey.equals(policyKey);
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Puts a message into the Inbox; a waiting Ping returns.
     */
    public synchronized String deliver(String from, String to, String subject, String body) {
        String id = store(INBOX, new Message(from, to, subject, body, System.currentTimeMillis()));
        notifyAll();
        return id;
    }

    /**
     * Puts an open task of normal importance, due at the given time (epoch milliseconds), into
     * the Tasks folder.
     */
    public synchronized String addTask(String subject, long due) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return store(TASKS, new Message(new Node(EasTag.AirSync_ApplicationData)
                .add(EasTag.Tasks_Subject, subject).add(EasTag.Tasks_Importance, "1")
                .add(EasTag.Tasks_UtcDueDate, format.format(new Date(due)))
                .add(EasTag.Tasks_DueDate, format.format(new Date(due))).add(EasTag.Tasks_Complete, "0")));
    }

    /**
     * Puts a meeting request from the organizer (times in epoch milliseconds) into the Inbox; a
     * waiting Ping returns.
     */
    public synchronized String deliverMeetingRequest(String organizer, String subject, long start, long end,
            String location) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Message message = new Message(organizer, user, subject, "Invitation: " + subject, System.currentTimeMillis());
        message.meetingRequest = new Node(EasTag.Email_MeetingRequest)
                .add(EasTag.Email_StartTime, format.format(new Date(start)))
                .add(EasTag.Email_EndTime, format.format(new Date(end))).add(EasTag.Email_Location, location)
                .add(EasTag.Email_Organizer, organizer).add(EasTag.Email_ResponseRequested, "1");
        String id = store(INBOX, message);
        notifyAll();
        return id;
    }

    /** The user's answer to a stored meeting request (1 accepted, 2 tentative, 3 declined); null before. */
    public synchronized String getMeetingResponse(String id) {
        return folders.get(INBOX).get(id).response;
    }

    /** A field of a stored contact, as the last Add or Change left it; null when it has none. */
    public synchronized String getContactField(String id, EasTag tag) {
        return folders.get(CONTACTS).get(id).data.text(tag);
    }

    /**
     * Puts a contact into the Contacts folder; the client gets it with its next Sync of that folder.
     * Phone, company and home address may be null (left out).
     */
    public synchronized String addContact(String firstName, String lastName, String email, String phone,
            String company, String homeStreet, String homeCity) {
        Node data = new Node(EasTag.AirSync_ApplicationData)
                .add(EasTag.Contacts_FirstName, firstName).add(EasTag.Contacts_LastName, lastName)
                .add(EasTag.Contacts_Email1Address, email);
        if (phone != null) {
            data.add(EasTag.Contacts_MobilePhoneNumber, phone);
        }
        if (company != null) {
            data.add(EasTag.Contacts_CompanyName, company);
        }
        if (homeStreet != null) {
            data.add(EasTag.Contacts_HomeAddressStreet, homeStreet).add(EasTag.Contacts_HomeAddressCity, homeCity);
        }
        String id = store(CONTACTS, new Message(data));
        // a waiting Ping returns
        notifyAll();
        return id;
    }

    /**
     * Puts an event (times in epoch milliseconds, a reminder 15 minutes before) into the Calendar
     * folder.
     */
    public synchronized String addEvent(String uid, String subject, long start, long end, String location) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // a waiting Ping returns (once this returns the lock)
        notifyAll();
        return store(CALENDAR, new Message(new Node(EasTag.AirSync_ApplicationData)
                .add(EasTag.Calendar_UID, uid).add(EasTag.Calendar_Subject, subject)
                .add(EasTag.Calendar_StartTime, format.format(new Date(start)))
                .add(EasTag.Calendar_EndTime, format.format(new Date(end)))
                .add(EasTag.Calendar_Location, location).add(EasTag.Calendar_BusyStatus, "2")
                .add(EasTag.Calendar_Reminder, "15")));
    }

    public synchronized List<String> getSubjects(String folderId) {
        List<String> subjects = new ArrayList<>();
        for (Message message : folders.get(folderId).values()) {
            subjects.add(message.data != null && message.data.text(EasTag.Tasks_Subject) != null
                    ? message.data.text(EasTag.Tasks_Subject) : message.subject);
        }
        return subjects;
    }

    private String store(String folderId, Message message) {
        String id = folderId + ":" + nextId++;
        folders.get(folderId).put(id, message);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", VERSIONS);
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", COMMANDS);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            String command = query(exchange.getRequestURI(), "Cmd");
            if (!"Provision".equals(command) && !provisioned(exchange.getRequestHeaders().getFirst("X-MS-PolicyKey"))) {
                // 449: the device sends Provision first, and the command again with the key it gets
                exchange.sendResponseHeaders(449, -1);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Node response;
            if ("SendMail".equals(command)) {
                sendMail(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                response = null;
            } else {
                Node request = body.length == 0 ? null : Wbxml.read(body);
                response = dispatch(command, request);
                if (response == NOT_IMPLEMENTED) {
                    exchange.sendResponseHeaders(501, -1);
                    return;
                }
            }
            byte[] out = response == null ? new byte[0] : Wbxml.write(response);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.equals(user + ":" + password);
    }

    private static final Node NOT_IMPLEMENTED = new Node(EasTag.AirSync_Sync);

    private Node dispatch(String command, Node request) throws InterruptedException {
        switch (command == null ? "" : command) {
            case "Provision":
                return provision(request);
            case "FolderSync":
                return folderSync(request);
            case "Settings":
                return settings(request);
            case "GetItemEstimate":
                return itemEstimate(request);
            case "Sync":
                return sync(request);
            case "Ping":
                return ping(request);
            case "ItemOperations":
                return itemOperations(request);
            case "MoveItems":
                return moveItems(request);
            case "MeetingResponse":
                return meetingResponse(request);
            case "Search":
                return search(request);
            default:
                return NOT_IMPLEMENTED;
        }
    }

    /**
     * An empty request is the remote-wipe check; a request for a policy gets a temporary key, its
     * acknowledgement (which carries that key) the final one.
     */
    private synchronized Node provision(Node request) {
        Node response = new Node(EasTag.Provision_Provision).add(EasTag.Provision_Status, "1");
        Node policy = request.find(EasTag.Provision_Policies, EasTag.Provision_Policy);
        if (policy != null) {
            boolean acknowledge = policy.child(EasTag.Provision_PolicyKey) != null;
            String key = String.valueOf(1000 * nextId++);
            Node answer = new Node(EasTag.Provision_Policy)
                    .add(EasTag.Provision_PolicyType, policy.text(EasTag.Provision_PolicyType))
                    .add(EasTag.Provision_Status, "1")
                    .add(EasTag.Provision_PolicyKey, key);
            if (acknowledge) {
                acknowledgedKey = key;
            } else {
                Node doc = new Node(EasTag.Provision_EASProvisionDoc)
                        .add(EasTag.Provision_DevicePasswordEnabled, passwordRequired ? "1" : "0");
                if (passwordRequired) {
                    doc.add(EasTag.Provision_MinDevicePasswordLength, "4");
                }
                answer.add(new Node(EasTag.Provision_Data).add(doc.add(EasTag.Provision_AttachmentsEnabled, "1")
                        .add(EasTag.Provision_AllowHTMLEmail, "1")));
            }
            response.add(new Node(EasTag.Provision_Policies).add(answer));
        }
        return response;
    }

    private synchronized Node folderSync(Node request) {
        String key = request.text(EasTag.FolderHierarchy_SyncKey);
        Node response = new Node(EasTag.FolderHierarchy_FolderSync).add(EasTag.FolderHierarchy_Status, "1")
                .add(EasTag.FolderHierarchy_SyncKey, "1");
        Node changes = new Node(EasTag.FolderHierarchy_Changes);
        if ("0".equals(key) || key == null) {
            changes.add(EasTag.FolderHierarchy_Count, String.valueOf(FOLDERS.length));
            for (String[] folder : FOLDERS) {
                changes.add(new Node(EasTag.FolderHierarchy_Add).add(EasTag.FolderHierarchy_ServerId, folder[0])
                        .add(EasTag.FolderHierarchy_ParentId, "0").add(EasTag.FolderHierarchy_DisplayName, folder[1])
                        .add(EasTag.FolderHierarchy_Type, folder[2]));
            }
        } else {
            changes.add(EasTag.FolderHierarchy_Count, "0");
        }
        return response.add(changes);
    }

    private Node settings(Node request) {
        Node response = new Node(EasTag.Settings_Settings).add(EasTag.Settings_Status, "1");
        if (request.child(EasTag.Settings_DeviceInformation) != null) {
            response.add(new Node(EasTag.Settings_DeviceInformation).add(EasTag.Settings_Status, "1"));
        }
        Node oofRequest = request.child(EasTag.Settings_Oof);
        if (oofRequest != null) {
            Node answer = new Node(EasTag.Settings_Oof).add(EasTag.Settings_Status, "1");
            synchronized (this) {
                Node set = oofRequest.child(EasTag.Settings_Set);
                if (set != null) {
                    oof.clear();
                    oof.addAll(set.children);
                } else {
                    Node get = new Node(EasTag.Settings_Get);
                    if (oof.isEmpty()) {
                        get.add(EasTag.Settings_OofState, "0");
                    }
                    get.children.addAll(oof);
                    answer.add(get);
                }
            }
            response.add(answer);
        }
        if (request.child(EasTag.Settings_UserInformation) != null) {
            response.add(new Node(EasTag.Settings_UserInformation).add(EasTag.Settings_Status, "1")
                    .add(new Node(EasTag.Settings_Get).add(new Node(EasTag.Settings_EmailAddresses)
                            .add(EasTag.Settings_SMTPAddress, user))));
        }
        return response;
    }

    private synchronized Node itemEstimate(Node request) {
        Node collection = request.find(EasTag.GetItemEstimate_Collections, EasTag.GetItemEstimate_Collection);
        String id = collection.text(EasTag.GetItemEstimate_CollectionId);
        Map<String, Message> folder = folders.get(id);
        Node response = new Node(EasTag.GetItemEstimate_Response);
        if (folder == null) {
            response.add(EasTag.GetItemEstimate_Status, "2");
        } else {
            response.add(EasTag.GetItemEstimate_Status, "1").add(new Node(EasTag.GetItemEstimate_Collection)
                    .add(EasTag.GetItemEstimate_CollectionId, id)
                    .add(EasTag.GetItemEstimate_Estimate, String.valueOf(folder.size())));
        }
        return new Node(EasTag.GetItemEstimate_GetItemEstimate).add(response);
    }

    private synchronized Node sync(Node request) {
        Node collections = new Node(EasTag.AirSync_Collections);
        for (Node collection : request.child(EasTag.AirSync_Collections).children) {
            collections.add(syncCollection(collection));
        }
        return new Node(EasTag.AirSync_Sync).add(collections);
    }

    private Node syncCollection(Node collection) {
        String id = collection.text(EasTag.AirSync_CollectionId);
        String key = collection.text(EasTag.AirSync_SyncKey);
        Node response = new Node(EasTag.AirSync_Collection);
        Map<String, Message> folder = folders.get(id);
        if (folder == null) {
            return response.add(EasTag.AirSync_CollectionId, id).add(EasTag.AirSync_Status, "8");
        }
        Integer current = syncKeys.get(id);
        if (!"0".equals(key) && (current == null || !String.valueOf(current).equals(key))) {
            return response.add(EasTag.AirSync_CollectionId, id).add(EasTag.AirSync_Status, "3");
        }
        int next = "0".equals(key) ? 1 : current + 1;
        syncKeys.put(id, next);
        if ("0".equals(key)) {
            delivered.put(id, new HashSet<String>());
        }
        Set<String> sent = delivered.get(id);
        response.add(EasTag.AirSync_SyncKey, String.valueOf(next)).add(EasTag.AirSync_CollectionId, id)
                .add(EasTag.AirSync_Status, "1");

        Node responses = new Node(EasTag.AirSync_Responses);
        Node clientCommands = collection.child(EasTag.AirSync_Commands);
        if (clientCommands != null) {
            for (Node command : clientCommands.children) {
                applyClientCommand(id, folder, sent, command, responses);
            }
        }
        if (!responses.children.isEmpty()) {
            response.add(responses);
        }

        // server changes: only when asked for (GetChanges absent or 1) and not on the first sync
        String getChanges = collection.text(EasTag.AirSync_GetChanges);
        boolean wantChanges = !"0".equals(key) && !"0".equals(getChanges);
        if (wantChanges) {
            String windowText = collection.text(EasTag.AirSync_WindowSize);
            int window = windowText == null ? 100 : Integer.parseInt(windowText);
            Node commands = new Node(EasTag.AirSync_Commands);
            int count = 0;
            boolean more = false;
            for (Map.Entry<String, Message> entry : folder.entrySet()) {
                if (sent.contains(entry.getKey())) {
                    continue;
                }
                if (count == window) {
                    more = true;
                    break;
                }
                commands.add(new Node(EasTag.AirSync_Add).add(EasTag.AirSync_ServerId, entry.getKey())
                        .add(entry.getValue().toApplicationData()));
                sent.add(entry.getKey());
                count++;
            }
            for (String gone : new ArrayList<>(sent)) {
                if (!folder.containsKey(gone)) {
                    commands.add(new Node(EasTag.AirSync_Delete).add(EasTag.AirSync_ServerId, gone));
                    sent.remove(gone);
                }
            }
            if (more) {
                response.add(new Node(EasTag.AirSync_MoreAvailable));
            }
            if (!commands.children.isEmpty()) {
                response.add(commands);
            }
        }
        return response;
    }

    private void applyClientCommand(String folderId, Map<String, Message> folder, Set<String> sent, Node command,
            Node responses) {
        String serverId = command.text(EasTag.AirSync_ServerId);
        Node data = command.child(EasTag.AirSync_ApplicationData);
        if (command.tag == EasTag.AirSync_Add) {
            Message message = Message.fromApplicationData(data);
            String id = store(folderId, message);
            sent.add(id);
            responses.add(new Node(EasTag.AirSync_Add).add(EasTag.AirSync_ClientId, command.text(EasTag.AirSync_ClientId))
                    .add(EasTag.AirSync_ServerId, id).add(EasTag.AirSync_Status, "1"));
        } else if (command.tag == EasTag.AirSync_Change) {
            Message message = folder.get(serverId);
            if (message == null) {
                responses.add(new Node(EasTag.AirSync_Change).add(EasTag.AirSync_ServerId, serverId)
                        .add(EasTag.AirSync_Status, "8"));
            } else if (data != null && message.data != null) {
                // a task's Change carries the whole item
                message.data = data;
                System.out.println("EAS stand-in: changed " + serverId + ": " + data.text(EasTag.Tasks_Subject));
            } else if (data != null && data.text(EasTag.Email_Read) != null) {
                message.read = "1".equals(data.text(EasTag.Email_Read));
            }
        } else if (command.tag == EasTag.AirSync_Delete) {
            Message removed = folder.remove(serverId);
            if (removed != null) {
                sent.remove(serverId);
                if (!DELETED.equals(folderId)) {
                    store(DELETED, removed);
                }
            } else {
                responses.add(new Node(EasTag.AirSync_Delete).add(EasTag.AirSync_ServerId, serverId)
                        .add(EasTag.AirSync_Status, "8"));
            }
        } else if (command.tag == EasTag.AirSync_Fetch) {
            Message message = folder.get(serverId);
            Node fetch = new Node(EasTag.AirSync_Fetch).add(EasTag.AirSync_ServerId, serverId);
            if (message == null) {
                fetch.add(EasTag.AirSync_Status, "8");
            } else {
                fetch.add(EasTag.AirSync_Status, "1").add(message.toApplicationData());
            }
            responses.add(fetch);
        }
    }

    /**
     * Answers at once when a pinged folder has messages the client has not synced, otherwise
     * when a message arrives or the heartbeat ends.
     */
    private synchronized Node ping(Node request) throws InterruptedException {
        String heartbeat = request == null ? null : request.text(EasTag.Ping_HeartbeatInterval);
        long deadline = System.currentTimeMillis() + (heartbeat == null ? 60 : Long.parseLong(heartbeat)) * 1000;
        List<String> ids = new ArrayList<>();
        Node pinged = request == null ? null : request.child(EasTag.Ping_Folders);
        if (pinged != null) {
            for (Node folder : pinged.children) {
                ids.add(folder.text(EasTag.Ping_Id));
            }
        }
        while (true) {
            Node changed = new Node(EasTag.Ping_Folders);
            for (String id : ids) {
                Map<String, Message> folder = folders.get(id);
                Set<String> sent = delivered.get(id);
                if (folder != null && sent != null && !sent.containsAll(folder.keySet())) {
                    changed.add(EasTag.Ping_Folder, id);
                }
            }
            if (!changed.children.isEmpty()) {
                return new Node(EasTag.Ping_Ping).add(EasTag.Ping_Status, "2").add(changed);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return new Node(EasTag.Ping_Ping).add(EasTag.Ping_Status, "1");
            }
            wait(left);
        }
    }

    private synchronized Node itemOperations(Node request) {
        Node response = new Node(EasTag.ItemOperations_Response);
        for (Node fetch : request.children) {
            if (fetch.tag != EasTag.ItemOperations_Fetch) {
                continue;
            }
            String serverId = fetch.text(EasTag.AirSync_ServerId);
            String collectionId = fetch.text(EasTag.AirSync_CollectionId);
            Map<String, Message> folder = collectionId == null ? null : folders.get(collectionId);
            Message message = folder == null ? null : folder.get(serverId);
            Node answer = new Node(EasTag.ItemOperations_Fetch);
            if (message == null) {
                answer.add(EasTag.ItemOperations_Status, "6");
            } else {
                answer.add(EasTag.ItemOperations_Status, "1").add(EasTag.AirSync_CollectionId, collectionId)
                        .add(EasTag.AirSync_ServerId, serverId)
                        .add(new Node(EasTag.ItemOperations_Properties).add(message.body()));
            }
            response.add(answer);
        }
        return new Node(EasTag.ItemOperations_ItemOperations).add(EasTag.ItemOperations_Status, "1").add(response);
    }

    /**
     * Search in one store, for the asked range (Options Range, "0-99" without it), with the total:
     * GAL finds the address list's people whose name, a word of it, or address begins with the query;
     * Mailbox finds the e-mail of the mail folders whose subject, sender or text holds the free text
     * (And: Class Email, FreeText). An unknown store answers Status 3 (no such store).
     */
    private synchronized Node search(Node request) {
        Node store = request.child(EasTag.Search_Store);
        String name = store.text(EasTag.Search_Name);
        Node query = store.child(EasTag.Search_Query);
        String range = store.find(EasTag.Search_Options, EasTag.Search_Range) == null ? "0-99"
                : store.find(EasTag.Search_Options, EasTag.Search_Range).text;
        int first = Integer.parseInt(range.substring(0, range.indexOf('-')).trim());
        int last = Integer.parseInt(range.substring(range.indexOf('-') + 1).trim());
        List<Node> found = new ArrayList<>();
        if ("GAL".equalsIgnoreCase(name)) {
            String text = query.text.toLowerCase(Locale.ROOT);
            for (String[] person : gal) {
                boolean match = person[1].toLowerCase(Locale.ROOT).startsWith(text)
                        || person[0].toLowerCase(Locale.ROOT).startsWith(text);
                for (String word : person[0].toLowerCase(Locale.ROOT).split(" ")) {
                    match |= word.startsWith(text);
                }
                if (match) {
                    Node properties = new Node(EasTag.Search_Properties).add(EasTag.GAL_DisplayName, person[0])
                            .add(EasTag.GAL_EmailAddress, person[1]);
                    if (person[2] != null) {
                        properties.add(EasTag.GAL_Company, person[2]);
                    }
                    if (person[3] != null) {
                        properties.add(EasTag.GAL_Phone, person[3]);
                    }
                    found.add(new Node(EasTag.Search_Result).add(properties));
                }
            }
        } else if ("Mailbox".equalsIgnoreCase(name)) {
            Node freeText = query.find(EasTag.Search_And, EasTag.Search_FreeText);
            String text = freeText == null ? "" : freeText.text.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Map<String, Message>> folder : folders.entrySet()) {
                for (Map.Entry<String, Message> entry : folder.getValue().entrySet()) {
                    Message m = entry.getValue();
                    if (m.data == null && (m.subject + "\n" + m.from + "\n" + m.text).toLowerCase(Locale.ROOT).contains(text)) {
                        Node properties = new Node(EasTag.Search_Properties);
                        properties.children.addAll(m.toApplicationData().children);
                        found.add(new Node(EasTag.Search_Result).add(EasTag.AirSync_Class, "Email")
                                .add(EasTag.Search_LongId, entry.getKey()).add(EasTag.AirSync_CollectionId, folder.getKey())
                                .add(properties));
                    }
                }
            }
        } else {
            return new Node(EasTag.Search_Search).add(EasTag.Search_Status, "1").add(new Node(EasTag.Search_Response)
                    .add(new Node(EasTag.Search_Store).add(EasTag.Search_Status, "3")));
        }
        System.out.println("Exchange stand-in: Search " + name + " " + (query.text != null ? query.text : query.find(EasTag.Search_And,
                EasTag.Search_FreeText).text) + ": " + found.size() + " found");
        Node answer = new Node(EasTag.Search_Store).add(EasTag.Search_Status, "1");
        List<Node> page = found.subList(Math.min(first, found.size()), Math.min(last + 1, found.size()));
        if (page.isEmpty()) {
            // nothing (more) matched: an empty Result
            answer.add(new Node(EasTag.Search_Result));
        } else {
            page.forEach(answer::add);
            answer.add(EasTag.Search_Range, first + "-" + (first + page.size() - 1))
                    .add(EasTag.Search_Total, String.valueOf(found.size()));
        }
        return new Node(EasTag.Search_Search).add(EasTag.Search_Status, "1").add(new Node(EasTag.Search_Response).add(answer));
    }

    /**
     * Records the user's answer (1 accepted, 2 tentative, 3 declined) on the meeting request; an
     * accepted or tentative meeting is put into the Calendar folder.
     */
    private synchronized Node meetingResponse(Node request) {
        Node response = new Node(EasTag.MeetingResponse_MeetingResponse);
        for (Node answer : request.children) {
            String requestId = answer.text(EasTag.MeetingResponse_RequestId);
            Map<String, Message> folder = folders.get(answer.text(EasTag.MeetingResponse_CollectionId));
            Message meeting = folder == null ? null : folder.get(requestId);
            Node result = new Node(EasTag.MeetingResponse_Result).add(EasTag.MeetingResponse_RequestId, requestId);
            if (meeting == null) {
                result.add(EasTag.MeetingResponse_Status, "2");
            } else {
                meeting.response = answer.text(EasTag.MeetingResponse_UserResponse);
                System.out.println("EAS stand-in: MeetingResponse " + meeting.response + " to \"" + meeting.subject + "\"");
                result.add(EasTag.MeetingResponse_Status, "1");
                if ("1".equals(meeting.response) || "2".equals(meeting.response)) {
                    result.add(EasTag.MeetingResponse_CalendarId, store(CALENDAR, new Message(
                            new Node(EasTag.AirSync_ApplicationData).add(EasTag.Calendar_Subject, meeting.subject))));
                }
            }
            response.add(result);
        }
        return response;
    }

    private synchronized Node moveItems(Node request) {
        Node response = new Node(EasTag.Move_MoveItems);
        for (Node move : request.children) {
            String src = move.text(EasTag.Move_SrcMsgId);
            Map<String, Message> from = folders.get(move.text(EasTag.Move_SrcFldId));
            Map<String, Message> to = folders.get(move.text(EasTag.Move_DstFldId));
            Node answer = new Node(EasTag.Move_Response).add(EasTag.Move_SrcMsgId, src);
            Message message = from == null ? null : from.remove(src);
            if (message == null || to == null) {
                answer.add(EasTag.Move_Status, "1");
            } else {
                answer.add(EasTag.Move_Status, "3").add(EasTag.Move_DstMsgId,
                        store(move.text(EasTag.Move_DstFldId), message));
            }
            response.add(answer);
        }
        return response;
    }

    /**
     * Stores the MIME message in Sent Items, and in the Inbox when it is addressed to this user;
     * the other recipients get it through the relay's SMTP server, when one is set.
     */
    private synchronized void sendMail(String contentType, byte[] body) throws IOException {
        byte[] mime = body;
        if (contentType != null && contentType.contains("wbxml")) {
            Node request = Wbxml.read(body);
            mime = request.opaque(EasTag.ComposeMail_Mime);
        }
        Message message = Message.fromMime(new String(mime, StandardCharsets.UTF_8));
        store(SENT, message);
        if (message.to.toLowerCase(Locale.US).contains(user.toLowerCase(Locale.US))) {
            store(INBOX, message.copy());
            notifyAll();
        }
        List<String> others = standin.gmail.GmailApiStandIn.recipients(mime);
        others.removeIf(user::equalsIgnoreCase);
        if (smtpHost != null && !others.isEmpty()) {
            standin.gmail.GmailApiStandIn.relay(smtpHost, smtpPort, user, others,
                    standin.gmail.GmailApiStandIn.withoutBcc(new String(mime, StandardCharsets.ISO_8859_1)));
        }
    }

    private static String query(URI uri, String name) throws IOException {
        String raw = uri.getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One stored e-mail. */
    private static class Message {
        final String from;
        final String to;
        final String subject;
        final String text;
        final long received;
        boolean read;
        /** The user's answer to a meeting request (MeetingResponse UserResponse); null before. */
        String response;
        /** A contact's or an event's fields; null for an e-mail. */
        Node data;
        /** The Email MeetingRequest element of a meeting request; null for other e-mail. */
        Node meetingRequest;

        Message(String from, String to, String subject, String text, long received) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.received = received;
        }

        Message(Node data) {
            this("", "", "", "", System.currentTimeMillis());
            this.data = data;
        }

        Message copy() {
            return new Message(from, to, subject, text, received);
        }

        static Message fromMime(String mime) {
            int split = mime.indexOf("\r\n\r\n");
            String headers = split < 0 ? mime : mime.substring(0, split);
            String text = split < 0 ? "" : mime.substring(split + 4);
            return new Message(header(headers, "From"), header(headers, "To"), header(headers, "Subject"), text,
                    System.currentTimeMillis());
        }

        static Message fromApplicationData(Node data) {
            if (data == null) {
                return new Message("", "", "", "", System.currentTimeMillis());
            }
            Node body = data.child(EasTag.AirSyncBase_Body);
            byte[] mime = body == null ? null : body.opaque(EasTag.AirSyncBase_Data);
            if (mime != null) {
                return fromMime(new String(mime, StandardCharsets.UTF_8));
            }
            return new Message(nz(data.text(EasTag.Email_From)), nz(data.text(EasTag.Email_To)),
                    nz(data.text(EasTag.Email_Subject)), "", System.currentTimeMillis());
        }

        private static String nz(String value) {
            return value == null ? "" : value;
        }

        private static String header(String headers, String name) {
            for (String line : headers.split("\r\n")) {
                if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                    return line.substring(name.length() + 1).trim();
                }
            }
            return "";
        }

        Node toApplicationData() {
            if (data != null) {
                return data;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Node email = new Node(EasTag.AirSync_ApplicationData)
                    .add(EasTag.Email_To, to).add(EasTag.Email_From, from).add(EasTag.Email_Subject, subject)
                    .add(EasTag.Email_DateReceived, format.format(new Date(received)))
                    .add(EasTag.Email_Read, read ? "1" : "0")
                    .add(body());
            if (meetingRequest != null) {
                email.add(EasTag.Email_MessageClass, "IPM.Schedule.Meeting.Request").add(meetingRequest);
            }
            return email;
        }

        Node body() {
            return new Node(EasTag.AirSyncBase_Body).add(EasTag.AirSyncBase_Type, "1")
                    .add(EasTag.AirSyncBase_EstimatedDataSize, String.valueOf(text.getBytes(StandardCharsets.UTF_8).length))
                    .add(EasTag.AirSyncBase_Data, text);
        }
    }

    /** A WBXML element: a tag with text, opaque data or children. */
    static class Node {
        final EasTag tag;
        String text;
        byte[] opaque;
        final List<Node> children = new ArrayList<>();

        Node(EasTag tag) {
            this.tag = tag;
        }

        Node add(Node child) {
            children.add(child);
            return this;
        }

        Node add(EasTag tag, String text) {
            Node child = new Node(tag);
            child.text = text;
            return add(child);
        }

        Node child(EasTag tag) {
            for (Node child : children) {
                if (child.tag == tag) {
                    return child;
                }
            }
            return null;
        }

        Node find(EasTag... path) {
            Node node = this;
            for (EasTag tag : path) {
                node = node == null ? null : node.child(tag);
            }
            return node;
        }

        String text(EasTag tag) {
            Node child = child(tag);
            if (child == null) {
                return null;
            }
            if (child.text != null) {
                return child.text;
            }
            return child.opaque != null ? new String(child.opaque, StandardCharsets.UTF_8) : "";
        }

        byte[] opaque(EasTag tag) {
            Node child = child(tag);
            if (child == null) {
                return null;
            }
            return child.opaque != null ? child.opaque : (child.text == null ? new byte[0]
                    : child.text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** WBXML 1.3 as ActiveSync uses it: code pages, inline strings, opaque data, no attributes. */
    static class Wbxml {
        static Node read(byte[] data) {
            int[] pos = {0};
            pos[0]++; // version
            readInt(data, pos); // public id
            readInt(data, pos); // charset
            int tableLength = readInt(data, pos); // string table
            pos[0] += tableLength;
            int[] page = {0};
            return readElement(data, pos, page);
        }

        private static Node readElement(byte[] data, int[] pos, int[] page) {
            int b = data[pos[0]++] & 0xff;
            while (b == 0) {
                page[0] = data[pos[0]++] & 0xff;
                b = data[pos[0]++] & 0xff;
            }
            Node node = new Node(EasTag.fromCode(page[0], b & 0x3f));
            if ((b & 0x40) == 0) {
                return node;
            }
            while (true) {
                int next = data[pos[0]] & 0xff;
                if (next == 0x01) {
                    pos[0]++;
                    return node;
                } else if (next == 0x03) {
                    pos[0]++;
                    int start = pos[0];
                    while (data[pos[0]] != 0) {
                        pos[0]++;
                    }
                    String s = new String(data, start, pos[0] - start, StandardCharsets.UTF_8);
                    pos[0]++;
                    node.text = node.text == null ? s : node.text + s;
                } else if (next == 0xC3) {
                    pos[0]++;
                    int length = readInt(data, pos);
                    byte[] bytes = new byte[length];
                    System.arraycopy(data, pos[0], bytes, 0, length);
                    pos[0] += length;
                    node.opaque = bytes;
                } else {
                    node.add(readElement(data, pos, page));
                }
            }
        }

        private static int readInt(byte[] data, int[] pos) {
            int result = 0;
            int b;
            do {
                b = data[pos[0]++] & 0xff;
                result = (result << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            return result;
        }

        static byte[] write(Node root) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x03);
            out.write(0x01);
            out.write(0x6A);
            out.write(0x00);
            int[] page = {0};
            writeElement(out, root, page);
            return out.toByteArray();
        }

        private static void writeElement(ByteArrayOutputStream out, Node node, int[] page) {
            int nodePage = node.tag.getCodePage().getId();
            if (nodePage != page[0]) {
                out.write(0x00);
                out.write(nodePage);
                page[0] = nodePage;
            }
            boolean content = node.text != null || node.opaque != null || !node.children.isEmpty();
            out.write(node.tag.getToken() | (content ? 0x40 : 0));
            if (!content) {
                return;
            }
            if (node.text != null) {
                out.write(0x03);
                byte[] bytes = node.text.getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                out.write(0x00);
            }
            if (node.opaque != null) {
                out.write(0xC3);
                writeInt(out, node.opaque.length);
                out.write(node.opaque, 0, node.opaque.length);
            }
            for (Node child : node.children) {
                writeElement(out, child, page);
            }
            out.write(0x01);
        }

        private static void writeInt(ByteArrayOutputStream out, int value) {
            byte[] buf = new byte[5];
            int i = buf.length;
            do {
                buf[--i] = (byte) ((value & 0x7f) | (i == buf.length - 1 ? 0 : 0x80));
                value >>>= 7;
            } while (value != 0);
            out.write(buf, i, buf.length - i);
        }
    }
}
