/*
 * Parses JSON through one shared Gson instance, which the holder class creates on first use.
 * parseJson returns null instead of throwing when parsing fails.
 */
package com.welbefen.smarthome.utlis;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonUtils {

  public static <T> T parseJson(String json, Type type) {
    T t = null;
    try {
      t = GsonHolder.instance.fromJson(json, type);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return t;
  }

  public static <T> Map<String, T> parseMap(String json) {
    // T is erased at run time, so the token holds an unresolved type variable and Gson returns
    // values in its untyped forms, such as Double for numbers.
    return parseJson(json, new TypeToken<Map<String, T>>() {
    }.getType());
  }

  /**
   * Singleton, made on first use by the holder class.
   */
  private static class GsonHolder {
    private static final GsonWrapper instance = new GsonWrapper();
  }

  private static class GsonWrapper {
    Gson gson;

    GsonWrapper() {
      gson = new Gson();
    }

    public <T> T fromJson(String json, Type type) {
      return gson.fromJson(json, type);
    }
  }
}
