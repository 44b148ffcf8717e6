/*
 * Gson TypeToken that carries the generic Set<String> type for deserialization.
 */
package com.mirotro.sleephelper.data.shell;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

public final class WeekNightsType extends TypeToken<Set<? extends String>> {
}
