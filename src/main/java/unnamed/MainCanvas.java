/*
 * Drives the whole user interface as a full-screen canvas that works as a state machine. The
 * integer screenState selects what paint draws and how each key event is handled. previousScreen
 * remembers the screen an overlay (options, language, help) or the manager was opened from, so the
 * overlay can draw it underneath and return to it. Every enterX method calls switchScreen to stop
 * all redraw drivers and start the right one, then sets screenState and the soft-key label
 * indices. Download and unpack callbacks feed progress into the same state machine. A shared
 * static MIDI player is rebuilt when the canvas is shown and closed when it is hidden.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor stores the last constructed canvas in the static instance field, and getInstance
 * returns it, so other classes can reach the single live canvas without holding a reference.
 */
public final class MainCanvas extends GameCanvas implements Runnable
{

	/**
	 * Copied from the application at construction. When true, the digit keys 2, 4, 6 and 8 hit
	 * motion-sensor pads directly at full velocity while that screen is inactive.
	 */
	public boolean simulate256;

	/**
	 * True only when the sensor connection class could be loaded in the constructor; the
	 * reflection check leaves it false on any load failure.
	 */
	public boolean sensorAvailable;

	private static MainCanvas			instance;

	private MusicMate					app;

	public static final String[]		buttonLabels			= new String[12];

	/**
	 * The repaint-loop thread. run keeps looping only while this field still refers to the running
	 * thread, so setting it to null in stopLoop ends the old loop.
	 */
	public volatile Thread					thread;

	/**
	 * Loop flag checked by run. It is volatile because the event thread writes it and the loop
	 * thread reads it.
	 */
	public volatile boolean			running					= false;

	/**
	 * Main-menu confirmation opens a screen only when this is true. It is also cleared when the
	 * chosen screen's key image is still null.
	 */
	public boolean				imagesReady			= false;

	/**
	 * Set while the main menu waits for FileDownloader to load the selected module; paint then
	 * overlays a please-wait box and the progress bar.
	 */
	public boolean				waitingForModule			= false;

	public GuitarChordPanel			guitarScreen;

	private ModeController			beatboxScreen;

	private ChordKeyboard				keyboardScreen;

	public InputState					motionScreen;

	private static final Font			menuFont				= UiLayout.fontMedium;

	private static final Font			titleFont				= UiLayout.fontLarge;

	private Font						textFont				= UiLayout.fontSmall;

	public int					screenWidth;

	public int					screenHeight;

	/**
	 * Set by measureOptions when the widest list entry does not fit the default panel. drawFrame
	 * and drawHighlight then use optionsX and optionsWidth instead of the fixed inset of 38.
	 */
	private boolean						optionsWide				= false;

	private int							optionsX				= 0;

	private int							optionsWidth			= 0;

	/**
	 * Current screen id. The enter methods use 1 main menu, 2 beatbox, 3 guitar, 4 keyboard, 5
	 * options, 6 language, 7 help, 8 motion sensor, 9 manager, 10 downloading, 11 download prompt,
	 * 12 remove prompt, 13 message, 14 error, 15 removing and 16 built-in note.
	 */
	public int								screenState;

	/**
	 * Main-menu selection from 0 to 3. It indexes thumbIcons, thumbXs and titles, and is passed to
	 * handleMenuAction, whose cases match the order of menuIcons.
	 */
	public int								selectedIcon;

	/**
	 * Row of the options list under the cursor. It indexes optionYs, so it must stay within that
	 * array's length.
	 */
	private int							selectedOption;

	/**
	 * Index of the active language into the Labels string arrays; it changes only when a choice is
	 * confirmed on the language screen.
	 */
	public int							languageIndex;

	/**
	 * Row highlighted on the language screen. It is copied into languageIndex only on
	 * confirmation, so backing out keeps the old language.
	 */
	public int							languageCursor;

	/**
	 * Order in which the four menu icons are drawn left to right. rotateIcons keeps it a rotation
	 * of 0..3. Action 12 increments selectedIcon while adding 1 to every entry, and action 13 does
	 * the reverse, so iconOrder[1] stays one ahead of selectedIcon modulo 4.
	 */
	private int[]	iconOrder				= { 0, 1, 2, 3 };

	private boolean								scrollRight				= true;

	/**
	 * True while the main-menu slide animation runs; drawMainMenu clears it once slideIndex
	 * reaches slideMax.
	 */
	private boolean						scrolling;

	/**
	 * Set when a new rotation starts before the previous slide finished. drawMainMenu then uses
	 * the second offset curve.
	 */
	private boolean						scrollFinished;

	/**
	 * Download and unpack progress from 0 to 1, drawn by drawProgressBar. For guitars, the
	 * download fills 0 to 0.7 and unpacking fills 0.7 to 1.
	 */
	public double						progress;

	/**
	 * Static so that prefetchMidi and closeMidiPlayer, which are static, can reach the shared MIDI
	 * device player and its control.
	 */
	public static MIDIControl			midiControl;

	public static Player				midiPlayer				= null;

	/**
	 * Text shown by the message and error screens. drawStatusMessage replaces any value that is
	 * not one of three known strings with the generic error text.
	 */
	private String						statusMessage;

	/**
	 * Largest heap use seen by paint, taken as total minus free memory. It is printed when
	 * entering screens and reset when a main-menu item is confirmed.
	 */
	public static long					peakMemory				= 0;

	public Image[]						itemIcons				= new Image[2];

	/**
	 * Set after a download or removal starts. Leaving the manager then reloads the beat or guitar
	 * list before returning to that screen.
	 */
	private boolean						indexChanged			= false;

	public Image						background;

	public Image						trackIcon;

	public Image						sliderIcon;

	public Image						barIcon;

	public Image[]						menuIcons				= new Image[4];

	/**
	 * Row 0 holds the normal thumbnails, drawn for every slot; row 1 holds the selected versions,
	 * drawn over the slot of selectedIcon.
	 */
	private Image[][]	thumbIcons				= new Image[2][4];

	public Image						cursorImage;

	public Image						dotImage;

	public Image[]						swingImages;

	public Image[]						flashImages;

	public Sprite						stepsSprite;

	public Sprite						barsSprite;

	public Image[]						cornerImages			= new Image[8];

	public Image						markCenter;

	public Image						markLeft;

	public Image						markRight;

	public Image						selectionImage;

	public Image						managerBackground;

	public Image[][]	keyOffImages;

	public Image[]						firstKeyImages;

	public Image[][]	keyImages;

	public Image[][]	keyPresetImages;

	public Image[][]	keyPlayImages;

	public Image[]						blackKeyImages;

	public Image[]						blackKeyLitImages;

	public Image[]						keyLabelImages;

	public Image[]						fingerImages;

	public Image[]						fingerPresetImages;

	public Image[]						vibrationImages;

	public Image[][]	stringImages;

	public Image[]						neckImages;

	public Image[]						arrowImages				= new Image[4];

	public Image[]						arrowPressedImages		= new Image[4];

	public Image						motionCursor;

	public Sprite[]						padSprites;

	public Sprite						statusSprite;

	public PresetSaver					presetSaver;

	/**
	 * Slide curves of x offsets indexed by slideIndex. The first curve is used for a normal slide
	 * and the second when a slide was interrupted.
	 */
	private static final int[]	slideOffsetA			= UiLayout.curveXs;

	private static final int[]	slideOffsetB			= UiLayout.curveYs;

	private static final int[]	thumbXs				= UiLayout.thumbXs;

	/**
	 * Last valid curve index. Setting slideIndex to it shows the menu at rest.
	 */
	private int							slideMax				= slideOffsetA.length - 1;

	/**
	 * Starts at slideMax so the menu begins still; rotateIcons resets it to 0, and drawMainMenu
	 * advances it by one per frame.
	 */
	private int							slideIndex				= slideMax;

	public static final int[]		classicCursorYs				= UiLayout.classicCursorYs;

	public static final int[][]	swingPoints				= UiLayout.swingPoints;

	public static final int[][]	noteKeyPoints				= UiLayout.noteKeyPoints;

	public int[][]	chordKeyPoints				= UiLayout.chordKeyPoints;

	public static final int[][]	noteBlackKeyPoints				= UiLayout.noteBlackKeyPoints;

	public static final int[][] chordBlackKeyPoints				= UiLayout.chordBlackKeyPoints;

	public static final int[]		fretYs				= UiLayout.fretYs;

	public static final int[]		stringXs				= UiLayout.stringXs;

	private static final int[]		optionYs				= UiLayout.optionYs;

	private static final int[]		twoLanguageYs			= UiLayout.twoLanguageYs;

	private static final int[]		fiveLanguageYs 		= UiLayout.fiveLanguageYs;

	/**
	 * Top y of the highlight band. It is set from optionYs or the language y tables and read by
	 * drawHighlight.
	 */
	private int							cursorY					= optionYs[0];

	/**
	 * Visible row count of the manager list, computed in the constructor from the manager
	 * background height and passed to drawScrollBar as the visible amount.
	 */
	public static int					rowHeight;

	/**
	 * Copied from the application. When true, two soft-key labels sit at the bottom corners; when
	 * false, three labels are drawn, one of them centred.
	 */
	public boolean			softKeysSwapped			= true;

	public String						modulePath;
	public String						beatIndexFile;
	public String						guitarIndexFile;
	public String						serverPath;
	/**
	 * Indices into bottomLabels chosen by setSoftLabels or setTripleSoftLabels; drawSoftKeyLabels
	 * reads them on every paint.
	 */
	private int							leftSoftIndex;
	private int							rightSoftIndex;
	private int							middleSoftIndex;

	/**
	 * Counts painted frames so that paint can run the garbage collector once every 100 frames.
	 */
	private int							frameCounter			= 0;

	/**
	 * False while a download runs; onUnpackEvent sets it when unpacking completes, which switches
	 * drawDownloading from the progress bar to the please-wait text.
	 */
	private boolean						unpacked				= false;

	public Labels						labels;

	/**
	 * Press flags for the arrow graphics. Entries 0 and 1 choose the pressed header arrows in the
	 * manager; entries 2 and 3 are set by options and help navigation. keyReleased clears entries
	 * 0 to 3.
	 */
	public boolean[]					arrowPressed			= { false, false, false, false, false, false };

	/**
	 * Builds the whole interface while stepping the splash screen. The order matters: paths come
	 * before preloading, labels and images before the screen objects that use them, and the
	 * manager background must be loaded before rowHeight is computed.
	 */
	public MainCanvas( MusicMate midlet, Image img )
	{
		// A false argument makes GameCanvas deliver key events to keyPressed, keyReleased and
		// keyRepeated, which all input handling here relies on.
		super(false);
		app = midlet;
		background = img;
		instance = this;
		softKeysSwapped = app._semcParadigm;
		simulate256 = app._simulate256;
		// Loading the class by name is the only probe used. Both the checked exception and the
		// linkage error mean the API is absent on this device.
		try
		{
			// If we can load this class, motion sensor API should be available
			if(Class.forName("javax.microedition.sensor.SensorConnection") != null)
			{
				DebugLog.logText("> Sensor-api available - enabling function Motion Sensor");
				sensorAvailable = true;
			}
		}
		catch(ClassNotFoundException cnfe)
		{
			DebugLog.logText("> Sensor-api not available - enabling function Drums");
			sensorAvailable = false;
		}
		catch(NoClassDefFoundError ndcf)
		{
			DebugLog.logText("> Sensor-api not available - enabling function Drums");
			sensorAvailable = false;
		}
		// When the application stores its data in the record store, the downloader singleton is
		// created and initialised before preloadGuitars asks it for files.
		if (MusicMate.getInstance()._onRMS) {
			FileDownloader.getInstance();
			FileDownloader.init();
		}
		// initPaths must run before preloadGuitars because the guitar directory is built from
		// modulePath.
		initPaths();
		preloadGuitars();
		app.advanceSplash();
		selectedIcon = 0;
		selectedOption = 0;
		initTextTable();
		loadImages();
		app.advanceSplash();
		languageIndex = app._curLangIndex;
		languageCursor = languageIndex;

		// On first run the language screen opens with previousScreen 1, so confirming or backing
		// out leads to the main menu path in keyPressed.
		if (app._firstRun)
		{
			screenState = 6;
			previousScreen = 1;
			// Places the highlight on the current language row; only lists of two or five
			// languages move the cursor.
			setCursorFromOption(true,languageItems.size());
		}
		else
		{
			screenState = 1;

			labels.refresh();

			if(softKeysSwapped)
			{
				setSoftLabels(1, 2);
			}
			else
			{
				setTripleSoftLabels(2, 1, 7);
			}
			setCursorFromOption(false,0);
		}

		// Width and height are read after switching to full-screen mode, because the canvas size
		// can change when the mode changes.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Busy-waits on the application's init flag, stepping the splash on each pass, so the
		// screen objects are only built after the application finishes its own setup.
		while (!app._initComplete)
		{
			app.advanceSplash();
		}

		// The screen objects receive this canvas and read its images and fields, so they are built
		// only after loadImages and initTextTable have run.
		keyboardScreen = new ChordKeyboard(this);
		app.advanceSplash();
		beatboxScreen = new ModeController(this);
		app.advanceSplash();
		guitarScreen = new GuitarChordPanel(this,labels);
		app.advanceSplash();

		motionScreen = new InputState( this );
		app.advanceSplash();

		createMidiPlayer();

		progress = 0;

		// Works out how many 25-pixel rows fit the manager background after 10 pixels of margin.
		// For example, a 260-pixel image gives (260 - 10) / 25 = 10 rows.
		rowHeight = (managerBackground.getHeight() - 10) / 25;

		presetSaver = new PresetSaver();

		System.gc();

		DebugLog.logText("GUI() DONE");

	}

	/**
	 * Returns the canvas stored by the most recent constructor call, or null before any canvas
	 * exists.
	 */
	public static final MainCanvas getInstance( )
	{
		return instance;
	}

	private void initPaths()
	{
		modulePath = app._storagePath;
		beatIndexFile = app._localBeats;
		guitarIndexFile = app._localGuitar;
		serverPath = app._serverPath;
	}

	/**
	 * Asks the downloader to preload the three guitar sample files under the storage path, so they
	 * are ready before the guitar screen opens.
	 */
	private void preloadGuitars()
	{
		String dir = modulePath + "module_guitar/audio/";
		FileDownloader fileDownloader = FileDownloader.getInstance();
		fileDownloader.preload(dir + "0.bin");
		fileDownloader.preload(dir + "1.bin");
		fileDownloader.preload(dir + "2.bin");
	}

	/**
	 * Called when the canvas becomes visible again. It recreates the MIDI player that hideNotify
	 * closed, then re-enters the current state so its timers, loop and soft labels are restored.
	 */
	public final void showNotify()
	{
		// Jumps the main-menu slide to its end so the menu reappears at rest rather than
		// mid-animation.
		slideIndex = slideMax;
		createMidiPlayer();
		switch (screenState)
		{
			case 1:
			{
				enterMainMenu();

				break;
			}
			case 2:
			{
				// Only the beatbox path runs the audio probe before entering, so a muted start
				// attempt is made before the beat player is used.
				checkAudioResources();
				enterBeatbox();

				break;
			}
			case 3:
			{
				enterGuitar();

				break;
			}
			case 4:
			{
				enterKeyboard();

				break;
			}
			case 5:
			{
				enterOptions();

				break;
			}
			case 6:
			{
				enterLanguage();

				break;
			}
			case 7:
			{
				enterHelp();

				break;
			}
			case 8:
			{
				enterMotionSensor();

				break;
			}
			case 9:
			{
				enterManager();

				break;
			}
			case 10:
			{
				enterDownloading();

				break;
			}
			case 11:
			{
				enterDownloadPrompt();

				break;
			}
			case 12:
			{
				enterRemovePrompt();

				break;
			}
			case 13:
			{
				enterMessage();

				break;
			}
			case 14:
			{

				enterErrorScreen();
				break;
			}
			case 15:
			{
				enterRemoving();

				break;
			}
			case 16:
			{
				enterBuiltInNote();

				break;
			}

		}
		repaint();
	}

	/**
	 * Called when the canvas is hidden. It releases the audio or sensor resources of the current
	 * screen, and also of the screen behind an overlay, because previousScreen still names it
	 * while options, language or help is shown.
	 */
	public final void hideNotify()
	{
		DebugLog.logText("Gui.hideNotify()");
		MusicMate.releaseBacklight();
		if (screenState == 2 || previousScreen == 2)
		{
			beatboxScreen.release();
		}

		if (screenState == 3 || previousScreen == 3)
		{
			guitarScreen.shutdown();
		}

		if (screenState == 4 || previousScreen == 4)
		{
			keyboardScreen.stopAll();
		}

		if (screenState == 8 || previousScreen == 8)
		{
			motionScreen.pause();
		}

		// In the manager, only the list being managed is released: the beatbox when the beat
		// manager is active, otherwise the guitar screen.
		if (screenState == 9)
		{
			if (beatboxScreen.primary.managerMode)
			{
				beatboxScreen.release();
			}
			else
			{
				guitarScreen.shutdown();
			}
		}

		// Closing the MIDI player and stopping the loop must both happen; showNotify recreates the
		// player and the enter methods restart the loop.
		closeMidiPlayer();
		stopLoop();
	}

	/**
	 * Starts a slide animation from offset index 0 and rotates iconOrder by one step. Going
	 * forward subtracts 1 modulo 4 from every entry: for example, 0,1,2,3 becomes 3,0,1,2. Going
	 * back adds 1: 0,1,2,3 becomes 1,2,3,0.
	 */
	private void rotateIcons(boolean forward)
	{
		scrollRight = forward;
		scrolling = true;
		slideIndex = 0;
		if (scrollRight)
		{

			if (iconOrder[0] == 0)
			{
				iconOrder[0] = 3;
				iconOrder[1] = 0;
				iconOrder[2] = 1;
				iconOrder[3] = 2;
				return;
			}
			else if (iconOrder[0] == 3)
			{
				iconOrder[0] = 2;
				iconOrder[1] = 3;
				iconOrder[2] = 0;
				iconOrder[3] = 1;
				return;
			}
			else if (iconOrder[0] == 2)
			{
				iconOrder[0] = 1;
				iconOrder[1] = 2;
				iconOrder[2] = 3;
				iconOrder[3] = 0;
				return;
			}
			else if (iconOrder[0] == 1)
			{
				iconOrder[0] = 0;
				iconOrder[1] = 1;
				iconOrder[2] = 2;
				iconOrder[3] = 3;
				return;
			}
		}
		else
		{
			// The cases key off iconOrder[0] alone, which is enough because the array is one of
			// only four rotations.
			if (iconOrder[0] == 0)
			{
				iconOrder[0] = 1;
				iconOrder[1] = 2;
				iconOrder[2] = 3;
				iconOrder[3] = 0;
				return;
			}
			else if (iconOrder[0] == 2)
			{
				iconOrder[0] = 3;
				iconOrder[1] = 0;
				iconOrder[2] = 1;
				iconOrder[3] = 2;
				return;
			}
			else if (iconOrder[0] == 1)
			{
				iconOrder[0] = 2;
				iconOrder[1] = 3;
				iconOrder[2] = 0;
				iconOrder[3] = 1;
				return;
			}
			else if (iconOrder[0] == 3)
			{
				iconOrder[0] = 0;
				iconOrder[1] = 1;
				iconOrder[2] = 2;
				iconOrder[3] = 3;
				return;
			}
		}
	}

	/**
	 * Stops every redraw driver, then starts only the one the target screen needs. States 1 and 9
	 * use this canvas's own repaint thread, and the instrument screens use their own timers. Every
	 * other state starts nothing, so it redraws only on the repaint calls in the key handlers and
	 * callbacks.
	 */
	private void switchScreen(final int screen)
	{
		stopLoop();
		motionScreen.reset();
		guitarScreen.stopRepaint();
		beatboxScreen.stopTimer();
		keyboardScreen.stopRedraw();

		// Keyboard and guitar screens also start motion input, while state 8 resumes it. The reset
		// above means every other screen leaves motion input stopped.
		switch (screen)
		{
			case 1:
			case 9:
			{
				startLoop();
				break;
			}
			case 4:
			{
				keyboardScreen.startRedraw();
				motionScreen.start();

				break;
			}
			case 3:
			{
				guitarScreen.startRepaint();
				motionScreen.start();

				break;
			}
			case 8:
			{
				motionScreen.resume();

				break;
			}
			case 2:
			{
				beatboxScreen.startTimer();

				break;
			}

		}
	}

	/**
	 * Loads the interface images from the jar, stepping the splash between groups. All loads share
	 * one try block, so an exception stops loading at that point and leaves the later images null.
	 */
	private void loadImages()
	{
		try
		{
			managerBackground = Image.createImage("/images/managerbg.png");
			cornerImages[0] = Image.createImage("/images/corner0.png");
			cornerImages[1] = Image.createImage("/images/corner1.png");
			cornerImages[2] = Image.createImage("/images/corner2.png");
			cornerImages[3] = Image.createImage("/images/corner3.png");
			cornerImages[4] = Image.createImage("/images/corner4.png");
			cornerImages[5] = Image.createImage("/images/corner5.png");
			cornerImages[6] = Image.createImage("/images/corner6.png");
			cornerImages[7] = Image.createImage("/images/corner7.png");
			markCenter = Image.createImage("/images/mark.png");
			markLeft = Image.createImage("/images/markl.png");
			markRight = Image.createImage("/images/markr.png");
			selectionImage = Image.createImage("/images/manager/selection.png");
			shaders[0] = Image.createImage("/images/shader0.png");
			app.advanceSplash();
			shaders[1] = Image.createImage("/images/shader1.png");
			app.advanceSplash();
			shaders[2] = Image.createImage("/images/shader2.png");
			app.advanceSplash();
			menuIcons[2] = Image.createImage("/images/mainMenu/mm_guitar.png");
			app.advanceSplash();
			menuIcons[1] = Image.createImage("/images/mainMenu/mm_beatbox.png");
			app.advanceSplash();
			menuIcons[3] = Image.createImage("/images/mainMenu/mm_pitch.png");
			app.advanceSplash();
			menuIcons[0] = Image.createImage("/images/mainMenu/mm_motionsensor.png");
			app.advanceSplash();
			app.advanceSplash();
			thumbIcons[0][1] = Image.createImage("/images/mainMenu/mm_thumb_beatbox.png");
			app.advanceSplash();
			thumbIcons[0][2] = Image.createImage("/images/mainMenu/mm_thumb_guitar.png");
			app.advanceSplash();
			thumbIcons[0][3] = Image.createImage("/images/mainMenu/mm_thumb_pitch.png");
			app.advanceSplash();
			thumbIcons[0][0] = Image.createImage("/images/mainMenu/mm_thumb_motionsensor.png");
			app.advanceSplash();
			app.advanceSplash();
			thumbIcons[1][1] = Image.createImage("/images/mainMenu/mm_thumb_beatboxS.png");
			app.advanceSplash();
			thumbIcons[1][2] = Image.createImage("/images/mainMenu/mm_thumb_guitarS.png");
			app.advanceSplash();
			thumbIcons[1][3] = Image.createImage("/images/mainMenu/mm_thumb_pitchS.png");
			app.advanceSplash();
			thumbIcons[1][0] = Image.createImage("/images/mainMenu/mm_thumb_motionsensorS.png");
			app.advanceSplash();
			app.advanceSplash();
			app.advanceSplash();
			app.advanceSplash();
			app.advanceSplash();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs even when loading failed, to reclaim memory from the decoding step before the
		// screen objects are built.
		System.gc();
	}

	/**
	 * Creates the label table only once, so calling this again keeps the existing one.
	 */
	private void initTextTable()
	{
		if (labels == null)
		{
			labels = new Labels(app,this);
		}
	}

	/**
	 * Opens the file manager for beats or guitars and picks the right soft label. Label index 9 is
	 * used for an installed entry, 8 for one not installed, and 0 for built-in entries, which are
	 * guitar 0 and beats 1.mid and 2.mid. If neither manager applies, the labels are left
	 * unchanged.
	 */
	private void enterManager()
	{
		switchScreen(9);
		screenState = 9;
		// The beat manager is chosen when coming from the beatbox or when it is already in manager
		// mode; otherwise the guitar manager is used when coming from the guitar or already in its
		// manager mode.
		if( previousScreen != 2 && beatboxScreen.primary.managerMode != true)
		{
			if ( previousScreen == 3 || guitarScreen.managerMode == true)
			{
				guitarScreen.managerMode = true;
				int index = guitarScreen.selectedGuitar;
				// Guitar 0 is treated as built in: it gets the empty action label, and the confirm
				// key does nothing for it.
				if (index != 0)
				{
					if(guitarScreen.isSelectedAvailable())
					{
						if (softKeysSwapped)
						{
							setSoftLabels(9, 2);
						}
						else
						{
							setTripleSoftLabels(2, 9, 13);
						}
					}
					else
					{
						if (softKeysSwapped)
						{
							setSoftLabels(8, 2);
						}
						else
						{
							setTripleSoftLabels(2, 8, 13);
						}
					}
				}
				else
				{
					if (softKeysSwapped)
					{
						setSoftLabels(0, 2);
					}
					else
					{
						setTripleSoftLabels(2, 0, 13);
					}
				}
			}
		}
		else
		{
			// Setting the flag here tells drawManagerScreen, hideNotify and the key handlers that
			// the beat list is being managed.
			beatboxScreen.primary.managerMode = true;
			String fileName = beatboxScreen.primary.getCurrentFileName();
			// Files 1.mid and 2.mid are the built-in beats and cannot be downloaded or removed, so
			// they get the empty action label.
			if (!(fileName.equals("1.mid")) && !(fileName.equals("2.mid")))
			{
				if (beatboxScreen.primary.isInstalled())
				{
					if (softKeysSwapped)
					{
						setSoftLabels(9, 2);
					}
					else
					{
						setTripleSoftLabels(2, 9, 13);
					}
				}
				else
				{
					if (softKeysSwapped)
					{
						setSoftLabels(8, 2);
					}
					else
					{
						setTripleSoftLabels(2, 8, 13);
					}

				}

			}
			else
			{
				if (softKeysSwapped)
				{
					setSoftLabels(0, 2);
				}
				else
				{
					setTripleSoftLabels(2, 0, 13);
				}

			}

		}
		System.gc();
		System.out.println("Entering Manager: Max used " + peakMemory);
	}

	/**
	 * Shows the message screen over the manager. Its only confirm action in keyPressed returns to
	 * the manager.
	 */
	private void enterMessage()
	{
		switchScreen(13);
		screenState = 13;
		if (softKeysSwapped)
		{
			setSoftLabels(12, 0);
		}
		else
		{
			setTripleSoftLabels(0, 12, 0);
		}

		System.gc();
	}

	/**
	 * The error screen always shows the generic error text in the current language; only the back
	 * action leaves it, returning to the main menu.
	 */
	private void enterErrorScreen()
	{
		statusMessage = Labels.genericError[languageIndex];
		switchScreen(14);
		screenState = 14;
		if (softKeysSwapped)
		{
			setSoftLabels(0, 6);
		}
		else
		{
			setTripleSoftLabels(0, 0, 6);
		}
		System.gc();
	}

	/**
	 * Returns to the main menu, resetting the options row so the next options overlay starts at
	 * its top entry.
	 */
	private void enterMainMenu()
	{
		selectedOption = 0;
		switchScreen(1);
		screenState = 1;
		if (softKeysSwapped)
		{
			setSoftLabels(1, 2);
		}
		else
		{
			setTripleSoftLabels(2, 1, 7);
		}
		// A download slowed for menu responsiveness is put back to full speed once the menu
		// settles.
		if (FileDownloader.isBusy())
		{
			FileDownloader.runFullSpeed();
		}
		System.gc();
		System.out.println("Entering Main Menu: Max used " + peakMemory);
	}

	/**
	 * buildHelpLines must run first because it reads previousScreen to choose the hint and resets
	 * the scroll position.
	 */
	private void enterHelp()
	{
		buildHelpLines();
		switchScreen(7);
		screenState = 7;
		if (softKeysSwapped)
		{
			setSoftLabels(0, 6);
		}
		else
		{
			setTripleSoftLabels(0, 0, 6);
		}
		System.gc();
	}

	/**
	 * The removing screen shows a no-action left label and, in three-label mode, label 13 in the
	 * middle slot; keyPressed has no case for state 15.
	 */
	private void enterRemoving()
	{
		switchScreen(15);
		screenState = 15;
		if (softKeysSwapped)
		{
			setSoftLabels(0, 0);
		}
		else
		{
			setTripleSoftLabels(0, 0, 13);
		}
		System.gc();
	}

	/**
	 * Positions the highlight on the current language row and sizes the panel for the longest
	 * language name before showing the list.
	 */
	private void enterLanguage()
	{	
		setCursorFromOption(true,languageItems.size());
		measureOptions(languageItems);
		switchScreen(6);
		screenState = 6;
		if (softKeysSwapped)
		{
			setSoftLabels(1, 6);
		}
		else
		{
			setTripleSoftLabels(0, 1, 6);
		}
		System.gc();
	}

	/**
	 * Enters the guitar screen. Chords are loaded before switchScreen starts the guitar repaint,
	 * so the first frame already has chord data. getGuitarKind of -1 means no guitar is set, and
	 * then no chords are loaded and the play label is left empty.
	 */
	private void enterGuitar()
	{
		guitarScreen.managerMode = false;
		selectedOption = 0;
		if(guitarScreen.getGuitarKind() > -1)
		{
			guitarScreen.loadChords();
			guitarScreen.loadChord();
		}
		screenState = 3;
		switchScreen(3);
		if(guitarScreen.getGuitarKind() > -1)
		{
			if (softKeysSwapped)
			{
				setSoftLabels(5, 2);
			}
			else
			{
				setTripleSoftLabels(2, 5, 13);
			}
		}
		else
		{
			if (softKeysSwapped)
			{
				setSoftLabels(0, 2);
			}
			else
			{
				setTripleSoftLabels(2, 0, 13);
			}
		}
		// Hands the shared preset saver to the guitar screen on every entry.
		guitarScreen.attachPresetSaver(presetSaver);
		System.gc();
		System.out.println("Entering Guitar: Max used " + peakMemory);
	}

	/**
	 * Resets the beatbox state before its timer starts. In beat manager mode the play label is
	 * replaced by the empty label.
	 */
	private void enterBeatbox()
	{
		beatboxScreen.reset();
		selectedOption = 0;
		switchScreen(2);
		screenState = 2;
		if (!beatboxScreen.primary.managerMode)
		{
			if (softKeysSwapped)
			{
				setSoftLabels(3, 2);
			}
			else
			{
				setTripleSoftLabels(2, 3, 13);
			}
		}
		else
		{
			if (softKeysSwapped)
			{
				setSoftLabels(0, 2);
			}
			else
			{
				setTripleSoftLabels(2, 0, 13);
			}
		}
		System.gc();
		System.out.println("Entering Beatbox: Max used " + peakMemory);
	}

	/**
	 * Reads the piano chord file through the downloader. On failure the error is only logged and
	 * null is passed to loadChords.
	 */
	private void enterKeyboard()
	{
		selectedOption = 0;
		byte[] dest = null;
		String path = modulePath + "module_piano/data/1/chords.txt";
		FileDownloader fileDownloader = FileDownloader.getInstance();
		try
		{
			dest = fileDownloader.readFileBytes(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		keyboardScreen.loadChords(dest);
		switchScreen(4);
		screenState = 4;
		if (softKeysSwapped)
		{
			setSoftLabels(5, 2);
		}
		else
		{
			setTripleSoftLabels(2, 5, 13);
		}
		System.gc();
		keyboardScreen.attachPresetSaver(presetSaver);
		System.out.println("Entering keyboard: Max used " + peakMemory);
	}

	/**
	 * Enters the motion sensor screen. The right label differs between the active and inactive
	 * modes, matching the two key maps in keyPressed.
	 */
	private void enterMotionSensor()
	{
		selectedOption = 0;
		switchScreen(8);
		screenState = 8;
		if (motionScreen.active)
		{
			if (softKeysSwapped)
			{
				setSoftLabels(1, 2);
			}
			else
			{
				setTripleSoftLabels(2, 1, 13);
			}
		}
		else
		{
			if (softKeysSwapped)
			{
				setSoftLabels(14, 2);
			}
			else
			{
				setTripleSoftLabels(2, 14, 13);
			}
		}
		System.gc();
		System.out.println("Entering motion sensor array: Max used " + peakMemory);

	}

	/**
	 * Shows the options overlay over previousScreen. A running main-menu slide is forced to its
	 * end so the menu behind the overlay is drawn at rest.
	 */
	private void enterOptions()
	{
		if (scrolling == true)
		{
			scrolling = false;
			slideIndex = slideMax;
		}
		switchScreen(5);
		screenState = 5;
		setCursorFromOption(false,0);
		if (softKeysSwapped)
		{
			setSoftLabels(1, 6);
		}
		else
		{
			setTripleSoftLabels(0, 1, 6);
		}

		System.gc();
	}

	/**
	 * Clears unpacked so drawDownloading starts in download mode with the progress bar visible.
	 */
	private void enterDownloading()
	{
		switchScreen(10);
		unpacked = false;
		screenState = 10;
		if (softKeysSwapped)
		{
			setSoftLabels(0, 6);
		}
		else
		{
			setTripleSoftLabels(0, 0, 6);
		}

		System.gc();
	}

	/**
	 * Builds the download prompt text wrapped to 180 pixels. In the guitar manager two lines are
	 * appended, a blank one and the download size; for example, three wrapped lines give five
	 * entries, with index 3 empty and index 4 the size.
	 */
	private void enterDownloadPrompt()
	{
		textLines = null;
		String[] strings = StringUtils.wrapText(Labels.downloadPrompt[languageIndex], 180, UiLayout.fontSmall);
		if(guitarScreen.managerMode)
		{
			textLines = null;
			textLines = new String[strings.length + 2];
			for( int i = 0; i < strings.length; i++)
			{
				textLines[i] = strings[i];
			}
			textLines[strings.length] = "";
			textLines[strings.length+1] = guitarScreen.downloadSize;
		}
		else
		{
			textLines = strings;
		}

		switchScreen(11);
		screenState = 11;
		if(softKeysSwapped)
		{
			setSoftLabels(10, 11);
		}
		else
		{
			setTripleSoftLabels(0, 10, 11);
		}

		System.gc();
	}

	private void enterRemovePrompt()
	{
		textLines = null;
		textLines = StringUtils.wrapText(Labels.removePrompt[languageIndex], 180, UiLayout.fontSmall);

		switchScreen(12);
		screenState = 12;
		if(softKeysSwapped)
		{
			setSoftLabels(10, 11);
		}
		else
		{
			setTripleSoftLabels(0, 10, 11);
		}

		System.gc();
	}
	/**
	 * Shows a note about a built-in entry, choosing the beat or guitar text by which manager is
	 * active.
	 */
	private void enterBuiltInNote()
	{
		noteLines = null;
		if(beatboxScreen.primary.managerMode)
		{
			noteLines = StringUtils.wrapText(Labels.builtInBeatNote[languageIndex], 180, UiLayout.fontSmall);
		}
		else
		{
			noteLines = StringUtils.wrapText(Labels.builtInGuitarNote[languageIndex], 180, UiLayout.fontSmall);
		}

		// switchScreen only starts a driver for states 1, 2, 3, 4, 8 and 9, so passing 12 here has
		// the same effect as 16: no loop runs while the note is shown.
		switchScreen(12);
		screenState = 16;
		if(softKeysSwapped)
		{
			setSoftLabels(12, 0);
		}
		else
		{
			setTripleSoftLabels(0, 12, 0);
		}

		System.gc();
	}
	/**
	 * Draws the main menu: four large icons that slide along a curve, the thumbnail row with the
	 * selection overlaid, and the title of the selected entry. Each call advances the slide by one
	 * curve step, so the animation speed follows the frame rate.
	 */
	private void drawMainMenu(final Graphics g)
	{
		// When the slide reaches the last curve index, both slide flags are cleared and a slowed
		// download resumes full speed.
		if (scrolling == true)
		{
			if (slideIndex < slideMax)
			{
				slideIndex = slideIndex + 1;
			}
			else
			{
				if (scrolling == true)
				{
					scrolling = false;
					scrollFinished = false;
					if (FileDownloader.isBusy())
					{
						FileDownloader.runFullSpeed();
					}
				}
			}
		}
		int thumbOffset = 30;
		// Icons sit 220 pixels apart plus a 30-pixel base offset. For a rightward slide the four
		// copies start at -440, -220, 0 and 220 plus the curve offset; for a leftward slide they
		// start at 0, 220, 440 and 660 minus the offset. This keeps the copy that enters from
		// off-screen next to its neighbours.
		if (scrollFinished == false)
		{
			if (scrollRight)
			{
				g.drawImage(menuIcons[iconOrder[3]], -440 + slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[0]], -220 + slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[1]], slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[2]], 220 + slideOffsetA[slideIndex] + thumbOffset, 38, 20);
			}
			else
			{
				g.drawImage(menuIcons[iconOrder[3]], -slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[0]], 220 - slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[1]], 440 - slideOffsetA[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[2]], 660 - slideOffsetA[slideIndex] + thumbOffset, 38, 20);
			}
		}
		else
		{
			if (scrollRight)
			{
				g.drawImage(menuIcons[iconOrder[3]], -440 + slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[0]], -220 + slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[1]], slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[2]], 220 + slideOffsetB[slideIndex] + thumbOffset, 38, 20);
			}
			else
			{
				g.drawImage(menuIcons[iconOrder[3]], -slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[0]], 220 - slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[1]], 440 - slideOffsetB[slideIndex] + thumbOffset, 38, 20);
				g.drawImage(menuIcons[iconOrder[2]], 660 - slideOffsetB[slideIndex] + thumbOffset, 38, 20);
			}

		}

		// All normal thumbnails are drawn first, then the selected image is drawn over the
		// selected slot, with anchor top and horizontal centre at the thumbXs positions.
		for (int i = 0; i < thumbXs.length; ++i)
		{
			g.drawImage(thumbIcons[0][i], thumbXs[i], 240, Graphics.TOP | Graphics.HCENTER);
		}
		
		// A negative selectedIcon falls back to slot 0, so the thumbnail and title lookups stay in
		// range.
		if (selectedIcon < 0)
		{
			g.drawImage(thumbIcons[1][0], thumbXs[0], 240, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.drawImage(thumbIcons[1][selectedIcon], thumbXs[selectedIcon], 240, Graphics.TOP
					| Graphics.HCENTER);
		}

		g.setFont(UiLayout.fontLarge);
		g.setColor(16777215);
		if (selectedIcon < 0)
		{
			g.drawString((String) titles.elementAt(0), screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.drawString((String) titles.elementAt(selectedIcon), screenWidth >> 1, 5, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	/**
	 * Decides whether the options panel must widen. For example, on a 240-pixel screen the limit
	 * is 240 - 64 - 12 = 164; a 150-pixel string reaches 164 - 16 = 148, so the panel becomes 166
	 * wide at x = (240 - 166) / 2 = 37.
	 */
	private void measureOptions(Vector vector)
	{
		int maxStringWidth = StringUtils.maxWidth(menuFont, vector);

		int maxPossibleWidth = screenWidth - 64 - 12;

		optionsWide = false;
		if(maxStringWidth >= maxPossibleWidth - 16)
		{
			optionsWide = true;
			optionsWidth = maxStringWidth + 16;
			optionsX = (screenWidth - optionsWidth) / 2;
		}

	}

	/**
	 * Draws the options overlay. It picks the item list for the screen it was opened from, draws
	 * that screen, the panel and the highlight, then writes each item with the selected row in a
	 * distinct colour.
	 */
	private void drawItemList(final Graphics g)
	{

		if (previousScreen == 1)
		{
			menuItems = mainMenuItems;
		}
		else if (previousScreen == 8)
		{
			menuItems = defaultItems;
			motionScreen.paint(g);
		}
		else if (previousScreen == 3)
		{
			menuItems = guitarItems;
			guitarScreen.paint(g);
		}
		else if (previousScreen == 1)
		{
			menuItems = defaultItems;
			drawMainMenu(g);
		}
		else if (previousScreen == 2)
		{
			menuItems = beatboxItems;
			beatboxScreen.paint(g);
		}
		else if (previousScreen == 4)
		{
			menuItems = defaultItems;
			keyboardScreen.paint(g);
		}
		else if (previousScreen == 9)
		{
			menuItems = defaultItems;
			drawManagerScreen(g, true);
		}
		else
		{
			menuItems = defaultItems;
		}
		// Re-measures on every frame because the item list can change with previousScreen.
		measureOptions(menuItems);
		drawFrame(g);
		drawHighlight(g);

		// The metronome variant skips item 0 of the beatbox list and draws item i in row i - 1.
		// Row indices therefore stay zero-based and selectedOption 0 matches the first shown
		// entry.
		if(previousScreen == 2 && beatboxScreen.isMetronome())
		{
			for (int i = 1; i < menuItems.size(); i++)
			{
				if((i-1) == selectedOption)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(0);
				}
				g.setFont(menuFont);
				g.drawString((String) menuItems.elementAt(i), screenWidth >> 1, 102 + (24 * (i-1)), Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			for (int i = 0; i < menuItems.size(); i++)
			{
				if(i == selectedOption)
				{
					g.setColor(16777215);
				}
				else
				{
					g.setColor(0);
				}
				g.setFont(menuFont);
				g.drawString((String) menuItems.elementAt(i), screenWidth >> 1, 102 + (24 * i), Graphics.TOP | Graphics.HCENTER);
			}
		}

	}

	/**
	 * Draws the selection band by clipping to a 25-pixel strip around cursorY and drawing the
	 * overlay image from the origin, so only that strip shows it. For example, a font 15 pixels
	 * high gives an inset of 5, and the strip runs from cursorY - 5 for 25 pixels.
	 */
	private void drawHighlight(Graphics g)
	{
		int posX = 38;
		if(optionsWide)
		{
			DebugLog.logText("drawOptionsHighLighter we have longer stuff!");
			posX = optionsX;
		}
		// Centres the 25-pixel band on the text. The inset is half the gap between the band and
		// the font height.
		int inset = (25 - UiLayout.fontMedium.getHeight()) / 2;
		g.setClip(posX, cursorY - inset, screenWidth - (2 * posX),
				25);
		g.drawImage(shaders[0], 0, 0, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the dimming overlay and the panel behind the current overlay list. The panel's y and
	 * height depend on the state: options, language or help.
	 */
	private void drawFrame(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// Over the manager, the help screen draws it without the scroll bar so the bar does not
		// show through the help panel.
		if(previousScreen == 9 && screenState == 7)
		{
			drawManagerScreen(g,false);
		}
		else if (previousScreen == 9)
		{
			drawManagerScreen(g,true);
		}
		g.drawImage(shaders[0],0,0,20);
		int labelWidth = screenWidth - 64;
		int labelY = 0;
		int labelHeight = 0;

		// The options panel grows from 97 to 120 pixels when the list has four rows, which happens
		// when coming from the guitar or from the beatbox in non-metronome mode, the same
		// condition keyPressed uses for optionCount 3.
		if (screenState == 5)
		{
			labelY = 90;
			labelHeight = 97;
			if(previousScreen == 3)
			{
				labelHeight = 120;
			}
			else if(previousScreen == 2 && beatboxScreen.isMetronome() == false)
			{
				labelHeight = 120;
			}
		}
		else if (screenState == 6)
		{
			if (languageItems.size() == 2)
			{
				labelY = UiLayout.languageBoxYs[0];
				labelHeight = UiLayout.languageBoxHeights[0];
			}
			else
			{
				labelY = UiLayout.languageBoxYs[1];
				labelHeight = UiLayout.languageBoxHeights[1];
			}
		}
		else if (screenState == 7)
		{
			labelY = 68;
			labelWidth = screenWidth - 64;
			labelHeight = 183;
		}

		// The panel is inset 6 pixels down and 12 pixels narrower and shorter than the label box.
		// For example, on a 240-pixel screen the options panel is 164 wide at x 38, y 96, and 85
		// high.
		labelY = labelY + 6;
		// draw the panel
		int horizontalInset = 38;

		int panelWidth = labelWidth - 12;
		int panelHeight = labelHeight - 12;

		if (optionsWide)
		{
			panelWidth = optionsWidth;
			horizontalInset = optionsX;
		}
		drawPanel(g, horizontalInset, labelY, panelWidth, panelHeight, false);
	}

	/**
	 * Draws a selection bar from three images: the left cap at x, the right cap 5 pixels before
	 * the right edge, then the centre image clipped between the caps. constrainX and
	 * constrainWidth are used as the clip's y and height.
	 */
	public final void drawSelectionBar(final Graphics g,final int x, final int y, final int width, final int constrainX, final int constrainWidth)
	{
		g.setClip(x, constrainX, width, constrainWidth);
		g.drawImage(markLeft, x, y, 0);
		g.drawImage(markRight, width+ x - 5, y, 0);
		g.setClip(x + 5, constrainX, width - 10, constrainWidth);
		g.drawImage(markCenter, x, y, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a framed panel. The four corner images are drawn first, then three clipped strips, top
	 * to bottom centre, left and right, are filled by drawing a fill image at the origin. The clip
	 * is reset to the full screen afterwards, which later drawing relies on. Active panels use
	 * corners 4 to 7 and the third shader; inactive panels use corners 0 to 3 and the second.
	 */
	public final void drawPanel(Graphics g,int x,int y,int width,int height,boolean active)
	{
		g.setClip(x, y, width, height);
		if(active)
		{	
			// draw the panel top/bot corners
			g.drawImage(cornerImages[5], x, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(cornerImages[6], x + width, y, Graphics.TOP	| Graphics.RIGHT);
			g.drawImage(cornerImages[4], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(cornerImages[7], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
			// draw the panel top/center/bot stretches
			g.setClip(x + cornerImages[4].getWidth(), y, width - (2*cornerImages[4].getWidth()), height);
			g.drawImage(shaders[2],0,0, Graphics.TOP | Graphics.LEFT);
			g.setClip(x, y + cornerImages[4].getHeight(), cornerImages[4].getWidth(), height - (2*cornerImages[4].getHeight()));
			g.drawImage(shaders[2],0,0, Graphics.TOP | Graphics.LEFT);
			g.setClip(x + width - cornerImages[4].getWidth(), y + cornerImages[4].getHeight(), cornerImages[4].getWidth(), height - (2*cornerImages[4].getHeight()));
			g.drawImage(shaders[2],0,0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(cornerImages[1], x, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(cornerImages[2], x + width, y, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(cornerImages[0], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(cornerImages[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
			// Strip widths and heights come from corner 0, so all four corner images are expected
			// to share its size.
			g.setClip(x + cornerImages[0].getWidth(), y, width - (2*cornerImages[0].getWidth()), height);
			g.drawImage(shaders[1],0,0, Graphics.TOP | Graphics.LEFT);
			g.setClip(x, y + cornerImages[0].getHeight(), cornerImages[0].getWidth(), height - (2*cornerImages[0].getHeight()));
			g.drawImage(shaders[1],0,0, Graphics.TOP | Graphics.LEFT);
			g.setClip(x + width - cornerImages[0].getWidth(), y + cornerImages[0].getHeight(), cornerImages[0].getWidth(), height - (2*cornerImages[0].getHeight()));
			g.drawImage(shaders[1],0,0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the language overlay. A two-entry list starts at y 120 and any other size at y 86,
	 * with rows 24 pixels apart.
	 */
	private void drawLanguageList(final Graphics g)
	{
		drawFrame(g);
		drawHighlight(g);
		g.setFont(menuFont);
		for (int i = 0; i < languageItems.size(); i++)
		{
			if(i == languageCursor) { g.setColor(16777215);	}
			else { g.setColor(0);	}

			if (languageItems.size() == 2)
			{
				g.drawString( (String) languageItems.elementAt(i), screenWidth >> 1, 120 + (i * 24), Graphics.TOP | Graphics.HCENTER);	
			}
			else
			{
				g.drawString( (String) languageItems.elementAt(i), screenWidth >> 1, 86 + (i * 24), Graphics.TOP | Graphics.HCENTER);	
			}

		}
	}

	/**
	 * Draws the help text as a window of up to 8 lines starting at scrollTop, plus a scroll bar
	 * when the text is longer. keyPressed keeps scrollTop at most lineCount - 8, so the window
	 * stays inside visibleLines.
	 */
	private void drawScrollList(final Graphics g)
	{

		optionsWide = false;
		drawFrame(g);
		g.setColor(0);
		int itemCount = 0;
		g.setFont(textFont);
		// This local rowHeight hides the static field of the same name; the help list spaces its
		// lines by the text font's height.
		int rowHeight = textFont.getHeight();
		int maxRows = 8;
		if (lineCount < maxRows)
		{
			maxRows = lineCount;
		}
		for (int i = scrollTop; i < maxRows + scrollTop; i++)
		{
			g.drawString((String)visibleLines.elementAt(i),47, 83 + (rowHeight * itemCount), Graphics.TOP | Graphics.LEFT);
			itemCount++;
		}
		// Worked example: 16 lines of a 15-pixel font give a track of 120 pixels, reduced to 116
		// inside. The bar is 0.5 * 116 + 2 = 60 pixels high, and at scrollTop 4 it moves down 116
		// / 16 * 4 = 29 pixels.
		if (lineCount > maxRows)
		{
			int barX = 184;
			int barY = 83;
			int barWidth = 8;
			int trackLength = rowHeight * itemCount;
			g.setColor(4210752);
			g.drawRect(barX, barY, barWidth, trackLength);
			trackLength -= 4;
			barY += 2;
			barWidth -= 3;
			double scaleFactor = (double)maxRows / (double)lineCount;
			int barHeight = (int)(scaleFactor * trackLength) + 2;
			double maxMovement = ((double)trackLength / (double)lineCount) * (double)scrollTop;
			barY += (int)maxMovement;
			barX += 2;
			g.setColor(2105376);
			g.fillRect(barX, barY, barWidth, barHeight);
		}
	}

	/**
	 * Chooses the message text. Connection error, full storage and unpack done are shown as they
	 * are; any other status shows the generic error. The text is then wrapped 70 pixels narrower
	 * than the screen and drawn in a dialog.
	 */
	private void drawStatusMessage(final Graphics g)
	{
		if (statusMessage.equals(Labels.connectionError[languageIndex]))
		{
			wrappedText = Labels.connectionError[languageIndex];
		}
		else if(statusMessage.equals(Labels.fullStorage[languageIndex]))
		{
			wrappedText = statusMessage;
		}
		else if(statusMessage.equals(Labels.unpackDone[languageIndex]))
		{
			wrappedText = statusMessage;
		}
		else
		{
			wrappedText = Labels.genericError[languageIndex];
		}
		wrappedLines = StringUtils.wrapText(wrappedText, screenWidth - 60 - 10,
					UiLayout.fontSmall);
		g.setColor(16777215);
		drawTextBlock(g, wrappedLines);
	}

	private void drawRemoving(Graphics g)
	{
		wrappedText = Labels.removingGuitar[languageIndex];
		wrappedLines = StringUtils.wrapText(wrappedText, screenWidth - 60 - 10,
				UiLayout.fontSmall);
		g.setColor(0);
		drawTextBlock(g, wrappedLines);
	}

	/**
	 * Draws the manager list for beats or guitars over its background. Row i is at y 90 + 25 * i,
	 * and the selection image and item icons are shifted up by half their extra height so they
	 * centre on the text.
	 */
	private void drawManagerScreen(Graphics g,boolean showScroll)
	{
		g.setColor(2236962);
		g.drawImage(managerBackground, screenWidth / 2, 80, Graphics.TOP | Graphics.HCENTER);
		g.setColor(16777215);
		int iconType = 0;
		if( beatboxScreen.primary.managerMode )
		{
			g.setFont(titleFont);
			g.drawString((String) titles.elementAt(4), screenWidth >> 1, 5, Graphics.TOP	| Graphics.HCENTER);
			g.setFont(menuFont);
			g.drawString(beatboxScreen.primary.getTypeName(), screenWidth / 2, 54, Graphics.TOP | Graphics.HCENTER);

			// draw the arrow buttons
			for (int i = 0; i < 2; i++)
			{
				// A pressed arrow is drawn once and its flag cleared right away, so the pressed
				// look lasts a single frame.
				if (arrowPressed[i])
				{
					g.drawImage(arrowPressedImages[i], UiLayout.headerPoints[i][0], UiLayout.headerPoints[i][1], Graphics.TOP | Graphics.HCENTER);
					arrowPressed[i] = false;
				}
				else 
				{
					g.drawImage(arrowImages[i], UiLayout.headerPoints[i][0], UiLayout.headerPoints[i][1], Graphics.TOP | Graphics.HCENTER);
				}
			}	
			// Clipping to the background's height hides rows past the visible window.
			g.setClip(0, 80, screenWidth, managerBackground.getHeight());
			// The selection row is the selected beat minus the first visible one. For example,
			// managerIndex 7 with windowStart 5 places it at y 90 + 50.
			g.drawImage(selectionImage,
					(screenWidth / 2) - (managerBackground.getWidth() / 2),
					90 + (25 * (beatboxScreen.primary.managerIndex - beatboxScreen.primary.windowStart)) - (
					selectionImage.getHeight() - UiLayout.fontMedium.getHeight()) / 2,
					20);
			g.setColor(16777215);
			currentItems = beatboxScreen.primary.getCurrentList();
			// Each beat entry is a Vector whose element 0 is the name and element 3 the icon index
			// as text; beat1 and beat2 are forced to icon 1.
			for (int i = 0; i < beatboxScreen.primary.getBeatCount() - beatboxScreen.primary.windowStart; i++)
			{
				currentItem = (Vector) currentItems.elementAt((i + beatboxScreen.primary.windowStart));
				iconType = Integer.parseInt((String) (currentItem.elementAt(3)));
				itemName = (String) currentItem.elementAt(0);
				if(itemName.equals("beat1") || itemName.equals("beat2"))
				{
					g.drawImage(itemIcons[1], 25,
					90 + (25 * i)- (itemIcons[1].getHeight() - UiLayout.fontMedium.getHeight()) / 2, 20);
				}
				else
				{
					g.drawImage(itemIcons[iconType], 25, 90 + (25 * i)
							- (itemIcons[iconType].getHeight() - UiLayout.fontMedium.getHeight()) / 2, 20);
				}
				g.drawString(itemName, 50, 90 + (25 * i), 20);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if(showScroll)
			{
				drawScrollBar(g, beatboxScreen.primary.getBeatCount(), rowHeight, beatboxScreen.primary.windowStart);
			}
		}
		else
		{
			// Nothing is drawn over the background when neither manager mode is set.
			if (guitarScreen.managerMode)
			{
				g.setFont(titleFont);
				String title = (String) titles.elementAt(5);
				// A title wider than the screen minus 10 pixels falls back to a medium bold
				// proportional font.
				if (titleFont.stringWidth( title ) > screenWidth - 10)
				{
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				}

				g.drawString(title, screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
				g.setFont(menuFont);
				g.drawImage(selectionImage,
						(screenWidth / 2) - (managerBackground.getWidth() / 2), 90 + (25 * guitarScreen.selectedGuitar)
								- (selectionImage.getHeight() - UiLayout.fontMedium.getHeight()) / 2, 20);
				g.setColor(16777215);
				currentItems = guitarScreen.allTypes;
				for (int i = 0; i < currentItems.size(); i++)
				{
					currentItem = (Vector) currentItems.elementAt(i);
					itemName = (String)currentItem.elementAt(0);
					iconType = Integer.parseInt((String) (currentItem.elementAt(1)));
					if(itemName.equals("acoustic"))
					{
						g.drawImage(itemIcons[1], 25,	90 + (25 * i) - (itemIcons[1].getHeight() - UiLayout.fontMedium.getHeight()) / 2, 20);
					}
					else
					{
						g.drawImage(itemIcons[iconType], 25, 90 + (25 * i)
								- (itemIcons[iconType].getHeight() - UiLayout.fontMedium.getHeight()) / 2, 20);
					}
					String fileName = null;
					// Only rows 0, 1 and 2 get a localised display name: acoustic, classical and
					// distorted.
					if (i == 0)
					{
						fileName = Labels.acousticGuitarLabels[languageIndex];
					}
					if (i == 1)
					{
						fileName = Labels.classicalGuitarLabels[languageIndex];
					}
					if (i == 2)
					{
						fileName = Labels.distortedGuitarLabels[languageIndex];
					}
					g.drawString(fileName, 50, 90 + (25 * i), 20);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}
	/**
	 * Wraps the status text 70 pixels narrower than the screen and draws it in a dialog.
	 */
	private void drawErrorMessage(final Graphics g)
	{
		wrappedLines = StringUtils.wrapText(statusMessage, screenWidth - 60 - 10,
				UiLayout.fontSmall);
		g.setColor(16777215);
		drawTextBlock(g, wrappedLines);
	}

	/**
	 * Fills the bar in proportion to progress inside a 170-pixel frame. For example, progress 0.5
	 * fills (int)(83.0) + 1 = 84 pixels.
	 */
	private void drawProgressBar(final Graphics g)
	{
		g.setColor(16777215);
		g.drawRect(35, 180, 170, 10);
		g.setColor(14540766);
		g.fillRect(37, 182, (int) (progress * 166.0) + 1, 7);
	}

	/**
	 * Draws a vertical scroll bar on the right only when total exceeds visible. The amounts are
	 * doubles so the thumb size and offset avoid integer division. For example, a 320-pixel screen
	 * gives a 200-pixel track; with total 20, visible 10 and offset 5, the thumb is 98 long and
	 * starts 196 / 20 * 5 = 49 pixels down.
	 */
	public final void drawScrollBar(final Graphics g, double total, double visible, double offset)
	{
		if (total > visible)
		{
			int trackLength = screenHeight - 85 - 35;
			int barX = screenWidth - 8 - 25;
			g.setColor(16777215);
			g.drawRect(barX, 85, 8, trackLength);
			int innerLength = trackLength - 4;
			double thumbLength = visible / total * innerLength;
			double thumbOffset = innerLength / total * offset;
			g.setColor(14540766);
			g.fillRect(barX + 2, (int) thumbOffset + 85 + 2, 5, (int) thumbLength + 2);
		}
	}

	/**
	 * Draws a centred dialog with the lines centred on the middle of the screen. For example, four
	 * lines of a 15-pixel font need 60 pixels, under the 100-pixel minimum, so the box is 100 high
	 * and the first line starts 30 pixels above the middle.
	 */
	private void drawTextBlock( final Graphics g,String[] textArray)
	{
		g.setColor(4210752);
		g.setFont(UiLayout.fontSmall);
		if ( g.getFont().getHeight() * textArray.length < 100)
		{
			drawDialogBox(g, screenWidth - 60 - 2, 100);
		}
		else
		{
			drawDialogBox(g, screenWidth - 60 - 2, g.getFont().getHeight()*textArray.length+10);
		}

		for (int i = 0; i < textArray.length; i++)
		{
			g.drawString(textArray[i], screenWidth / 2, screenHeight / 2 - (g.getFont().getHeight()*textArray.length/2) + 
					(g.getFont().getHeight()*i), Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Dims the whole screen with the first shader, then draws an inactive panel centred on the
	 * screen.
	 */
	private void drawDialogBox(final Graphics g, final int width, final int height)
	{   
		g.drawImage(shaders[0],0,0,20);
		drawPanel(g,screenWidth / 2 - width / 2, screenHeight / 2 - height / 2, width, height, false);
	}

	/**
	 * Shows the downloading text with the progress bar, or, once unpacking has finished, the
	 * please-wait text without it.
	 */
	private void drawDownloading(Graphics g)
	{
		if(unpacked)
		{
			wrappedText = Labels.pleaseWait[languageIndex];
		}
		else
		{
			wrappedText = Labels.downloading[languageIndex];
		}
		wrappedLines = StringUtils.wrapText(wrappedText, screenWidth - 60 - 10,
				UiLayout.fontSmall);
		drawTextBlock(g, wrappedLines);
		if(unpacked == false)
		{
			drawProgressBar(g);
		}
	}

	/**
	 * Draws the bottom labels by index into bottomLabels. In two-label mode the left and right
	 * indices go to the corners. In three-label mode the value stored as rightSoftIndex is drawn
	 * centred in the medium font, while leftSoftIndex and middleSoftIndex go to the left and right
	 * corners in the small font.
	 */
	private void drawSoftKeyLabels(final Graphics g)
	{
		g.setColor(16777215);
		g.setFont(menuFont);

		if(softKeysSwapped)
		{
			String left = (String) bottomLabels.elementAt(leftSoftIndex);
			String right = (String) bottomLabels.elementAt(rightSoftIndex);
			g.drawString(left, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else
		{
			g.setFont(UiLayout.fontMedium);
			g.drawString((String)bottomLabels.elementAt(rightSoftIndex), screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);	
			g.setFont(UiLayout.fontSmall);
			String left = (String) bottomLabels.elementAt(leftSoftIndex);
			String right = (String) bottomLabels.elementAt(middleSoftIndex);
			g.drawString(left, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * First help line shown; buildHelpLines resets it to 0, and the help key handler moves it.
	 */
	private int scrollTop;
	/**
	 * Number of wrapped help lines, used to bound scrolling and to decide whether the help scroll
	 * bar is drawn.
	 */
	private int lineCount;
	public Vector visibleLines;
	/**
	 * Builds the help text for the screen the help was opened from. A previousScreen with no
	 * matching case leaves the hint empty. The text is wrapped to 125 pixels with the current help
	 * font, so changing the font requires this to run again.
	 */
	private void buildHelpLines()
	{
		scrollTop = 0;
		visibleLines = null;
		visibleLines = new Vector();
		String hintString = "";
		if( previousScreen == 1 )
		{
			hintString = mainMenuHint;
		}
		else if( previousScreen == 2 )
		{
			if(beatboxScreen.isMetronome())
			{
				hintString = metronomeHint;
			}
			else
			{
				hintString = beatboxHint;
			}
		}
		else if( previousScreen == 3 )
		{
			hintString = guitarHint;
		}
		else if( previousScreen == 4 )
		{
			hintString = pianoHint;
		}
		else if( previousScreen == 8 )
		{
			hintString = motionHint;
		}
		else if( previousScreen == 9 && beatboxScreen.primary.managerMode )
		{
			hintString = beatManagerHint;
		}
		else if( previousScreen == 9 && guitarScreen.managerMode )
		{
			hintString = guitarManagerHint;
		}
		wrappedLines = StringUtils.wrapText(hintString, 125, textFont);
		for(int i = 0; i < wrappedLines.length;i++)
		{
			visibleLines.addElement(wrappedLines[i]);
		}
		lineCount = visibleLines.size();

	}

	private String[] wrappedLines;
	private String wrappedText;
	private String[] noteLines;
	private String[] textLines;
	private Vector currentItems;
	private Vector currentItem;
	private String itemName;
	/**
	 * Set on every options frame by drawItemList to one of the item vectors below.
	 */
	private Vector menuItems;

	/**
	 * Screen that an overlay or the manager returns to, or draws underneath itself. Key handlers
	 * set it to screenState just before opening options.
	 */
	public int previousScreen;
	/**
	 * Soft-key texts indexed by the values passed to setSoftLabels and setTripleSoftLabels.
	 */
	public Vector bottomLabels;

	public Vector mainMenuItems;
	public Vector defaultItems;
	public Vector guitarItems;
	public Vector beatboxItems;
	public Vector languageItems;
	public Vector titles;

	/**
	 * Two-label mode. middleSoftIndex keeps its old value, which is only read in three-label mode.
	 */
	public final void setSoftLabels(int leftSoftIndex, int rightSoftIndex)
	{
		this.leftSoftIndex = leftSoftIndex;
		this.rightSoftIndex = rightSoftIndex;
	}
	/**
	 * Three-label mode. Despite its name, the second argument is drawn in the centre and the third
	 * at the right corner.
	 */
	public final void setTripleSoftLabels(int leftSoftIndex, int rightSoftIndex,
			int middleSoftIndex)
	{
		this.leftSoftIndex = leftSoftIndex;
		this.rightSoftIndex = rightSoftIndex;
		this.middleSoftIndex = middleSoftIndex;
	}

	/**
	 * Help texts; buildHelpLines picks one by previousScreen and, for the beatbox and manager, by
	 * mode.
	 */
	public String mainMenuHint;
	public String beatboxHint;
	public String metronomeHint;
	public String guitarHint;
	public String pianoHint;
	public String motionHint;
	public String guitarManagerHint;
	public String beatManagerHint;

	/**
	 * Shader 0 dims the screen and forms the highlight band, shader 1 fills inactive panels and
	 * shader 2 fills active ones. Field initialisers run before the constructor body, so the array
	 * exists by the time loadImages fills it.
	 */
	public Image[] shaders = new Image[3];

	/**
	 * Moves the highlight. For languages only list sizes 2 and 5 have y tables, so any other size
	 * leaves cursorY unchanged; otherwise the options row selects from optionYs.
	 */
	private void setCursorFromOption(boolean language, int size)
	{
		if (language)
		{
			switch (size)
			{
			case 2:
				cursorY = twoLanguageYs[languageCursor];
				break;
			case 5:
				cursorY = fiveLanguageYs[languageCursor];
				break;
			}
		}
		else
		{
			cursorY = optionYs[selectedOption];
		}
	}

	/**
	 * Opens the instrument screen for a main-menu index, in the same order as menuIcons: 0 motion
	 * sensor, 1 beatbox, 2 guitar, 3 keyboard. Other values do nothing.
	 */
	public final void handleMenuAction(final int selection)
	{
		switch (selection)
		{
		case 0:
		{
			enterMotionSensor();
			break;
		}
		case 1:
		{
			enterBeatbox();
			break;
		}
		case 2:
		{
			enterGuitar();
			break;
		}
		case 3:
		{
			enterKeyboard();
			break;
		}
		}
	}

	/**
	 * Central key dispatcher. The raw code is mapped to an action number once, then each state
	 * reads either the action or, for the digit and star and hash keys, the raw code. A repaint
	 * follows every press because several states run no repaint loop.
	 */
	public final void keyPressed(int keyCode)
	{

		// Actions 1 and 21 act as confirm in every state, and 10 and 11 move up and down in the
		// lists; the remaining numbers are interpreted per state below.
		int keyAction = KeyGroup.valueFor(keyCode);

		switch (screenState)
		{
			case 6:
			{
				System.out.println("Language screen");
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						// Confirming a language saves its code through the application and
						// refreshes all labels. A save failure is only logged, so the refresh
						// still runs.
						languageIndex = languageCursor;
						try
						{
							app.saveLanguage(labels.codeAt(languageIndex));
							labels.currentCode = labels.codeAt(languageIndex);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						labels.refresh();

						// On first run the language choice leads into the main menu, a note is
						// sounded through the keyboard screen, and the first-run flag is cleared
						// so later visits return to options.
						if (app._firstRun)
						{
							enterMainMenu();
							keyboardScreen.noteOn();
							app._firstRun = false;
						}
						else
						{
							enterOptions();
							// Back from the language screen to options. When options was opened
							// over the guitar, the current chord is reloaded.
							if(previousScreen == 3)
							{
								guitarScreen.loadChord();
							}
						}
						MusicMate.getInstance()._curLang = labels.currentCode;
						break;
					}
					// Back on first run exits the application, because there is no earlier screen
					// to return to.
					case 3:
					{
						if (app._firstRun)
						{
							app.exit();
						}
						else
						{
							enterOptions();
						}
						break;
					}
					// Moves the language cursor up, wrapping from the first row to the last. For
					// example, with five languages, row 0 goes to row 4. The inner break leaves
					// the switch early with the same result as the outer one.
					case 10:
					{
						if(languageCursor > 0)
						{
							languageCursor--;
							if(languageItems.size() == 5)
							{
								cursorY = fiveLanguageYs[languageCursor];
								break;
							}
							else if(languageItems.size() == 2)
							{
								cursorY = twoLanguageYs[languageCursor];
							}
						}
						else
						{
							languageCursor = languageItems.size() - 1;
							if(languageItems.size() == 5)
							{
								cursorY = fiveLanguageYs[languageCursor];
								break;
							}
							else if(languageItems.size() == 2)
							{
								cursorY = twoLanguageYs[languageCursor];
							}
						}
						break;
					}
					// Moves the cursor down, wrapping from the last row back to row 0.
					case 11:
					{
						System.out.println("down");
						if(languageCursor < languageItems.size()-1)
						{
							languageCursor++;
							if(languageItems.size() == 5)
							{
								cursorY = fiveLanguageYs[languageCursor];
								break;
							}
							else if(languageItems.size() == 2)
							{
								cursorY = twoLanguageYs[languageCursor];
							}
						}
						else
						{
							languageCursor = 0;
							if(languageItems.size() == 5)
							{
								cursorY = fiveLanguageYs[languageCursor];
								break;
							}
							else if(languageItems.size() == 2)
							{
								cursorY = twoLanguageYs[languageCursor];
							}
						}
						break;
					}
					case 22:
					{
						if (app._firstRun) {
							app.exit();
						}
						else
						{
							enterOptions();
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			// Options overlay. The meaning of each row depends on previousScreen. From the guitar
			// or a non-metronome beatbox there are four rows: manager, language, help, main menu.
			// Otherwise there are three: language, help, then exit from the main menu, return from
			// the manager, or main menu.
			case 5:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						// Row 0 opens the manager only for the four-row list; for the three-row
						// list it is language.
						if (selectedOption == 0)
						{
							if ((previousScreen == 2 && beatboxScreen.isMetronome() == false)
									|| previousScreen == 3)
							{
								enterManager();
							}
							else
							{
								enterLanguage();
							}
						}
						else if (selectedOption == 1)
						{
							if ((previousScreen == 2 && beatboxScreen.isMetronome() == false)
									|| previousScreen == 3)
							{
								enterLanguage();
							}
							else
							{
								enterHelp();
							}
						}
						else if (selectedOption == 2)
						{
							// Row 2 exits the application when options was opened from the main
							// menu.
							if (previousScreen == 1)
							{
								app.exit();
							}
							else if ((previousScreen == 2 && beatboxScreen.isMetronome()== false)
									|| previousScreen == 3)
							{
								enterHelp();
							}
							else if(previousScreen == 9)
							{

								// Leaving the manager through options reloads the beat list or
								// resets and reloads the guitars if a download or removal changed
								// them, then clears the manager flag and re-enters the instrument.
								if( beatboxScreen.primary.managerMode)
								{
									if (indexChanged)
									{
										beatboxScreen.primary.resetBrowse();
										beatboxScreen.primary.loadBeatFile();
										indexChanged = false;
									}
									beatboxScreen.primary.managerMode = false;
									enterBeatbox();
								}
								else
								{
									if( indexChanged == true )
									{
										guitarScreen.guitarIndex = 0;
										guitarScreen.loadGuitars();
										indexChanged = false;
									}
									guitarScreen.managerMode = false;
									enterGuitar();
								}
								
							}
							else
							{
								enterMainMenu();
							}
						}
						else if(selectedOption == 3)
						{
							// Row 3 only exists in the four-row list, where it returns to the main
							// menu.
							if(previousScreen == 9)
							{
								enterManager();
							}
							else
							{
								enterMainMenu();
							}
						}
						break;
					}
					// Back returns to the screen options was opened from; a previousScreen without
					// a case changes nothing.
					case 3:
					{
						if (previousScreen == 1)
						{
							enterMainMenu();
						}
						else if (previousScreen == 4)
						{
							enterKeyboard();
						}
						else if (previousScreen == 3)
						{
							enterGuitar();
						}
						else if (previousScreen == 2)
						{
							enterBeatbox();
						}
						else if (previousScreen == 8)
						{
							enterMotionSensor();
						}
						else if (previousScreen == 9)
						{
							enterManager();
						}
						break;
					}
					// optionCount is the last row index: 2 for three rows, 3 for four. Moving up
					// from row 0 wraps to that index, so with three rows, 0 goes to 2.
					case 10:
					{

						arrowPressed[2] = true;
						int optionCount = 2;
						if ((previousScreen == 3)
								|| (previousScreen == 2 && beatboxScreen.isMetronome() == false))
						{
							optionCount = 3;
						}

						if (selectedOption > 0)
						{
							selectedOption = selectedOption - 1;

						}
						else
						{
							selectedOption = optionCount;
						}
						cursorY = optionYs[selectedOption];
						break;
					}
					// Moving down past optionCount wraps to row 0.
					case 11:
					{

						arrowPressed[3] = true;
						int optionCount = 2;

						if ((previousScreen == 3)
								|| (previousScreen == 2 && beatboxScreen.isMetronome() == false))
						{
							optionCount = 3;
						}
						if (selectedOption < optionCount)
						{
							selectedOption = selectedOption + 1;
						}
						else
						{
							selectedOption = 0;
						}
						cursorY = optionYs[selectedOption];
						break;
					}
					// Same return as action 3, with screenState copied from previousScreen first;
					// the enter method then sets it again.
					case 22:
					{
						screenState = previousScreen;
						if (screenState == 1)
						{
							enterMainMenu();
						}
						else if (screenState == 2)
						{
							enterBeatbox();
						}
						else if (screenState == 3)
						{
							enterGuitar();
						}
						else if (screenState == 4)
						{
							enterKeyboard();
						}
						else if (screenState == 9)
						{
							enterManager();
						}
						else if (screenState == 8)
						{
							enterMotionSensor();
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			// Help screen. The digit keys 0, 1 and 2 (key codes 48 to 50) switch the help font to
			// medium, large or small, and enterHelp rewraps the text and scrolls back to the top.
			case 7:
			{
				switch (keyCode)
				{

					case 48:
					{
						textFont = UiLayout.fontMedium;
						enterHelp();
						break;
					}
					case 49:
					{
						textFont = UiLayout.fontLarge;
						enterHelp();
						break;
					}
					case 50:
					{
						textFont = UiLayout.fontSmall;
						enterHelp();
						break;
					}
				}
				if (keyCode == 48)
				{
					textFont = UiLayout.fontMedium;
				}
				switch (keyAction)
				{
					case 3:
					{
						enterOptions();
						break;
					}
					// Scrolls the help text up one line; the arrow flag is set only when the text
					// moved.
					case 10:
					{
						if (scrollTop > 0)
						{
							scrollTop--;
							arrowPressed[3] = true;
						}
						else
						{
							arrowPressed[3] = false;
						}
						break;
					}
					// Scrolls down only while more than 8 lines remain below scrollTop, keeping
					// the 8-line window inside the text.
					case 11:
					{
						if (scrollTop < lineCount - 8)
						{
							if(lineCount > 8)
							{
								scrollTop++;
								arrowPressed[2] = true;
							}
						}
						else
						{
							arrowPressed[2] = false;
						}
						break;
					}
					case 22:
					{
						enterOptions();
						break;
					}
				}
				break;
			}
			// Beatbox screen, with one key map for metronome mode and one for beats. Options can
			// only be opened while nothing is playing.
			case 2:
			{
				if (beatboxScreen.isMetronome())
				{
					switch (keyAction)
					{
						case 1:
						case 21:
							{
							// In metronome mode play starts only when both the beatbox and its
							// second part are stopped; any other state stops playback.
							if (beatboxScreen.isPlaying() == false && beatboxScreen.secondary.stopped == true)
							{
								beatboxScreen.play();
							}
							else
							{
								beatboxScreen.stop();
							}
							break;
						}
						case 3:
						case 20:
						{
							if (beatboxScreen.isPlaying() == false)
							{
								previousScreen = screenState;
								enterOptions();
							}
							break;
						}
						case 22:
						{
							beatboxScreen.stop();
							enterMainMenu();
							break;
						}
						case 10:
						{
							beatboxScreen.moveFocus(true);
							break;
						}
						case 11:
						{
							beatboxScreen.moveFocus(false);
							break;
						}
						case 12:
						{
							beatboxScreen.changeValue(true);
							break;
						}
						case 13:
						{
							beatboxScreen.changeValue(false);
						}
					}
				}
				else
				{
					// Beat mode: play and stop toggle only when the list has at least one beat, so
					// an empty list ignores confirm.
					switch (keyAction)
					{
						case 1:
						case 21:
							{
							if (beatboxScreen.primary.getBeatCount() > 0)
							{
								if (beatboxScreen.isPlaying())
								{
									beatboxScreen.stop();
								}
								else
								{
									beatboxScreen.play();
								}
							}
							break;
						}
						case 3:
						case 20:
						{
							if (beatboxScreen.isPlaying() == false)
							{
								beatboxScreen.stop();
								previousScreen = screenState;
								enterOptions();
							}
							break;
						}
						case 22:
						{
							beatboxScreen.stop();
							enterMainMenu();
							break;
						}
						case 10:
						{
							beatboxScreen.moveFocus(true);
							break;
						}
						case 11:
						{
							beatboxScreen.moveFocus(false);
							break;
						}
						case 12:
						{
							beatboxScreen.changeValue(true);
							break;
						}
						case 13:
						{
							beatboxScreen.changeValue(false);
						}
					}
				}
				break;
			}
			// Motion sensor screen. While active, keys calibrate and move the cursor; while
			// inactive, the direction keys hit the four pads.
			case 8:
			{
				// Confirm calibrates, switches the labels to the inactive set and resumes input.
				// The sensor stays active here; only back clears it.
				if (motionScreen.active)
				{
					switch (keyAction)
					{
						case 1:
						case 21:
							{
							motionScreen.calibrate();
							if (softKeysSwapped)
							{
								setSoftLabels(14, 2);
							}
							else
							{
								setTripleSoftLabels(2, 14, 13);
							}
							motionScreen.resume();
							break;
						}
						case 3:
						case 20:
						{
							previousScreen = screenState;
							enterOptions();
							break;
						}
						case 22:
						{
							if (softKeysSwapped)
							{
								setSoftLabels(14, 2);
							}
							else
							{
								setTripleSoftLabels(2, 14, 13);
							}
							motionScreen.setActive(false);
							motionScreen.resume();
							break;
						}
						case 10:
						{
							motionScreen.moveCursor(false);
							break;
						}
						case 11:
						{
							motionScreen.moveCursor(true);
							break;
						}
					}
					// Leaving the case here skips the digit-key pads below, so they only work
					// while the screen is inactive.
					break;
				}
				else
				{
					// Direction actions 10, 11, 12 and 13 strike pads 0, 2, 3 and 1; action 4
					// calls toggle.
					switch (keyAction)
					{
						case 1:
						case 21:
							{
							motionScreen.setActive(true);
							motionScreen.reset();
							if (softKeysSwapped)
							{
								setSoftLabels(1, 2);
							}
							else
							{
								setTripleSoftLabels(2, 1, 13);
							}
							break;
						}
						case 3:
						case 20:
						{
							previousScreen = screenState;
							enterOptions();
							break;
						}
						case 22:
						{
							enterMainMenu();
							break;
						}
						case 10:
						{
							motionScreen.hitPad(0);
							break;
						}
						case 11:
						{
							motionScreen.hitPad(2);
							break;
						}
						case 12:
						{
							motionScreen.hitPad(3);
							break;
						}
						case 13:
						{
							motionScreen.hitPad(1);
							break;
						}
						case 4:
						{
							motionScreen.toggle();
							break;
						}
					}
				}
				// With simulate256 the keys 2, 4, 6 and 8 strike pads 0, 1, 3 and 2 at velocity
				// 127. When the application's emulate flag is set, keys 2 and 8 swap first, so 2
				// strikes pad 2 and 8 strikes pad 0.
				if (simulate256)
				{
					if(app._emulate)
					{
						if (keyCode == 50)
						{
							keyCode = 56;
						}
						else if (keyCode == 56)
						{
							keyCode = 50;
						}
					}

					switch (keyCode)
					{
						case 50:
						{
							motionScreen.hitPad(0, (byte)127, 0);
							break;
						}
						case 52:
						{
							motionScreen.hitPad(1, (byte)127, 0);
							break;
						}
						case 54:
						{
							motionScreen.hitPad(3, (byte)127, 0);
							break;
						}
						case 56:
						{
							motionScreen.hitPad(2, (byte)127, 0);
							break;
						}
					}
				}
				break;
			}
			// Main menu. Confirm opens the selected instrument if its images are loaded, otherwise
			// it asks the downloader for the module and shows the waiting overlay.
			case 1:
			{

				switch (keyAction)
				{
					case 1:
					case 21:
						{
						// Confirm resets the peak memory figure so the next screen's peak is
						// measured on its own.
						peakMemory = 0;
						// Each menu entry is treated as loaded only if one image its screen needs
						// is present: the status sprite, track icon, neck images or key images.
						if(imagesReady)
						{
							slideIndex = slideOffsetA.length - 1;
							switch(selectedIcon)
							{
								case 0:
								{
									if(statusSprite == null)
									{
										imagesReady = false;
									}
									break;
								}
								case 1:
								{
									if(trackIcon == null)
									{
										imagesReady = false;
									}
									break;
								}
								case 2:
								{
									if(neckImages == null)
									{
										imagesReady = false;
									}
									break;
								}
								case 3:
								{
									if(keyOffImages == null)
									{
										imagesReady = false;
									}
									break;
								}
							}
						}
						// While the module loads, the labels switch to 0 and 6 and keys 12 and 13
						// are ignored until waitingForModule clears.
						if(!imagesReady)
						{
							FileDownloader.loadSelectedNext();
							waitingForModule = true;
							if (softKeysSwapped)
							{
								setSoftLabels(0, 6);
							}
							else
							{
								setTripleSoftLabels(0, 0, 6);
							}
						}
						else
						{
							handleMenuAction(selectedIcon);
						}
						break;
					}

					// The same key cancels the wait, or otherwise opens options over the main
					// menu.
					case 3:
					{
						if (waitingForModule) {
							waitingForModule = false;
							enterMainMenu();
						}
						else 
						{
							previousScreen = screenState;
							enterOptions();
						}
						break;
					}
					// Steps the selection right, wrapping 3 to 0, plays a short MIDI note and
					// starts a leftward slide. A download slowed by yieldToMenu keeps the menu
					// responsive while images are missing.
					case 12:
					{
						if (waitingForModule)
						{
							break;
						}
						if (!imagesReady)
						{
							FileDownloader.yieldToMenu();
						}
						if (selectedIcon == 0)
						{
							selectedIcon = 1;
						}
						else if (selectedIcon == 1)
						{
							selectedIcon = 2;
						}
						else if (selectedIcon == 2)
						{
							selectedIcon = 3;
						}
						else if (selectedIcon == 3)
						{
							selectedIcon = 0;
						}
						prefetchMidi();
						// A press during a running slide sets scrollFinished, so drawMainMenu
						// draws the new slide on the second curve.
						if (scrolling == true)
						{
							scrollFinished = true;
						}

						rotateIcons(false);
						break;
					}
					case 13:
					{
						if (waitingForModule)
						{
							break;
						}
						if (!imagesReady)
						{
							FileDownloader.yieldToMenu();
						}
						if (selectedIcon == 0)
						{
							selectedIcon = 3;
						}
						else if (selectedIcon == 1)
						{
							selectedIcon = 0;
						}
						else if (selectedIcon == 2)
						{
							selectedIcon = 1;
						}
						else if (selectedIcon == 3)
						{
							selectedIcon = 2;
						}
						prefetchMidi();
						if (scrolling == true)
						{
							scrollFinished = true;
						}
						// Steps the selection left, wrapping 0 to 3, and slides the icons
						// rightward.
						rotateIcons(true);
						break;
					}
					case 20:
					{
						if(imagesReady)
						{
							previousScreen = screenState;
							enterOptions();
						}
						break;
					}
					// Back cancels a module wait; otherwise it closes the shared MIDI player and
					// exits.
					case 22:
					{
						if (waitingForModule) {
							waitingForModule = false;
							enterMainMenu();
						}
						else {
							closeMidiPlayer();
							app.exit();
						}
						break;
					}
				}
				break;
			}
			// Keyboard screen, with a key map for each keyboard mode.
			case 4:
			{
				switch( keyboardScreen.mode )
				{
				case 1:
					{
						// In mode 1 the keypad selects a key directly. '1' to '9' (key codes 49 to
						// 57) give indices 0 to 8, '*' gives 42 - 33 = 9, '0' gives 48 - 38 = 10
						// and '#' gives 35 - 24 = 11. A shortcut skips action dispatch for that
						// press.
						boolean shortcut = false;
						switch (keyCode)
						{
						case 42:
						{
							keyboardScreen.keyIndex = keyCode - 33;
							keyboardScreen.setKey(keyCode);
							shortcut = true;
							break;
						}
						case 35:
						{
							keyboardScreen.keyIndex = keyCode - 24;
							keyboardScreen.setKey(keyCode);
							shortcut = true;
							break;
						}
						case 48:
						{
							keyboardScreen.keyIndex = keyCode - 38;
							keyboardScreen.setKey(keyCode);
							shortcut = true;
							break;
						}
						case 49:
						case 50:
						case 51:
						case 52:
						case 53:
						case 54:
						case 55:
						case 56:
						case 57:
						{
							keyboardScreen.keyIndex = keyCode - 49;
							keyboardScreen.setKey(keyCode);
							shortcut = true;
							break;
						}
						}
						if (shortcut == false)
						{
							switch (keyAction)
							{
								case 1:
								case 21:
									{
										if( keyboardScreen.playing == false )
										{
											// If the keyboard's player is closed, an extra noteOn
											// is issued before the usual one.
											if( (keyboardScreen.player != null) && (keyboardScreen.player.getState() == Player.CLOSED))
											{
												keyboardScreen.noteOn();
											}

											keyboardScreen.noteOn();
											keyboardScreen.startPlayback();

											keyboardScreen.playing = true;

										}
										else
										{
											keyboardScreen.stopPlayback();
										}
									break;
								}
								case 3:
								case 20:
								{
									if( keyboardScreen.playing == false )
									{
										previousScreen = screenState;
										enterOptions();
									}
									break;
								}
								case 22:
								{	
									keyboardScreen.stopPlayback();
									enterMainMenu();
									break;
								}
								case 10:
								{	
									keyboardScreen.moveFocus(true);
									break;
								}
								case 11:
								{
									keyboardScreen.moveFocus(false);
									break;
								}
								case 12:
								{
									keyboardScreen.changeValue(true);
									break;
								}
								case 13:
								{
									keyboardScreen.changeValue(false);
									break;
								}
							}
						}
						break;
					}
				// In mode 2 the keypad marks a preset as held; keyReleased clears it when the key
				// comes up.
				case 2:
					{
						if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
						{ // 0-9, * and #
							keyboardScreen.setPresetState(true, keyCode);
						}
						switch (keyAction)
						{
							case 1:
							case 21:
								{
								if( keyboardScreen.playing == false )
								{
									keyboardScreen.loadPlayer();
									keyboardScreen.startPlayback();

									keyboardScreen.playing = true;

								}
								else
								{
									keyboardScreen.stopPlayback();
								}
								break;
							}
							case 3:
							case 20:
							{
								if( keyboardScreen.playing == false )
								{
									previousScreen = screenState;
									enterOptions();
								}
								break;
							}
							case 22:
							{
								keyboardScreen.stopPlayback();
								enterMainMenu();
								break;
							}
							case 10:
							{
								keyboardScreen.moveFocus(true);
								break;
							}
							case 11:
							{
								keyboardScreen.moveFocus(false);
								break;
							}
							case 12:
							{
								keyboardScreen.changeValue(true);
								break;
							}
							case 13:
							{
								keyboardScreen.changeValue(false);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			// Guitar screen. The keypad is passed to the guitar as a press, and keyReleased passes
			// the matching release.
			case 3:
			{
				if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
				{ // 0-9, * and #
					guitarScreen.handleKey(true,keyCode);
				}
				switch (keyAction)
				{
					case 1:
					case 21:
						{

						// Confirm stops a player in the started state; otherwise it reloads the
						// chord and plays, but only when a guitar kind is set.
						if ((guitarScreen.player != null)
								&& (guitarScreen.player.getState() == Player.STARTED))
						{
							guitarScreen.stop();
						}
						else
						{
							if(guitarScreen.getGuitarKind() > -1)
							{
								guitarScreen.loadChord();
								guitarScreen.play();
							}
						}
						break;
					}
					// Options open only while the guitar is silent, and the strum is reset first.
					case 3:
					case 20:
					{
						if (guitarScreen.isPlaying() == false)
						{
							guitarScreen.resetStrum();
							previousScreen = screenState;
							enterOptions();
						}
						break;
					}
					case 22:
					{
						guitarScreen.stop();
						enterMainMenu();
						break;
					}
					case 10:
					{
						guitarScreen.moveSelection(true);
						break;
					}
					case 11:
					{
						guitarScreen.moveSelection(false);
						break;
					}
					case 12:
					{
						guitarScreen.changeValue(true);
						break;
					}
					case 13:
					{
						guitarScreen.changeValue(false);
						break;
					}
				}
				break;
			}
			// Manager. Confirm offers removal for an installed entry or download for one not
			// installed; built-in entries (guitar 0, beats 1.mid and 2.mid) ignore it.
			case 9:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						int index = 0;
						if( beatboxScreen.primary.managerMode )
						{
							String beatName = beatboxScreen.primary.getCurrentFileName();
							if (!(beatName.equals("1.mid")) && !(beatName.equals("2.mid")))
							{
								if (beatboxScreen.primary.isInstalled())
								{
									enterRemovePrompt();
								}
								else
								{
									enterDownloadPrompt();
								}
							}
						}
						else
						{
							index = guitarScreen.selectedGuitar;
							if (index != 0)
							{
								if(guitarScreen.isSelectedAvailable())
								{
									enterRemovePrompt();
								}
								else
								{
									enterDownloadPrompt();
								}
							}
						}

						break;
					}
					case 3:
					case 20:
					{
						previousScreen = screenState;
						enterOptions();
						break;
					}
					// Action 4 offers removal of an installed downloaded entry, or shows the
					// built-in note for an installed built-in one.
					case 4:
					{
						int index = 0;
						if( beatboxScreen.primary.managerMode )
						{
							String beatName = beatboxScreen.primary.getCurrentFileName();
							if (!(beatName.equals("1.mid")) && !(beatName.equals("2.mid")))
							{
								if (beatboxScreen.primary.isInstalled())
								{
									enterRemovePrompt();
								}
							}
							if (beatName.equals("1.mid") || beatName.equals("2.mid"))
							{
								if (beatboxScreen.primary.isInstalled())
								{
									enterBuiltInNote();
								}
							}
						}
						else
						{
							index = guitarScreen.selectedGuitar;
							if (index != 0)
							{
								if(guitarScreen.isSelectedAvailable())
								{
									enterRemovePrompt();
								}
							}
							else
							{
								if(guitarScreen.isSelectedAvailable())
								{
									enterBuiltInNote();
								}
							}
						}
						break;
					}
					case 10:
					{
						if( beatboxScreen.primary.managerMode)
						{
							beatboxScreen.primary.moveSelection(true);
						}
						else
						{
							guitarScreen.selectGuitar(true);
						}
						break;
					}
					case 11:
					{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.moveSelection(false);
						}
						else
						{
							guitarScreen.selectGuitar(false);
						}	
						break;
					}
					case 12:
					{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.changeType(true);
						}		
						break;
					}
					case 13:
					{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.changeType(false);
						}		
						break;
					}
					// Back reloads the managed list and re-enters the instrument screen.
					case 22:
					{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.loadBeatFile();
							enterBeatbox();
						}
						else
						{
							guitarScreen.loadGuitars();
							enterGuitar();
						}
						break;
					}
				}
				break;
			}
			// Downloading screen. Cancel stops the beat or guitar download and returns to the
			// manager.
			case 10:
			{
				switch (keyAction)
				{
					case 3:
					case 22:
					{
						if( beatboxScreen.primary.managerMode )
						{
							BeatBoxPlayer.stopDownload();
						}
						else
						{
							guitarScreen.cancelDownload();
						}
						enterManager();
						break;
					}
				}
				break;
			}
			// Download prompt. Confirm starts the download for the managed list and switches to
			// the progress screen.
			case 11:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.startDownload();
							enterDownloading();
						}
						else
						{
							guitarScreen.startDownload();
							enterDownloading();
						}
						// Marks the list as changed so leaving the manager reloads it.
						indexChanged = true;
						break;
					}
					case 3:
					case 22:
					{
						enterManager();
						break;
					}
				}
				break;
			}
			// Remove prompt. Beats are removed and the manager reappears; for guitars the removing
			// screen is entered before removal starts, so its text is current when the next
			// repaint runs.
			case 12:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						if( beatboxScreen.primary.managerMode )
						{
							beatboxScreen.primary.startRemoval();
							enterManager();
						}
						else
						{
							enterRemoving();
							guitarScreen.removeGuitar();
						}
						indexChanged = true;
						break;
					}
					case 3:
					case 22:
					{
						enterManager();
						break;
					}
				}
				break;
			}
			// Message screen; confirm returns to the manager.
			case 13:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						enterManager();
						break;
					}
				}
				break;
			}
			// Error screen; action 3 returns to the main menu.
			case 14:
			{
				switch (keyAction)
				{
					case 3:
					{
						enterMainMenu();
						break;
					}
				}
				break;
			}
			case 16:
			{
				switch (keyAction)
				{
					case 1:
					case 21:
						{
						enterManager();
						break;
					}
				}
				break;
			}
		}
		// Requests a repaint after every key, which the states without a repaint loop depend on.
		repaint();
	}

	/**
	 * Handles key release. It ends held presets and guitar keys, carries out the back action
	 * (action 2) per state, and clears the repeat flags set by keyRepeated.
	 */
	public final void keyReleased(int keyCode)
	{
		// In the overlay screens, a download slowed during key repeat goes back to full speed on
		// release.
		if (screenState == 5 || screenState == 6
				|| screenState == 7)
		{
			if (FileDownloader.isBusy())
			{
				FileDownloader.runFullSpeed();
			}
		}
		if( screenState == 4 && keyboardScreen.mode == 2)
		{
			if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
			{
				keyboardScreen.setPresetState(false,keyCode);
			}
		}
		if( screenState == 3)
		{
			if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35)
			{
				guitarScreen.handleKey(false,keyCode);
			}
		}
		// Action 2 is handled only on release, not in keyPressed.
		int keyAction = KeyGroup.valueFor(keyCode);

		if (keyAction == 2)
		{
			switch (screenState)
			{
				case 1:
				{
					if (waitingForModule) {
						waitingForModule = false;
						enterMainMenu();
					}
					else {
						closeMidiPlayer();
						app.exit();
					}
					break;
				}
				case 2:
				{
					beatboxScreen.stop();
					beatboxScreen.closePlayer();
					enterMainMenu();
					break;
				}
				case 3:
				{
					guitarScreen.stop();
					enterMainMenu();
					break;
				}
				case 4:
				{
					keyboardScreen.stopPlayback();
					enterMainMenu();
					break;
				}
				// Back from the manager goes to options over the instrument, reloading a changed
				// list first and setting previousScreen to that instrument.
				case 9:
					{
					if( beatboxScreen.primary.managerMode )
					{
						if( indexChanged == true )
						{
							beatboxScreen.primary.resetBrowse();
							beatboxScreen.primary.loadBeatFile();
							indexChanged = false;
						}
						beatboxScreen.primary.managerMode = false;
						previousScreen = 2;
						enterOptions();
					}
					else
					{
						if(indexChanged == true)
						{
							guitarScreen.guitarIndex = 0;
							guitarScreen.loadGuitars();
							indexChanged = false;
						}
						guitarScreen.managerMode = false;
						previousScreen = 3;
						enterOptions();
					}
					break;
				}
				case 7:
				{
					enterOptions();
					break;
				}
				case 10:
				case 11:
				case 12:
				case 13:
				case 16:
				{
					enterManager();
					break;
				}
				case 14:
				{
					enterMainMenu();
					break;
				}
				// Back from options re-enters the screen it was opened from.
				case 5:
				{
					screenState = previousScreen;
					if (screenState == 1)
					{
						enterMainMenu();
					}
					else if (screenState == 2)
					{
						enterBeatbox();
					}
					else if (screenState == 3)
					{
						enterGuitar();
					}
					else if (screenState == 4)
					{
						enterKeyboard();
					}
					else if (screenState == 9)
					{
						enterManager();
					}
					else if (screenState == 8)
					{
						enterMotionSensor();
					}
					
					break;
				}
				case 6:
				{
					if (app._firstRun)
					{
						app.exit();
					}
					else
					{
						enterOptions();
					}
					break;
				}
				// Back while motion sensing is active only deactivates it and returns at once,
				// skipping the arrow reset and repaint below; a second back leaves for the main
				// menu.
				case 8:
				{
					if (motionScreen.active)
					{
						motionScreen.setActive(false);
						if (softKeysSwapped)
						{
							setSoftLabels(14, 2);
						}
						else
						{
							setTripleSoftLabels(2, 14, 13);
						}
						motionScreen.resume();
						return;
					}
					else
					{
						motionScreen.reset();
						enterMainMenu();
					}
					break;
				}
			}

		}
		else
		{
			// Any other release ends the repeat state set in keyRepeated: beatbox scroll
			// suppression, guitar animation suppression and keyboard scrolling.
			switch (screenState)
			{
				case 2:
				{
					beatboxScreen.setScrollSuppressed(false);
					break;
				}
				case 3:
				{
					guitarScreen.animationDisabled = false;
					break;
				}
				case 4:
				{
					keyboardScreen.scrolling = false;
					break;
				}
			}
		}
		// Only arrow flags 0 to 3 are cleared; entries 4 and 5 are left as they are.
		arrowPressed[0] = false;
		arrowPressed[1] = false;
		arrowPressed[2] = false;
		arrowPressed[3] = false;
		repaint();
	}

	/**
	 * Turns a held key into repeated presses by calling keyPressed again, but only for the states
	 * and keys listed, so confirm and back do not repeat.
	 */
	public final void keyRepeated(final int keyCode)
	{
		int keyAction = KeyGroup.valueFor(keyCode);
		switch (screenState)
		{
			// Beatbox repeats only when focus is not 0, and suppresses scrolling until keyReleased
			// clears it.
			case 2:
			{
				if (beatboxScreen.getFocus() != 0)
				{
					beatboxScreen.setScrollSuppressed(true);
					switch (keyAction)
					{
						case 10:
						case 11:
						case 12:
						case 13:
						{
							keyPressed(keyCode);
							break;
						}
					}
				}
				break;
			}
			case 3:
			{
				if (guitarScreen.typeIndex != 0)
				{
					guitarScreen.animationDisabled = true;
					switch (keyAction)
					{
						case 10:
						case 11:
						case 12:
						case 13:
						{
							keyPressed(keyCode);
							break;
						}
					}
				}
				break;
			}
			// The keyboard filters raw key codes -1 to -7 rather than actions, and repeats only
			// when its focus is not 0.
			case 4:
			{
				if (keyboardScreen.focus != 0)
				{
					switch (keyCode)
					{
						case -7:
						case -6:
						case -4:
						case -3:
						case -2:
						case -1:
						{
							keyPressed(keyCode);
							break;
						}
					}
				}
				break;
			}
			// In the overlays, a download is slowed before each repeated move so the list keeps
			// up; keyReleased restores full speed.
			case 5:
			case 6:
			case 7:
			{

				switch (keyAction)
				{
				case 10:
				case 11:
				case 12:
				case 13:
					{
					if (!imagesReady)
					{
						FileDownloader.yieldToMenu();
					}
					keyPressed(keyCode);
				}
				break;
				}
				break;
			}
			// When active, the motion screen repeats direction actions; when inactive, it repeats
			// raw codes -1 to -4, so pads keep striking while held.
			case 8:
			{
				if (motionScreen.active)
				{
					switch (keyAction)
					{
					case 10:
					case 11:
					case 12:
					case 13:
						{
						keyPressed(keyCode);
					}
					break;
					}
					break;
				}
				else
				{
					switch (keyCode)
					{
						case -4:
						case -3:
						case -2:
						case -1:
						{
							keyPressed(keyCode);
							break;
						}
					}
				}
				break;
			}
			case 9:
			{
				switch (keyAction)
				{
					case 10:
					case 11:
					case 12:
					case 13:
					{
						keyPressed(keyCode);
						break;
					}
				}
				break;
			}
		}
		repaint();
	}

	/**
	 * Static so the main menu can sound the shared MIDI device. A failed prefetch is only logged,
	 * and the MIDI events are still sent through midiControl.
	 */
	private static void prefetchMidi()
	{
		try
		{
			midiPlayer.prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// program change, then note on
		midiControl.shortMidiEvent(192, 115, 0);
		midiControl.shortMidiEvent(144, 72, 127);
		System.gc();
	}

	/**
	 * Repaint loop for the main menu and the manager. It requests a repaint, then sleeps 15 ms,
	 * about 66 requests per second at most. It exits once stopLoop has replaced the thread field.
	 */
	public final void run()
	{
		while (running == true)
		{
			repaint();
			try
			{
				// Comparing against the current thread lets a thread started by a later startLoop
				// take over while the old one breaks out.
				if(thread == Thread.currentThread())
				{
					if (thread.isAlive())
					{
						Thread.sleep(15);
					}
				}
				else
				{
					break;
				}

			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized with stopLoop. A new thread is created only when none is recorded, so repeated
	 * calls while running start no second loop.
	 */
	public final synchronized void startLoop()
	{
		running = true;
		if (thread == null)
		{
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Clearing the thread field, not just the flag, ends the old loop even if startLoop sets
	 * running again before it wakes.
	 */
	private synchronized void stopLoop()
	{
		running = false;
		thread = null;
		System.gc();
	}

	/**
	 * Receives download events. For beats (select true) progress runs from 0 to 1 and completion
	 * installs the beat and returns to the manager. For guitars the download only fills 0 to 0.7,
	 * since unpacking supplies the rest; for example, half downloaded shows 0.35.
	 */
	public final void onDownloadEvent(final FileDownloader manager, final HttpDownloader downloader, final String eventId, boolean select, int progress, String args)
	{
		// The progress parameter hides the field, so the field is written through this.
		if (eventId.equals("DownloadFinished"))
		{
			if (select)
			{
				beatboxScreen.primary.setInstalled(true, progress, args);
				enterManager();
				this.progress = 0;
			}
			else
			{
				this.progress = downloader.getProgress() * 0.7;
			}
		}
		else if (eventId.equals("DownloadUpdate"))
		{
			if (select)
			{
				this.progress = downloader.getProgress();
			}
			else
			{
				this.progress = downloader.getProgress() * 0.7;
			}
		}
		else if(eventId.equals("DownloadStopped"))
		{
			enterManager();
			this.progress = 0;
		}
		else
		{
			// Errors are mapped to a message; an unknown event id leaves no message, and only the
			// repaint below runs.
			statusMessage = null;
			if(eventId.equals("ConnectionError"))
			{
				statusMessage = Labels.connectionError[languageIndex];
			}
			else if(eventId.equals("DownloadError"))
			{
				statusMessage = Labels.genericError[languageIndex];
			}
			else if(eventId.equals("FilesystemFull"))
			{
				statusMessage = Labels.fullStorage[languageIndex];
			}
			if( statusMessage != null)
			{
				this.progress = 0;
				enterMessage();
			}	
		}
		System.gc();
		repaint();
	}

	/**
	 * Receives unpack events. Progress maps unpacking onto 0.7 to 1, so half unpacked shows 0.7 +
	 * 0.5 * 0.3 = 0.85.
	 */
	public final void onUnpackEvent(final FileDownloader manager, final Unpacker unpacker, final String eventId, int progress, String args)
	{
		if (eventId.equals("UnpackUpdate"))
		{
			this.progress = 0.7 + unpacker.getProgress()*0.3;
		}
		else if (eventId.equals("UnpackFinished"))
		{
			// Marks the unpack done so the downloading screen shows please-wait instead of the
			// bar, then makes the guitar available.
			unpacked = true;
			repaint();
			guitarScreen.setAvailable(true, args);
		}
		else if (eventId.equals("UnpackFinishedDelete"))
		{
			// a package that was not unpacked whole is no success
			statusMessage = unpacked ? Labels.unpackDone[languageIndex] : Labels.genericError[languageIndex];
			// Cleared so the next download starts in download mode.
			unpacked = false;
			this.progress = 0;
			enterMessage();
		}
		System.gc();
		repaint();
	}

	/**
	 * Public entry that opens the manager and repaints.
	 */
	public final void showManager()
	{
		enterManager();
		repaint();
	}

	/**
	 * Probes the audio system before the beatbox opens by preparing the metronome MIDI file and
	 * starting it muted.
	 */
	private void checkAudioResources()
	{
		String dir = modulePath + "module_beatbox/metronome/audio/classic1.mid";
		Player player = null;
		VolumeControl ctrl = null;
		try
		{
			player = FileDownloader.getInstance().createPlayer(dir, "audio/midi");
			player.realize();
			player.prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// start a muted player, retrying a limited number of times
		playerReady = false;
		// At most 21 start attempts are made: after the 20th failure counter reaches 20, and the
		// 21st failure sets playerReady to leave the loop. A null player skips the loop entirely.
		int counter = 0;
		while (!playerReady && player != null)
		{
			ctrl = (VolumeControl) player.getControl("VolumeControl");
			if (ctrl != null)
			{
				ctrl.setMute(true);
			}
			try
			{
				player.start();
				playerReady = true;
				DebugLog.logText("Resource check - Successfully played muted player, returning");
				break;
			}
			catch (MediaException e)
			{
				if(counter < 20)
				{
					counter++;
				}
				else
				{
					playerReady = true;
				}
				DebugLog.logText("Resource check - EXCEPTION starting muted player, " + "will try " + (20 - counter) + " more times");
				e.printStackTrace();
			}
		}

		// The probe player is closed after the attempts, whether or not one succeeded, so it does
		// not hold the audio device.
		try
		{
			player.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Replaces the shared MIDI player with a fresh prefetched device player and looks up its MIDI
	 * control by full interface name. Errors creating it are only logged.
	 */
	private void createMidiPlayer()
	{
		try
		{
			if (midiPlayer != null) {
				closeMidiPlayer();
			}
			midiPlayer = Manager.createPlayer("device://midi");
			midiPlayer.prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		midiControl = null;
		midiControl = (MIDIControl) midiPlayer.getControl("javax.microedition.media.control.MIDIControl");

	}

	/**
	 * The player field is cleared only after close succeeds.
	 */
	private static void closeMidiPlayer()
	{
		if (midiPlayer != null)
		{
			try
			{
				midiPlayer.close();
				midiPlayer = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Result flag of the muted start attempts in checkAudioResources.
	 */
	private boolean playerReady;
	/**
	 * Draws the frame: background, then the screen for screenState, with overlays drawn over the
	 * screen they came from, then the soft labels. It also records peak heap use and collects
	 * garbage every 100 frames.
	 */
	public final void paint(final Graphics g)
	{
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setFont(menuFont);

		switch (screenState)
		{
			case 1:
			{

				drawMainMenu(g);
				if(waitingForModule == true)
				{
				
				drawTextBlock(g, new String[]{Labels.pleaseWait[languageIndex], ""});
				drawProgressBar(g);
				
				}
				break;
			}
			case 8:
			{
				motionScreen.paint(g);
				break;
			}
			case 3:
			{
				guitarScreen.paint(g);
				break;
			}
			case 2:
			{
				beatboxScreen.paint(g);
				break;
			}
			case 4:
			{
				keyboardScreen.paint(g);
				break;
			}
			// States 5, 6 and 7 draw the screen they were opened from first, then their own panel
			// on top.
			case 5:
			{

				switch(previousScreen)
				{
					case 8:
					{
						motionScreen.paint(g);
						break;
					}
					case 3:
					{
						guitarScreen.paint(g);
						break;
					}
					case 2:
					{
						beatboxScreen.paint(g);
						break;
					}
					case 4:
					{
						keyboardScreen.paint(g);
						break;
					}
					case 1:
					{
						drawMainMenu(g);
						break;
					}
				}

				drawItemList(g);
				break;
			}
			case 6:
			{
				switch(previousScreen)
				{
					case 8:
					{
						motionScreen.paint(g);
						break;
					}
					case 3:
					{
						guitarScreen.paint(g);
						break;
					}
					case 2:
					{
						beatboxScreen.paint(g);
						break;
					}
					case 4:
					{
						keyboardScreen.paint(g);
						break;
					}
					case 1:
					{
						drawMainMenu(g);
						break;
					}
				}
				drawLanguageList(g);
				break;
			}
			case 7:
			{
				switch(previousScreen)
				{
					case 8:
					{
						motionScreen.paint(g);
						break;
					}
					case 3:
					{
						guitarScreen.paint(g);
						break;
					}
					case 2:
					{
						beatboxScreen.paint(g);
						break;
					}
					case 4:
					{
						keyboardScreen.paint(g);
						break;
					}
					case 1:
					{
						drawMainMenu(g);
						break;
					}
				}
				drawScrollList(g);
				break;
			}
			// The manager and its dialogs draw the list first, then the dialog or progress box
			// over it.
			case 9:
			{
				drawManagerScreen(g, true);
				break;
			}
			case 10:
			{
				drawManagerScreen(g, true);
				drawDownloading(g);
				break;
			}
			case 11:
			{
				drawManagerScreen(g, true);
				drawTextBlock(g, textLines);
				break;
			}
			case 12:
			{
				drawManagerScreen(g, true);
				drawTextBlock(g, textLines);
				break;
			}
			case 13:
			{
				drawManagerScreen(g, true);
				drawStatusMessage(g);
				break;
			}
			case 14:
			{
				drawMainMenu(g);
				drawErrorMessage(g);
				break;
			}
			case 15:
			{
				drawManagerScreen(g, true);
				drawRemoving(g);
				break;
			}
			case 16:
			{
				drawManagerScreen(g, true);
				drawTextBlock(g,noteLines);
				break;
			}
		}
		drawSoftKeyLabels(g);
		// Peak memory is measured after each frame as total heap minus free heap.
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		long realMem = totalMemory - freeMemory;
		if(realMem > peakMemory)
		{
			peakMemory = realMem;
		}

		// With the 15 ms loop sleep, 100 frames take at least 1.5 seconds, so collection runs at
		// most about once per 1.5 seconds while the loop drives painting.
		frameCounter++;
		if(frameCounter == 100)
		{
			System.gc();
			frameCounter = 0;
		}
	}

}
