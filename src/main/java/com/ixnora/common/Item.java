package com.ixnora.common;

/**
 * A code with the text shown for it, e.g. one entry of a menu.
 */
public class Item {

    private String code;
    private String value;

    public Item() {
    }

    public Item(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
