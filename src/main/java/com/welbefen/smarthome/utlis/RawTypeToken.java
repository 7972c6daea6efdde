/*
 * A package-private raw subclass of Gson's TypeToken that adds no members.
 */
package com.welbefen.smarthome.utlis;

import com.google.gson.reflect.TypeToken;

final class RawTypeToken extends TypeToken {
}
