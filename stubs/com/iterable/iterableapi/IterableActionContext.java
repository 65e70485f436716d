// Part of the engagement SDK's small working replacement (not served): an action and where it came from.
package com.iterable.iterableapi;

public class IterableActionContext {
    public final IterableAction action;
    public final IterableActionSource source;

    IterableActionContext(IterableAction action, IterableActionSource source) {
        this.action = action;
        this.source = source;
    }
}
