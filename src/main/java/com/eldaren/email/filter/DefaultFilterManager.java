/*
 * Classifies messages into EmailInformation and stores that result as a tagged string.
 * computeInformation handles only messages that pass isEligibleForRules, trying the Lua bridge,
 * then the unsubscribe rule filter, then the confirm filter. classify falls back to the candidate
 * classifier when that yields nothing specific. configure swaps all filters under the write lock
 * while classification runs under the read lock. serialize writes "TAG:json" and
 * parseTaggedInformation reads it back, storing SpannableString fields as HTML whose big-size and
 * strikethrough ranges survive through custom tags.
 */
package com.eldaren.email.filter;

import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;

import cn.eldaren.himail.R;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.codec.Pair2;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.filter.information.CandidateInformation;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LuaInformation;
import com.eldaren.email.filter.information.UnsubInformation;
import com.eldaren.email.filter.lua.JadeLuaBridge;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.accountsetup.AppRuntime;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class DefaultFilterManager extends FilterManager {
    /**
     * Created lazily by the synchronized getDefault and shared process-wide.
     */
    private static DefaultFilterManager defaultInstance;

    private static final Gson gson = new GsonBuilder().registerTypeAdapter(SpannableString.class, new SpannableStringDeserializer())
                .registerTypeAdapter(SpannableString.class, new SpannableStringSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

    private ConfirmFilter confirmFilter;
    private UnsubscribeFilter ruleFilter;
    private CandidateConfig candidateConfig;
    /**
     * False while a configuration swap is in progress. Afterwards it is true only when a confirm
     * or rule filter was supplied, so a candidate config alone leaves computeInformation returning
     * UNKNOWN.
     */
    private AtomicBoolean configured = new AtomicBoolean(false);
    private Lock readLock;
    private Lock writeLock;
    private Pattern commaPattern;
    /**
     * Senders are compared after AddressUtils.normalize. The set is empty until configure is
     * called.
     */
    private Set<String> excludedSenders;
    /**
     * Maps each tag that has a stored form to its Gson target class. Other tags deserialize to
     * null.
     */
    private Map<FilterTag, Class<? extends EmailInformation>> informationClasses;

    private DefaultFilterManager() {
        ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
        commaPattern = Pattern.compile(",");
        excludedSenders = Collections.emptySet();

        informationClasses = new Hashtable<>();
        informationClasses.put(FilterTag.CANDIDATE, CandidateInformation.class);
        informationClasses.put(FilterTag.CONFIRM, ConfirmEmailInformation.class);
        informationClasses.put(FilterTag.UNSUBSCRIBE, UnsubInformation.class);
        informationClasses.put(FilterTag.LUA, LuaInformation.class);
    }

    public synchronized static DefaultFilterManager getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new DefaultFilterManager();
        }
        return defaultInstance;
    }

    /**
     * Splits only at the first colon, so the JSON may contain colons: "CONFIRM:{"a":"b:c"}" gives
     * CONFIRM plus the JSON. No colon, or a name that is not a FilterTag constant, returns null.
     */
    public static Pair2<FilterTag, String> parseTagPair(String tagPairString) {
        String[] splits = tagPairString.split(":", 2);
        if (splits.length == 2) {
            try {
                FilterTag tag = FilterTag.valueOf(Defaults.firstNonNull(splits[0], FilterTag.UNKNOWN.toString()));
                return new Pair2<>(tag, splits[1]);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public static Spanned htmlToSpanned(String html) {
        return Html.fromHtml(html, null, new SizeStrikeTagHandler());
    }

    public void configure(Set<String> excludedSenders, ConfirmFilter confirmFilter, UnsubscribeFilter ruleFilter, CandidateConfig candidateNew) {
        writeLock.lock();
        try {
            // Cleared first so that readers checking the flag see an unconfigured state while the
            // fields change.
            configured.set(false);
            this.excludedSenders = excludedSenders;
            this.confirmFilter = confirmFilter;
            this.ruleFilter = ruleFilter;
            this.candidateConfig = candidateNew;
            configured.set(confirmFilter != null || ruleFilter != null);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public EmailInformation classify(MessageItem messageItem) {
        EmailInformation information = computeInformation(messageItem);
        // Only null, NORMAL and UNKNOWN are overridden. The candidate result may itself be null
        // when its classifier is disabled.
        boolean choosePropose = information == null
                || information == EmailInformation.NORMAL
                || information == EmailInformation.UNKNOWN;
        if (candidateConfig != null && choosePropose) {
            information = candidateConfig.extractInformation(messageItem);
        }
        return information;
    }

    /**
     * With tagParsed false, the stored tag is parsed and written back first. Computation runs when
     * no tag was parsed, when parsing gave UNKNOWN, or when a tag had no registered class and
     * yielded null.
     */
    void applyInformation(MessageItem messageItem, boolean tagParsed) {
        if (messageItem == null) {
            return;
        }

        EmailInformation tagInformation = null;
        if (!tagParsed) {
            // Uses the global FilterManager instance, which is not necessarily this object.
            tagInformation = FilterManager.getInstance().parseTaggedInformation(messageItem);
            messageItem.setInformation(tagInformation);
        }

        if (tagInformation == null || tagInformation.getTag() == FilterTag.UNKNOWN) {
            EmailInformation information = computeInformation(messageItem);
            messageItem.setInformation(information);
        }
    }

    void reloadCandidateFilter() {
        if (candidateConfig != null && candidateConfig.getFilter().isEnabled()) {
            candidateConfig.getFilter().classifyAll();
        }
    }

    public void setCandidateState(MessageItem messageItem, CandidateInformation.CandidateState state) {
        if (candidateConfig != null) {
            candidateConfig.updateState(messageItem, state);
        }
    }

    public boolean isCandidateEnabled() {
        return candidateConfig != null && candidateConfig.enableProposal;
    }

    public int getProposeRejectDuration() {
        return candidateConfig != null ? candidateConfig.proposeRejectDuration : 7;
    }

    EmailInformation computeInformation(MessageItem messageItem) {
        // Read without the lock. When it is false, no filter runs and UNKNOWN is returned.
        if (!configured.get()) {
            return EmailInformation.UNKNOWN;
        }
        readLock.lock();
        try {
            if (isEligibleForRules(messageItem)) {
                // The Lua bridge has priority; the built-in filters run only when it returns null.
                EmailInformation information = JadeLuaBridge.getInstance().fetchEmailInformation(messageItem);
                if (information == null) {
                    if (matchesRuleFilter(messageItem)) {
                        information = ruleFilter.extractInformation(messageItem);
                    } else {
                        information = null;
                    }
                    // The confirm filter is tried only when the rule filter gave nothing. A
                    // subscribable message skips the usability and keyword checks.
                    if (information == null && confirmFilter != null && (MailUtils.isSubscribable(messageItem) || (confirmFilter.isUsable() && confirmFilter.matches(messageItem)))) {
                        information = confirmFilter.extractInformation(messageItem);
                    }
                }
                if (information != null) {
                    return information;
                }
                // Without a filter result, a message carrying this flag keeps an earlier PROPOSED
                // or REJECTED candidate result or else becomes NORMAL. All other messages stay
                // UNKNOWN.
                if (messageItem.hasFlag(1048576)) {
                    if (messageItem.getInformation() instanceof CandidateInformation) {
                        CandidateInformation candidateInformation = (CandidateInformation) messageItem.getInformation();
                        if (candidateInformation.getState() == CandidateInformation.CandidateState.PROPOSED
                                || candidateInformation.getState() == CandidateInformation.CandidateState.REJECTED) {
                            return candidateInformation;
                        }
                    }
                    return EmailInformation.NORMAL;
                }
                return EmailInformation.UNKNOWN;
            }
            // Messages failing isEligibleForRules are settled as NORMAL.
            return EmailInformation.NORMAL;
        } finally {
            readLock.unlock();
        }
    }

    private boolean matchesRuleFilter(MessageItem message) {
        // An unsubscribable message goes straight to the rule filter's extraction, without the
        // usability and keyword checks.
        return ruleFilter != null && (MailUtils.isUnsubscribable(message) || (ruleFilter.isUsable() && ruleFilter.matches(message)));
    }

    /**
     * Takes the read lock again. The lock is reentrant, so calling this from computeInformation
     * does not block.
     */
    private boolean isEligibleForRules(MessageItem messageItem) {
        readLock.lock();
        try {
            if (messageItem == null) {
                return false;
            }
            if (!TextUtils2.isEmpty(messageItem.getReferenceId())) {
                return false;
            }
            if (AddressUtils.isIgnored(messageItem.getSubject())) {
                return false;
            }
            // Messages without recipients or with several recipients are skipped
            if (messageItem.getTo() == null
                    || commaPattern.split(messageItem.getTo()).length > 1) {
                return false;
            }
            if (messageItem.getFrom() == null) {
                return false;
            }
            if (excludedSenders.contains(AddressUtils.normalize(messageItem.getFrom()))) {
                return false;
            }
            return true;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public EmailInformation parseTaggedInformation(MessageItem messageItem) {
        String taggedInformation = messageItem.getTaggedInformation();
        FilterTag filterTag = FilterTag.UNKNOWN;
        if (!TextUtils2.isEmpty(taggedInformation)) {
            Pair2<FilterTag, String> pair2 = parseTagPair(taggedInformation);
            if (pair2 != null) {
                filterTag = pair2.key;
                // NORMAL and UNKNOWN carry no payload and map to the shared constants. Any
                // deserialization failure also falls back to UNKNOWN.
                if (filterTag != FilterTag.NORMAL && filterTag != FilterTag.UNKNOWN) {
                    try {
                        return deserializeTagged(filterTag, pair2.value);
                    } catch (Exception e) {
                        filterTag = FilterTag.UNKNOWN;
                    }
                }
            }
        }
        // NORMAL is returned only when the stored tag was NORMAL; empty or unparseable input gives
        // UNKNOWN.
        return filterTag == FilterTag.UNKNOWN ? EmailInformation.UNKNOWN : EmailInformation.NORMAL;
    }

    @Override
    public String serialize(EmailInformation information) {
        // Inverse of parseTagPair: the tag name, a colon, then the JSON of the exposed fields.
        return information.getTag().toString() + ":" + gson.toJson(information);
    }

    private EmailInformation deserializeTagged(FilterTag filterTag, String jsonSerialized) {
        // Tags without a registered class, such as LINK or FLIGHT, yield null rather than
        // throwing.
        if (! informationClasses.containsKey(filterTag)) {
            return null;
        }
        return deserialize(jsonSerialized, informationClasses.get(filterTag));
    }

    private EmailInformation deserialize(String jsonSerialized, Class<? extends EmailInformation> infoClass) {
        return gson.fromJson(jsonSerialized, infoClass);
    }

    private static class SizeStrikeTagHandler implements Html.TagHandler {
        /**
         * Custom tag names: index 0 is big text and index 1 is strikethrough.
         */
        private static final ArrayList<String> tagNames = Lists.newArrayList("bigSize", "strike");

        /**
         * Stack of start offsets with the newest at index 0. Both tag kinds share it, so nested
         * tags close innermost first.
         */
        private List<Integer> openPositions = new LinkedList<>();
        /**
         * Read when the handler is constructed, so the app context must already be available.
         */
        private int bigTextSize = AppRuntime.getContext().getResources().getDimensionPixelSize(R.dimen.message_item_big_text);

        static String toHtmlWithSizes(Spanned spanned) {
            String remove = Html.toHtml(spanned);
            // Every font opening and closing tag, whatever its attributes, becomes bigSize. On
            // reading back, each such range gets the single fixed big size.
            return remove.replaceAll("<(/?)font[^>]*>", "<$1bigSize>");
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // On a closing tag, the newest start offset is popped and the span runs from it to the
            // current end. A closing tag with no open one makes remove(0) throw
            // IndexOutOfBoundsException.
            if (tag.equals(tagNames.get(0)) && !opening/*big-text*/) {
                output.setSpan(new AbsoluteSizeSpan(bigTextSize), openPositions.remove(0), output.length(), 0);
            } else if (tag.equals(tagNames.get(1)) && !opening/*strike-text*/) {
                output.setSpan(new StrikethroughSpan(), openPositions.remove(0), output.length(), 0);
            } else if (tagNames.contains(tag) && opening) {
                openPositions.add(0, output.length());
            }
        }
    }

    /**
     * Writes a SpannableString as a JSON string holding its HTML form.
     */
    private static class SpannableStringSerializer implements JsonSerializer {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return toJsonElement((SpannableString) src, typeOfSrc, context);
        }

        public JsonElement toJsonElement(SpannableString spannableString, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(SizeStrikeTagHandler.toHtmlWithSizes(spannableString));
        }
    }

    /**
     * Rebuilds the SpannableString from that HTML, restoring big-size and strikethrough spans
     * through the tag handler.
     */
    private static class SpannableStringDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return toSpannableString(json, typeOfT, context);
        }

        public SpannableString toSpannableString(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return SpannableString.valueOf(Html.fromHtml(json.getAsString(), null, new SizeStrikeTagHandler()));
        }
    }
}
