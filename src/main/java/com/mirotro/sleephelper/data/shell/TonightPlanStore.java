/*
 * One TonightPlanEntry per night as JSON in AppPrefs, and the keys of the last 7 nights. A night's
 * key is the date of its evening.
 */
package com.mirotro.sleephelper.data.shell;

import com.google.gson.Gson;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import common.AppPrefs;
import common.TonightPlanEntry;

/**
 * A night's entry lives under its evening-date key. Recording again on the same night replaces the
 * entry, and the week set lists which keys are recent.
 */
public final class TonightPlanStore {
    private static final Gson gson = new Gson();

    public static Map<String, TonightPlanEntry> loadRaw() {
        // An absent key parses as the empty object. The result is copied into a LinkedHashMap so
        // that callers such as record can add to it.
        Map<String, TonightPlanEntry> raw = gson.fromJson(AppPrefs.prefs.getString("tonight_plans", "{}"), new TonightPlanMapType().getType());
        return new LinkedHashMap<>(raw);
    }

    public static Set<String> loadWeek() {
        Set<String> week = gson.fromJson(AppPrefs.prefs.getString("tonight_week", "[]"), new WeekNightsType().getType());
        // The cut-off is the evening six days before tonight's, so the set spans 7 nights with
        // tonight. ISO date strings of equal length sort like the dates, so compareTo works as a
        // date comparison.
        String since = nightOf(System.currentTimeMillis()).minusDays(6).toString();
        // Older keys are dropped on each read, and record writes the trimmed set back.
        week.removeIf(night -> night.compareTo(since) < 0);
        return week;
    }

    public static void record(TonightPlanEntry entry) {
        String night = nightOf(entry.startedAt).toString();
        Map<String, TonightPlanEntry> raw = loadRaw();
        raw.put(night, entry);
        // The TreeSet keeps keys sorted and unique, so recording the same night twice adds no
        // duplicate.
        Set<String> week = new TreeSet<>(loadWeek());
        week.add(night);
        // Both keys go through one editor, so they are stored together. apply updates the
        // in-memory values at once and writes to disk later.
        AppPrefs.prefs.edit().putString("tonight_plans", gson.toJson(raw)).putString("tonight_week", gson.toJson(week)).apply();
    }

    private static LocalDate nightOf(long epochMillis) {
        // Shifting back 12 hours maps any time before noon to the previous day. A start at 01:00
        // belongs to the evening before, and one at 13:00 to its own day.
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).minusHours(12).toLocalDate();
    }
}
