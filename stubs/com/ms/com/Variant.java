package com.ms.com;

/**
 * Stand-in for Internet Explorer's COM bridge: a Variant holds one value of a COM property.
 */
public class Variant {
    private Object value;

    public Variant(int value) {
        this.value = Integer.valueOf(value);
    }

    Variant(Object value) {
        this.value = value;
    }

    public Object toObject() {
        return value;
    }

    public String toString() {
        return value == null ? null : value.toString();
    }

    public int toInt() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(toString().trim());
    }

    public boolean toBoolean() {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(toString());
    }
}
