package app.hotspot;

/**
 * 异步回调接口，以下方法均在 UI 线程调用
 */
public interface ActionCallback {
    // 执行成功
    void onSuccess();

    // 执行失败，reason 为失败原因码
    void onFailure(int reason);
}
