/*
 * Draws the loading screen: a black background, the game title at 30% of the height and the
 * current progress description at 70%. It is redrawn each time setProgress is called.
 */
package app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import game.GameHelper;

public class LoaderView extends View {
    private LoaderActivity.Progress progress = LoaderActivity.Progress.NONE;
    private final GameHelper helper = new GameHelper();
    private final GameHelper.UIHelper uiHelper = helper.createUIHelper();

    public LoaderView(Context context) {
        super(context);
        // Width and height are still 0 before layout; onSizeChanged supplies the real size later.
        uiHelper.sizeChanged(getWidth(), getHeight());
    }

    public LoaderActivity.Progress getProgress() {
        return progress;
    }

    public synchronized void setProgress(LoaderActivity.Progress progress) {
        this.progress = progress;
        this.postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        uiHelper.sizeChanged(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        uiHelper.drawGameTitle(canvas, getWidth() / 2f, 0.3f * getHeight(), uiHelper.paintBold, 177);
        uiHelper.paintBold.setTextSize(43);
        // The text size is set to 43 just before this call, so the fourth argument is 43 × 0.05 =
        // 2.15.
        uiHelper.drawBigText(canvas, progress.getDescription(), getWidth() / 2f, 0.7f * getHeight(),
                uiHelper.paintBold.getTextSize() * 0.05f,
                0f,
                GameHelper.UIHelper.LIGHT_TYRKYS, 0xff000000, 0);
    }
}
