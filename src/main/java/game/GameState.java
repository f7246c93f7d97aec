package game;

/**
 * Tracks the current game state and the wall-clock game time; setState moves the time origin so
 * that paused periods are left out of getGameTime.
 */
public class GameState {

    /**
     * Each constant carries a numeric value, and toString returns the same text as the constant's
     * name.
     */
    public enum GameType {
        NONE(0, "NONE"),
        NEON(1, "NEON"),
        SEATTLE(2, "SEATTLE"),
        BERLIN(3, "BERLIN");

        private int value;
        private String name;
        GameType(int value, String name) {
            this.value = value;
            this.name = name;
        }
        public int getValue() {
            return value;
        }
        @Override
        public String toString() {
            return name;
        }
    };

    public enum State {
        SELECTION(0, "SELECTION"),
        GAME_RUNNING(1, "GAME_RUNNING"),
        GAME_OVER(2, "GAME_OVER"),
        GAME_PAUSED(3, "GAME_PAUSED"),
        POLYGON(9, "POLYGON");

        private int value;
        private String name;
        State(int value, String name) {
            this.value = value;
            this.name = name;
        }
        public int getValue() {
            return value;
        }
        @Override
        public String toString() {
            return name;
        }
    };

    private State state = State.SELECTION;
    private long gameTime = 0;
    private long gamePauseTime = 0;

    GameState() {
    }

    public State getState() {
        return state;
    }

    /**
     * For example, starting at 1000 ms, pausing at 5000 and resuming at 8000 shifts gameTime to
     * 4000, so getGameTime gives 5 s at 9000. Entering running from any state but paused, or
     * entering SELECTION, restarts the clock at the current time.
     */
    public void setState(State state) {
        if( state==State.GAME_PAUSED && this.state==State.GAME_RUNNING )
            gamePauseTime = System.currentTimeMillis();
        if( state==State.GAME_RUNNING && this.state==State.GAME_PAUSED)
        if( gamePauseTime>0 ) {
            gameTime += System.currentTimeMillis() - gamePauseTime;
            gamePauseTime = 0;
        }
        // && binds tighter than ||, so this reads as (running and not coming from paused) or
        // selection.
        if( state==State.GAME_RUNNING && this.state!=State.GAME_PAUSED
        ||  state==State.SELECTION ) {
            gameTime = System.currentTimeMillis();
            gamePauseTime = 0;
        }
        this.state = state;
    }

    /**
     * Returns 0 before any start. While paused the value keeps growing, since the pause is
     * subtracted only on resume.
     */
    public float getGameTime() {
        if( gameTime==0 )
            return 0;
        return (System.currentTimeMillis()-gameTime)/1000f;
    }

	public synchronized boolean isGameOver() {
	    return state==State.GAME_OVER; 
	}

	public synchronized boolean isGameRunning() {
    	// Paused and game over also count as running; only SELECTION and POLYGON do not.
    	return state==State.GAME_RUNNING || state==State.GAME_PAUSED || state==State.GAME_OVER;
	}
	
	public synchronized boolean isGameActive() {
		return state==State.GAME_RUNNING;
	}

	public synchronized boolean isGamePaused() {
		return state==State.GAME_PAUSED;
	}

	public synchronized boolean isGameSelection() {
		return state==State.SELECTION;
	}
}
