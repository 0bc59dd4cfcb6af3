package com.dou361.update.util;

/**
 * 类描述：UpdateConstants
 */
public class UpdateConstants {
}
