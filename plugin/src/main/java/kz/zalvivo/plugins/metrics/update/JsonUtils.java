/*
 * Wraps one shared Gson instance for JSON conversion; output is pretty-printed and writes null
 * fields as explicit nulls rather than omitting them, so serialized objects keep every field.
 */
package kz.zalvivo.plugins.metrics.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.NotNull;

public final class JsonUtils {
    public static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls()
            .create();

    private JsonUtils() {
        throw new IllegalStateException(getClass().getSimpleName() + " is utility class");
    }

    public static String toJson(@NotNull Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(@NotNull String json, @NotNull Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
