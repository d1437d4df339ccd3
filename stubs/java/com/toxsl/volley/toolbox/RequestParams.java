// Stand-in for the maker's request parameters (no registry serves it): the fields of a POST.
package com.toxsl.volley.toolbox;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    final Map<String, Object> values = new LinkedHashMap<>();

    public void a(String key, String value) {
        values.put(key, value);
    }

    public void a(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    /** Throws when there is no such file; nothing is added then. */
    public void a(String key, File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        values.put(key, file);
    }

    boolean hasFile() {
        for (Object value : values.values()) {
            if (value instanceof File) {
                return true;
            }
        }
        return false;
    }
}
