/*
 * Runs a touch-driven tile puzzle as a state machine on a full-screen game canvas. paint draws
 * whichever screen the state field selects, the pointer handlers change that state and set swipe
 * flags, and a thread started by the constructor moves through the logo and splash screens and, in
 * PLAY, animates moves and checks for a win or a loss. Each level is a 6 by 6 tiled layer parsed
 * from a text resource. Each finished move flips the cell under the player between tile 3 and an
 * animated tile, and the level is won once no tile 3 is left. While playing, a timer runs a
 * GameTickTask every 60 ms; run advances animation only when animTrigger is positive and movement
 * only when moveTick is positive, and this class itself only resets those two counters. Progress
 * goes through MediaManager into two record stores: "SampleGame" keeps the highest unlocked level
 * and "Game" keeps the level that CONTINUE resumes.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class PuzzleCanvas extends GameCanvas implements Runnable 
{
	/**
	 * Screen states held in state. Values 1 to 6 also serve as menu choices, because
	 * pointerReleased copies menuChoice straight into state when it lies between 1 and 6, so
	 * CONTINUE through EXIT must keep these numbers.
	 */
	private static final int PLAY = 0;
	private static final int CONTINUE = 1;
	private static final int LEVEL = 2;
	private static final int HELP = 3;
	private static final int SOUND = 4;
	private static final int ABOUT = 5;
	private static final int EXIT = 6;
	private static final int LOGO = 8;
	private static final int MENU = 9;
	private static final int SPLASH = 10;
	private static final int INSTRUCTION = 11;

	private EMidlet midlet;
	private Thread gameThread = null;
	/**
	 * Read by the game thread's loop and cleared by exitApp from the event thread; volatile makes
	 * the cleared value visible to the loop.
	 */
	private volatile boolean running = true;
	/**
	 * True while play is suspended by the pause button, the menu button or hideNotify; run skips
	 * all work while it is set.
	 */
	private boolean inPause = false;
	/**
	 * One of the state constants above; paint switches on it to pick the screen, and run and the
	 * pointer handlers change it.
	 */
	private int state;
	private MediaManager mediaManager;
	private Random random;
	/**
	 * Result of reading the "SampleGame" store; its first element, parsed as an int, is the
	 * highest level unlocked so far.
	 */
	private Vector sampleProgress;
	/**
	 * Result of reading the "Game" store; a non-empty vector means there is a level to continue,
	 * which shows the CONTINUE menu row and makes it tappable.
	 */
	private Vector gameProgress;
	/**
	 * Replaced on every startTimer call, because a java.util.Timer cannot schedule again once it
	 * has been cancelled on pause.
	 */
	private Timer timer;
	private GameTickTask frameTask;
	/**
	 * Only the array's length (6) is used here: it sets how many /menu/imgN.png rows the MENU
	 * screen draws.
	 */
	private String[] menuLabels = {"CONTINUE" , "NEWGAME" , "HELP" , "SOUND" , "ABOUT" , "EXIT"};
	/**
	 * Font for the level and move numbers drawn by drawGame.
	 */
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Height of one menu row: row i covers y from menuTop + 35 * i up to menuTop + 35 * (i + 1),
	 * both when drawn and when hit-tested.
	 */
	private int menuItemHeight = 35;
	/**
	 * Set by a press on a menu row and acted on by the following release; 9 marks a press that
	 * should not change the state.
	 */
	private int menuChoice = CONTINUE;
	/**
	 * Level being played, from 1 to 20. On the level-select screen it holds the highest unlocked
	 * level instead, and drawLevelSelect locks every cell at or past it.
	 */
	private int level;
	private int menuTop;
	private int offsetY;
	/**
	 * Moves still allowed in this level, set per level by loadLevel; each finished move lowers it
	 * by one, and at 0 an unsolved board is restarted.
	 */
	private int movesLeft;
	private int scanCol;
	private int scanRow;
	/**
	 * Board cell under the player, column then row; loadLevel starts it at (2, 2) and run updates
	 * it after each finished move.
	 */
	private int playerCol;
	private int playerRow;
	/**
	 * Filled by the board scan at the end of each play pass; 36 or more means no tile 3 was seen,
	 * which is the win condition.
	 */
	private int solvedCount;
	/**
	 * Level picked by the last press on the level-select grid; 0 means a locked cell was pressed,
	 * and then the release starts nothing.
	 */
	private int selectedLevel = 1;
	/**
	 * Level last read from the "SampleGame" store, compared with level to decide whether a higher
	 * unlocked level has to be written.
	 */
	private int savedLevel;
	/**
	 * Volume step from 0 to 5. Players get volume * 20, so the VolumeControl level runs from 0 to
	 * 100 in steps of 20.
	 */
	private int volume = 5;
	/**
	 * Top-left corner of the 6 by 6 board on screen, in pixels.
	 */
	private int boardX;
	private int boardY;
	/**
	 * Column width of the level-select grid: a level sprite frame width plus 10 px. It is set when
	 * the menu switches to LEVEL, and the drawing and the hit tests both use it.
	 */
	private int cellWidth;
	/**
	 * Positive when the decoration sprites and the animated tile should advance one frame; run
	 * sets it back to 0 after doing so.
	 */
	int animTrigger;
	/**
	 * Index of the board's animated tile, returned by createAnimatedTile; MIDP animated tile
	 * indices are negative, so it never collides with static tiles 3 and 4.
	 */
	private int animTileId;
	private int menuWidth;
	/**
	 * Vertical offset of the help image: 0 at the top, lowered in steps of 15 down to -90 by the
	 * help screen's scroll strips.
	 */
	private int helpScroll;
	private Image tileImage;
	private Image levelsImage;
	private Image lockImage;
	private Image volumeOffImage;
	private Image volumeOnImage;
	private Image moveLeftImage;
	private Image moveRightImage;
	private Image moveDownImage;
	private Image yesImage;
	private Image noImage;
	private Image levelImage;
	private Image menuImage;
	private Image leftImage;
	private Image rightImage;
	private Image resetImage;
	private Sprite lockSprite = null;
	private Sprite levelsSprite = null;
	private Sprite playerSprite;
	private TiledLayer bgTiles;
	/**
	 * Set while the "game paused" overlay is shown. exitMenu is set while the exit dialog is
	 * shown; hideNotify sets both, and then the exit dialog wins in paint.
	 */
	private boolean pauseMenu = false;
	private boolean exitMenu = false;
	private boolean soundOn = true;
	private InputStream levelStream;
	private int readByte;
	private StringBuffer levelText;
	private Player bgPlayer;
	private Player menuPlayer;
	/**
	 * Static tile shown by the animated tile; run alternates it between 1 and 2.
	 */
	private int animFrame = 1;
	private VolumeControl menuVolume;
	private VolumeControl bgVolume;
	/**
	 * Direction of the move in progress; pointerReleased sets at most one of these, and run clears
	 * it after the fifth animation step.
	 */
	private boolean movingUp;
	private boolean movingDown;
	private boolean movingRight;
	private boolean movingLeft;
	private Image bgImage;
	private Sprite guitarSprite;
	private Sprite drumSprite;
	private Sprite dancerOneSprite;
	private Sprite dancerTwoSprite;
	/**
	 * Set by a press on the reset button; run then reloads the level, and loadLevel clears it
	 * again.
	 */
	private boolean resetPressed;
	/**
	 * Touch coordinates of the last press and release, compared in pointerReleased to detect a
	 * swipe.
	 */
	private int pressStartX;
	private int releaseX;
	private int pressStartY;
	private int releaseY;
	/**
	 * Animation step of the current move, from 0 to 5; a new swipe is accepted only while it is 0.
	 */
	private int moveStep;
	/**
	 * Positive when the player animation may take its next step; run clears it after each step.
	 */
	int moveTick;
	int unusedCounter;
	/**
	 * 0 means the next MENU paint or PLAY pass must start or stop the music to match soundOn; 1
	 * means that has already been done. Screen changes reset it to 0.
	 */
	private int musicStarted = 0;

	/**
	 * Loads the shared images and the saved progress, sets up both music players, and only then
	 * starts the game thread, so run never sees unset fields.
	 */
	public PuzzleCanvas(EMidlet m) 
	{
		// false keeps key events delivered to the canvas as usual.
		super(false);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.midlet = m;
		this.setFullScreenMode(true);
		this.random = new Random();
		this.state = LOGO;
		this.mediaManager = new MediaManager();
		this.sampleProgress = new Vector();
		this.gameProgress = new Vector();

		this.menuWidth = 150;
		// The menu starts a third of the way down the screen; on a 320 px tall screen menuTop is
		// 320 / 3 - 10 = 96.
		this.menuTop = this.getHeight() / 3 - 10;
		this.offsetY = 0;
		this.boardX = 15;
		this.boardY = 30;
		this.level = 1;

		// All images load in one try block: if one fails, it and every image after it stay null,
		// and the catch only prints the trace.
		try {
			this.yesImage = Image.createImage("/yes.png");
			this.noImage = Image.createImage("/no.png");
			this.levelImage = Image.createImage("/level.png");
			this.levelsImage = Image.createImage("/levels.png");
			this.volumeOffImage = Image.createImage("/vol0.png");
			this.volumeOnImage = Image.createImage("/vol1.png");
			this.menuImage = Image.createImage("/menu1.png");
			this.leftImage = Image.createImage("/left.png");
			this.rightImage = Image.createImage("/right.png");
			this.resetImage = Image.createImage("/reset.png");
			this.moveLeftImage = Image.createImage("/M_Left.png");
			this.moveRightImage = Image.createImage("/M_Right.png");
			this.moveDownImage = Image.createImage("/M_Down.png");
			Image guitarImg = Image.createImage("/guitar.png");
			Image drumImg = Image.createImage("/drum.png");
			Image dancerOneImg = Image.createImage("/dancer3.png");
			Image dancerTwoImg = Image.createImage("/dancer4.png");
			// Guitar and drum sheets hold 2 frames side by side; dancer3 holds 4 frames and
			// dancer4 holds 3, all one row high.
			this.guitarSprite = new Sprite(guitarImg , guitarImg.getWidth() / 2 , guitarImg.getHeight());
			this.drumSprite = new Sprite(drumImg , drumImg.getWidth() / 2 , drumImg.getHeight());
			this.dancerOneSprite = new Sprite(dancerOneImg , dancerOneImg.getWidth() / 4 , dancerOneImg.getHeight());
			this.dancerTwoSprite = new Sprite(dancerTwoImg , dancerTwoImg.getWidth() / 3 , dancerTwoImg.getHeight());
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Both stores are read once at start-up so the first menu knows whether a CONTINUE row
		// exists.
		this.mediaManager.openStore("SampleGame");
		this.sampleProgress = this.mediaManager.getProgress();
		this.mediaManager.closeStore();
		this.mediaManager.openStore("Game");
		this.gameProgress = this.mediaManager.getProgress();
		this.mediaManager.closeStore();
		this.menuChoice = LEVEL;
		this.initMusic();
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Builds the menu and in-game MIDI players, both looping without end and set to the current
	 * volume. It is called at start-up and again on each volume-up tap; any existing players are
	 * closed first so only one pair holds the audio device.
	 */
	private void initMusic() {
		  InputStream menuIs = this.getClass().getResourceAsStream("/sound/menu.mid");
		  InputStream bgIs = this.getClass().getResourceAsStream("/sound/bg.mid");

		  try {
		    if(this.menuPlayer != null) {
		      this.menuPlayer.close();
		    }
		    if(this.bgPlayer != null) {
		      this.bgPlayer.close();
		    }
		    this.menuPlayer = Manager.createPlayer(menuIs, "audio/midi");
		    this.menuPlayer.realize();
		    this.menuPlayer.setLoopCount(-1);
		    this.bgPlayer = Manager.createPlayer(bgIs, "audio/midi");
		    this.bgPlayer.setLoopCount(-1);
		    this.bgPlayer.realize();
		    this.menuVolume = (VolumeControl)this.menuPlayer.getControl("VolumeControl");
		    this.bgVolume = (VolumeControl)this.bgPlayer.getControl("VolumeControl");
		    // volume is 0 to 5, so the level is 0 to 100 (volume 3 gives 60).
		    this.menuVolume.setLevel(this.volume * 20);
		    this.bgVolume.setLevel(this.volume * 20);
		  } catch (MediaException e) {
		    e.printStackTrace();
		  } catch (Exception e) {
		    e.printStackTrace();
		  }

	}

	/**
	 * Draws the 20-level grid: 5 columns by 4 rows, where level index i sits at column i % 5 and
	 * row i / 5, at x = cellWidth * column and y = (row + 1) * height / 6. It relies on lockSprite
	 * and levelsSprite, which are built when the menu switches to LEVEL.
	 */
	private void drawLevelSelect(Graphics g) {
		// Cleared so the menu music restarts when the menu is shown again.
		this.musicStarted = 0;

		try {
			g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
			g.drawImage(Image.createImage("/selectstage.png") , this.getWidth() / 2 , 15 , Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
		}

		g.setColor(0, 100, 0);

		// locks over every level that is not yet unlocked
		for(int i = 0; i < 20; ++i) {
			if(i < 5) {
				this.lockSprite.setPosition(this.cellWidth * i , this.getHeight() / 6);
			}

			if(i < 10 && i >= 5) {
				this.lockSprite.setPosition(this.cellWidth * (i - 5) , 2 * this.getHeight() / 6);
			}

			if(i < 15 && i >= 10) {
				this.lockSprite.setPosition(this.cellWidth * (i - 10) , 3 * this.getHeight() / 6);
			}

			if(i < 20 && i >= 15) {
				this.lockSprite.setPosition(this.cellWidth * (i - 15) , 4 * this.getHeight() / 6);
			}

			if(i >= this.level) {
				this.lockSprite.paint(g);
			}
		}

		// Unlocked levels (index below level) show frame i of the levels sheet, whose 5 by 4
		// frames follow the grid order.
		for(int i = 0; i < 20; ++i) {
			if(i < this.level) {
				if(i < 5) {
					this.levelsSprite.setPosition(this.cellWidth * i , this.getHeight() / 6);
				}

				if(i < 10 && i >= 5) {
					this.levelsSprite.setPosition(this.cellWidth * (i - 5) , 2 * this.getHeight() / 6);
				}

				if(i < 15 && i >= 10) {
					this.levelsSprite.setPosition(this.cellWidth * (i - 10) , 3 * this.getHeight() / 6);
				}

				if(i < 20 && i >= 15) {
					this.levelsSprite.setPosition(this.cellWidth * (i - 15) , 4 * this.getHeight() / 6);
				}

				this.levelsSprite.setFrame(i);
				this.levelsSprite.paint(g);
			}
		}

		g.drawImage(this.menuImage, this.getWidth() - this.menuImage.getWidth() , this.getHeight() - this.menuImage.getHeight() , Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Stops the menu music and clears musicStarted, so the next MENU paint starts it again when
	 * sound is on.
	 */
	private void stopMenuMusic() {
		try {
			if(this.menuPlayer != null) {
				this.menuPlayer.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.musicStarted = 0;
	}

	/**
	 * Same as stopMenuMusic for the in-game player; the next PLAY pass in run restarts it.
	 */
	private void stopBgMusic() {
		try {
			if(this.bgPlayer != null) {
				this.bgPlayer.stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.musicStarted = 0;
	}

	/**
	 * Rebuilds the board for the current level: it picks background and tile art, places the
	 * player and the decoration sprites, sets the move budget and parses the level text into the
	 * tiled layer. Callers that called releaseResources must call this next, because it recreates
	 * the player sprite, the tiled layer and the text buffer.
	 */
	private void loadLevel() {
		try {
			try {
				this.bgImage = null;
				// Backgrounds by level: 5, 6, 9, 10, 15, 16 and 19 use bg1; 3, 4, 7, 8, 13, 14, 17
				// and 18 use bg; the rest (1, 2, 11, 12, 20) use bg2.
				if(this.level != 5 && this.level != 6 && this.level != 15 && this.level != 16 && this.level != 9 && this.level != 10 && this.level != 19) {
					if(this.level != 3 && this.level != 4 && this.level != 13 && this.level != 14 && this.level != 7 && this.level != 8 && this.level != 18 && this.level != 17) {
						this.bgImage = Image.createImage("/bg2.png");
					}
					else {
						this.bgImage = Image.createImage("/bg.png");
					}
				}
				else {
					this.bgImage = Image.createImage("/bg1.png");
				}

				// Tile art comes in five sets, each shared by two consecutive levels and the two
				// levels ten higher, for example tile2 for 3, 4, 13 and 14.
				if(this.level == 1 || this.level == 2 || this.level == 11 || this.level == 12) {
					this.tileImage = Image.createImage("/tile1.png");
				}
				else if(this.level == 3 || this.level == 4 || this.level == 13 || this.level == 14) {
					this.tileImage = Image.createImage("/tile2.png");
				}
				else if(this.level == 5 || this.level == 6 || this.level == 15 || this.level == 16) {
					this.tileImage = Image.createImage("/tile3.png");
				}
				else if(this.level == 7 || this.level == 8 || this.level == 17 || this.level == 18) {
					this.tileImage = Image.createImage("/tile4.png");
				}
				else if(this.level == 9 || this.level == 10 || this.level == 19 || this.level == 20) {
					this.tileImage = Image.createImage("/tile5.png");
				}
			}
			catch(Exception e) {
			}

			this.levelText = new StringBuffer();
			this.solvedCount = 0;
			this.movingUp = false;
			this.movingDown = false;
			this.movingLeft = false;
			this.movingRight = false;
			// The tile sheet holds 4 tiles in one row, so each tile is a quarter of its width.
			this.bgTiles = new TiledLayer(6 , 6 , this.tileImage , this.tileImage.getWidth() / 4 , this.tileImage.getHeight());
			this.bgTiles.setPosition(this.boardX , this.boardY);

			this.playerCol = 2;
			this.playerRow = 2;
			// The animated tile starts on the current animFrame, so it stays in step with the
			// flicker driven by run.
			this.animTileId = this.bgTiles.createAnimatedTile(this.animFrame);
			this.moveTick = 0;
			this.moveStep = 0;
			this.playerSprite = new Sprite(this.moveDownImage , this.moveDownImage.getWidth() / 5 , this.moveDownImage.getHeight());

			this.playerSprite.setFrame(0);
			// Places the player on cell (2, 2) horizontally and lifts it half a cell plus 10 px,
			// so the sprite stands on the cell instead of covering it.
			this.playerSprite.setPosition(this.bgTiles.getX() + 2 * this.bgTiles.getCellWidth() , this.boardY + 2 * this.bgTiles.getCellHeight() - this.bgTiles.getCellHeight() / 2 - 10);
			this.playerSprite.setVisible(true);
			this.resetPressed = false;
			// Levels after the first show three of the four decorations in one of four random
			// layouts along the bottom; level 1 shows all four in one of two layouts. Math.abs of
			// nextInt() % 4 yields 0 to 3.
			int layout;
			if(this.level != 1) {
				if ((layout = Math.abs(this.random.nextInt() % 4)) == 0) {
					this.guitarSprite.setPosition(0 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.drumSprite.setPosition(this.getWidth() / 2 - this.drumSprite.getWidth() / 2 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.dancerOneSprite.setPosition(this.getWidth() - this.dancerOneSprite.getWidth() , this.getHeight() - 2 * this.dancerOneSprite.getHeight());
					this.dancerTwoSprite.setVisible(false);
					this.guitarSprite.setVisible(true);
					this.drumSprite.setVisible(true);
					this.dancerOneSprite.setVisible(true);
				}else if (layout == 1) {
					this.dancerTwoSprite.setPosition(0 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.guitarSprite.setPosition(this.getWidth() / 2 - this.guitarSprite.getWidth() / 2 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.drumSprite.setPosition(this.getWidth() - this.drumSprite.getWidth() , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.dancerOneSprite.setVisible(false);
					this.guitarSprite.setVisible(true);
					this.drumSprite.setVisible(true);
					this.dancerTwoSprite.setVisible(true);
				}else if (layout == 2) {
					this.dancerOneSprite.setPosition(5 , this.getHeight() - 2 * this.dancerOneSprite.getHeight());
					this.dancerTwoSprite.setPosition(this.getWidth() / 2 - this.dancerTwoSprite.getWidth() / 2 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.guitarSprite.setPosition(this.getWidth() - this.guitarSprite.getWidth() , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.drumSprite.setVisible(false);
					this.guitarSprite.setVisible(true);
					this.dancerOneSprite.setVisible(true);
					this.dancerTwoSprite.setVisible(true);
				}else if (layout == 3) {
					this.drumSprite.setPosition(5 , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.dancerOneSprite.setPosition(this.getWidth() / 2 - this.dancerOneSprite.getWidth() / 2 , this.getHeight() - 2 * this.dancerOneSprite.getHeight());
					this.dancerTwoSprite.setPosition(this.getWidth() - this.dancerTwoSprite.getWidth() , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.guitarSprite.setVisible(false);
					this.drumSprite.setVisible(true);
					this.dancerOneSprite.setVisible(true);
					this.dancerTwoSprite.setVisible(true);
				}
			}else {
				if ((layout = Math.abs(this.random.nextInt() % 2)) == 0) {
					this.guitarSprite.setPosition(5 , this.bgTiles.getY() + this.bgTiles.getHeight() / 2);
					this.drumSprite.setFrame(1);
					this.drumSprite.setPosition(this.getWidth() / 2 - 2 * this.drumSprite.getWidth() , this.getHeight() - 2 * this.drumSprite.getHeight());
					this.dancerOneSprite.setPosition(this.getWidth() / 2 + this.dancerOneSprite.getWidth() , this.getHeight() - 2 * this.dancerOneSprite.getHeight());
					this.dancerTwoSprite.setPosition(this.getWidth() - this.dancerTwoSprite.getWidth() , this.bgTiles.getY() + this.bgTiles.getHeight() / 2);
				}else {
					this.dancerOneSprite.setPosition(-5 , this.bgTiles.getY() + this.bgTiles.getHeight() / 2);
					this.drumSprite.setFrame(1);
					this.guitarSprite.setPosition(this.getWidth() / 2 - 2 * this.guitarSprite.getWidth() , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.dancerTwoSprite.setPosition(this.getWidth() / 2 + this.dancerTwoSprite.getWidth() , this.getHeight() - 2 * this.dancerTwoSprite.getHeight());
					this.drumSprite.setPosition(this.getWidth() - this.drumSprite.getWidth() , this.bgTiles.getY() + this.bgTiles.getHeight() / 2);
				}

				this.guitarSprite.setVisible(true);
				this.drumSprite.setVisible(true);
				this.dancerOneSprite.setVisible(true);
				this.dancerTwoSprite.setVisible(true);
			}

			// Each level gets a fixed move budget and its layout file; for example, level 8 allows
			// only 7 moves.
			switch(this.level) {
			case 1:
				this.movesLeft = 3;
				this.levelStream = this.getClass().getResourceAsStream("/levels/one.txt");
				break;
			case 2:
				this.movesLeft = 10;
				this.levelStream = this.getClass().getResourceAsStream("/levels/two.txt");
				break;
			case 3:
				this.movesLeft = 16;
				this.levelStream = this.getClass().getResourceAsStream("/levels/three.txt");
				break;
			case 4:
				this.movesLeft = 10;
				this.levelStream = this.getClass().getResourceAsStream("/levels/four.txt");
				break;
			case 5:
				this.movesLeft = 23;
				this.levelStream = this.getClass().getResourceAsStream("/levels/five.txt");
				break;
			case 6:
				this.movesLeft = 23;
				this.levelStream = this.getClass().getResourceAsStream("/levels/six.txt");
				break;
			case 7:
				this.movesLeft = 20;
				this.levelStream = this.getClass().getResourceAsStream("/levels/seven.txt");
				break;
			case 8:
				this.movesLeft = 7;
				this.levelStream = this.getClass().getResourceAsStream("/levels/eight.txt");
				break;
			case 9:
				this.movesLeft = 16;
				this.levelStream = this.getClass().getResourceAsStream("/levels/nine.txt");
				break;
			case 10:
				this.movesLeft = 26;
				this.levelStream = this.getClass().getResourceAsStream("/levels/ten.txt");
				break;
			case 11:
				this.movesLeft = 22;
				this.levelStream = this.getClass().getResourceAsStream("/levels/11.txt");
				break;
			case 12:
				this.movesLeft = 26;
				this.levelStream = this.getClass().getResourceAsStream("/levels/12.txt");
				break;
			case 13:
				this.movesLeft = 20;
				this.levelStream = this.getClass().getResourceAsStream("/levels/13.txt");
				break;
			case 14:
				this.movesLeft = 29;
				this.levelStream = this.getClass().getResourceAsStream("/levels/14.txt");
				break;
			case 15:
				this.movesLeft = 28;
				this.levelStream = this.getClass().getResourceAsStream("/levels/15.txt");
				break;
			case 16:
				this.movesLeft = 17;
				this.levelStream = this.getClass().getResourceAsStream("/levels/16.txt");
				break;
			case 17:
				this.movesLeft = 14;
				this.levelStream = this.getClass().getResourceAsStream("/levels/17.txt");
				break;
			case 18:
				this.movesLeft = 26;
				this.levelStream = this.getClass().getResourceAsStream("/levels/18.txt");
				break;
			case 19:
				this.movesLeft = 32;
				this.levelStream = this.getClass().getResourceAsStream("/levels/19.txt");
				break;
			case 20:
				this.movesLeft = 36;
				this.levelStream = this.getClass().getResourceAsStream("/levels/20.txt");
				break;
			default:
				break;
			}

			// Reads the whole resource byte by byte into levelText, one char per byte.
			while((this.readByte = this.levelStream.read()) != -1) {
				this.levelText.append((char)this.readByte);
			}

			// 'A', 'B' and 'C' fill the next cell of the row; any other pair of characters ends the row
			int chunkCol = -1;
			int chunkRow = 0;
			int toggleCount = 0;

			for(int i = 0; i < this.levelText.length(); ++i) {
				char ch;
				if((ch = this.levelText.charAt(i)) == 'A') {
					if(chunkCol < 5) {
						++chunkCol;
					}

					this.bgTiles.setCell(chunkCol , chunkRow , 4);
				} else if(ch == 'B') {
					if(chunkCol < 5) {
						++chunkCol;
					}

					this.bgTiles.setCell(chunkCol , chunkRow , this.animTileId);
				} else if(ch == 'C') {
					if(chunkCol < 5) {
						++chunkCol;
					}

					this.bgTiles.setCell(chunkCol , chunkRow , 3);
				} else if(++toggleCount == 1) {
					if(chunkRow < 5) {
						++chunkRow;
					}

					chunkCol = -1;
				} else if(toggleCount >= 2) {
					toggleCount = 0;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws the screen chosen by state. The CONTINUE case draws nothing and only changes state, so
	 * the resumed level appears on the following repaint.
	 */
	public final void paint(Graphics g) {
		switch(this.state) {
		case PLAY:
			// In PLAY, drawGame is always drawn first; the pause overlay or the exit dialog is
			// drawn on top of it.
			if(!this.inPause) {
				drawGame(g);
				return;
			}

			if(this.pauseMenu && this.inPause && !this.exitMenu) {
				drawGame(g);

				try {
					g.drawImage(Image.createImage("/gamepaused.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(Image.createImage("/play.png"), 0, this.getHeight() - 30, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
					return;
				}
				break;
			}

			if(this.exitMenu) {
				drawGame(g);

				try {
					g.drawImage(Image.createImage("/exit.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(this.yesImage, this.getWidth() - this.yesImage.getWidth(), this.getHeight() - this.yesImage.getHeight(), 0);
					g.drawImage(this.noImage, 0, this.getHeight() - this.noImage.getHeight(), 0);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			break;
		case CONTINUE:
			// Returning from the pause menu keeps the current board and only restarts the timer.
			if (inPause && pauseMenu) {
				musicStarted = 0;
				pauseMenu = false;
				inPause = false;
				exitMenu = false;
				startTimer();
				state = PLAY;
				return;
			}

			// Otherwise the level saved in "Game" is loaded and the store is cleared, so each
			// saved point is resumed once. If the store is empty, the current level is reloaded.
			musicStarted = 0;
			pauseMenu = false;
			inPause = false;
			exitMenu = false;
			startTimer();
			mediaManager.openStore("Game");
			gameProgress = mediaManager.getProgress();
			mediaManager.closeStore();
			if (gameProgress.size() > 0) {
				level = Integer.parseInt(gameProgress.elementAt(0).toString());
			}

			MediaManager.clearStore("Game");
			loadLevel();
			state = PLAY;
			return;
		case LEVEL:
			drawLevelSelect(g);
			return;
		case HELP:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
				g.drawImage(Image.createImage("/help.png"), 0, this.helpScroll, 0);
				g.drawImage(this.menuImage, this.getWidth() - this.menuImage.getWidth(), this.getHeight() - this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				return;
			}
			break;
		case SOUND:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
				Image soundImage = Image.createImage("/sound.png");
				g.drawImage(this.menuImage, this.getWidth() - this.menuImage.getWidth(), this.getHeight() - this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.leftImage, 0, (this.getHeight() - this.leftImage.getHeight()) / 2, 0);
				g.drawImage(this.rightImage, this.getWidth() - this.rightImage.getWidth(), (this.getHeight() - this.rightImage.getHeight()) / 2, 0);
				g.drawImage(soundImage, (this.getWidth() - soundImage.getWidth()) / 2, 0, 0);
				g.drawImage(this.volumeOffImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				// the filled bar is clipped to the current volume
				g.setClip(this.getWidth() / 2 - 25, this.getHeight() / 2 - 15, 10 * this.volume, 40);
				g.drawImage(this.volumeOnImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		case ABOUT:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
				g.drawImage(Image.createImage("/about.png"), 0, 0, 0);
				g.drawImage(this.menuImage, this.getWidth() - this.menuImage.getWidth(), this.getHeight() - this.menuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		case EXIT:
			this.exitApp();
			break;
		case LOGO:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.drawImage(Image.createImage("/logo.png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		case MENU:
			try {
				g.drawImage(Image.createImage("/menubg.png"), 0, 0, 0);
				// With no pause in progress and nothing saved to continue, row 0 is skipped; the
				// other rows keep their positions, so the hit areas in pointerPressed still line
				// up.
				if(!this.inPause && this.gameProgress.size() <= 0) {
					// nothing to continue: skip the first entry
					for(int i = 1; i < this.menuLabels.length; ++i) {
						g.drawImage(Image.createImage("/menu/img" + i + ".png"), 0, this.menuTop + this.menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					for(int i = 0; i < this.menuLabels.length; ++i) {
						g.drawImage(Image.createImage("/menu/img" + i + ".png"), 0, this.menuTop + this.menuItemHeight * i, Graphics.TOP | Graphics.LEFT);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The music is started or stopped only on the first MENU paint after musicStarted was
			// cleared, not on every repaint.
			if(this.musicStarted == 0) {
				try {
					if(this.soundOn) {
						if(this.menuPlayer != null) {
							this.menuPlayer.start();
						}
					} else if(this.menuPlayer != null) {
						this.menuPlayer.stop();
					}
				} catch (MediaException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}

				this.musicStarted = 1;
				return;
			}
			break;
		case SPLASH:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				g.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		case INSTRUCTION:
			try {
				g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
				g.drawImage(Image.createImage("/swipe.png"), 0, 50, 0);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one play frame in layer order: background, board, decorations, HUD, player, then any
	 * result message. The win image for level 20 is drawn last and covers everything.
	 */
	private void drawGame(Graphics g) {
		try {
			g.drawImage(this.bgImage , 0 , 0 , 0);
			this.bgTiles.paint(g);
			this.guitarSprite.paint(g);
			this.drumSprite.paint(g);
			this.dancerOneSprite.paint(g);
			this.dancerTwoSprite.paint(g);
			Image movesImage = Image.createImage("/moves.png");
			g.drawImage(this.levelImage , 0 , 0 , 0);
			g.drawImage(movesImage , this.getWidth() - 3 * movesImage.getWidth() / 2 , 0 , 0);
			g.setColor(240 , 230 , 140);
			g.setFont(this.font);

			g.drawString(":" + this.level , this.levelImage.getWidth() , 0 , 0);
			// The move count never shows a negative number: at or below 0 it reads ":0".
			if(this.movesLeft > 0) {
				g.drawString(":" + this.movesLeft , this.getWidth() + movesImage.getWidth() - 3 * movesImage.getWidth() / 2 , 0 , 0);
			}
			else {
				g.drawString(":0" , this.getWidth() + movesImage.getWidth() - 3 * movesImage.getWidth() / 2 , 0 , 0);
			}

			this.playerSprite.paint(g);
			// Out of moves on an unsolved board shows "try again"; run keeps it on screen for 3 s
			// before restarting. Messages are hidden while a pause or exit overlay is up.
			if(this.movesLeft <= 0 && this.solvedCount < 36) {
				try {
					if(!this.exitMenu && !this.inPause) {
						g.drawImage(Image.createImage("/tryagain.png") , this.getWidth() / 2 , this.getHeight() / 2 , Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				catch(Exception e) {
				}
			}

			// A solved board below level 20 shows the level-complete image; run keeps it for 1 s
			// before loading the next level.
			if(this.movesLeft >= 0 && this.solvedCount >= 36 && this.level < 20) {
				try {
					if(!this.exitMenu && !this.inPause) {
						g.drawImage(Image.createImage("/l1.png") , this.getWidth() / 2 , this.getHeight() / 2 , Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			if(!this.pauseMenu && !this.exitMenu) {
				g.drawImage(Image.createImage("/pause.png") , 0 , this.getHeight() - 28 , Graphics.TOP | Graphics.LEFT);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if(!this.exitMenu) {
			g.drawImage(this.resetImage , (this.getWidth() - this.resetImage.getWidth()) / 2 , this.getHeight() - this.resetImage.getHeight() , 0);
			g.drawImage(this.menuImage , this.getWidth() - this.menuImage.getWidth() , this.getHeight() - this.menuImage.getHeight() , Graphics.TOP | Graphics.LEFT);
		}

		if(this.movesLeft >= 0 && this.solvedCount >= 36 && this.level >= 20) {
			try {
				g.drawImage(Image.createImage("/congrtzbg.png") , 0 , 0 , 0);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stops the game loop after its current pass and destroys the MIDlet. notifyDestroyed is
	 * called even when destroyApp throws.
	 */
	private void exitApp() {
		try {
			this.running = false;
			this.midlet.destroyApp(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.midlet.notifyDestroyed();
	}

	/**
	 * Called when the canvas is hidden. During play it saves a higher unlocked level, opens the
	 * pause and exit overlays and cancels the timer; in every state it stops both players.
	 */
	public final void hideNotify() {
		try {
			if(this.state == PLAY) {
				this.mediaManager.openStore("SampleGame");
				this.sampleProgress = this.mediaManager.getProgress();
				if(this.sampleProgress.size() > 0) {
					this.savedLevel = Integer.parseInt(this.sampleProgress.elementAt(0).toString());
				}

				this.mediaManager.closeStore();
				// Example: the store holds 4 and level 6 is being played, so the store is cleared
				// and "6" written. Level 1 is never written, because it is unlocked from the
				// start.
				if(this.savedLevel < this.level && this.level > 1) {
					if(this.sampleProgress.size() > 0) {
						MediaManager.clearStore("SampleGame");
					}

					this.mediaManager.openStore("SampleGame");
					this.mediaManager.append(String.valueOf(this.level));
					this.mediaManager.closeStore();
				}

				this.inPause = true;
				this.pauseMenu = true;
				this.exitMenu = true;
				this.timer.cancel();
			}

			this.musicStarted = 0;
			this.stopMenuMusic();
			this.stopBgMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Game loop on its own thread, running until exitApp clears running. While not paused it moves
	 * LOGO to SPLASH to MENU one second apart and keeps the level-select screen repainted. In PLAY
	 * it steps animation and movement, then checks for a win, a reset or a loss.
	 */
	public final void run() {
		this.getGraphics();

		while(this.running) {
			try {
				if(!this.inPause) {
					// Both checks run in the same pass, so the logo shows for 1 s and the splash
					// for the next 1 s before the menu.
					if(state == LOGO) {
						sleep(1000);
						state = SPLASH;
						this.repaint();
					}

					if(state == SPLASH) {
						sleep(1000);
						state = MENU;
						this.repaint();
					}

					if(state == LEVEL) {
						this.repaint();
					}

					if(state == PLAY && !this.inPause) {
						if(this.musicStarted == 0) {
							try {
								if(this.soundOn) {
									if(this.bgPlayer != null) {
										this.bgPlayer.start();
									}
								}
								else if(this.bgPlayer != null) {
									this.bgPlayer.stop();
								}
							}
							catch(MediaException e) {
								e.printStackTrace();
							}
							catch(Exception e) {
							}

							this.musicStarted = 1;
						}

						this.getGraphics();
						// One animTrigger tick advances all four decorations and swaps the
						// animated board tile between frames 1 and 2.
						if(this.animTrigger > 0) {
							this.guitarSprite.nextFrame();
							this.drumSprite.nextFrame();
							this.dancerOneSprite.nextFrame();
							this.dancerTwoSprite.nextFrame();
						}

						if(this.animTrigger > 0) {
							if(this.animFrame < 2) {
								++this.animFrame;
							}
							else {
								this.animFrame = 1;
							}

							this.bgTiles.setAnimatedTile(this.animTileId , this.animFrame);
							this.animTrigger = 0;
						}

						// Moves only run while the level is still live (moves left, not solved).
						// Each moveTick advances one step; the move ends after 5 steps.
						if(this.movesLeft > 0 && this.solvedCount < 36 && this.moveTick > 0) {
							if(this.movingUp && !this.movingLeft && !this.movingRight && !this.movingDown) {
								if(this.moveStep == 0) {
									this.playerSprite.setImage(this.moveDownImage , this.moveDownImage.getWidth() / 5 , this.moveDownImage.getHeight());
								}

								if(this.moveTick > 0) {
									++this.moveStep;
									this.playerSprite.nextFrame();
									// Five steps of cellHeight / 5 move the sprite one row; with
									// 40 px cells that is 5 * 8 = 40 px.
									this.playerSprite.move(0 , -this.bgTiles.getCellHeight() / 5);
									this.moveTick = 0;
								}

								if(this.moveStep >= 5) {
									if(this.playerRow > 0) {
										--this.playerRow;
									}

									// The cell is toggled only after the grid position has been
									// updated, so it is the cell the player has arrived on that
									// flips.
									this.toggleBlock();
									if(this.movesLeft >= 0) {
										--this.movesLeft;
									}

									this.movingUp = false;
									this.moveStep = 0;
								}
							}
							else if(this.movingDown && !this.movingUp && !this.movingLeft && !this.movingRight) {
								if(this.moveStep == 0) {
									this.playerSprite.setImage(this.moveDownImage , this.moveDownImage.getWidth() / 5 , this.moveDownImage.getHeight());
								}

								if(this.moveTick > 0) {
									this.playerSprite.nextFrame();
									this.playerSprite.move(0 , this.bgTiles.getCellHeight() / 5);
									++this.moveStep;
									this.moveTick = 0;
								}

								if(this.moveStep >= 5) {
									if(this.playerRow < 7) {
										++this.playerRow;
									}

									this.toggleBlock();
									if(this.movesLeft >= 0) {
										--this.movesLeft;
									}

									this.movingDown = false;
									this.moveStep = 0;
								}
							}
							else if(this.movingLeft && !this.movingUp && !this.movingRight && !this.movingDown) {
								if(this.moveStep == 0) {
									this.playerSprite.setImage(this.moveLeftImage , this.moveLeftImage.getWidth() / 5 , this.moveLeftImage.getHeight());
								}

								if(this.moveTick > 0) {
									this.playerSprite.nextFrame();
									this.playerSprite.move(-this.bgTiles.getCellWidth() / 5 , 0);
									// Left moves add 3 px on step 3 (and right moves on step 4),
									// so with 40 px cells a horizontal move totals 5 * 8 + 3 = 43
									// px.
									if(this.moveStep == 3) {
										this.playerSprite.move(-3 , 0);
									}

									++this.moveStep;
									this.moveTick = 0;
								}

								if(this.moveStep >= 5) {
									if(this.playerCol > 0) {
										--this.playerCol;
									}

									this.toggleBlock();
									if(this.movesLeft >= 0) {
										--this.movesLeft;
									}

									this.movingLeft = false;
									this.moveStep = 0;
								}
							}
							else if(!this.movingUp && !this.movingLeft && this.movingRight && !this.movingDown) {
								if(this.moveStep == 0) {
									this.playerSprite.setImage(this.moveRightImage , this.moveRightImage.getWidth() / 5 , this.moveRightImage.getHeight());
								}

								if(this.moveTick > 0) {
									this.playerSprite.nextFrame();
									this.playerSprite.move(this.bgTiles.getCellWidth() / 5 , 0);
									if(this.moveStep == 4) {
										this.playerSprite.move(3 , 0);
									}

									++this.moveStep;
									this.moveTick = 0;
								}

								if(this.moveStep >= 5) {
									if(this.playerCol < 7) {
										++this.playerCol;
									}

									this.toggleBlock();
									if(this.movesLeft >= 0) {
										--this.movesLeft;
									}

									this.movingRight = false;
									this.moveStep = 0;
								}
							}
							else {
								// With no move in progress the player faces down and idles, taking
								// a frame only when moveTick exceeds 1, so it animates slower than
								// a move.
								this.playerSprite.setImage(this.moveDownImage , this.moveDownImage.getWidth() / 5 , this.moveDownImage.getHeight());
								if(this.moveTick > 1) {
									this.playerSprite.nextFrame();
									this.moveTick = 0;
								}
							}
						}

						// This check uses solvedCount from the previous pass's scan below, whose
						// repaint has already drawn the level-complete image; the 1 s sleep keeps
						// it visible. A pause during the sleep prevents the advance.
						if(this.movesLeft >= 0 && this.solvedCount >= 36 && this.level < 20) {
							sleep(1000);
							if(!this.inPause) {
								++this.level;
								this.releaseResources();
								this.loadLevel();
							}
						}

						// After the last level: wait 3 s, record level 20 as unlocked, drop any
						// continue point (nothing is written for level 20), reload the board and
						// return to the menu.
						if(this.movesLeft >= 0 && this.level >= 20 && this.solvedCount >= 36) {
							sleep(3000);
							if(!this.inPause) {
								this.menuChoice = LEVEL;
								this.mediaManager.openStore("SampleGame");
								this.sampleProgress = this.mediaManager.getProgress();
								if(this.sampleProgress.size() > 0) {
									this.savedLevel = Integer.parseInt(this.sampleProgress.elementAt(0).toString());
								}

								this.mediaManager.closeStore();
								if(this.savedLevel < this.level && this.level > 1) {
									if(this.sampleProgress.size() > 0) {
										MediaManager.clearStore("SampleGame");
									}

									this.mediaManager.openStore("SampleGame");
									this.mediaManager.append(String.valueOf(this.level));
									this.mediaManager.closeStore();
								}

								this.mediaManager.openStore("Game");
								this.gameProgress = this.mediaManager.getProgress();
								this.mediaManager.closeStore();
								if(this.gameProgress.size() > 0) {
									MediaManager.clearStore("Game");
								}

								if(this.level > 1 && this.level < 20) {
									this.mediaManager.openStore("Game");
									this.mediaManager.append(String.valueOf(this.level));
									this.mediaManager.closeStore();
								}

								this.releaseResources();
								this.loadLevel();
								this.stopBgMusic();
								this.musicStarted = 0;
								this.state = MENU;
							}
						}

						// counts cells that are not tile 3; any tile 3 resets the count, so 36 means the board is solved
						this.scanCol = 0;
						while(this.scanCol < 6) {
							this.scanRow = 0;
							while(this.scanRow < 6) {
								if(this.bgTiles.getCell(this.scanCol , this.scanRow) != 3) {
									++this.solvedCount;
								}
								else if(this.bgTiles.getCell(this.scanCol , this.scanRow) == 3) {
									this.solvedCount = 0;
								}

								++this.scanRow;
							}

							++this.scanCol;
						}

						// A press on the reset button restarts the level with a fresh move budget.
						if(this.resetPressed) {
							this.releaseResources();
							this.loadLevel();
						}

						// Repaints first so the try-again image is on screen during the 3 s wait;
						// then the level restarts unless the game was paused meanwhile.
						if(this.movesLeft <= 0 && this.solvedCount < 36) {
							this.repaint();
							sleep(3000);
							if(!this.inPause) {
								this.releaseResources();
								this.loadLevel();
							}
						}

						this.repaint();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Flips the player's cell between the animated tile and tile 3. Tile 4 cells and empty cells
	 * (0) stay as they are, so stepping on them only costs a move.
	 */
	private void toggleBlock() {
		if(this.bgTiles.getCell(this.playerCol , this.playerRow) == this.animTileId) {
			this.bgTiles.setCell(this.playerCol , this.playerRow , 3);
		} else if(this.bgTiles.getCell(this.playerCol , this.playerRow) == 3) {
			this.bgTiles.setCell(this.playerCol , this.playerRow , this.animTileId);
		}

	}

	/**
	 * On release, turns a press-to-release drag into a move in PLAY, starts the picked level in
	 * LEVEL, applies the pressed menu choice in MENU, and leaves the instructions in INSTRUCTION.
	 */
	protected final void pointerReleased(int x , int y) {
		Graphics g = this.getGraphics();
		try {
			switch(this.state) {
			case PLAY:
				if(!this.inPause && !this.movingUp && !this.movingLeft && !this.movingDown && !this.movingRight && this.moveStep == 0) {
					this.releaseX = x;
					this.releaseY = y;
					// A horizontal swipe needs more than 30 px of horizontal travel and at most 50
					// px of vertical drift; left is tested before right. Example: press (100,
					// 200), release (40, 220) gives 60 px left with 20 px drift, so it is a left
					// move.
					if(this.pressStartX - this.releaseX > 30 && this.pressStartY - this.releaseY <= 50 && this.pressStartY - this.releaseY >= -50 && this.moveStep == 0) {
						// The move is refused when the sprite is already in the board's first
						// column, so the player cannot leave the board.
						if(this.playerSprite.getX() > this.bgTiles.getX() && !this.movingUp && !this.movingLeft && !this.movingDown && !this.movingRight) {
							this.movingLeft = true;
							this.pressStartX = 0;
							this.releaseX = 0;
							this.movingRight = false;
							this.movingUp = false;
							this.movingDown = false;
						}
					}
					else if(this.releaseX - this.pressStartX > 30 && this.pressStartY - this.releaseY <= 50 && this.pressStartY - this.releaseY >= -50 && this.moveStep == 0) {
						if(this.playerSprite.getX() + this.bgTiles.getCellWidth() < this.bgTiles.getWidth() + this.boardX && !this.movingUp && !this.movingLeft && !this.movingDown && !this.movingRight) {
							this.movingRight = true;
							this.pressStartX = 0;
							this.releaseX = 0;
							this.movingLeft = false;
							this.movingUp = false;
							this.movingDown = false;
						}
					}
					else if(this.pressStartY - this.releaseY > 30 && this.moveStep == 0) {
						if(this.playerSprite.getY() > this.bgTiles.getY() && !this.movingUp && !this.movingLeft && !this.movingDown && !this.movingRight) {
							this.movingUp = true;
							this.pressStartX = 0;
							this.releaseX = 0;
							this.movingRight = false;
							this.movingLeft = false;
							this.movingDown = false;
						}
					}
					else if(this.pressStartY - this.releaseY < -30 && this.moveStep == 0 && this.playerSprite.getY() + this.playerSprite.getHeight() + this.bgTiles.getCellHeight() / 2 < this.bgTiles.getHeight() + this.boardY && !this.movingUp && !this.movingLeft && !this.movingDown && !this.movingRight) {
						this.movingDown = true;
						this.pressStartX = 0;
						this.releaseX = 0;
						this.movingUp = false;
						this.movingRight = false;
						this.movingLeft = false;
					}
				}

				this.repaint();
				return;
			case LEVEL:
				this.releaseX = 0;
				this.pressStartX = 0;
				this.releaseY = 0;
				this.pressStartY = 0;
				// Level 1 shows the swipe instructions first; INSTRUCTION then moves to PLAY on
				// the next release. A locked pick (0) starts nothing.
				if(this.selectedLevel == 1) {
					if(this.inPause) {
						this.inPause = false;
					}

					this.level = this.selectedLevel;
					this.startTimer();
					this.stopMenuMusic();
					this.loadLevel();
					this.state = INSTRUCTION;
					this.repaint();
				}

				if(this.selectedLevel > 1) {
					if(this.inPause) {
						this.inPause = false;
					}

					this.level = this.selectedLevel;
					this.startTimer();
					this.stopMenuMusic();
					this.loadLevel();
					this.state = PLAY;
					break;
				}
				return;
			case MENU:
				// Menu choices 1 to 6 are state constants, so they become the new state directly;
				// 9 changes nothing.
				if(this.menuChoice > 0 && this.menuChoice < 7) {
					this.state = this.menuChoice;
					this.stopMenuMusic();
					if(this.state == HELP) {
						this.helpScroll = 0;
					}
					// Entering level select drops any continue point, stops both players, sets
					// level to the highest unlocked level (1 if none is stored) and builds the
					// lock and level sprites that drawLevelSelect needs.
					if(this.state == LEVEL) {
						this.mediaManager.openStore("Game");
						this.gameProgress = this.mediaManager.getProgress();
						this.mediaManager.closeStore();
						if(this.gameProgress.size() > 0) {
							MediaManager.clearStore("Game");
						}

						this.musicStarted = 0;
						this.selectedLevel = 1;
						this.inPause = false;
						this.pauseMenu = false;
						this.exitMenu = false;
						this.stopBgMusic();
						this.stopMenuMusic();
						this.musicStarted = 0;
						this.selectedLevel = 1;
						this.mediaManager.openStore("SampleGame");
						this.sampleProgress = this.mediaManager.getProgress();
						if(this.sampleProgress.size() > 0) {
							this.level = Integer.parseInt(this.sampleProgress.elementAt(0).toString());
						}
						else {
							this.level = 1;
						}

						this.mediaManager.closeStore();

						try {
							g.drawImage(Image.createImage("/helpscreen.png"), 0, 0, 0);
							this.lockImage = Image.createImage("/lock.png");
						}
						catch(Exception e) {
							e.printStackTrace();
						}

						// The levels sheet is a 5 by 4 grid of frames, one per level.
						this.levelsSprite = new Sprite(this.levelsImage , this.levelsImage.getWidth() / 5 , this.levelsImage.getHeight() / 4);
						this.lockSprite = new Sprite(this.lockImage);
						this.cellWidth = this.levelsSprite.getWidth() + 10;
					}
				}

				// Row 0 (CONTINUE) is handled here: a press there sets menuChoice to 9, and this
				// release switches to CONTINUE only if there is a pause or a saved level to
				// resume.
				if((this.inPause || this.gameProgress.size() > 0) && x >= 0 && x < this.menuWidth && y >= this.menuTop && y < this.menuTop + this.menuItemHeight) {
					this.stopMenuMusic();
					this.state = CONTINUE;
				}

				this.repaint();
				break;
			case INSTRUCTION:
				this.state = PLAY;
				this.repaint();
				break;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles taps on overlay buttons first (exit dialog, pause, resume, menu), then runs the
	 * per-state switch. The switch sees the state as just changed, so a tap that opens the menu is
	 * also tested against the menu rows.
	 */
	public final void pointerPressed(int x, int y) {
		this.getGraphics();

		try {
			if(this.exitMenu) {
				// In the exit dialog, the bottom-left 80 px square resumes play, and the
				// bottom-right corner, twice the menu button's height, quits.
				if(this.state == PLAY && x >= 0 && x <= 80 && y >= this.getHeight() - 80 && y <= this.getHeight() && this.inPause) {
					this.startTimer();
					this.musicStarted = 0;
					this.inPause = false;
					this.pauseMenu = false;
					this.exitMenu = false;
					this.repaint();
				}
				else if(x >= this.getWidth() - this.menuImage.getWidth() && x <= this.getWidth() && y >= this.getHeight() - 2 * this.menuImage.getHeight() && y <= this.getHeight()) {
					this.exitApp();
					this.repaint();
				}
			}
			else if(!this.inPause && !this.pauseMenu && this.state == PLAY && x >= 0 && x <= 30 && y >= this.getHeight() - 30 && y <= this.getHeight()) {
				this.timer.cancel();
				this.pauseMenu = true;
				this.inPause = true;
				this.musicStarted = 0;
				this.stopBgMusic();
				this.repaint();
			}
			else if(this.pauseMenu && x >= 0 && x <= 25 && y >= this.getHeight() - 28 && y <= this.getHeight() && this.state == PLAY) {
				this.pauseMenu = false;
				this.inPause = false;
				this.musicStarted = 0;
				this.startTimer();
				this.repaint();
			}
			else if(x >= this.getWidth() - this.menuImage.getWidth() && x <= this.getWidth() && y >= this.getHeight() - this.menuImage.getHeight() && y <= this.getHeight()) {
				try {
					if(this.state == PLAY) {
						this.timer.cancel();
						if(this.level != 20 && this.solvedCount < 36) {
							this.pauseMenu = true;
							this.inPause = true;
						}

						if(this.level < 20) {
							this.pauseMenu = true;
							this.inPause = true;
						}

						this.mediaManager.openStore("SampleGame");
						this.sampleProgress = this.mediaManager.getProgress();
						if(this.sampleProgress.size() > 0) {
							this.savedLevel = Integer.parseInt(this.sampleProgress.elementAt(0).toString());
						}

						this.mediaManager.closeStore();
						if(this.savedLevel < this.level && this.level > 1) {
							if(this.sampleProgress.size() > 0) {
								MediaManager.clearStore("SampleGame");
							}

							this.mediaManager.openStore("SampleGame");
							this.mediaManager.append(String.valueOf(this.level));
							this.mediaManager.closeStore();
						}
					}

					this.stopBgMusic();
					this.musicStarted = 0;
					this.state = MENU;
					this.repaint();
				}
				catch(Exception e) {
				}
			}

			switch(this.state) {
			case PLAY:
				// The press point is recorded only while no move is running; otherwise it is
				// zeroed so the next release cannot form a swipe.
				if(!this.inPause && !this.movingUp && !this.movingDown && !this.movingLeft && !this.movingRight) {
					this.pressStartX = x;
					this.pressStartY = y;
				}
				else {
					this.pressStartX = 0;
					this.pressStartY = 0;
				}

				if(x >= (this.getWidth() - this.resetImage.getWidth()) / 2 && x <= (this.getWidth() - this.resetImage.getWidth()) / 2 + this.resetImage.getWidth() && y >= this.getHeight() - this.resetImage.getHeight() && y <= this.getHeight() && !this.inPause) {
					this.resetPressed = true;
				}

				this.repaint();
				return;
			case LEVEL:
				// Each of the 20 cells matches the grid drawn by drawLevelSelect. Cell n can be
				// picked only if level > n - 1; for example, with level 6, cell 6 is picked and
				// cell 7 gives 0. A press outside every cell keeps the previous pick.
				if(x >= 0 && x < this.cellWidth && y >= this.getHeight() / 6 && y < 2 * this.getHeight() / 6) {
					this.selectedLevel = 1;
				}

				if(x >= this.cellWidth && x < this.cellWidth * 2 && y >= this.getHeight() / 6 && y < 2 * this.getHeight() / 6) {
					if(this.level > 1) {
						this.selectedLevel = 2;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 2 && x < this.cellWidth * 3 && y >= this.getHeight() / 6 && y < 2 * this.getHeight() / 6) {
					if(this.level > 2) {
						this.selectedLevel = 3;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 3 && x < this.cellWidth * 4 && y >= this.getHeight() / 6 && y < 2 * this.getHeight() / 6) {
					if(this.level > 3) {
						this.selectedLevel = 4;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 4 && x < this.cellWidth * 5 && y >= this.getHeight() / 6 && y < 2 * this.getHeight() / 6) {
					if(this.level > 4) {
						this.selectedLevel = 5;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= 0 && x < this.cellWidth && y >= 2 * this.getHeight() / 6 && y < 3 * this.getHeight() / 6) {
					if(this.level > 5) {
						this.selectedLevel = 6;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth && x < this.cellWidth * 2 && y >= 2 * this.getHeight() / 6 && y < 3 * this.getHeight() / 6) {
					if(this.level > 6) {
						this.selectedLevel = 7;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 2 && x < this.cellWidth * 3 && y >= 2 * this.getHeight() / 6 && y < 3 * this.getHeight() / 6) {
					if(this.level > 7) {
						this.selectedLevel = 8;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 3 && x < this.cellWidth * 4 && y >= 2 * this.getHeight() / 6 && y < 3 * this.getHeight() / 6) {
					if(this.level > 8) {
						this.selectedLevel = 9;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 4 && x < this.cellWidth * 5 && y >= 2 * this.getHeight() / 6 && y < 3 * this.getHeight() / 6) {
					if(this.level > 9) {
						this.selectedLevel = 10;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= 0 && x < this.cellWidth && y >= 3 * this.getHeight() / 6 && y < 4 * this.getHeight() / 6) {
					if(this.level > 10) {
						this.selectedLevel = 11;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth && x < this.cellWidth * 2 && y >= 3 * this.getHeight() / 6 && y < 4 * this.getHeight() / 6) {
					if(this.level > 11) {
						this.selectedLevel = 12;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 2 && x < this.cellWidth * 3 && y >= 3 * this.getHeight() / 6 && y < 4 * this.getHeight() / 6) {
					if(this.level > 12) {
						this.selectedLevel = 13;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 3 && x < this.cellWidth * 4 && y >= 3 * this.getHeight() / 6 && y < 4 * this.getHeight() / 6) {
					if(this.level > 13) {
						this.selectedLevel = 14;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 4 && x < this.cellWidth * 5 && y >= 3 * this.getHeight() / 6 && y < 4 * this.getHeight() / 6) {
					if(this.level > 14) {
						this.selectedLevel = 15;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= 0 && x < this.cellWidth && y >= 4 * this.getHeight() / 6 && y < 5 * this.getHeight() / 6) {
					if(this.level > 15) {
						this.selectedLevel = 16;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth && x < this.cellWidth * 2 && y >= 4 * this.getHeight() / 6 && y < 5 * this.getHeight() / 6) {
					if(this.level > 16) {
						this.selectedLevel = 17;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 2 && x < this.cellWidth * 3 && y >= 4 * this.getHeight() / 6 && y < 5 * this.getHeight() / 6) {
					if(this.level > 17) {
						this.selectedLevel = 18;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 3 && x < this.cellWidth * 4 && y >= 4 * this.getHeight() / 6 && y < 5 * this.getHeight() / 6) {
					if(this.level > 18) {
						this.selectedLevel = 19;
					}
					else {
						this.selectedLevel = 0;
					}
				}

				if(x >= this.cellWidth * 4 && x < this.cellWidth * 5 && y >= 4 * this.getHeight() / 6 && y < 5 * this.getHeight() / 6) {
					if(this.level > 19) {
						this.selectedLevel = 20;
					}
					else {
						this.selectedLevel = 0;
					}
				}
				break;
			case HELP:
				if(x > this.getWidth() - this.menuImage.getWidth() && x < this.getWidth() && y > this.getHeight() - this.menuImage.getHeight() && y < this.getHeight()) {
					this.musicStarted = 0;
					this.helpScroll = 0;
					this.state = MENU;
					this.repaint();
				}

				// The bottom-centre strip, 36 px wide, scrolls the help image up by 15 px per tap,
				// six taps at most (0 to -90); the top strip scrolls it back to 0.
				if(x >= this.getWidth() / 2 - 18 && x <= this.getWidth() / 2 + 18 && y >= this.getHeight() - 50 && y <= this.getHeight()) {
					if(this.helpScroll > -90) {
						this.helpScroll -= 15;
					}

					this.repaint();
				}
				else if(x >= this.getWidth() / 2 - 18 && x <= this.getWidth() / 2 + 18 && y >= 0 && y <= 60) {
					if(this.helpScroll < 0) {
						this.helpScroll += 15;
					}

					this.repaint();
				}
				break;
			case SOUND:
				// The bottom-left corner, sized by the yes image, turns sound on and returns to
				// the menu.
				if(x > 0 && x <= this.yesImage.getWidth() && y > this.getHeight() - this.yesImage.getHeight() && y < this.getHeight()) {
					this.musicStarted = 0;
					this.soundOn = true;
					this.state = MENU;
					// the release that follows must not act on the last menu choice
					this.menuChoice = 9;
				}

				// The left arrow lowers the volume one step; reaching 0 turns sound off. The hit
				// area is twice the arrow's size.
				if(x >= 0 && x <= 2 * this.leftImage.getWidth() && y >= (this.getHeight() - 2 * this.leftImage.getHeight()) / 2 && y <= (this.getHeight() - this.leftImage.getHeight()) / 2 + 2 * this.leftImage.getHeight()) {
					if(this.volume > 0) {
						--this.volume;
						if(this.bgPlayer != null) {
							this.bgVolume.setLevel(this.volume * 20);
						}

						if(this.menuPlayer != null) {
							this.menuVolume.setLevel(this.volume * 20);
						}
					}

					if(this.volume == 0) {
						this.soundOn = false;
					}

					this.musicStarted = 0;
					this.state = SOUND;
					this.repaint();
				}
				else if(x >= this.getWidth() - 2 * this.rightImage.getWidth() && x <= this.getWidth() && y >= (this.getHeight() - 2 * this.leftImage.getHeight()) / 2 && y <= (this.getHeight() - this.leftImage.getHeight()) / 2 + 2 * this.leftImage.getHeight()) {
					// The right arrow raises the volume one step, up to 5, turns sound on and
					// rebuilds the players through initMusic.
					if(this.volume < 5) {
						this.soundOn = true;
						++this.volume;
						if(this.bgPlayer != null) {
							this.bgVolume.setLevel(this.volume * 20);
						}

						if(this.menuPlayer != null) {
							this.menuVolume.setLevel(this.volume * 20);
						}
					}

					this.musicStarted = 0;
					this.initMusic();
					this.state = SOUND;
					this.repaint();
				}

				if(x > this.getWidth() - this.noImage.getWidth() && x < this.getWidth() && y > this.getHeight() - this.noImage.getHeight() && y < this.getHeight()) {
					this.musicStarted = 0;
					this.soundOn = false;
					this.state = MENU;
					this.menuChoice = 9;
				}

				this.repaint();
				break;
			case ABOUT:
				if(x > this.getWidth() - this.menuImage.getWidth() && x < this.getWidth() && y > this.getHeight() - this.menuImage.getHeight() && y < this.getHeight()) {
					this.musicStarted = 0;
					this.state = MENU;
					this.repaint();
				}
				break;
			case MENU:
				// Rows 1 to 5 map to LEVEL, HELP, SOUND, ABOUT and EXIT; row 0 is left to the
				// continue check in pointerReleased.
				if(x >= 0 && x < this.menuWidth && y >= this.menuTop + this.menuItemHeight && y < this.menuTop + 2 * this.menuItemHeight) {
					this.menuChoice = LEVEL;
					break;
				}

				if(x >= 0 && x < this.menuWidth && y >= this.menuTop + 2 * this.menuItemHeight && y < this.menuTop + 3 * this.menuItemHeight) {
					this.menuChoice = HELP;
					break;
				}

				if(x >= 0 && x < this.menuWidth && y >= this.menuTop + 3 * this.menuItemHeight && y < this.menuTop + 4 * this.menuItemHeight) {
					this.menuChoice = SOUND;
					break;
				}

				if(x >= 0 && x < this.menuWidth && y >= this.menuTop + 4 * this.menuItemHeight && y < this.menuTop + 5 * this.menuItemHeight) {
					this.menuChoice = ABOUT;
					break;
				}

				if(x >= 0 && x < this.menuWidth && y >= this.menuTop + 5 * this.menuItemHeight && y < this.menuTop + 6 * this.menuItemHeight) {
					System.out.println("exit the game");
					this.menuChoice = EXIT;
					break;
				}

				// out-of-range choice: pointerReleased ignores it
				this.menuChoice = 9;
				break;
			default:
				return;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops the player sprite, level text and tiled layer. Every caller calls loadLevel next,
	 * which recreates all three.
	 */
	private void releaseResources() {
		if(this.playerSprite != null) {
			this.playerSprite = null;
		}
		if(this.levelText != null) {
			this.levelText = null;
		}
		if(this.bgTiles != null) {
			this.bgTiles = null;
		}
	}

	/**
	 * The first tick runs at once, then one every 60 ms. A new Timer is needed each time because a
	 * cancelled one cannot schedule tasks.
	 */
	private void startTimer() {
		this.timer = new Timer();
		this.frameTask = new GameTickTask(this);
		this.timer.schedule(this.frameTask , 0L , 60L);
	}
}
