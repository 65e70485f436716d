// Part of the engagement SDK's small working replacement (not served): the user's in-app messages,
// synced from `serverMessages`, the stand-in for what its server holds.
package com.iterable.iterableapi;

import java.util.ArrayList;
import java.util.List;

public class IterableInAppManager {
    public interface Listener {
        void onInboxUpdated();
    }

    /** Stand-in for the server: the messages it holds for the next in-app sync. */
    public final List<IterableInAppMessage> serverMessages = new ArrayList<>();
    private final List<IterableInAppMessage> messages = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final IterableApi api;

    IterableInAppManager(IterableApi api) {
        this.api = api;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public List<IterableInAppMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public List<IterableInAppMessage> getInboxMessages() {
        List<IterableInAppMessage> inbox = new ArrayList<>();
        for (IterableInAppMessage message : messages) {
            if (message.saveToInbox) {
                inbox.add(message);
            }
        }
        return inbox;
    }

    public int getUnreadInboxMessagesCount() {
        int count = 0;
        for (IterableInAppMessage message : getInboxMessages()) {
            if (!message.read) {
                count++;
            }
        }
        return count;
    }

    /** Nothing is drawn here: the message is marked shown, and removed when consumed. */
    public void showMessage(IterableInAppMessage message, boolean consume, IterableHelper.IterableUrlCallback clickCallback) {
        message.processed = true;
        if (consume) {
            removeMessage(message);
        }
    }

    /** Consumes the message, on the server too. */
    public void removeMessage(IterableInAppMessage message) {
        messages.remove(message);
        serverMessages.remove(message);
        notifyInboxUpdated();
    }

    public void setRead(IterableInAppMessage message, boolean read) {
        message.read = read;
        notifyInboxUpdated();
    }

    /** Loads the current user's messages from the server; with no user there are none. */
    void syncInApp() {
        messages.clear();
        if (api.isUserSet()) {
            // Copied at once; the SDK fetches them from its server asynchronously.
            messages.addAll(serverMessages);
        }
        notifyInboxUpdated();
    }

    IterableInAppMessage getMessageById(String messageId) {
        for (IterableInAppMessage message : messages) {
            if (message.messageId.equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    private void notifyInboxUpdated() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onInboxUpdated();
        }
    }
}
