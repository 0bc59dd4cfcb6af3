package com.dou361.update.model;

/**
 * 类描述：RequestType 描述:请求类型
 */
public enum RequestType {
    /**
     * Constant names are lowercase, so valueOf needs that exact spelling.
     */
    get, post
}
