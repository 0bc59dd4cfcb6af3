/*
 * Keeps, per storage key, a map from Rule to Action that is loaded from and saved to platform
 * storage as JSON. A static registry maps folder remote ids to their lists; getOrCreateRules and
 * addRuleList fill it and getRuleList reads it. Each stored entry holds the rule's serialized
 * text, the action's type name and the action's own JSON, and loading rebuilds them with
 * RuleParser and ActionType.fromJson. Because rules are map keys, adding a rule equal to an
 * existing one replaces its action.
 */
package com.eldaren.email.rule;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.rule.action.Action;
import com.eldaren.email.rule.action.ActionType;
import com.eldaren.email.rule.action.DeleteAction;
import com.eldaren.email.rule.action.MoveAction;
import com.eldaren.email.rule.parser.ParserException;
import com.eldaren.email.rule.parser.RuleParser;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.MessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 保存规则与动作的对应关系，具体的规则运算由各 Rule 处理
 */
public class RuleList {

    /**
     * Guarded by the static synchronized methods; the instance methods that change a list are not
     * synchronized.
     */
    private static Map<String, RuleList> sRulesMap = new HashMap<>();

    private static Gson sGson = new Gson();

    /**
     * Used as the storage key; callers pass a folder's remote id.
     */
    private String mEmailAddress;

    private HashMap<Rule, Action> mRuleActionMap;

    private RuleList(String emailAddress) {
        mEmailAddress = emailAddress;
        mRuleActionMap = Maps.newHashMap();
    }

    /**
     * @param accountAddress 规则的存储键
     * @param json           规则json字符串
     * @throws ParserException
     */
    RuleList(String accountAddress, String json) throws ParserException {
        this(accountAddress);
        // A ParserException from RuleParser, or an IllegalArgumentException from
        // ActionType.valueOf for an unknown type name, aborts the whole load.
        JsonWrapper[] jsonWrapperArray = sGson.fromJson(json, JsonWrapper[].class);

        for (JsonWrapper jsonWrapper : jsonWrapperArray) {
            Rule rule = RuleParser.parse(jsonWrapper.rule);
            final ActionType actionType = ActionType.valueOf(jsonWrapper.actionType);
            Action action = actionType.fromJson(sGson, jsonWrapper.action);
            // A later entry whose rule equals an earlier one replaces that entry's action.
            mRuleActionMap.put(rule, action);
        }
    }

    public static synchronized RuleList getOrCreateRules(Folder folder) {
        RuleList ruleList = sRulesMap.get(folder.getRemoteId());
        if (ruleList == null) {
            ruleList = new RuleList(folder.getRemoteId());
            sRulesMap.put(folder.getRemoteId(), ruleList);
        }
        return ruleList;
    }

    public static synchronized RuleList getRuleList(Folder folder) {
        return folder == null ? null : sRulesMap.get(folder.getRemoteId());
    }

    /**
     * Replaces any list already registered for the folder; when storage holds nothing, an existing
     * entry is left untouched.
     */
    public static synchronized void addRuleList(Folder folder) throws ParserException {
        String json = PlatformServices.getInstance().getStorage().load(folder.getRemoteId());
        if (!TextUtils2.isEmpty(json)) {
            RuleList ruleList = new RuleList(folder.getRemoteId(), json);
            sRulesMap.put(folder.getRemoteId(), ruleList);
        }
    }

    /**
     * Passing save as false lets a caller make several changes and then call save once.
     */
    public RuleList addRule(Rule rule, Action action, boolean save) {
        mRuleActionMap.put(rule, action);
        if (save) {
            save();
        }
        return this;
    }

    public RuleList removeRule(Rule rule, boolean save) {
        mRuleActionMap.remove(rule);
        if (save) {
            save();
        }
        return this;
    }

    /**
     * For every account folder, adds a rule matching this sender. When folder.getMessageAt(7)
     * returns null the action is a DeleteAction; otherwise it is a MoveAction built from that
     * item's subject. Each folder's list is saved at once.
     */
    public static void addJunkSender(String email) {
        for (Folder folder : MailStore.getInstance().getAccounts()) {
            final Message2 header = folder.getMessageAt(7);
            Action action;
            if (header == null) {
                action = new DeleteAction();
            } else {
                action = new MoveAction(header.getSubject());
            }
            EqualRule rule = new EqualRule(email, MessageProperty.SENDER_RULE_METHOD);
            getOrCreateRules(folder).addRule(rule, action, true);
        }

    }

    public Action getRuleAction(Rule rule) {
        return mRuleActionMap.get(rule);
    }

    /**
     * Every matching rule's action runs, in HashMap order, which is unspecified.
     */
    public void apply(MessageItem message) {
        for (Rule rule : mRuleActionMap.keySet()) {
            if (rule.match(message)) {
                mRuleActionMap.get(rule).onMatch(message);
            }
        }
    }

    /**
     * Rewrites the whole stored list each time rather than updating single entries.
     */
    public void save() {
        PlatformServices.getInstance().getStorage().store(mEmailAddress, sGson.toJson(toJsonWrappers()));
    }

    private List<JsonWrapper> toJsonWrappers() {
        Set<Rule> rules = mRuleActionMap.keySet();
        List<JsonWrapper> result = new ArrayList<>();

        for (Rule rule : rules) {
            JsonWrapper jsonWrapper = new JsonWrapper();
            jsonWrapper.rule = rule.serialize();

            Action action = mRuleActionMap.get(rule);
            jsonWrapper.actionType = action.getType();
            // The action's JSON is embedded as a string inside the outer JSON, so it is encoded
            // twice in storage.
            jsonWrapper.action = sGson.toJson(action);

            result.add(jsonWrapper);
        }

        return result;
    }

    /**
     * The SerializedName values fix the stored field names, so renaming these fields does not
     * change the format.
     */
    private static class JsonWrapper {
        @SerializedName("rule")
        public String rule;

        @SerializedName("action")
        public String action;

        @SerializedName("actionType")
        public String actionType;
    }
}
