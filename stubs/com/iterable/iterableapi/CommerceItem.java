// Part of the engagement SDK's small working replacement (not served): one purchased item.
package com.iterable.iterableapi;

public class CommerceItem {
    final String id;
    final String name;
    final double price;
    final int quantity;

    public CommerceItem(String id, String name, double price, int quantity) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
    }
}
