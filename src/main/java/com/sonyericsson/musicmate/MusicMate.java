/*
 * Starts the application: the constructor loads shared images, starts the backlight controller,
 * reads descriptor properties and the stored language from RMS, and checks whether content sits on
 * the file system. startApp launches a splash thread that shows SplashCanvas and a main thread
 * that waits in run until the splash is painted outside the language menu, then builds, shows and
 * starts MainCanvas. When no language is stored and the platform locale matched none, the splash
 * canvas shows a language menu whose choice is saved to RMS and applied to the soft-key labels.
 * The menu and progress fields here are shared by the splash canvas, the main thread and the
 * static accessors.
 */
package com.sonyericsson.musicmate;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.MainCanvas;
import unnamed.FileDownloader;
import unnamed.UiLayout;
import unnamed.BacklightController;
import unnamed.KeyGroup;
import unnamed.Labels;
import unnamed.DebugLog;

/**
 * Main MusicMate MIDlet class.
 */
public class MusicMate extends MIDlet implements Runnable{
	/**
	 * Set in the constructor; getInstance returns null before that.
	 */
	private static MusicMate		_this;
	private static BacklightController		_backlight;
	private SplashCanvas			_splashScreen;
	private MainCanvas				_mainCanvas;
	private Display					_display;
	
	private Thread _workerThread, _splashThread, _mainThread;

	private Image _bgCanvasImage;
	public Image[] _cornerImages = new Image[4];
	public Image _topShader;
	public Image _sideShader;
	/**
	 * Progress bar width in pixels, 0 to 176; reaching 176 sets _initComplete when the splash is
	 * painted.
	 */
	public int _splashProgress = 0;
	public int _curLangIndex = 0;
	public String _storagePath, _localBeats, _localGuitar, _serverPath;
	
	/**
	 * Kept when the EMULATE property is absent, because calling equals on the null result throws
	 * and is caught.
	 */
	public boolean _emulate = true;
	public boolean _simulate256 = true;

	/**
	 * Once true, choosing a language goes straight to the main screen.
	 */
	public boolean _initComplete = false;
	/**
	 * _readySplash releases the wait in run; it is set when the splash, not the menu, is painted,
	 * or through setReady. _menuVisible starts true and is cleared when a stored language is read.
	 */
	private boolean _readySplash, _splashShown, _menuVisible;
	public boolean _firstRun;
	private int _menuIndex = 0;
	private RecordStore _rms;
	private String _rmsName;
	public String _curLang;
	public String _labelCancel = "Cancel";
	public String _labelSelect = "Select";
	/**
	 * True when the probe file below _storagePath is absent; stays false if opening the connection
	 * throws.
	 */
	public boolean _onRMS;
	public boolean _semcParadigm;
	/**
	 * Y of the highlighted menu row, taken from UiLayout tables by _menuIndex.
	 */
	private int _menuY; 

	public MusicMate(){
		DebugLog.logText("MusicMate()");
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		long inUse = total-free;
		System.out.println("Free: " + free + " Total: " + total + " Used: " + inUse);
		
		MusicMate._this = this;

		_display = Display.getDisplay(this);
		
		try {
			_bgCanvasImage = Image.createImage("/images/mm_bg.jpg");
			
			_cornerImages[0] = Image.createImage("/images/corner0.png");
			_cornerImages[1] = Image.createImage("/images/corner1.png");
			_cornerImages[2] = Image.createImage("/images/corner2.png");
			_cornerImages[3] = Image.createImage("/images/corner3.png");
			
			Image.createImage("/images/mark.png");

			_topShader = Image.createImage("/images/shader0.png");
			_sideShader = Image.createImage("/images/shader1.png");

		} catch (IOException e) {
            e.printStackTrace();
		}
		
		MusicMate._backlight = BacklightController.getInstance();
		_backlight.begin(_display);
		
		_rmsName = "MusicMate4_RMS";
		_curLang="";
		_firstRun = true;
		_splashShown = false;
		_menuVisible = true;
		
		// Must run before KeyGroup.setup and the storage probe, which depend on _semcParadigm and
		// _storagePath read from the descriptor.
		loadAppSettings();
		
		// set up the menu controls
		KeyGroup.setup(_semcParadigm);

		// determine whether the content is on the file system
		try{
			FileConnection fc = (FileConnection)Connector.open(_storagePath + "module_beatbox/metronome/audio/classic1.mid" );
				if( fc.exists() ){
				_onRMS = false;
			}else{
				_onRMS = true;
			}
			fc.close();
		}catch (Exception e) {
			e.printStackTrace();
		}

		if(_onRMS){
			DebugLog.logText("---RUNNING ON RMS STORAGE---");
		}else{
			DebugLog.logText("---RUNNING ON FILE SYSTEM STORAGE---");
		}
		
		// Changes the cancel label and language index only when _curLang matches a known code.
		applyLanguage();
		DebugLog.logText("MusicMate() DONE");
	}
	public static MusicMate getInstance(){
		return _this;
	}
	
	public void startApp(){
		// The null guards keep a resume after pauseApp from starting new threads; after the main
		// screen is up nothing happens.
		if(!_splashShown){
			if(_splashScreen==null){
				_splashScreen = this.new SplashCanvas();
			}
			if(_splashThread==null){
				_splashThread = new Thread(_splashScreen);
				_splashThread.start();
			}
			if(_mainThread==null){
				_mainThread = new Thread(this);
				_mainThread.start();
			}
		}
	}
	public void pauseApp() { 
		if(_mainCanvas != null){
			_mainCanvas.hideNotify();
		}
	}
	public void destroyApp(boolean unconditional){
		if(_mainCanvas != null){
			// The backlight controller exists from the constructor on, but the main canvas only
			// after run.
			_mainCanvas.motionScreen.release();
		}
		_backlight.requestExit();
		notifyDestroyed();
	}
	public void run(){
		// Busy-waits with yields, so while the language menu is open the main screen is not built.
		while(!_readySplash){
			Thread.yield();
		}
		if(_mainCanvas==null){
			_mainCanvas = new MainCanvas(this, _bgCanvasImage);
		}
		
		_display.setCurrent(_mainCanvas);
		FileDownloader.init();
		_mainCanvas.repaint();
		
		if(_workerThread==null){
			_mainCanvas.startLoop();
		}
		// Clearing the splash references turns advanceSplash into a no-op.
		_splashScreen = null;
		_splashThread = null;
		_splashShown = true;
	}
	
	/**
	 * Display main screen and start its loop.
	 */
	public final void showMainScreen(){
		// Called from the language menu when _initComplete is already set; repeats the final steps
		// of run.
		_display.setCurrent(_mainCanvas);
		if(_workerThread==null){
			_mainCanvas.startLoop();
		}
		_splashScreen = null;
		_splashThread = null;
		_splashShown = true;
	}
	
	/**
	 * Apply language settings and modify menu labels.
	 */
	public final void applyLanguageLabels(){
		// Exact match by compareTo; the index found selects entries in the select and cancel label
		// tables. With no match the labels fall back to "Select" and "Cancel" and index 0.
		for(int i=0; i<Labels.languageCodes.length; i++){
			if(_curLang.compareTo(Labels.languageCodes[i]) == 0){
				_labelSelect = Labels.selectLabels[i];
				_labelCancel = Labels.cancelLabels[i];
				_curLangIndex = i;
				return;
			}
		}
		_labelSelect = "Select";
		_labelCancel = "Cancel";
		_curLangIndex = 0;
	}
	
	/**
	 * Apply language settings when not displaying menu.
	 */
	public final void applyLanguage(){
		// Unlike applyLanguageLabels, leaves every value unchanged when no code matches.
		for(int i=0; i<Labels.languageCodes.length; i++){
			if(_curLang.compareTo(Labels.languageCodes[i]) == 0){
				_labelCancel = Labels.cancelLabels[i];
				_curLangIndex = i;
				return;
			}
		}
	}
	
	/**
	 * Advance the splash progress by one step. This value can be up to 176 and is displayed 
	 * in pixels as the progress bar on the splash screen.
	 */
	public final void advanceSplash(){
		// No-op once run or showMainScreen has cleared _splashScreen.
		if(_splashScreen != null)
			_splashScreen.advanceProgress();
	}
	
	/**
	 * Display splash and menu screen.
	 */
	public final class SplashCanvas extends Canvas implements Runnable{
		private Image _imgSplashNotes;
		private int _cHeight;
		private int _cWidth;
		
		public SplashCanvas(){
			try {
				_imgSplashNotes = Image.createImage("/images/splashNotes.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.gc();
			
			// Set before the size is read, so the stored size reflects full-screen mode.
			setFullScreenMode(true);
			_cHeight = this.getHeight();
			_cWidth = this.getWidth();
			
			// Row for the first language; layout tables exist for lists of five and of two.
			if(Labels.languageNames.length == 5){
				_menuY = UiLayout.fiveLanguageYs[0];
			}else{
				_menuY = UiLayout.twoLanguageYs[0];
			}
		}
		
		public final void advanceProgress(){
			// Capped at 176 so the fill, starting at x 32, ends at 208, inside the outline from 30
			// to 209.
			if(_splashProgress < 176)
				_splashProgress++;
			else
				_splashProgress = 176;
			repaint();
		}

		public final void run(){
			// Runs on the splash thread and only makes this canvas current.
			_display.setCurrent(this);
		}
		
		public final void keyReleased(int keyCode){
			// Key group 2 exits on release whether or not the menu is shown.
			if(KeyGroup.valueFor(keyCode) == 2){
				exit();
			}
		}
		
		public final void keyRepeated(int keyCode){
			// Repeats reuse the press handling, so holding a key keeps moving the highlight.
			keyPressed(keyCode);
		}
		
		public final void keyPressed(int keyCode){
			int action = KeyGroup.valueFor(keyCode);
			
			if(_menuVisible){
				// Actions 1 and 21 confirm: the highlighted code is saved, then the main screen
				// shows if loading is done, else the menu gives way to the splash with labels for
				// the new language.
				switch (action) {
					case 1:
					case 21:
						try{
							_curLang = Labels.languageCodes[_menuIndex];
							saveLanguage(_curLang);
						}catch(Exception e){
							e.printStackTrace();
						}
						
						_firstRun = false;
						if(_initComplete)	showMainScreen();
						else{
							applyLanguageLabels();
							_menuVisible = false;
						}
						break;
					default:
						// Keys with any other action exit only for raw key code -7.
						if(keyCode == -7){
							exit();
						}
						break;
				}

				// Raw code -1 moves the highlight back and -2 forward, wrapping at both ends; e.g.
				// with five languages, going back from index 0 lands on 4, and _menuY is reloaded
				// from the matching table.
				if(keyCode == -1){
					if(_menuIndex > 0)	_menuIndex--;
					else				_menuIndex=Labels.languageNames.length-1;
					if(Labels.languageNames.length == 5)		_menuY = UiLayout.fiveLanguageYs[_menuIndex];
					else if(Labels.languageNames.length == 2)	_menuY = UiLayout.twoLanguageYs[_menuIndex];
				}else if(keyCode == -2){
					if(_menuIndex < Labels.languageNames.length-1) _menuIndex++;
					else					_menuIndex=0;
					if(Labels.languageNames.length == 5)		_menuY = UiLayout.fiveLanguageYs[_menuIndex];
					else if(Labels.languageNames.length == 2)	_menuY = UiLayout.twoLanguageYs[_menuIndex];
				}
			}else{
				// With the menu hidden only actions 3 and 22 react, by exiting.
				switch (action) {
					case 3:
					case 22:
						exit();
						break;
				}
			}
			
			repaint();
		}
		
		public final void paint(Graphics g){
			g.drawImage(_bgCanvasImage, 0,0, Graphics.TOP|Graphics.LEFT);
			
			if(_menuVisible){
				/******************************************************** 
				* Display Menu Screen
				 ********************************************************/
				drawMenu(g);
		
				g.setColor(0xFFFFFF);
				g.setFont(UiLayout.fontMedium);
				// With _semcParadigm, Select sits bottom left and Cancel bottom right; otherwise
				// Select is centred and Cancel drawn at the right in the small font.
				if(_semcParadigm){
					g.drawString(_labelSelect, 2, _cHeight-2, Graphics.LEFT|Graphics.BOTTOM);
					g.drawString(_labelCancel, _cWidth-2, _cHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
				}else{
					g.drawString(_labelSelect, _cWidth/2, _cHeight-2, Graphics.HCENTER|Graphics.BOTTOM);
					g.setFont(UiLayout.fontSmall);
					g.drawString(_labelCancel, _cWidth-2, _cHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
				}
			}else{
				/********************************************************
				 *  Display splash image and its progress bar
				 ********************************************************/
				g.setColor(0xFFFFFF);
				g.setFont(UiLayout.fontMedium);
				if(_semcParadigm){
					g.drawString(_labelCancel, _cWidth-2, _cHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
				}else{
					g.setFont(UiLayout.fontSmall);
					g.drawString(_labelCancel, _cWidth-2, _cHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
				}
				g.drawImage(_imgSplashNotes, UiLayout.splashNotesPoint[0], UiLayout.splashNotesPoint[1], Graphics.TOP|Graphics.LEFT);
		       
				g.setColor(0xFFFFFF);
				g.drawRect(30, 226, 179, 12);
				g.setColor(0xDDDFDE);
				g.fillRect(32, 228, _splashProgress ,9);
				
				// Painting finishes startup: progress 176 marks loading done, and any splash paint
				// releases the main thread waiting in run.
				if(_splashProgress >= 176) _initComplete = true;
				_readySplash = true;
			}
		}
		
		private void drawMenu(Graphics g){
			drawBorder(g);
			drawHighlight(g);
			
			g.setFont(UiLayout.fontMedium);
		
			for(int i=0; i<Labels.languageNames.length; i++){
				// Selected row white over the shader band, others black; rows are 24 pixels apart
				// from y 120 for two languages or 86 otherwise.
				if(i==_menuIndex) 	g.setColor(0xFFFFFF);
				else 				g.setColor(0x000000);
				if(Labels.languageNames.length == 2){
					g.drawString(Labels.languageNames[i], (_cWidth>>1), (120)+(i*24), Graphics.HCENTER|Graphics.TOP);
				}else{
					g.drawString(Labels.languageNames[i], (_cWidth>>1), (86)+(i*24), Graphics.HCENTER|Graphics.TOP);
				}
			}
		}
		
		private void drawHighlight(Graphics g){
			int fontHeight = UiLayout.fontMedium.getHeight();
			// Centres text in the 25-pixel band; e.g. a font 15 high gives a gap of 5, so the band
			// starts 5 above _menuY. The clip shows only that band of _topShader before being
			// reset to the whole canvas.
			int textGap = (25-fontHeight)/2;
			int boxHeight = 25;
			
			g.setClip(38, _menuY-textGap, _cWidth-76, boxHeight);
			g.drawImage(_topShader, 0,0,Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,_cWidth, _cHeight);

		}
		
		private void drawBorder(Graphics g){
			g.setClip(0,0,_cWidth, _cHeight);
			int margin = 0;
			int borderX = 0;
			int borderY = 0;
			int borderW = 0;
			int borderH = 0;

			if(Labels.languageNames.length == 2){
				borderY = UiLayout.languageBoxYs[0];
				borderW = _cWidth-64;
				borderH = UiLayout.languageBoxHeights[0];
		    }else{
		    	borderY = UiLayout.languageBoxYs[1];
		    	borderW = _cWidth-64;
		    	borderH = UiLayout.languageBoxHeights[1];
		    }
			
			// The box is shrunk by this margin on each side and moved down by it.
			margin = 6;

			borderY+=margin;
			borderW-=margin*2;
			borderH-=margin*2;

			// Shift binds looser than + and -, so x is (_cWidth-borderW)>>1, centring the box;
			// e.g. width 240 gives borderW 240-64-12 = 164 and x 38, the same left edge as the
			// highlight band.
			drawNineSlice(g, borderX+_cWidth-borderW>>1, borderY, borderW, borderH);
 		}
		
		private void drawNineSlice(Graphics g, int x, int y, int w, int h){
			
			// Corner images are picked by these indices, not in array order.
			final int CORNER_TL = 1;
		  	final int CORNER_TR = 2;
		  	final int CORNER_BL = 0;
		  	final int CORNER_BR = 3;
		  	
		  	g.setClip(x, y, w, h);
		  	g.drawImage(_cornerImages[CORNER_TL], x, y, Graphics.TOP|Graphics.LEFT);
		  	g.drawImage(_cornerImages[CORNER_TR], x+w, y, Graphics.TOP|Graphics.RIGHT);
		  	g.drawImage(_cornerImages[CORNER_BL], x, y+h, Graphics.BOTTOM|Graphics.LEFT);
		  	g.drawImage(_cornerImages[CORNER_BR], x+w, y+h, Graphics.BOTTOM|Graphics.RIGHT);
		  	
		  	// Three clipped draws of _sideShader fill the centre column at full height, then the
		  	// left and right strips between the corners; all sizes come from corner image 0.
		  	g.setClip(x+_cornerImages[0].getWidth(), y, w-(_cornerImages[0].getWidth()*2), h);
  			g.drawImage(_sideShader, 0,0,Graphics.TOP|Graphics.LEFT);

		  	g.setClip(x, y+_cornerImages[0].getHeight(), _cornerImages[0].getWidth(), h-(_cornerImages[0].getHeight()*2));
  			g.drawImage(_sideShader, 0,0,Graphics.TOP|Graphics.LEFT);

		  	g.setClip(x+w-_cornerImages[0].getWidth(), y+_cornerImages[0].getHeight(), _cornerImages[0].getWidth(), h-(_cornerImages[0].getHeight()*2));
  			g.drawImage(_sideShader, 0,0,Graphics.TOP|Graphics.LEFT);
  			
  			g.setClip(0, 0, _cWidth, _cHeight);

		}
	}
	
	/**
	 * End the application and dispose the resource.
	 */
	public final void exit(){
		// Prints the peak memory tracked by MainCanvas before destroying unconditionally.
		System.out.println("Max used: " + MainCanvas.peakMemory);
		destroyApp(true);
	}
	
	/**
	 * Pull app properties into member vars.
	 */
	public final void loadAppSettings(){
		// getAppProperty gives null for an absent property; these four values are only logged in
		// this class.
		_storagePath = getAppProperty("storagePath");
		_localBeats = getAppProperty("localBeatIndexFile");
		_localGuitar = getAppProperty("localGuitarIndexFile");
		_serverPath = getAppProperty("serverPath");
		try {
			String emulate = getAppProperty("EMULATE");
			if(emulate.equals("true")){
				_emulate = true;
			}else{
				_emulate = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The soft-key layout is chosen by an exact "Y".
		if(getAppProperty("SEMC-2SK-PARADIGM").compareTo("Y") == 0){
			_semcParadigm = true;
		}else{
			_semcParadigm = false;
		}
		
		try {
			// Opened with create set to true; zero records means no language was stored before.
			_rms = RecordStore.openRecordStore(_rmsName, true);
			int numRec = _rms.getNumRecords();
			if(numRec == 0){
				_rms.closeRecordStore();
				String platform = System.getProperty("microedition.locale");
				DebugLog.logText("No language stored and platform locale is: " + platform);
				for(int i=0; i<Labels.languageCodes.length; i++){
					// The locale matches when it equals the whole code or the code's first two
					// characters; the first match is saved and the scan stops.
					if(platform.equals(Labels.languageCodes[i]) || platform.equals(Labels.languageCodes[i].substring(0,2))){
						DebugLog.logText(" Phone language is '" + 
								platform + "' and will be used.");
						saveLanguage(Labels.languageCodes[i]);
						break;
					}
				}
				// closed while saveLanguage opens and closes it: open it again to read what it stored
				_rms = RecordStore.openRecordStore(_rmsName, true);
			}
			
			// Recounted, since saveLanguage may have just appended a record.
			numRec = _rms.getNumRecords();
			// Record IDs are read as 1 to count; each overwrites _curLang, so the last record
			// wins, and any record hides the menu and clears _firstRun.
			for(int i=0; i<numRec; i++){
				_menuVisible = false;
				_firstRun = false;
				try {
					_curLang = new String(_rms.getRecord(i+1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			_rms.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		DebugLog.logText("MusicMate.loadAppSettings() - JAD settings");
		DebugLog.logText("------------------------------------------");
		DebugLog.logText(" version:              " + this.getAppProperty("MIDlet-Version"));
		DebugLog.logText("");
		DebugLog.logText(" storagePath:          " + _storagePath);
		DebugLog.logText(" serverPath:           " + _serverPath);
		DebugLog.logText("");
		DebugLog.logText(" localBeatIndexFile:   " + _localBeats);
		DebugLog.logText(" localGuitarIndexFile: " + _localGuitar);
		DebugLog.logText("");
		DebugLog.logText(" SEMC-2SK-PARADIGM:    " + this.getAppProperty("SEMC-2SK-PARADIGM"));
		DebugLog.logText(" EMULATE:              " + _emulate);
		DebugLog.logText(" SIMULATE256:          " + _simulate256);
		DebugLog.logText("------------------------------------------");
	}
	
	/**
	 * Add the language as a record to the RMS store.
	 */
	public final void saveLanguage(String newLang){
		try {
			_rms = RecordStore.openRecordStore(_rmsName, true);
			// Appends a new record on each call instead of replacing one, which is why
			// loadAppSettings keeps the last.
			_rms.addRecord(newLang.getBytes(), 0, newLang.length());
			_rms.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*****************************************************************************
	 * CONVENIENCE METHODS
	 *****************************************************************************/
	public static Display getDisplay(MusicMate instance) {
		return instance._display;
	}
	/**
	 * The setters here return the value they store.
	 */
	public static int setMenuY(MusicMate midlet, int value) {
		midlet._menuY = value;
		return value;
	}
	public static boolean isMenuVisible(MusicMate instance) {
		return instance._menuVisible;
	}
	public static boolean setReady(MusicMate midlet, boolean value) {
		midlet._readySplash = value;
		return value;
	}
	public static void keepBacklightOn() {
		// Delegates to the shared backlight controller created in the constructor.
		_backlight.requestFlash();
	}
	public static void releaseBacklight() {
		_backlight.idle();
		System.gc();
	}
	public static int getMenuIndex(MusicMate instance) {
		return instance._menuIndex;
	}
	public static boolean setMenuVisible(MusicMate midlet, boolean value) {
		midlet._menuVisible = value;
		return value;
	}
	public static int decrementMenuIndex(MusicMate midlet) {
		// Returns the index from before the change, as does incrementMenuIndex.
		return midlet._menuIndex--;
	}
	public static int setMenuIndex(MusicMate midlet, int value) {
		midlet._menuIndex = value;
		return value;
	}
	public static int incrementMenuIndex(MusicMate midlet) {
		return midlet._menuIndex++;
	}
	public static Image getBackground(MusicMate midlet) {
		return midlet._bgCanvasImage;
	}
	public static int getMenuY(MusicMate midlet) {
		return midlet._menuY;
	}

}
