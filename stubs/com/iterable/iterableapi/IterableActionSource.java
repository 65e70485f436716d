// Part of the engagement SDK's small working replacement (not served): where an action came from.
package com.iterable.iterableapi;

public enum IterableActionSource {
    PUSH, APP_LINK, IN_APP
}
