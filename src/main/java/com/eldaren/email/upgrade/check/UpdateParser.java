package com.eldaren.email.upgrade.check;

/**
 * 解析升级信息
 */
public interface UpdateParser {
    /**
     * 解析升级信息
     *
     * @param responseText 服务器返回的信息
     * @param <T>          解析后的对象类型
     * @return 解析后的对象
     * @throws com.eldaren.email.upgrade.check.UpgradeException 如果解析失败，请抛出异常
     */
    <T> T parse(String responseText);
}
