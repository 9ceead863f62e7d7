package com.ms.com;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for Internet Explorer's COM bridge, through which the applet reads the page's HTML form.
 * Here a COM object is a java.util.Map of its properties, and a collection is a java.util.List.
 */
public class Dispatch {
    /** The property of that name; like COM, it throws when the object has no such property. */
    public static Variant get(Object object, String name) {
        Map properties = (Map) object;
        if (properties == null || !properties.containsKey(name))
            throw new IllegalArgumentException("no property " + name);
        return new Variant(properties.get(name));
    }

    /** Only the "item" method of a collection: the element at the index in args[0]. */
    public static Variant invoke(Object object, String name, int flags, Object[] args, int[] errors) {
        if (!name.equals("item"))
            throw new IllegalArgumentException("no method " + name);
        return new Variant(((List) object).get(((Variant) args[0]).toInt()));
    }
}
