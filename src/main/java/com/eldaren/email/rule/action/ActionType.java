/*
 * Maps each action type name to its Action class, so that rule actions can be rebuilt from JSON
 * with Gson.
 */
package com.eldaren.email.rule.action;

import com.google.gson.Gson;

public enum ActionType {
    MOVE(MoveAction.class),
    DELETE(DeleteAction.class),
    ;

    private Class<? extends Action> mActionClass;
    ActionType(Class<? extends Action> clz) {
        this.mActionClass = clz;
    }

    public Action fromJson(Gson gson, String json) {
        return gson.fromJson(json, this.mActionClass);
    }
}
