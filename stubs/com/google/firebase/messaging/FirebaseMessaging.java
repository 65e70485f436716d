// Stand-in for Firebase Cloud Messaging, whose token call needs Google's servers: it makes this
// device's token once, locally, and hands it out as a real play-services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Completes at once; Firebase's fetches asynchronously.
        return Tasks.forResult(token);
    }
}
