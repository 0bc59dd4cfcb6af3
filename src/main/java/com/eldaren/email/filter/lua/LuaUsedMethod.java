/*
 * Memberless marker annotation; lacking @Retention, it cannot be read by reflection at run time.
 */
package com.eldaren.email.filter.lua;

public @interface LuaUsedMethod {
}
