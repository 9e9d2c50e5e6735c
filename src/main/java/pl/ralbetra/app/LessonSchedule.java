/*
 * Turns one schedule JSON object into a flat set of public fields and a short list of entries that
 * a display can read directly, with all dates taken in the Europe/Warsaw zone. fromJson reads the
 * optional payment summary first. It then builds today's, tomorrow's and the current week's date
 * keys and makes one pass over the lessons array, updating the counts, the highlighted next lesson
 * and the entry list together. The role heading and the owner's plural summary are set last. The
 * static helpers format dates and shorten names for each of these fields.
 */
package pl.ralbetra.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the schedule payload into display-ready fields: role-dependent headings,
 * details of the next lesson, up to four upcoming lesson summaries, per-day counts
 * for the current week and the payment summary.
 */
public final class LessonSchedule {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday, unlike dayCounts, which
     * starts at Monday.
     */
    public static final String[] DAY_ABBR = {"nd", "pn", "wt", "śr", "cz", "pt", "sb"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is January.
     */
    public static final String[] MONTH_ABBR = {"sty", "lut", "mar", "kwi", "maj", "cze", "lip", "sie", "wrz", "paź", "lis", "gru"};

    public String heading = "Najbliższe jazdy";
    public String todaySummary = "";
    /**
     * Holds at most four upcoming lessons, kept in the order of the lessons array.
     */
    public final ArrayList<ScheduleEntry> entries = new ArrayList<>();

    public String role = "";
    public String dayLabel = "";
    public String timeRange = "";
    public String personName = "";
    public String vehicle = "";
    public String plate = "";
    public String lessonType = "";
    public String place = "";
    public String studentPhone = "";
    public String schoolPlace = "";
    public long lessonId = 0;

    /** Lessons per weekday for the current week (index 0 = Monday). */
    public final int[] dayCounts = new int[7];
    public int todayIndex = 0;
    /**
     * Counts every non-cancelled lesson dated today, including ones already finished or completed.
     */
    public int todayCount = 0;
    /**
     * Counts only today's lessons whose end time has not passed and whose status is not
     * "completed".
     */
    public int upcomingCount = 0;
    public int weekCount = 0;
    public String weekLabel = "";

    /** Epoch-ms bounds of the displayed lesson. */
    public long startMillis = 0;
    public long endMillis = 0;
    /**
     * True when now lies within the highlighted lesson, with both the start and the end included.
     */
    public boolean ongoing = false;

    public boolean hasSummary = false;
    public boolean pkkReady = false;
    public boolean overdue = false;
    public boolean onlinePaymentsEnabled = false;
    public boolean blikAvailable = false;
    public double hoursDone = 0;
    public double hoursTotal = 0;
    public double amountTotal = 0;
    public double amountPaid = 0;
    public double nextInstallmentAmount = 0;
    public String nextDueDate = "";

    /**
     * Throws JSONException when "role", "lessons" or a kept lesson's "d", "s" or "e" is missing.
     * The highlighted lesson is the first one, in array order, whose end has not passed; the array
     * is not sorted here.
     */
    public static LessonSchedule fromJson(JSONObject root, long nowMillis) throws JSONException {
        LessonSchedule schedule = new LessonSchedule();
        schedule.role = root.getString("role");
        schedule.schoolPlace = trimOrEmpty(root.optString("school_place", ""));

        JSONObject summaryJson = root.optJSONObject("summary");
        if (summaryJson != null) {
            schedule.hasSummary = true;
            schedule.hoursDone = summaryJson.optDouble("hours_done", 0);
            schedule.hoursTotal = summaryJson.optDouble("hours_total", 0);
            schedule.amountTotal = summaryJson.optDouble("amount_total", 0);
            schedule.amountPaid = summaryJson.optDouble("amount_paid", 0);
            schedule.pkkReady = summaryJson.optBoolean("pkk_ready", false);
            schedule.onlinePaymentsEnabled = summaryJson.optBoolean("online_payments_enabled", false);
            schedule.blikAvailable = summaryJson.optBoolean("blik_available", false);
            JSONObject installment = summaryJson.optJSONObject("next_installment");
            if (installment != null) {
                schedule.nextInstallmentAmount = installment.optDouble("amount", 0);
                schedule.nextDueDate = trimOrEmpty(installment.optString("due_date", ""));
                schedule.overdue = installment.optBoolean("overdue", false);
            }
        }

        final String today = warsawFormat("yyyy-MM-dd").format(nowMillis);
        // Tomorrow is the next calendar day, so a 23- or 25-hour day around a clock change counts too.
        java.util.Calendar next = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("Europe/Warsaw"), Locale.ROOT);
        next.setTimeInMillis(nowMillis);
        next.add(java.util.Calendar.DAY_OF_MONTH, 1);
        final String tomorrow = warsawFormat("yyyy-MM-dd").format(next.getTime());
        // Lesson ends are compared to this key as strings, which matches time order only because
        // both are zero-padded "yyyy-MM-dd HH:mm"; for example, "… 09:30" sorts before "… 10:00".
        final String nowKey = warsawFormat("yyyy-MM-dd HH:mm").format(nowMillis);

        JSONArray lessons = root.getJSONArray("lessons");
        SimpleDateFormat dateOnly = warsawFormat("yyyy-MM-dd");

        // Week timeline: today anchored to the Monday-Sunday of the current week.
        java.util.Calendar calendar = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("Europe/Warsaw"), Locale.ROOT);
        calendar.setTimeInMillis(nowMillis);
        int currentDayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK); // 1=Sunday ... 7=Saturday
        // Shifts Calendar's Sunday-first numbering: Monday (2) gives (2+5)%7 = 0, and Sunday (1)
        // gives (1+5)%7 = 6.
        schedule.todayIndex = (currentDayOfWeek + 5) % 7; // Monday=0 ... Sunday=6
        // Counted from today's noon, so whole 24-hour steps stay on the right dates across a clock
        // change.
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 12);
        // For a Wednesday, todayIndex is 2, so this is noon minus 48 hours, which is Monday noon.
        // A one-hour clock shift moves that to 11:00 or 13:00, still on the same date.
        final long weekStart = calendar.getTimeInMillis() - (long) schedule.todayIndex * 24L * 60 * 60 * 1000;
        final String[] weekDates = new String[7];
        for (int i = 0; i < 7; i++) {
            weekDates[i] = dateOnly.format(weekStart + (long) i * 24L * 60 * 60 * 1000);
        }
        // Passing empty today and tomorrow strings forces the weekday form, and the regex removes
        // the leading weekday word, so the label reads like "3 cze – 9 cze".
        schedule.weekLabel = relativeDay(weekDates[0], "", "").replaceFirst("^\\S+ ", "")
                + " \u2013 " + relativeDay(weekDates[6], "", "").replaceFirst("^\\S+ ", "");

        boolean highlighted = false;
        int todayTotal = 0;
        int upcomingTotal = 0;

        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            String status = lesson.optString("st");
            // Skipped lessons are left out of every count, the highlighted lesson and the entry
            // list.
            if ("cancelled".equals(status) || "not_occurred".equals(status)) continue;

            String lessonDate = lesson.getString("d");
            if (lessonDate.equals(today)) {
                todayTotal++;
                String lessonEnd = lessonDate + " " + lesson.getString("e");
                // Completed lessons still count toward todayTotal, but they are not counted as
                // upcoming here.
                if (lessonEnd.compareTo(nowKey) >= 0 && !"completed".equals(lesson.optString("st"))) {
                    upcomingTotal++;
                }
            }

            // The seven week dates are distinct, so each lesson adds at most one to the day counts
            // and to weekCount.
            for (int w = 0; w < 7; w++) {
                if (weekDates[w].equals(lessonDate)) {
                    schedule.dayCounts[w]++;
                    schedule.weekCount++;
                }
            }

            if (!highlighted && (lessonDate + " " + lesson.getString("e")).compareTo(nowKey) >= 0) {
                highlighted = true;
                schedule.lessonId = lesson.optLong("id", 0);
                schedule.dayLabel = relativeDay(lessonDate, today, tomorrow);
                schedule.timeRange = lesson.getString("s") + "\u2013" + lesson.getString("e");
                // A kursant sees the instructor's name; every other role sees the student's name.
                if ("kursant".equals(schedule.role)) {
                    schedule.personName = shortName(lesson.optString("ins"));
                } else {
                    schedule.personName = shortName(lesson.optString("stu"));
                }
                schedule.vehicle = trimOrEmpty(lesson.optString("veh"));
                schedule.plate = trimOrEmpty(lesson.optString("plate"));
                String type = trimOrEmpty(lesson.optString("tp"));
                if (!type.isEmpty()) {
                    String lowerType = type.toLowerCase(Locale.ROOT);
                    // The first matching keyword wins, checked in this order; a type that matches
                    // no keyword is kept as given, only trimmed.
                    if (lowerType.contains("plac") || lowerType.contains("maneuver")) type = "Plac";
                    else if (lowerType.contains("exam") || lowerType.contains("egzamin")) type = "Egzamin";
                    else if (lowerType.contains("city") || lowerType.contains("miasto")) type = "Miasto";
                    else if (lowerType.contains("extra") || lowerType.contains("doszkal")) type = "Doszkalające";
                    else if (lowerType.contains("practice") || lowerType.contains("praktyk")) type = "Jazda";
                }
                schedule.lessonType = type;
                // The student's phone number is filled only for the instruktor role and is empty
                // for every other role.
                schedule.studentPhone = "instruktor".equals(schedule.role)
                        ? trimOrEmpty(lesson.optString("stu_phone")) : "";
                String lessonPlace = trimOrEmpty(lesson.optString("place"));
                schedule.place = lessonPlace.isEmpty() ? schedule.schoolPlace : lessonPlace;
                try {
                    SimpleDateFormat dtFmt = warsawFormat("yyyy-MM-dd HH:mm");
                    schedule.startMillis = dtFmt.parse(lessonDate + " " + lesson.getString("s")).getTime();
                    schedule.endMillis = dtFmt.parse(lessonDate + " " + lesson.getString("e")).getTime();
                    // If either time fails to parse, both bounds are reset to 0, and ongoing keeps
                    // its default of false.
                    schedule.ongoing = schedule.startMillis <= nowMillis && nowMillis <= schedule.endMillis;
                } catch (Exception e) {
                    schedule.startMillis = 0;
                    schedule.endMillis = 0;
                }
            }

            // This uses the same end-time test as the highlighted lesson, so the first entry is
            // always the highlighted lesson when one exists.
            if (schedule.entries.size() < 4 && (lessonDate + " " + lesson.getString("e")).compareTo(nowKey) >= 0) {
                String time = lesson.getString("s") + "\u2013" + lesson.getString("e");
                String label = relativeDay(lessonDate, today, tomorrow) + " \u00b7 " + time;
                String subtitle;
                switch (schedule.role) {
                    case "kursant":
                        subtitle = joinNonEmpty(shortName(lesson.optString("ins")),
                                trimOrEmpty(lesson.optString("veh")));
                        break;
                    case "instruktor":
                        subtitle = joinNonEmpty(shortName(lesson.optString("stu")),
                                trimOrEmpty(lesson.optString("veh")));
                        break;
                    // Any other role, such as the school owner, gets "Instructor → Student", and
                    // the arrow part is left out when no student name is given.
                    default:
                        subtitle = shortName(lesson.optString("ins"));
                        subtitle += trimOrEmpty(lesson.optString("stu")).isEmpty()
                                ? "" : " \u2192 " + shortName(lesson.optString("stu"));
                        break;
                }
                // The last argument marks entries dated today.
                schedule.entries.add(new ScheduleEntry(label, subtitle, lessonDate.equals(today)));
            }
        }

        // This covers the case where no lesson was highlighted, so place still falls back to the
        // school's place.
        if (schedule.place.isEmpty()) schedule.place = schedule.schoolPlace;
        schedule.todayCount = todayTotal;
        schedule.upcomingCount = upcomingTotal;

        // Role-dependent heading.
        switch (schedule.role) {
            case "instruktor":
                schedule.heading = "Twój plan jazd";
                break;
            // Only this role gets a todaySummary; for the other roles it stays empty.
            case "wlasciciel_osk":
                schedule.heading = "Jazdy w szkole";
                // Polish plural form for the lesson count.
                String noun;
                // Traced: 1 gives "jazda"; 2, 3, 4, 22 and 23 give "jazdy"; 0, 5, 11, 12 and 14
                // give "jazd", since 12 to 14 fall inside the 10 to 20 exclusion.
                if (todayTotal == 1) {
                    noun = "jazda";
                } else {
                    int lastDigit = todayTotal % 10;
                    int lastTwoDigits = todayTotal % 100;
                    if (lastDigit >= 2 && lastDigit <= 4 && (lastTwoDigits < 10 || lastTwoDigits > 20)) {
                        noun = "jazdy";
                    } else {
                        noun = "jazd";
                    }
                }
                schedule.todaySummary = "Dziś: " + todayTotal + " " + noun;
                break;
            default:
                schedule.heading = "Najbliższe jazdy";
                break;
        }
        return schedule;
    }

    public static String trimOrEmpty(String value) {
        // The literal text "null", in any letter case and with surrounding spaces, is treated like
        // a missing value and becomes "".
        if (value == null || "null".equalsIgnoreCase(value.trim())) return "";
        return value.trim();
    }

    /**
     * Exact matches with today or tomorrow give "Dziś" or "Jutro". Any other date is parsed as
     * Warsaw time and shown as weekday, unpadded day and month, such as "pn 3 cze". Input that
     * fails to parse is returned unchanged.
     */
    public static String relativeDay(String isoDate, String today, String tomorrow) {
        if (isoDate.equals(today)) return "Dziś";
        if (isoDate.equals(tomorrow)) return "Jutro";
        try {
            java.util.Calendar cal = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone("Europe/Warsaw"), Locale.ROOT);
            cal.setTime(warsawFormat("yyyy-MM-dd").parse(isoDate));
            return DAY_ABBR[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1] + " "
                    + cal.get(java.util.Calendar.DAY_OF_MONTH) + " "
                    + MONTH_ABBR[cal.get(java.util.Calendar.MONTH)];
        } catch (Exception e) {
            return isoDate;
        }
    }

    /**
     * Returns a new instance on every call because SimpleDateFormat keeps mutable state.
     * Locale.ROOT keeps the digits and pattern parsing independent of the device language.
     */
    public static SimpleDateFormat warsawFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Warsaw"));
        return format;
    }

    /**
     * Both arguments must be non-null; two empty strings give "". The callers pass results of
     * trimOrEmpty or shortName, which never return null.
     */
    public static String joinNonEmpty(String first, String second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + " \u00b7 " + second;
    }

    /** "First Last" -> "First L." to keep widget lines short. */
    public static String shortName(String full) {
        if (full == null) return "";
        // Splitting an empty string gives one empty element, which the next check turns into "".
        String[] parts = trimOrEmpty(full).split("\\s+");
        // A null, empty, blank or "null" name yields an empty string.
        if (parts.length == 0 || parts[0].isEmpty()) return "";
        // Only the first two words are used, so "First Second Third" becomes "First S."; a
        // one-word name is returned unchanged.
        if (parts.length > 1 && !parts[1].isEmpty()) {
            return parts[0] + " " + parts[1].substring(0, 1).toUpperCase(Locale.ROOT) + ".";
        }
        return parts[0];
    }
}
