package com.dou361.update.model;

/**
 * 类描述：UpdateListener 描述:检查更新的回调接口
 */
public abstract class UpdateListener {
    /**
     * 有最新版本
     *
     * @param info 要更新的版本信息
     */
    public abstract void onUpdateAvailable(Update info);

    /**
     * 请求更新开始
     */
    public abstract void onStart();

    /**
     * 检查更新失败
     */
    public abstract void onError(int code, String errorMsg);
}
