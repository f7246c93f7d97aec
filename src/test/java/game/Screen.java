package game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.AppHost;
import app.BaseActivity;

import display.gl.BitmapTexture;

import game.elements.Element;
import game.elements.TextElement;

import cz.broukpytlik.neonbase.R;

import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

/**
 * The device's screen for the game tests: starts the app, plays frames through the real renderer
 * and touches the real views in their own pixels, through the window as a finger would. Tests using it run on a
 * 1280 x 720 landscape screen (w640dp-h360dp-land-xhdpi), where the game view and the score view
 * over it are 768 x 720.
 */
final class Screen {

    /**
     * Touch coordinates given to tap and press are in these pixels of the target view.
     */
    static final int WIDTH = 768;
    static final int HEIGHT = 720;

    private Screen() {
    }

    static ActivityController<? extends Activity> start() {
        return AppHost.start();
    }

    static ControlView control(Activity activity) {
        return activity.findViewById(R.id.control_view);
    }

    static ScoreView score(Activity activity) {
        return activity.findViewById(R.id.score_view);
    }

    static GameView game(Activity activity) {
        return activity.findViewById(R.id.game_view);
    }

    static void frames(int n) {
        AppHost.frames(n, WIDTH, HEIGHT);
    }

    /**
     * Renders one frame before each check, so a condition that changes only on a frame is looked
     * at again after it.
     */
    static void framesUntil(BooleanSupplier condition, long timeoutMs) {
        AppHost.runUntil(() -> {
            frames(1);
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Whether a text element of the scene, such as a banner line, shows this string. */
    static boolean showsText(int stringId) {
        // Compared by identity, which relies on the helper handing out one texture per string. A
        // null texture means no element can show the text.
        BitmapTexture text = BaseGame.helper().getStringTexture(CoreGame.getString(stringId));
        synchronized (BaseGame.scene().elements.getElements()) {
            for (Element e : BaseGame.scene().elements.getElements()) {
                if (text != null && e instanceof TextElement && ((TextElement) e).getBitmapTexture() == text) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws the view as the screen would; the UI helper lays out its touch areas while drawing. */
    static Bitmap draw(View view) {
        // ARGB_8888 keeps full colour, which pixel checks such as TestMenuTest's depend on.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void tap(View view, float x, float y) {
        // Held for 60 ms, well short of the long press that opens the test menu.
        press(view, x, y, 60);
    }

    static void press(View view, float x, float y, long ms) {
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time so they form a single gesture. The 20 ms after the
        // release lets posted handlers run.
        AppHost.touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        AppHost.run(ms);
        AppHost.touch(view, MotionEvent.ACTION_UP, down, x, y);
        AppHost.run(20);
    }

    /** Touches a lobby item where the control view draws it. */
    static void tapItem(ControlView control, String id) {
        // Drawn first because the rect map is filled while drawing. An id that is not drawn gives
        // null, and the tap then throws.
        draw(control);
        Rect item = control.getUiHelper().listRectMap.get(id);
        tap(control, item.centerX(), item.centerY());
    }

    /** Turns the local player on in the lobby and starts the round with the right bar. */
    static void startLocalRound(BaseActivity activity) {
        ControlView control = control(activity);
        tapItem(control, "local");
        // Drawn again so the right bar's rect matches the lobby after the local player was added.
        draw(control);
        tap(control, control.getUiHelper().rRightBar.centerX(), control.getUiHelper().rRightBar.centerY());
    }
}
