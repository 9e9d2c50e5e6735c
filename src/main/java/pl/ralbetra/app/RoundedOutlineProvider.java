package pl.ralbetra.app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline provider for a rounded rectangle whose top edge sits cornerRadius above the view, so
 * when the view clips to its outline, only the bottom corners look rounded.
 */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    public final float cornerRadius;

    public RoundedOutlineProvider(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, (int) (-cornerRadius), view.getWidth(), view.getHeight(), cornerRadius);
    }
}
