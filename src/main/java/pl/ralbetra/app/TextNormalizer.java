/*
 * Turns dictated Polish text into tidy note text through a fixed pipeline in normalize. The stages
 * are whitespace and filler cleanup, removal of doubled short words, spoken punctuation commands,
 * phrase fixes, unit abbreviations, licence categories, comma insertion, spacing cleanup, sentence
 * capitalisation, upper-case acronyms and a closing period. The static block fills three
 * LinkedHashMaps whose insertion order is the order their rules run in. The add methods compile
 * each rule case-insensitive and Unicode-aware into that shared static state.
 */
package pl.ralbetra.app;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextNormalizer — porządkuje i formalizuje tekst dyktowany głosowo.
 */
public abstract class TextNormalizer {

    /**
     * Used for the case changes on licence categories and sentence starts.
     */
    public static final Locale polishLocale = new Locale("pl", "PL");

    /**
     * Phrase rules are applied with raw replacement strings, so $1 in a replacement refers to the
     * pattern's group.
     */
    public static final LinkedHashMap<Pattern, String> phraseReplacements = new LinkedHashMap<Pattern, String>();
    public static final LinkedHashMap<Pattern, String> symbolReplacements = new LinkedHashMap<Pattern, String>();
    public static final LinkedHashMap<Pattern, String> acronymReplacements = new LinkedHashMap<Pattern, String>();

    /**
     * Group 1 keeps the separator before the filler and the lookahead leaves the one after it. For
     * example, "no yyy dobrze" becomes "no  dobrze", and the double space is collapsed next.
     */
    public static final Pattern fillerWordsPattern = Pattern.compile(
        "(?iu)(^|[\\s,.;:!?])(y{2,}|e{2,}|m{2,}|a{3,}|yyy+|eee+|mmm+|hmm+|ehm+)(?=$|[\\s,.;:!?])"
    );

    /**
     * The backreference repeats the same word, case-insensitively, and the replacement keeps one
     * copy. For example, "w w domu" becomes "w domu".
     */
    public static final Pattern duplicateWordPattern = Pattern.compile(
        "(?iu)\\b(i|w|na|do|z|ze|od|po|za|nie|się|bardzo|dobrze|jeszcze|trzeba|należy|przy|przed)\\s+\\1\\b"
    );

    /**
     * Accepts a comma or dot decimal. For example, "50 kilometrów na godzinę" becomes "50 km/h".
     */
    public static final Pattern speedPattern = Pattern.compile(
        "(?iu)(\\d+(?:[.,]\\d+)?)\\s*(?:kilometr(?:ów|y|a)?\\s+na\\s+godzin(?:ę|e)|km\\s+na\\s+godzin(?:ę|e)|kaem\\s+na\\s+ha)"
    );

    /**
     * The letter lookahead keeps word stems from matching. For example, "5 minutowy" stays
     * unchanged.
     */
    public static final Pattern minutesPattern = Pattern.compile(
        "(?iu)(\\d+)\\s*(?:minut(?:y|ę|e)?)(?!\\p{L})"
    );

    public static final Pattern hoursPattern = Pattern.compile(
        "(?iu)(\\d+(?:[.,]5)?)\\s*(?:godzin(?:y|ę|e|a)?)(?!\\p{L})"
    );

    public static final Pattern metersPattern = Pattern.compile(
        "(?iu)(\\d+)\\s*(?:metr(?:ów|y|a)?)(?!\\p{L})"
    );

    /**
     * Longer alternatives such as a1 and b\+e come before single letters, so "kategoria a1" takes
     * the whole token.
     */
    public static final Pattern licenseCategoryPattern = Pattern.compile(
        "(?iu)\\bkategori(?:a|i|ę|e)\\s+(be|ce|de|a1|a2|am|b1|b\\+e|c\\+e|a|b|c|d|t)\\b"
    );

    /** Prepositions that can stand before a relative pronoun, as in "w którym" or "z którym". */
    private static final String PREPOSITIONS = "w|we|z|ze|na|do|od|o|po|przy|dla|przez|za|nad|pod|przed|u|bez|między";

    /**
     * Group 1 is the character before the gap, and it is written back in front of the comma. No
     * comma is added if that character is already punctuation, a newline or "(". For example,
     * "wiem że" becomes "wiem, że". A preposition goes with the relative pronoun after it, so
     * "miejsce w którym" becomes "miejsce, w którym".
     */
    public static final Pattern conjunctionPattern = Pattern.compile(
        "(?iu)([^,.;:!?\\n(])(?<!\\b(?:" + PREPOSITIONS + "))\\s+(ale|lecz|jednak|natomiast|że|żeby|aby|ponieważ|gdyż|bo|chociaż|choć|więc|zatem|dlatego|a\\s+także|(?:(?:" + PREPOSITIONS + ")\\s+)?(?:który|która|które|którzy|której|którym|których))\\b"
    );

    /**
     * Removes the comma that the conjunction rule puts inside fixed phrases. For example, "mimo,
     * że" becomes "mimo że".
     */
    public static final Pattern subordinatePattern = Pattern.compile(
        "(?iu)(mimo|pomimo|tak|chyba|dlatego|zwłaszcza|tym\\s+bardziej),\\s+(że|żeby|aby)\\b"
    );

    /**
     * Group 1 keeps the separator, and only the lowercase letter after it is changed. The period of
     * the "godz." abbreviation alone does not end a sentence; a second period after it does.
     */
    public static final Pattern sentenceStartPattern = Pattern.compile(
        "(^|(?<!\\bgodz)[.!?]\\s+|\\n\\s*)(\\p{Ll})"
    );

    static {
        // Akronimy dyktowane litera po literze, złączane w jedno słowo.
        addPhraseReplacement("\\bp\\s*k\\s*k\\b|\\bpe\\s*ka\\s*ka\\b|\\bpekaka\\b", "PKK");
        addPhraseReplacement("\\bw\\s*o\\s*r\\s*d\\b|\\bwordzie\\b", "WORD");
        addPhraseReplacement("\\bo\\s*s\\s*k\\b|\\bo\\s*es\\s*ka\\b", "OSK");
        addPhraseReplacement("\\ba\\s*b\\s*s\\b", "ABS");
        addPhraseReplacement("\\be\\s*s\\s*p\\b", "ESP");

        // Typowe terminy motoryzacyjne dyktowane głosowo.
        addPhraseReplacement("\\bpół\\s+sprzęgł(o|a|u|em)\\b", "półsprzęgł$1");
        addPhraseReplacement("\\bpół\\s+sprzęgle\\b", "półsprzęgle");
        addPhraseReplacement("\\bprawo\\s+skręt(u|em|y|ów|ach)?\\b", "prawoskręt$1");
        addPhraseReplacement("\\bprawo\\s+skręcie\\b", "prawoskręcie");
        addPhraseReplacement("\\blewo\\s+skręt(u|em|y|ów|ach)?\\b", "lewoskręt$1");
        addPhraseReplacement("\\blewo\\s+skręcie\\b", "lewoskręcie");
        addPhraseReplacement("\\bdwu\\s+pasmówk(a|i|ę|e|ą)\\b", "dwupasmówk$1");
        addPhraseReplacement("\\bdwu\\s+pasmówce\\b", "dwupasmówce");
        addPhraseReplacement("\\beko\\s+jazd(a|y|ę|e|ą)\\b", "ekojazd$1");
        addPhraseReplacement("\\beko\\s+jeździe\\b", "ekojeździe");
        addPhraseReplacement("\\bauto\\s+strad(a|y|ę|e|ą|zie)\\b", "autostrad$1");
        addPhraseReplacement("\\bnie\\s+ustąpienie\\b", "nieustąpienie");
        addPhraseReplacement("\\bnie\\s+sygnalizowanie\\b", "niesygnalizowanie");
        addPhraseReplacement("\\bnie\\s+spojrzenie\\b", "niespojrzenie");
        addPhraseReplacement("\\bnie\\s+zachowanie\\b", "niezachowanie");
        addPhraseReplacement("\\bnie\\s+zatrzymanie\\b", "niezatrzymanie");
        addPhraseReplacement("\\bwłączenie\\s+się\\s+do\\s+ruchu\\b", "włączanie się do ruchu");
        // Replacements equal to the phrase still lowercase it and collapse inner whitespace. For
        // example, "Martwe   pole" becomes "martwe pole".
        addPhraseReplacement("\\bpas\\s+rozbiegowy\\b", "pas rozbiegowy");
        addPhraseReplacement("\\bplac\\s+manewrowy\\b", "plac manewrowy");
        addPhraseReplacement("\\błuk\\s+do\\s+tyłu\\b", "łuk do tyłu");
        addPhraseReplacement("\\błuk\\s+do\\s+przodu\\b", "łuk do przodu");
        addPhraseReplacement("\\bparkowanie\\s+równolegle\\b", "parkowanie równoległe");
        addPhraseReplacement("\\bparkowanie\\s+prostopadle\\b", "parkowanie prostopadłe");
        addPhraseReplacement("\\bparkowanie\\s+skośnie\\b", "parkowanie skośne");
        addPhraseReplacement("\\bświatła\\s+mijania\\b", "światła mijania");
        addPhraseReplacement("\\bświatła\\s+drogowe\\b", "światła drogowe");
        addPhraseReplacement("\\bświatła\\s+awaryjne\\b", "światła awaryjne");
        addPhraseReplacement("\\bświatła\\s+pozycyjne\\b", "światła pozycyjne");
        addPhraseReplacement("\\bpłyn\\s+hamulcowy\\b", "płyn hamulcowy");
        addPhraseReplacement("\\bpłyn\\s+chłodniczy\\b", "płyn chłodniczy");
        addPhraseReplacement("\\bpłyn\\s+do\\s+spryskiwaczy\\b", "płyn do spryskiwaczy");
        addPhraseReplacement("\\bskrzyżowanie\\s+równorzędne\\b", "skrzyżowanie równorzędne");
        addPhraseReplacement("\\brondo\\s+turbinowe\\b", "rondo turbinowe");
        addPhraseReplacement("\\bmartwe\\s+pole\\b", "martwe pole");
        addPhraseReplacement("\\bkierunkowskaz\\b", "kierunkowskaz");
        addPhraseReplacement("\\bhamowanie\\s+awaryjne\\b", "hamowanie awaryjne");
        addPhraseReplacement("\\bstrefa\\s+zamieszkania\\b", "strefa zamieszkania");
        addPhraseReplacement("\\bprzejście\\s+dla\\s+pieszych\\b", "przejście dla pieszych");
        addPhraseReplacement("\\blinii\\s+ciągłej\\b", "linii ciągłej");
        addPhraseReplacement("\\blinia\\s+ciągła\\b", "linia ciągła");
        addPhraseReplacement("\\bdo\\s+poprawy\\b", "do poprawy");
        addPhraseReplacement("\\bzaliczon(y|a|e)\\b", "zaliczon$1");

        // Komendy dyktowane głosowo zamieniane na znaki przestankowe i nowe linie.
        addSymbolReplacement("\\bnowy\\s+akapit\\b", "\n\n");
        addSymbolReplacement("\\bnowa\\s+linia\\b|\\bnowy\\s+wiersz\\b", "\n");
        addSymbolReplacement("\\bznak\\s+zapytania\\b|\\bpytajnik\\b", "?");
        addSymbolReplacement("\\bwykrzyknik\\b", "!");
        addSymbolReplacement("\\bdwukropek\\b", ":");
        addSymbolReplacement("\\bśrednik\\b", ";");
        // The surrounding spaces are added on purpose. Any doubles they cause are collapsed later
        // in normalize.
        addSymbolReplacement("\\bmyślnik\\b|\\bpauza\\b", " — ");
        addSymbolReplacement("\\bprzecinek\\b", ",");
        addSymbolReplacement("\\bkropka\\b", ".");

        // Akronimy, które powinny zawsze być duże.
        addAcronym("\\bpkk\\b", "PKK");
        addAcronym("\\bword\\b", "WORD");
        addAcronym("\\bosk\\b", "OSK");
        addAcronym("\\babs\\b", "ABS");
        addAcronym("\\besp\\b", "ESP");
        addAcronym("\\brodo\\b", "RODO");
        addAcronym("\\blte\\b", "LTE");
        addAcronym("\\bgps\\b", "GPS");
    }

    /**
     * Pattern has no value equality, so adding the same regex twice creates two entries, and both
     * run.
     */
    public static void addAcronym(String regex, String replacement) {
        acronymReplacements.put(Pattern.compile("(?iu)" + regex), replacement);
    }

    public static void addPhraseReplacement(String regex, String replacement) {
        phraseReplacements.put(Pattern.compile("(?iu)" + regex), replacement);
    }

    public static void addSymbolReplacement(String regex, String replacement) {
        symbolReplacements.put(Pattern.compile("(?iu)" + regex), replacement);
    }

    public static String normalize(String source) {
        // Null input gives an empty string, not a lone period.
        if (source == null) {
            return "";
        }

        // Each \r becomes \n, so a CRLF pair turns into two newlines.
        String value = source.replace('\r', '\n');
        value = value.replace('\u00A0', ' ');
        value = value.trim();
        // Blank input returns before the closing period step.
        if (value.isEmpty()) {
            return "";
        }

        value = fillerWordsPattern.matcher(value).replaceAll("$1");
        value = value.replaceAll("[ \\t]{2,}", " ").trim();

        // One replaceAll pass does not rescan its own output, so the second pass is needed. For
        // example, "i i i" becomes "i i" and then "i".
        for (int i = 0; i < 2; i++) {
            value = duplicateWordPattern.matcher(value).replaceAll("$1");
        }

        // Spoken punctuation is applied before phrase fixes and commas, so later rules already see
        // real symbols.
        for (Map.Entry<Pattern, String> entry : symbolReplacements.entrySet()) {
            value = entry.getKey().matcher(value).replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }

        for (Map.Entry<Pattern, String> entry : phraseReplacements.entrySet()) {
            value = entry.getKey().matcher(value).replaceAll(entry.getValue());
        }

        // The speed rule must run before the hours rule. Otherwise "godzinę" in "50 km na godzinę"
        // would already have become "godz.".
        value = speedPattern.matcher(value).replaceAll("$1 km/h");
        value = minutesPattern.matcher(value).replaceAll("$1 min");
        value = hoursPattern.matcher(value).replaceAll("$1 godz.");
        value = metersPattern.matcher(value).replaceAll("$1 m");

        Matcher licenseMatcher = licenseCategoryPattern.matcher(value);
        StringBuffer categorySb = new StringBuffer();
        // Maps spoken letter names and upper-cases the rest. For example, "kategorii be" becomes
        // "kat. B" and "kategoria c+e" becomes "kat. C+E".
        while (licenseMatcher.find()) {
            String cat = licenseMatcher.group(1).toLowerCase(polishLocale);
            switch (cat) {
                case "be": cat = "B"; break;
                case "ce": cat = "C"; break;
                case "de": cat = "D"; break;
                default: cat = cat.toUpperCase(Locale.ROOT);
            }
            licenseMatcher.appendReplacement(
                categorySb,
                Matcher.quoteReplacement("kat. " + cat)
            );
        }
        licenseMatcher.appendTail(categorySb);
        value = categorySb.toString();

        // The comma goes after the kept character in group 1. For example, "wiem że" becomes
        // "wiem, że".
        value = conjunctionPattern.matcher(value).replaceAll("$1, $2");
        value = subordinatePattern.matcher(value).replaceAll("$1 $2");

        // Removes spaces before punctuation. For example, "tak ," becomes "tak,".
        value = value.replaceAll("[ \\t]+([,.;:!?])", "$1");
        // Digits are left out so that numbers such as "1,5" and "12:30" keep no space after the
        // separator.
        value = value.replaceAll("([,;:])([^\\s\\n0-9])", "$1 $2");
        // Adds the missing space after a sentence end. For example, "koniec.Dalej" becomes
        // "koniec. Dalej".
        value = value.replaceAll("([.!?])(\\p{L})", "$1 $2");
        value = value.replaceAll("[ \\t]*\\n[ \\t]*", "\n");
        // At most one blank line is kept between paragraphs.
        value = value.replaceAll("\\n{3,}", "\n\n");
        value = value.replaceAll("[ \\t]{2,}", " ");
        // These squeeze doubled commas, and turn "..." into a single ".". After "godz." a second
        // period stays until the sentence start below has seen it.
        value = value.replaceAll(",\\s*,+", ",");
        value = value.replaceAll("(?<!\\bgodz)\\.\\s*\\.+", ".");
        value = value.trim();

        Matcher sentenceMatcher = sentenceStartPattern.matcher(value);
        StringBuffer sb = new StringBuffer();
        // Upper-cases the first letter of the text, of each line and of each sentence after . ! or
        // ?. For example, "ok. dobrze" becomes "Ok. Dobrze".
        while (sentenceMatcher.find()) {
            String prefix = sentenceMatcher.group(1);
            String first = sentenceMatcher.group(2).toUpperCase(polishLocale);
            sentenceMatcher.appendReplacement(sb, Matcher.quoteReplacement(prefix + first));
        }
        sentenceMatcher.appendTail(sb);
        value = sb.toString();
        // The doubled period left after "godz." has now served as a sentence end and is dropped.
        // For example, "2 godz.. dalej" becomes "2 godz.. Dalej" and then "2 godz. Dalej".
        value = value.replaceAll("\\bgodz\\.\\.+", "godz.");

        // Runs after capitalisation so that a sentence-initial "Gps" still becomes "GPS".
        for (Map.Entry<Pattern, String> entry : acronymReplacements.entrySet()) {
            value = entry.getKey().matcher(value).replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }

        // Adds a period unless the text already ends with . ! ? or :.
        if (!value.isEmpty() && !value.endsWith(".") && !value.endsWith("!") && !value.endsWith("?") && !value.endsWith(":")) {
            value = value + ".";
        }

        return value;
    }
}
