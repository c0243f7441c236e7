// Stand-in for the installer host's disk-space table (com.installshield.product.RequiredBytesTable),
// filled by the installer's AddRequiredBytes: bytes needed per install location.
package com.installshield.product;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequiredBytesTable {

    private final Map<String, Long> bytes = new LinkedHashMap<>();

    public void addBytes(String location, long count) {
        bytes.merge(location, count, Long::sum);
    }

    public long getBytes(String location) {
        return bytes.getOrDefault(location, 0L);
    }

    public Map<String, Long> getTable() {
        return new LinkedHashMap<>(bytes);
    }
}
