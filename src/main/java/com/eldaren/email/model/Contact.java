/*
 * Wraps an IContactMeta record as a sortable, searchable Tag entity. The meta is reached only
 * through a dynamic proxy that sends every call through MetaInvocationHandler with this contact
 * attached. Factory methods fill a fresh meta from an address, a name and address, or a
 * ServerConfig. Setters for name-like fields store the text with its full and short pinyin forms,
 * which matches searches. Bit 0x200 of the type marks a VIP; setVip keeps MailStore's contact
 * address set and the VIP flag on this contact's messages in step with it, and compareContacts
 * orders by type, timestamps, pinyin names and address.
 */
package com.eldaren.email.model;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.MessageIndexer;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Tag;
import com.eldaren.email.sync.session.ServerConfig;
import com.eldaren.email.d.sort.PinyinConverter;

import java.lang.reflect.Proxy;
import java.util.List;

public class Contact extends Entity2 implements Tag {
    /**
     * Always the proxy built by wrapMeta, never the raw meta passed in.
     */
    private final IContactMeta meta;

    @Override
    protected IEntityMeta getMeta() {
        return getContactMeta();
    }

    @Override
    public int compareTo(Tag another) {
        return compareContacts(another);
    }

    private Contact(IContactMeta meta) {
        // The contact counts as having an id only when the meta's id is set and positive; a null
        // or 0 id means it has none.
        super(meta.getId() != null && meta.getId() > 0);
        this.meta = wrapMeta(meta);
    }

    private IContactMeta wrapMeta(IContactMeta meta) {
        // The proxy implements only IContactMeta, so every getter and setter call on the meta
        // passes through the handler first.
        return (IContactMeta) Proxy.newProxyInstance(meta.getClass().getClassLoader(),
                new Class[] {IContactMeta.class},
                new MetaInvocationHandler(meta, this, IContactMeta.class));
    }

    public static Contact createFromEmail(String email) {
        IContactMeta meta = MetaManager.getFactory().createContactMeta();
        meta.setEmailAddress(email);
        // Type 1 leaves the VIP bit 0x200 clear; utility and the three timestamps start at zero,
        // so updateTimestamp accepts any later positive stamp.
        meta.setType(1);
        meta.setUtility(0L);
        meta.setTimeStampFrom(0L);
        meta.setTimeStampTo(0L);
        meta.setTimeStampSent(0L);

        return new Contact(meta);
    }

    public static Contact createFromNameAndEmail(String email, String displayName) {
        IContactMeta meta = MetaManager.getFactory().createContactMeta();
        meta.setEmailAddress(email);
        meta.setDisplayName(displayName);
        // Both pinyin forms are computed once here, so matches and compareContacts read them
        // without converting.
        meta.setDisplayNamePinYin(PinyinConverter.toPinyin(displayName));
        meta.setDisplayNamePinYinShort(PinyinConverter.toShortPinyin(displayName));
        meta.setType(1);
        meta.setUtility(0L);
        meta.setTimeStampFrom(0L);
        meta.setTimeStampTo(0L);
        meta.setTimeStampSent(0L);

        return new Contact(meta);
    }

    public static Contact createFromCardInfo(ServerConfig config) {
        IContactMeta meta = MetaManager.getFactory().createContactMeta();
        // ServerConfig fields map directly: mailbox to address, user name to display name,
        // protocol to company and to both company pinyin fields unconverted, label to phone. The
        // timestamps stay unset and read as 0 through the private getters.
        meta.setEmailAddress(config.getMailbox());
        meta.setType(1);
        meta.setDisplayName(config.getUserName());
        meta.setDisplayNamePinYin(PinyinConverter.toPinyin(config.getUserName()));
        meta.setDisplayNamePinYinShort(PinyinConverter.toShortPinyin(config.getUserName()));
        meta.setCompany(config.getProtocol());
        meta.setCompanyPinyin(config.getProtocol());
        meta.setCompanyPinyinShort(config.getProtocol());
        meta.setPhoneNumber(config.getLabel());
        return new Contact(meta);
    }

    public static Contact wrapContactMeta(IContactMeta meta) {
        return new Contact(meta);
    }

    @Override
    protected boolean needsSave() {
        return true;
    }

    @Override
    protected void onSave() {
    }

    @Override
    protected void onDelete() {
    }

    @Override
    protected void onDestroy() {
    }

    @Override
    public Long getId2() {
        // A null id reads as zero, the same value the constructor treats as no id.
        return Defaults.firstNonNull(getContactMeta().getId(), Defaults.ZERO_LONG);
    }

    @Override
    protected void prepareMeta() {
    }

    @Override
    public void setId2(long id) {
        getContactMeta().setId(id);
    }

    @Override
    public String getName() {
        return getContactMeta().getName();
    }

    public String getNamePinYin() {
        String pinyin = getContactMeta().getNamePinYin();
        // Null or empty pinyin becomes an empty string, so compareToIgnoreCase in compareContacts
        // never meets null.
        return TextUtils2.isEmpty(pinyin) ? "" : pinyin;
    }

    @Override
    public String getDisplayName() {
        return getContactMeta().getDisplayName() != null ? getContactMeta().getDisplayName() : "";
    }

    public String getDisplayNamePinYin() {
        String pinyin = getContactMeta().getDisplayNamePinYin();
        return TextUtils2.isEmpty(pinyin) ? "" : pinyin;
    }

    @Override
    public String getKey() {
        String email = getContactMeta().getEmailAddress();
        // Same empty-string default; this address, lowercased, is the key ContactStore indexes
        // contacts by.
        return TextUtils2.isEmpty(email) ? "" : email;
    }

    /**
     * The contact's address, as getKey gives it.
     */
    public String getEmail() {
        return getKey();
    }

    /**
     * Whether the address belongs in MailStore's contact email set: the 0x200 type bit that
     * setVip keeps that set in step with.
     */
    public boolean isEmailValid() {
        return isVip();
    }

    @Override
    public String getNickName() {
        return getContactMeta().getNickName();
    }

    @Override
    public boolean isVip() {
        // A null type counts as 0; for example, type 0x201 is VIP and type 1 is not.
        return (Defaults.firstNonNull(getContactMeta().getType(), 0) & 0x200) != 0;
    }

    @Override
    public void setVip(boolean mark) {
        int type = Defaults.firstNonNull(getContactMeta().getType(), 0);
        // The bit changes before MailStore is told, so addContactEmail and removeContactEmail see
        // the new isVip value; this type write runs outside any unit of work, unlike the message
        // updates that follow.
        if (mark) {
            getContactMeta().setType(type | 0x200);
        } else {
            getContactMeta().setType(type & ~0x200);
        }
        if (mark) {
            ((AccountManager2) MailStore.getInstance()).addContactEmail(this);
        } else {
            ((AccountManager2) MailStore.getInstance()).removeContactEmail(this);
        }
        // Pushes the new mark onto every message MessageIndexer files under this contact.
        notifyContactListeners(mark);
    }

    public void setDisplayName(String displayName) {
        // Unchanged text skips the write; otherwise the name and both pinyin forms commit together
        // in one unit of work.
        if (!TextUtils2.contentEquals(displayName, getContactMeta().getDisplayName())) {
            UnitOfWork.begin();
            try {
                getContactMeta().setDisplayName(displayName);
                getContactMeta().setDisplayNamePinYin(PinyinConverter.toPinyin(displayName));
                getContactMeta().setDisplayNamePinYinShort(PinyinConverter.toShortPinyin(displayName));
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    @Override
    public void refresh() {
        // Only tells the messages they changed; the contact's own data is not reloaded.
        List<MailMessage> messages = MessageIndexer.getMessagesForLabel(this);
        for (MailMessage message : messages) {
            message.notifyChanged();
        }
    }

    private void notifyContactListeners(boolean mark) {
        List<MailMessage> messages = MessageIndexer.getMessagesForLabel(this);
        UnitOfWork.begin();
        // All VIP flag writes go into one unit of work, committed in the finally block even if a
        // write throws.
        try {
            for (MailMessage message : messages) {
                message.setVipFlag(mark);
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    public void setNickName(String nickName) {
        if (!TextUtils2.contentEquals(nickName, getContactMeta().getNickName())) {
            UnitOfWork.begin();
            try {
                getContactMeta().setNickName(nickName);
                getContactMeta().setNickNamePinYin(PinyinConverter.toPinyin(nickName));
                getContactMeta().setNickNamePinYinShort(PinyinConverter.toShortPinyin(nickName));
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    public void setName(String name) {
        if (!TextUtils2.contentEquals(name, getContactMeta().getName())) {
            UnitOfWork.begin();
            try {
                getContactMeta().setName(name);
                getContactMeta().setNamePinYin(PinyinConverter.toPinyin(name));
                getContactMeta().setNamePinYinShort(PinyinConverter.toShortPinyin(name));
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    public void setName2(String name2) {
        if (!TextUtils2.contentEquals(name2, getContactMeta().getName2())) {
            UnitOfWork.begin();
            try {
                getContactMeta().setName2(name2);
                getContactMeta().setName2PinYin(PinyinConverter.toPinyin(name2));
                getContactMeta().setName2PinYinShort(PinyinConverter.toShortPinyin(name2));
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    public void setCompany(String company) {
        if (!TextUtils2.contentEquals(company, getContactMeta().getCompany())) {
            UnitOfWork.begin();
            try {
                getContactMeta().setCompany(company);
                getContactMeta().setCompanyPinyin(PinyinConverter.toPinyin(company));
                getContactMeta().setCompanyPinyinShort(PinyinConverter.toShortPinyin(company));
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    public long getType() {
        return Defaults.firstNonNull(getContactMeta().getType(), 0);
    }

    public void setType(long type) {
        if (!(getType() == type)) {
            // The long is narrowed to int, so only its low 32 bits are stored.
            getContactMeta().setType((int)type);
        }
    }

    public void setPhoneNumber(String phone) {
        if (!TextUtils2.contentEquals(phone, getContactMeta().getPhoneNumber())) {
            // Unlike the name setters, this writes without opening its own unit of work.
            getContactMeta().setPhoneNumber(phone);
        }
    }

    @Override
    public boolean matches(CharSequence constraint) {
        // The filter is lowercased once and each field on every call. A null constraint throws; an
        // empty one matches any contact with at least one non-empty field among the 16 checked.
        String filter = constraint.toString().toLowerCase();
        return containsIgnoreCase(getContactMeta().getEmailAddress(), filter)
                || containsIgnoreCase(getContactMeta().getName(), filter)
                || containsIgnoreCase(getContactMeta().getNamePinYin(), filter)
                || containsIgnoreCase(getContactMeta().getNamePinYinShort(), filter)
                || containsIgnoreCase(getContactMeta().getName2(), filter)
                || containsIgnoreCase(getContactMeta().getName2PinYin(), filter)
                || containsIgnoreCase(getContactMeta().getName2PinYinShort(), filter)
                || containsIgnoreCase(getContactMeta().getNickName(), filter)
                || containsIgnoreCase(getContactMeta().getNickNamePinYin(), filter)
                || containsIgnoreCase(getContactMeta().getNickNamePinYinShort(), filter)
                || containsIgnoreCase(getContactMeta().getDisplayName(), filter)
                || containsIgnoreCase(getContactMeta().getDisplayNamePinYin(), filter)
                || containsIgnoreCase(getContactMeta().getDisplayNamePinYinShort(), filter)
                || containsIgnoreCase(getContactMeta().getCompany(), filter)
                || containsIgnoreCase(getContactMeta().getCompanyPinyin(), filter)
                || containsIgnoreCase(getContactMeta().getCompanyPinyinShort(), filter);
    }

    private boolean containsIgnoreCase(String data, String filter) {
        // Null or empty fields never match.
        return !TextUtils2.isEmpty(data) && data.toLowerCase().contains(filter);
    }

    protected IContactMeta getContactMeta() {
        return meta;
    }

    /**
     * update a time stamp of a Contact, and its display name along with a newer from time stamp
     * @param timeStamp the time stamp;
     * @param field the field representing the time stamp: 1 for from, 2 for to, 3 for sent
     * @param displayName the display name to set with a newer from time stamp
     */
    public void updateTimestamp(long timeStamp, int field, String displayName) {
        UnitOfWork.begin();
        try {
            // Each stamp only moves forward: a stored from-stamp of 100 accepts 150 but ignores
            // 100 or 90. Field values other than 1, 2 or 3 change nothing.
            switch (field) {
                case 1:
                    if (timeStamp > getTimeStampFrom()) {
                        getContactMeta().setTimeStampFrom(timeStamp);
                        // The display name follows only a newer from-stamp; setDisplayName opens
                        // its own unit of work inside this one.
                        setDisplayName(displayName);
                    }
                    break;
                case 2:
                    if (timeStamp > getTimeStampTo()) {
                        getContactMeta().setTimeStampTo(timeStamp);
                    }
                    break;
                case 3:
                    if (timeStamp > getTimeStampSent()) {
                        getContactMeta().setTimeStampSent(timeStamp);
                    }
                // Case 3 has no break, so control falls into this empty default, which does
                // nothing.
                default:
            }
        } finally {
            UnitOfWork.current().commit();
        }
    }

    private long getTimeStampSent() {
        return Defaults.firstNonNull(getContactMeta().getTimeStampSent(), 0L);
    }

    private long getTimeStampFrom() {
        return Defaults.firstNonNull(getContactMeta().getTimeStampFrom(), 0L);
    }

    private long getTimeStampTo() {
        return Defaults.firstNonNull(getContactMeta().getTimeStampTo(), 0L);
    }

    public int compareContacts(Tag tag) {
        // Returns 1 for a null or non-Contact tag, which places this contact after it.
        if (tag == null) {
            Logger2.warn("Contact", "#compareTo(null).");
            return 1;
        }
        if (!(tag instanceof Contact)) {
            return 1;
        }

        Contact other = (Contact) tag;
        // Keys compare in ascending order: type, then the sent, from and to stamps, then name
        // pinyin, display name pinyin and address, the last three ignoring case. For example, with
        // equal types, a contact with sent stamp 200 sorts after one with 100.
        int c = compareLongs(getType(), other.getType());
        if (c == 0) {
            c = compareLongs(getTimeStampSent(), other.getTimeStampSent());
            if (c == 0) {
                c = compareLongs(getTimeStampFrom(), other.getTimeStampFrom());
                if (c == 0) {
                    c = compareLongs(getTimeStampTo(), other.getTimeStampTo());
                    if (c == 0) {
                        c = getNamePinYin().compareToIgnoreCase(other.getNamePinYin());
                        if (c == 0) {
                            c = getDisplayNamePinYin().compareToIgnoreCase(other.getDisplayNamePinYin());
                            if (c == 0) {
                                c = getKey().compareToIgnoreCase(other.getKey());
                                if (c == 0) {
                                    // When every key is equal the result is 0 after the warning,
                                    // so sorted collections treat the two contacts as equal.
                                    Logger2.warn("Contact", "two contacts are identical.");
                                }
                            }
                        }
                    }
                }
            }
        }
        return c;
    }

    private static int compareLongs(long lv, long rv) {
        // Compares directly instead of subtracting, so extreme values such as Long.MIN_VALUE
        // against Long.MAX_VALUE can't overflow the sign.
        if (lv == rv) {
            return 0;
        } else if (lv > rv) {
            return 1;
        } else {
            return -1;
        }
    }
}
