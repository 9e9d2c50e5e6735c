package tiles;

import android.service.quicksettings.Tile;

/** API 29+ wrappers for the quick settings tile's subtitle (Tile.setSubtitle). */
public abstract class TileSubtitles {
    public static void setSignedOutSubtitle(Tile tile) {
        tile.setSubtitle("Zaloguj się");
    }

    public static void setNoLessonSubtitle(Tile tile) {
        tile.setSubtitle("Brak jazd");
    }

    public static void setErrorSubtitle(Tile tile) {
        tile.setSubtitle("Otwórz aplikację");
    }
}
