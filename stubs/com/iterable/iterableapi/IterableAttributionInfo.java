// Part of the engagement SDK's small working replacement (not served): the campaign a push came from.
package com.iterable.iterableapi;

public class IterableAttributionInfo {
    public final int campaignId;
    public final int templateId;
    public final String messageId;

    IterableAttributionInfo(int campaignId, int templateId, String messageId) {
        this.campaignId = campaignId;
        this.templateId = templateId;
        this.messageId = messageId;
    }
}
