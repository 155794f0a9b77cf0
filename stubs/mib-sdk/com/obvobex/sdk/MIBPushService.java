/* Stand-in for the MIB SDK, which no registry serves: its push receiver, which hands each message to the listener. */
package com.obvobex.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MIBPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MIBLog.log(MIBLog.Level.DEBUG, "MIBPushService", "push " + remoteMessage.getData(), null);
        MIBManager.getInstance().send(listener -> listener.onPushReceived(remoteMessage));
    }
}
