// Stand-in for the UTS runtime's JSON object, as JS values reach native code.
package io.dcloud.uts;

import java.util.LinkedHashMap;
import java.util.Map;

public class UTSJSONObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
