import java.util.TimerTask;

/**
 * The game loop's clock: every tick lets PuzzleCanvas.run() step a move and animate.
 */
public class GameTickTask extends TimerTask {
	private PuzzleCanvas canvas;

	public GameTickTask(PuzzleCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		++this.canvas.moveTick;
		++this.canvas.animTrigger;
	}
}
