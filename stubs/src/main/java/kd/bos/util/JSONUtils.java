// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true);

    public static String toString(Object o) throws IOException { return MAPPER.writeValueAsString(o); }

    public static <T> T cast(Object o, Class<T> type) throws IOException {
        if (o == null) return null;
        return o instanceof String ? MAPPER.readValue((String) o, type) : MAPPER.convertValue(o, type);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException { return cast(json, type); }
}
