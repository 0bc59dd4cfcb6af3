package com.eldaren.email.eas;

/**
 * The ActiveSync WBXML code pages; the id is the value written after SWITCH_PAGE.
 */
public enum WbxmlCodePage {
    AirSync(0),
    Contacts(1),
    Email(2),
    AirNotify(3),
    Calendar(4),
    Move(5),
    GetItemEstimate(6),
    FolderHierarchy(7),
    MeetingResponse(8),
    Tasks(9),
    ResolveRecipients(10),
    ValidateCert(11),
    Contacts2(12),
    Ping(13),
    Provision(14),
    Search(15),
    GAL(16),
    AirSyncBase(17),
    Settings(18),
    DocumentLibrary(19),
    ItemOperations(20),
    ComposeMail(21),
    Email2(22),
    Notes(23),
    RightsManagement(24);

    private final int id;

    WbxmlCodePage(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The page with this id, or null for an id that ActiveSync does not define.
     */
    public static WbxmlCodePage fromId(int id) {
        for (WbxmlCodePage page : values()) {
            if (page.id == id) {
                return page;
            }
        }
        return null;
    }
}
