package pl.ralbetra.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextNormalizerTest {
    @Test
    public void dictatedNoteGetsUnitsCommaAndFullStop() {
        assertEquals("Kursant jechał 50 km/h, ale po 10 minutach zwolnił.",
                TextNormalizer.normalize("kursant yyy jechał 50 kilometrów na godzinę ale po 10 minutach zwolnił"));
    }
}
