/*
 * Callback set through which WlanCommandThread reports socket readiness, its own shutdown and each
 * received command. Every callback runs on the thread that reads frames, and each message callback
 * gets the parsed frame unchanged.
 */
package app.network;

interface WlanCommandListener {

    void onSocketReady(boolean ready);

    void onProtocolMessage(WlanMessage message);

    void onSessionInfo(WlanMessage message);

    void onNetworkSync(WlanMessage message);

    void onNetworkSyncAck(WlanMessage message);

    void onAvailableSize(WlanMessage message);

    void onUpdateApp(WlanMessage message);

    void onUpdateActionInfo(WlanMessage message);

    void onStopTransfer(WlanMessage message);

    void onStopTransferSynAck(WlanMessage message);

    void onStopTransferAck(WlanMessage message);

    void onStartTransfer(WlanMessage message);

    void onCommandThreadStopped();

}
