package display;

import android.app.Presentation;
import android.os.Bundle;
import android.view.Display;

import app.BaseActivity;

import cz.broukpytlik.seattleproject.R;

import game.GameView;

/**
 * Shows the game on a secondary (presentation) display through its own GameView.
 */
public class ProjectPresentation extends Presentation {

    private GameView gameView = null;

    public ProjectPresentation(BaseActivity context, Display display) {
        // The display passed here decides where the presentation appears.
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project);
        // The layout must contain projection_game_view. Without it findViewById returns null and
        // initRenderer throws.
        gameView = findViewById(R.id.projection_game_view);
        // The view needs its renderer before the activity resumes it.
        gameView.initRenderer();
    }

    /**
     * The game view of this presentation; null until the presentation is shown.
     */
    public GameView getSurfaceView() {
        return gameView;
    }
}
