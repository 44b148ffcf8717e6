/*
 * Gson TypeToken for a String-keyed map of TonightPlanEntry values, with its generic type kept at
 * runtime.
 */
package com.mirotro.sleephelper.data.shell;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

import common.TonightPlanEntry;

public final class TonightPlanMapType extends TypeToken<Map<String, ? extends TonightPlanEntry>> {
}
