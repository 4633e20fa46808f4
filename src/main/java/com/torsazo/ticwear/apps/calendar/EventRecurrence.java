package com.torsazo.ticwear.apps.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A recurrence rule as the calendar provider's RRULE column holds it ("FREQ=WEEKLY;COUNT=10"),
 * optionally written as RFC 5545 lines with its start ("DTSTART:20260105T090000Z\nRRULE:FREQ=...").
 * One instance can parse many rules: each parse starts from empty fields.
 */
public class EventRecurrence {
    public static final List<String> FREQS = Arrays.asList(
            "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY");
    private static final List<String> BY_PARTS = Arrays.asList("BYSECOND", "BYMINUTE", "BYHOUR",
            "BYDAY", "BYMONTHDAY", "BYYEARDAY", "BYWEEKNO", "BYMONTH", "BYSETPOS", "WKST");

    public String freq;
    public int interval;
    /** UNTIL as written, or null. */
    public String until;
    /** COUNT, or 0 when the rule has none. */
    public int count;
    /** DTSTART in ms when the text gives one, else 0; startZone is its zone. */
    public long start;
    public TimeZone startZone;

    /** Throws IllegalArgumentException on a rule it cannot read. */
    public void parse(String rrule) {
        freq = null;
        interval = 1;
        until = null;
        count = 0;
        start = 0;
        startZone = TimeZone.getTimeZone("UTC");
        if (rrule == null) {
            throw new IllegalArgumentException("no rule");
        }
        boolean ruleSeen = false;
        for (String line : rrule.trim().split("\r?\n")) {
            String upper = line.trim().toUpperCase(Locale.US);
            if (upper.startsWith("DTSTART")) {
                parseStart(line.trim());
            } else if (!ruleSeen) {
                parseRule(upper.startsWith("RRULE:") ? upper.substring(6) : upper);
                ruleSeen = true;
            } else {
                throw new IllegalArgumentException("more than one rule: " + line);
            }
        }
        if (!ruleSeen) {
            throw new IllegalArgumentException("no rule: " + rrule);
        }
    }

    private void parseRule(String rule) {
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0 || eq == part.length() - 1) {
                throw new IllegalArgumentException("bad part: " + part);
            }
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            if (name.equals("FREQ")) {
                if (!FREQS.contains(value)) {
                    throw new IllegalArgumentException("bad FREQ: " + value);
                }
                freq = value;
            } else if (name.equals("UNTIL")) {
                until = value;
            } else if (name.equals("COUNT")) {
                count = positive(value);
            } else if (name.equals("INTERVAL")) {
                interval = positive(value);
            } else if (!BY_PARTS.contains(name) && !name.startsWith("X-")) {
                throw new IllegalArgumentException("unknown part: " + part);
            }
        }
        if (freq == null) {
            throw new IllegalArgumentException("no FREQ: " + rule);
        }
        if (until != null && count > 0) {
            throw new IllegalArgumentException("both UNTIL and COUNT: " + rule);
        }
    }

    /** DTSTART[;TZID=zone]:yyyyMMdd['T'HHmmss['Z']] */
    private void parseStart(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("bad DTSTART: " + line);
        }
        for (String param : line.substring(0, colon).split(";")) {
            if (param.toUpperCase(Locale.US).startsWith("TZID=")) {
                startZone = TimeZone.getTimeZone(param.substring(5));
            }
        }
        String value = line.substring(colon + 1);
        String pattern = value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
            startZone = TimeZone.getTimeZone("UTC");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        format.setTimeZone(startZone);
        try {
            start = format.parse(value).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad DTSTART: " + line, e);
        }
    }

    private static int positive(String value) {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("not a positive number: " + value);
    }
}
