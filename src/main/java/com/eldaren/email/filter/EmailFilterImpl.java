/*
 * Singleton filter that tags messages and stores each tag in the message summary as "TAG:json".
 * classify first uses stored information and, when it is missing or UNKNOWN, infers new
 * information: the Lua bridge first, then the unsubscribe tagger, then the confirm tagger, then a
 * NORMAL or UNKNOWN fallback. After that the SVM classifier runs. configure swaps the taggers
 * under a write lock, while inference and sender checks hold the read lock. getInformation and
 * serialize are inverse formats, with Gson handling only @Expose fields.
 */
package com.eldaren.email.filter;

import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.api.utils.MessageUtils;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.CandidateInformation.CandidateState;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;
import com.eldaren.email.utils.common.TextUtilities;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public class EmailFilterImpl extends EmailFilter {
    private static EmailFilterImpl instance;
    private Lock readLock;
    private Lock writeLock;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(SpannableString.class, new EmailFilterImpl$SpannedDeserializer())
            .registerTypeAdapter(SpannableString.class, new EmailFilterImpl$SpannedSerializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    /**
     * True only when at least one of the two taggers is set; inferInformation reads it without
     * taking the lock.
     */
    private AtomicBoolean taggersReady;
    private UnsubTagger unsubTagger;
    private ConfirmTagger confirmTagger;
    private EmailClassifierWithSVM classifier;

    private Pattern commaPattern = Pattern.compile(",");
    /**
     * Tags missing from this map, such as NORMAL and UNKNOWN, cannot be deserialized by
     * parseInformation.
     */
    private Map<FilterTag, Class<? extends EmailInformation>> informationTypes;
    /**
     * Normalized sender addresses that are never tagged; empty until configure is called.
     */
    private Set<String> knownSenders = Collections.emptySet();

    private EmailFilterImpl() {
        taggersReady = new AtomicBoolean(false);
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();

        informationTypes = new Hashtable<>();
        informationTypes.put(FilterTag.CANDIDATE, CandidateInformation.class);
        informationTypes.put(FilterTag.CONFIRM, ConfirmEmailInformation.class);
        informationTypes.put(FilterTag.UNSUBSCRIBE, UnsubInformation.class);
        informationTypes.put(FilterTag.LUA, LuaInformation.class);
    }

    public static synchronized EmailFilterImpl getInstance() {
        if(instance == null) {
            instance = new EmailFilterImpl();
        }
        return instance;
    }

    /**
     * Splits at the first colon only, so colons inside the JSON stay intact. For example,
     * "CONFIRM:{\"a\":1}" gives (CONFIRM, "{\"a\":1}"). Returns null when there is no colon or the
     * prefix names no FilterTag.
     */
    public static Pair<FilterTag, String> parseTagPrefix(String content) {
        String[] parts = content.split(":", 2);
        if(parts.length == 2) {
            try {
                FilterTag tag = FilterTag.valueOf(ModelConstants.valueOrDefault(parts[0], FilterTag.UNKNOWN.toString()));
                return new Pair<>(tag, parts[1]);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, null, new EmailFilterImpl$JadeTagHandler());
    }

    /**
     * taggersReady is cleared first and then set again from the new taggers inside the same write
     * lock, so readers holding the read lock never see a mix of old and new taggers.
     */
    public void configure(Set<String> knownSenders, ConfirmTagger confirmTagger, UnsubTagger unsubTagger, EmailClassifierWithSVM classifier) {
        this.writeLock.lock();
        try {
            taggersReady.set(false);
            this.knownSenders = knownSenders;
            this.confirmTagger = confirmTagger;
            this.unsubTagger = unsubTagger;
            this.classifier = classifier;
            this.taggersReady.set(this.confirmTagger != null || this.unsubTagger != null);
        } finally {
            this.writeLock.unlock();
        }
    }

    @Override
    public void classify(IMessage message) {
        // Runs rule-based tagging first, so the SVM step can see the tag it stored.
        classifyMessage(message, false);
        if(classifier != null) {
            classifier.applyClassification(message);
        }
    }

    /**
     * With forceLookup false, stored information is read through the global EmailFilter instance
     * and set on the message, and inference runs only when that is null or UNKNOWN. With
     * forceLookup true, stored information is ignored and inference always runs.
     */
    public void classifyMessage(IMessage message, boolean forceLookup) {
        if(message != null) {
            EmailInformation information = null;
            if(!forceLookup) {
                information = EmailFilter.getInstance().getInformation(message);
                message.setInformation(information);
            }
            if(information == null || information.getTag() == FilterTag.UNKNOWN) {
                EmailInformation newInformation = inferInformation(message);
                message.setDetails(newInformation);
            }
        }
    }

    public void resetClassifier() {
        // getClassifier may build the classifier here if it did not exist yet.
        if(classifier != null && classifier.getClassifier().isReady()) {
            classifier.getClassifier().reset();
        }
    }

    public void setCandidateState(IMessage message, CandidateInformation.CandidateState state) {
        if(classifier != null) {
            classifier.setCandidateState(message, state);
        }
    }

    public boolean isProposeEnabled() {
        return classifier != null ? classifier.proposeEnabled : false;
    }

    public int getProposeRejectDuration() {
        // Seven is used when no classifier is configured.
        return classifier != null ? classifier.proposeRejectDuration : 7;
    }

    EmailInformation inferInformation(IMessage message) {
        EmailInformation information;
        // Before configure supplies a tagger, everything is UNKNOWN and no lock is taken.
        if(!taggersReady.get()) {
            information = EmailInformation.UNKNOWN;
        } else {
            this.readLock.lock();
            try {
                if(shouldTag(message)) {

                    // A Lua result takes priority; the Java taggers run only when it returns null.
                    information = JadeLuaBridge.getInstance().fetchEmailInformation(message);
                    if(information == null) {
                        if (unsubTagger != null) {
                            // A message already flagged as unsubscribe by MessageUtils skips
                            // isUsable and matches and goes straight to extraction.
                            if (MessageUtils.isUnsubscribeMessage(message) || (unsubTagger.isUsable() && unsubTagger.matches(message))) {
                                information = unsubTagger.extractInformation(message);
                            }
                        }

                        if (information == null && confirmTagger != null) {
                            if (MessageUtils.isConfirmMessage(message) || (confirmTagger.isUsable() && confirmTagger.matches(message))) {
                                information = confirmTagger.extractInformation(message);
                            }
                        }
                    }

                    // Fallback when no tagger produced information. For isDeleted2 messages, a
                    // CandidateInformation in the PROPOSED or REJECTED state is kept, and
                    // everything else becomes NORMAL. Other messages become UNKNOWN.
                    if(information == null) {
                        if (message.isDeleted2()) {
                            if (message.getInformation() instanceof CandidateInformation) {
                                CandidateInformation ci = (CandidateInformation) message.getInformation();
                                if (ci.getState() == CandidateInformation.CandidateState.PROPOSED ||
                                        ci.getState() == CandidateInformation.CandidateState.REJECTED) {
                                    information = ci;
                                } else {
                                    information = EmailInformation.NORMAL;
                                }
                            } else {
                                information = EmailInformation.NORMAL;
                            }
                        } else {
                            information = EmailInformation.UNKNOWN;
                        }
                    }
                } else {
                    // Messages rejected by shouldTag are NORMAL, not UNKNOWN, so classifyMessage
                    // will not infer them again.
                    information = EmailInformation.NORMAL;
                }
            } finally {
                this.readLock.unlock();
            }
        }
        return information;
    }

    /**
     * Checks run in order and the first hit decides. A CANDIDATE tag always qualifies. Otherwise a
     * message is rejected if it has a sender name, an excluded subject, a null BCC or more than
     * one comma-separated BCC entry (for example "a@x,b@y" splits into 2), or a null or known
     * display address. The read lock is reentrant, so the nested call from inferInformation does
     * not block.
     */
    private boolean shouldTag(IMessage mail) {
        boolean result = false;
        this.readLock.lock();
        try {
            if(mail == null) {
                result = false;
            } else if(mail.getFilterTag() == FilterTag.CANDIDATE) {
                result = true;
            } else if(!TextUtils.isEmpty(mail.getSenderName())) {
                result = false;
            } else if(TextUtilities.isExcludedSubject(mail.getSubject())) {
                result = false;
            } else if(mail.getBccText() == null || commaPattern.split(mail.getBccText()).length > 1) {
                result = false;
            } else if(mail.getDisplayEmail() == null || knownSenders.contains(TextUtilities.normalizeAddress(mail.getDisplayEmail()))) {
                result = false;
            } else {
                result = true;
            }
        } finally {
            this.readLock.unlock();
        }
        return result;
    }

    /**
     * An empty summary, a summary with no valid prefix, or a NORMAL or UNKNOWN prefix gives the
     * shared NORMAL or UNKNOWN value. A prefix for any other tag is deserialized, and a parse
     * failure falls back to UNKNOWN. A tag with no entry in informationTypes makes
     * parseInformation return null, and that null is returned here.
     */
    @Override
    public EmailInformation getInformation(IMessage message) {
        String tagifiedSummary = message.getSummary();

        FilterTag tag = FilterTag.UNKNOWN;
        if(!TextUtils.isEmpty(tagifiedSummary)) {
            Pair<FilterTag, String> pair = parseTagPrefix(tagifiedSummary);
            if(pair != null) {
                tag = pair.first;
                if(tag != FilterTag.NORMAL && tag != FilterTag.UNKNOWN) {
                    try {
                        return parseInformation(tag, pair.second);
                    } catch (Exception e) {
                        // invalid format tag, we have no idea about how to process it. keep it safe for our end-user.
                        tag = FilterTag.UNKNOWN;
                    }
                }
            }
        }
        return tag == FilterTag.UNKNOWN ? EmailInformation.UNKNOWN : EmailInformation.NORMAL;
    }

    @Override
    public String serialize(EmailInformation emailInformation) {
        String serializeInformation = gson.toJson(emailInformation);
        // Writes the "TAG:json" form that parseTagPrefix and getInformation read back.
        return emailInformation.getTag().toString() + ":" + serializeInformation;
    }

    /**
     * Returns null for tags with no registered type; Gson exceptions from malformed JSON reach the
     * caller.
     */
    @Nullable
    public EmailInformation parseInformation(FilterTag tag, String content) {
        if(!informationTypes.containsKey(tag)) {
            return null;
        }
        return deserialize(content, informationTypes.get(tag));
    }

    private EmailInformation deserialize(String information, Class<? extends EmailInformation> clazz) {
        return gson.fromJson(information, clazz);
    }
}
