// Part of the engagement SDK's small working replacement (not served): one in-app message.
package com.iterable.iterableapi;

public class IterableInAppMessage {
    final String messageId;
    final int campaignId;
    final String html;
    final boolean saveToInbox;
    boolean read;
    boolean processed;

    public IterableInAppMessage(String messageId, int campaignId, String html, boolean saveToInbox) {
        this.messageId = messageId;
        this.campaignId = campaignId;
        this.html = html;
        this.saveToInbox = saveToInbox;
    }
}
