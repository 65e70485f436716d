// Part of the engagement SDK's small working replacement (not served): an action to run.
package com.iterable.iterableapi;

public class IterableAction {
    public final String type;
    public final String data;
    public final String userInput;

    IterableAction(String type, String data, String userInput) {
        this.type = type;
        this.data = data;
        this.userInput = userInput;
    }
}
