/*
 * Holds each user text as a table with one entry per language, and turns the canvas's language
 * index into the vectors and hint strings that MainCanvas and InputState read. The constructor
 * settles the starting language code from the app, preferring its code string over its index.
 * refresh() copies the texts into canvas fields, which keep the texts of the last call until it
 * runs again. translateType and translateChord instead read the index on every call. Each of these
 * lookups goes through languageIndex(), which turns an out-of-range index into English.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Vector;

/**
 * The program's texts. Every table holds one entry per language, indexed by the language
 * index: 0 English, 1 Simplified Chinese. refresh() fills the menus, titles, soft key labels
 * and help texts that MainCanvas draws for its current language.
 */
public final class Labels
{

	/**
	 * The order here fixes the language index of every table, so a new language needs an entry at
	 * the same position in each array; the inline english checks in refresh treat any index but 0
	 * as Chinese.
	 */
	public static final String[]	languageCodes			= { "en-GB", "zh-CN" };

	public static final String[]	languageNames			= { "English", "简体中文" };

	/**
	 * refresh puts this at position 1 of bottomLabels.
	 */
	public static final String[]	selectLabels			= { "Select", "选择" };

	public static final String[]	cancelLabels			= { "Cancel", "取消" };

	// --- Manager messages ---

	public static final String[]	connectionError			= {
			"Could not connect to the server. Please check your network settings and try again.",
			"无法连接到服务器。请检查网络设置后重试。" };

	public static final String[]	genericError			= {
			"The download failed. Please try again later.",
			"下载失败。请稍后重试。" };

	public static final String[]	fullStorage				= {
			"Not enough free memory to download. Please delete some files and try again.",
			"存储空间不足，无法下载。请删除一些文件后重试。" };

	public static final String[]	unpackDone				= {
			"Download complete. The new guitar is ready to play.",
			"下载完成。新吉他已可使用。" };

	public static final String[]	pleaseWait				= { "Please wait...", "请稍候……" };

	public static final String[]	downloading				= { "Downloading, please wait...", "正在下载，请稍候……" };

	public static final String[]	downloadPrompt			= {
			"This item is not installed. Do you want to download it now? Network charges may apply.",
			"此项尚未安装。是否立即下载？下载可能产生网络流量费用。" };

	public static final String[]	removePrompt			= {
			"This item is installed. Do you want to remove it?",
			"此项已安装。是否将其删除？" };

	public static final String[]	builtInGuitarNote		= {
			"This guitar is built into MusicMate and cannot be removed.",
			"这把吉他是MusicMate内置的，无法删除。" };

	public static final String[]	builtInBeatNote			= {
			"This beat comes with MusicMate and cannot be removed.",
			"此节奏是MusicMate自带的，无法删除。" };

	public static final String[]	removingGuitar			= {
			"Removing the guitar, please wait...",
			"正在删除吉他，请稍候……" };

	// --- Guitars ---

	public static final String[]	acousticGuitarLabels	= { "Acoustic guitar", "原声吉他" };

	public static final String[]	classicalGuitarLabels	= { "Classical guitar", "古典吉他" };

	public static final String[]	distortedGuitarLabels	= { "Distorted guitar", "失真吉他" };

	public static final String[]	acousticLabels			= { "Acoustic", "原声吉他" };

	public static final String[]	classicLabels			= { "Classical", "古典吉他" };

	public static final String[]	distortedLabels			= { "Distorted", "失真吉他" };

	// --- BeatBox and metronome ---

	public static final String[]	rockNames				= { "Rock", "摇滚" };

	public static final String[]	hiphopNames				= { "Hip hop", "嘻哈" };

	public static final String[]	popNames				= { "Pop", "流行" };

	public static final String[]	danceNames				= { "Dance", "舞曲" };

	/**
	 * refresh also uses this as titles element 1, the BeatBox entry of the wheel.
	 */
	public static final String[]	beatBoxTitle			= { "BeatBox", "节奏盒" };

	public static final String[]	classicMetronomeLabels	= { "Classic metronome", "经典节拍器" };

	public static final String[]	digitalMetronomeLabels	= { "Digital metronome", "数字节拍器" };

	public static final String[]	subdivisionTwoLabels	= { "2/4", "2/4拍" };

	public static final String[]	subdivisionThreeLabels	= { "3/4", "3/4拍" };

	public static final String[]	subdivisionFourLabels	= { "4/4", "4/4拍" };

	// --- Keyboard ---

	public static final String[]	chordModeTitles			= { "Chords", "和弦" };

	public static final String[]	keyboardModeTitles		= { "Single notes", "单音" };

	// --- Chord names, as the data files write them ---

	private static final String[]	chordRoots				= { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	/**
	 * Gives the column order of chordTypeNames: data-file type i has its names in column i of each
	 * language row, so a new type needs a column in every row.
	 */
	private static final String[]	chordTypes				= { "major", "maj7", "7", "minor", "minor7", "aug", "dim" };

	private static final String[][]	chordTypeNames			= {
			{ "Major", "Maj 7", "7th", "Minor", "Minor 7", "Aug", "Dim" },
			{ "大三和弦", "大七和弦", "属七和弦", "小三和弦", "小七和弦", "增三和弦", "减三和弦" } };

	// how a sharp root is written: "C#" in English, "升C" in Chinese
	private static final String[]	sharpPrefixes			= { "", "升" };

	private static final String[]	sharpSuffixes			= { "#", "" };

	private MusicMate				app;

	private MainCanvas				canvas;

	/**
	 * Language code chosen at construction, spelled as in languageCodes; refresh does not change
	 * it.
	 */
	public String					currentCode;

	/**
	 * Keeps the app and canvas for later refresh and lookups; the canvas's language index is read
	 * only there, not here.
	 */
	public Labels( MusicMate app, MainCanvas canvas )
	{
		this.app = app;
		this.canvas = canvas;
		// the canvas takes its language index only after this, so the MIDlet's code counts
		currentCode = codeAt(app._curLangIndex);
		// An exact match of the app's language string overrides the index: _curLangIndex 5 with
		// "zh-CN" first gives en-GB from codeAt, then zh-CN here.
		for (int i = 0; i < languageCodes.length; i++)
		{
			if (languageCodes[i].equals(app._curLang))
			{
				currentCode = languageCodes[i];
				break;
			}
		}
	}

	public String codeAt(int index)
	{
		// Any index out of range, negatives included, falls back to the first code; for example,
		// codeAt(2) gives en-GB.
		if (index < 0 || index >= languageCodes.length)
		{
			return languageCodes[0];
		}
		return languageCodes[index];
	}

	/**
	 * Fills the canvas's titles, soft key labels, menus and help texts for its current language.
	 */
	public void refresh()
	{
		// A clamped index, so every [lang] lookup below stays in range.
		int lang = languageIndex();
		boolean english = lang == 0;
		String keys = "";
		// keys stays empty unless canvas.simulate256 is set, and the drum hints then read on
		// without it.
		if (canvas.simulate256)
		{
			keys = english ? " (or 2, 4, 6 and 8)" : "或2、4、6、8键";
		}

		Vector v = new Vector();
		// Title 0 and the main menu hint name the drum screen the same way, by sensorAvailable;
		// InputState draws element 0 as its heading.
		if (canvas.sensorAvailable)
		{
			v.addElement(english ? "Motion sensor" : "动作感应");
		}
		else
		{
			v.addElement(english ? "Drums" : "架子鼓");
		}
		v.addElement(beatBoxTitle[lang]);
		v.addElement(english ? "Guitar" : "吉他");
		v.addElement(english ? "Keyboard" : "电子琴");
		v.addElement(english ? "Beat manager" : "节奏管理器");
		v.addElement(english ? "Guitar manager" : "吉他管理器");
		canvas.titles = v;

		// Callers pick soft key labels by position: element 0 is blank, and element 14, Settings,
		// is the heading InputState draws over its sensitivity panel. New labels therefore go at
		// the end.
		v = new Vector();
		v.addElement("");
		v.addElement(selectLabels[lang]);
		v.addElement(english ? "Options" : "选项");
		v.addElement(english ? "Play" : "播放");
		v.addElement(english ? "Stop" : "停止");
		v.addElement(english ? "Play" : "弹奏");
		v.addElement(english ? "Back" : "返回");
		v.addElement(english ? "Exit" : "退出");
		v.addElement(english ? "Download" : "下载");
		v.addElement(english ? "Remove" : "删除");
		v.addElement(english ? "Yes" : "是");
		v.addElement(english ? "No" : "否");
		v.addElement(english ? "OK" : "确定");
		v.addElement(english ? "Back" : "返回");
		v.addElement(english ? "Settings" : "设置");
		canvas.bottomLabels = v;

		String language = english ? "Language" : "语言";
		String help = english ? "Help" : "帮助";
		String mainMenu = english ? "Main menu" : "主菜单";

		v = new Vector();
		v.addElement(language);
		v.addElement(help);
		v.addElement(english ? "Exit" : "退出");
		canvas.mainMenuItems = v;

		// The beatbox and guitar options differ from defaultItems only by their manager entry in
		// front.
		v = new Vector();
		v.addElement(english ? "Beat manager" : "节奏管理器");
		v.addElement(language);
		v.addElement(help);
		v.addElement(mainMenu);
		canvas.beatboxItems = v;

		v = new Vector();
		v.addElement(english ? "Guitar manager" : "吉他管理器");
		v.addElement(language);
		v.addElement(help);
		v.addElement(mainMenu);
		canvas.guitarItems = v;

		v = new Vector();
		v.addElement(language);
		v.addElement(help);
		v.addElement(mainMenu);
		canvas.defaultItems = v;

		v = new Vector();
		// Names come from languageNames unchanged, so each language is listed in its own script
		// whatever the current language.
		for (int i = 0; i < languageNames.length; i++)
		{
			v.addElement(languageNames[i]);
		}
		canvas.languageItems = v;

		// Hints are built once per refresh; only the main menu and drum hints vary with
		// sensorAvailable, and the drum hints also with keys.
		if (english)
		{
			canvas.mainMenuHint = "Welcome to MusicMate. Press left or right to turn the wheel to "
					+ (canvas.sensorAvailable ? "Motion sensor" : "Drums")
					+ ", BeatBox, Guitar or Keyboard, then press the centre key or the left soft key to open it. "
					+ "The right soft key opens the options: language, this help, or exit. "
					+ "The Back key also exits MusicMate. "
					+ "In a help text, up and down scroll, and keys 0, 1 and 2 change the text size.";
			canvas.beatboxHint = "BeatBox plays drum beats in a loop. Up and down choose a row, left and right change it. "
					+ "Top row: switch to the metronome. "
					+ "Middle row: the beat; the beats are sorted by type: Rock, Hip hop, Pop and Dance. "
					+ "Bottom row: the tempo, from 80 to 280 beats per minute. "
					+ "The centre key plays the beat and stops it again. "
					+ "Under Options, Beat manager downloads more beats or removes them. "
					+ "The Back key returns to the main menu.";
			canvas.metronomeHint = "The metronome keeps time while you practise. Up and down choose a row, left and right change it. "
					+ "Top row: the classic metronome, with a swinging pendulum and a click, or the digital one, "
					+ "with flashing lights; one step further is the BeatBox again. "
					+ "Middle row: the tempo, from 80 to 160 beats per minute. "
					+ "Bottom row: the time signature, 2/4, 3/4 or 4/4; the first beat of each bar sounds higher. "
					+ "The centre key starts and stops it.";
			canvas.guitarHint = "Learn and play guitar chords. Up and down choose a row, left and right change it: "
					+ "the guitar, the chord's root note and the chord type. The neck shows where to put your fingers. "
					+ "The centre key strums the chord. "
					+ "Presets: hold a number key for more than a second to store the chord on it; "
					+ "tap the key later to recall the chord and strum it. "
					+ "Under Options, Guitar manager downloads more guitars. "
					+ "The Back key returns to the main menu.";
			canvas.pianoHint = "Play notes and chords. The top row chooses the mode. "
					+ "Single notes: keys 1 to 9, *, 0 and # play the twelve notes from C to B. "
					+ "Chords: up and down choose a row, left and right change the root note or the chord type, "
					+ "and the centre key plays the chord, lighting its keys. "
					+ "Presets: in Chords, hold a number key for more than a second to store the chord on it; "
					+ "tap the key later to play it again. "
					+ "The Back key returns to the main menu.";
			if (canvas.sensorAvailable)
			{
				canvas.motionHint = "Play the drums by moving your phone: tilt it up, down, left or right to hit the four pads, "
						+ "or press the arrow keys" + keys + ". "
						+ "The Clear key turns the motion sensor off and on. "
						+ "The centre key opens the settings: choose the sensitivity with up and down "
						+ "and confirm with the centre key. The sensor then calibrates itself, "
						+ "so hold the phone still for a moment. "
						+ "The Back key returns to the main menu.";
			}
			else
			{
				canvas.motionHint = "Play the drums with the keys: the arrow keys" + keys + " hit the four pads, "
						+ "each with its own drum. "
						+ "The settings (centre key) set the sensitivity of a motion sensor, "
						+ "for phones that have one. "
						+ "The Back key returns to the main menu.";
			}
			canvas.guitarManagerHint = "Add guitars to MusicMate or remove them. Up and down choose a guitar. "
					+ "On a guitar that is not installed, the centre key downloads it; it is unpacked "
					+ "and then ready on the Guitar screen. "
					+ "On an installed guitar, the centre key or Clear removes it. "
					+ "The first guitar is built in and cannot be removed. "
					+ "Downloading needs a network connection and may cost money.";
			canvas.beatManagerHint = "Add beats to the BeatBox or remove them. Left and right change the type, "
					+ "up and down choose a beat. "
					+ "On a beat that is not installed, the centre key downloads it; "
					+ "on an installed beat, the centre key or Clear removes it. "
					+ "The beats that come with MusicMate cannot be removed. "
					+ "Downloading needs a network connection and may cost money.";
		}
		else
		{
			canvas.mainMenuHint = "欢迎使用MusicMate。按左、右键转动转盘，选择"
					+ (canvas.sensorAvailable ? "动作感应" : "架子鼓")
					+ "、节奏盒、吉他或电子琴，然后按中央键或左软键打开。"
					+ "右软键打开选项菜单，可更改语言、查看帮助或退出。"
					+ "按返回键也可退出MusicMate。"
					+ "阅读帮助时，按上、下键滚动文字，按0、1、2键更改字体大小。";
			canvas.beatboxHint = "节奏盒可循环播放鼓点节奏。按上、下键选择一行，按左、右键更改该行。"
					+ "第一行：切换到节拍器。"
					+ "第二行：选择节奏，节奏按类型排列：摇滚、嘻哈、流行和舞曲。"
					+ "第三行：速度，每分钟80至280拍。"
					+ "按中央键播放节奏，再按一次停止。"
					+ "在选项菜单的“节奏管理器”中可下载更多节奏或删除节奏。"
					+ "按返回键回到主菜单。";
			canvas.metronomeHint = "节拍器帮助您在练习时把握节奏。按上、下键选择一行，按左、右键更改该行。"
					+ "第一行：经典节拍器（摆锤摆动并发出咔嗒声）或数字节拍器（以闪灯提示节拍），"
					+ "继续切换可回到节奏盒。"
					+ "第二行：速度，每分钟80至160拍。"
					+ "第三行：拍号，可选2/4、3/4或4/4拍，每小节的第一拍音调较高。"
					+ "按中央键开始，再按一次停止。";
			canvas.guitarHint = "学习和弹奏吉他和弦。按上、下键选择一行，按左、右键更改该行："
					+ "吉他、和弦根音及和弦类型。琴颈上会显示和弦的指法。"
					+ "按中央键扫弦弹奏该和弦。"
					+ "预设：按住一个数字键超过1秒，即可将当前和弦保存到该键；"
					+ "之后轻按该键即可调出并弹奏此和弦。"
					+ "在选项菜单的“吉他管理器”中可下载更多吉他。"
					+ "按返回键回到主菜单。";
			canvas.pianoHint = "弹奏单音和和弦。第一行用于选择模式。"
					+ "单音：按1至9、*、0和#键，弹奏从C到B的十二个音。"
					+ "和弦：按上、下键选择一行，按左、右键更改根音或和弦类型，"
					+ "按中央键弹奏和弦，和弦的琴键会随之亮起。"
					+ "预设：在和弦模式下，按住一个数字键超过1秒，即可将当前和弦保存到该键；"
					+ "之后轻按该键即可再次弹奏。"
					+ "按返回键回到主菜单。";
			if (canvas.sensorAvailable)
			{
				canvas.motionHint = "移动手机即可打鼓：将手机向上、下、左、右倾斜，敲击四个鼓垫；"
						+ "也可以按方向键" + keys + "。"
						+ "按清除键可关闭或打开动作感应器。"
						+ "按中央键打开设置：按上、下键选择灵敏度，再按中央键确认。"
						+ "随后感应器会重新校准，请将手机保持静止片刻。"
						+ "按返回键回到主菜单。";
			}
			else
			{
				canvas.motionHint = "用按键打鼓：按方向键" + keys + "敲击四个鼓垫，每个鼓垫都有各自的鼓声。"
						+ "设置（中央键）用于调整动作感应器的灵敏度，仅适用于带有动作感应器的手机。"
						+ "按返回键回到主菜单。";
			}
			canvas.guitarManagerHint = "为MusicMate添加或删除吉他。按上、下键选择吉他。"
					+ "对尚未安装的吉他，按中央键即可下载，下载后会自动解压，随后即可在吉他界面中使用。"
					+ "对已安装的吉他，按中央键或清除键可将其删除。"
					+ "第一把吉他为内置吉他，无法删除。"
					+ "下载需要网络连接，可能产生流量费用。";
			canvas.beatManagerHint = "为节奏盒添加或删除节奏。按左、右键切换类型，按上、下键选择节奏。"
					+ "对尚未安装的节奏，按中央键即可下载；"
					+ "对已安装的节奏，按中央键或清除键可将其删除。"
					+ "MusicMate自带的节奏无法删除。"
					+ "下载需要网络连接，可能产生流量费用。";
		}

		// the keyboard's single notes: keys 1..9, *, 0, # play MIDI notes 72..83
		for (int i = 0; i < MainCanvas.buttonLabels.length; i++)
		{
			// Label i gets root i mod 12, so a thirteenth label would read C again; the labels use
			// the data-file spelling, not translateChord.
			MainCanvas.buttonLabels[i] = chordRoots[i % chordRoots.length];
		}
	}

	/**
	 * Gives a chord type of the data files ("major", "maj7", "7", "minor", "minor7", "aug",
	 * "dim") as the current language names it; anything else comes back unchanged.
	 */
	public String translateType(String type)
	{
		// A linear search: "minor7" at index 4 gives "Minor 7" in English, and "sus4", not in the
		// table, is returned as given.
		for (int i = 0; i < chordTypes.length; i++)
		{
			if (chordTypes[i].equals(type))
			{
				return chordTypeNames[languageIndex()][i];
			}
		}
		return type;
	}

	/**
	 * Gives a chord root of the data files ("C", "C#", ... "B") as the current language writes
	 * it; anything else comes back unchanged.
	 */
	public String translateChord(String name)
	{
		for (int i = 0; i < chordRoots.length; i++)
		{
			if (chordRoots[i].equals(name))
			{
				// Only a sharp root is rebuilt, from its letter and the language's prefix and
				// suffix: "F#" becomes "升" + "F" + "" for index 1 and stays "F#" for index 0.
				if (name.endsWith("#"))
				{
					int lang = languageIndex();
					return sharpPrefixes[lang] + name.substring(0, 1) + sharpSuffixes[lang];
				}
				// Natural roots are written the same in both languages.
				return name;
			}
		}
		return name;
	}

	private int languageIndex()
	{
		int lang = canvas.languageIndex;
		// Any index outside the tables, such as -1 or 2, falls back to 0, English.
		if (lang < 0 || lang >= languageCodes.length)
		{
			lang = 0;
		}
		return lang;
	}
}
