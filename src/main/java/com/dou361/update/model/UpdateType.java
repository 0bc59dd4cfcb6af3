/*
 * Names the two update kinds, checkupdate and autoupdate, as enum constants.
 */
package com.dou361.update.model;

/**
 * 类描述：UpdateType 描述:更新类型
 */
public enum UpdateType {
    checkupdate, autoupdate
}
