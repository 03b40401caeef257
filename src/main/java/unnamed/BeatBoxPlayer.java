/*
 * Drives a beat-box screen: it parses a beat index text file into per-genre beat lists, lets the
 * user step between type, beat and tempo panels, plays the chosen MIDI file through a
 * javax.microedition.media Player, and draws the panel with an animated selection bar and a tick
 * meter. Each beat is a Vector of title, tempo, file name, installed flag and an Integer id, and
 * the same Vector object sits both in a full per-type list used in manager mode and, when flagged
 * "1", in an installed-only list used while browsing. getCurrentList picks one of these by
 * typeIndex and managerMode, and most other methods index it with browseIndex or managerIndex.
 * play only acts once createPlayer has built a player, which resetToBrowse does; it restarts the
 * player, runs a tick thread for the meter, and endOfMedia events replay the beat.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable is used for the removal thread started by startRemoval; PlayerListener receives player
 * events so finished beats can be replayed.
 */
public final class BeatBoxPlayer implements Runnable, PlayerListener {

	private MainCanvas canvas;
	private ModeController menu;
	private Player player; 
	private VolumeControl volumeControl; 
	private TempoControl tempoControl;
	/**
	 * Tick loop created once on the first play and reused; a new Thread runs it each time
	 * playThread is null.
	 */
	private Runnable tickTask;
	/**
	 * The tick loop keeps running only while this field holds its own thread, so setting it to
	 * null is how playback stops the meter.
	 */
	private Thread playThread;
	/**
	 * Static so the static stopDownload can cancel the transfer started by the latest
	 * startDownload.
	 */
	private static HttpDownloader downloader;

	/**
	 * Counts down once per tick sleep and is reset to stepCount on each beat; drawBeatBox draws
	 * this many tick bars.
	 */
	private int tickCount = 0; 
	/**
	 * Number of tick steps per beat; also divides the beat length to get the tick sleep.
	 */
	private int stepCount = 32; 
	/**
	 * Number of beat types; typeIndex wraps within 0..typeCount-1, matching the four cases in
	 * getCurrentList.
	 */
	private static int typeCount = 4;
	private int panelCount = 3;

	public int focus = 0; // 0 = type, 1 = beat, 2 = speed 
	/**
	 * tempo is the shown and applied speed in beats per minute; baseTempo is the value read from
	 * the selected beat's entry whenever the selection changes.
	 */
	private int tempo; private int baseTempo; 

	/**
	 * Set by scrollFocus and consumed by drawBeatBox, which animates the selection bar until its
	 * step table runs out.
	 */
	private boolean scrolling, scrollUp;
	public boolean scrollSuppressed;
	/**
	 * previousFocus is the row the bar animates from; scrollStep indexes UiLayout.stepOffsets
	 * during the animation.
	 */
	private int previousFocus, scrollStep; 

	/**
	 * Full per-type lists of beat entries, each entry laid out as title, tempo, file name,
	 * installed flag, Integer id.
	 */
	public Vector rockBeats, hiphopBeats, popBeats, danceBeats;
	/**
	 * Subsets of the lists above holding the same entry objects whose installed flag read "1" at
	 * parse time.
	 */
	public Vector rockInstalled, hiphopInstalled, popInstalled, danceInstalled;
	/**
	 * Selected row in manager mode, and the index getCurrentBeatId and isInstalled read in either
	 * mode.
	 */
	public int managerIndex = 0;
	/**
	 * First list row shown in the manager window; moveSelection keeps managerIndex inside the
	 * window.
	 */
	public int windowStart = 0;
	/**
	 * Selected beat while browsing the installed lists.
	 */
	public int browseIndex = 0;
	public boolean managerMode = false;
	public int typeIndex = 0;
	/**
	 * Caches written as a side effect by the getters that read the current list and entry.
	 */
	public Vector currentList;
	public Vector currentBeat;
	public String currentPath;

	private int frameCounter = 0; 
	/**
	 * Milliseconds per beat, 60000 / tempo; at 120 bpm this is 500.
	 */
	private long beatMillis;
	/**
	 * Sleep per tick: at 120 bpm, 60000/120 = 500, 500/32 = 15 by integer division, then /2 gives
	 * 7 ms.
	 */
	private long eighthMillis;
	private Timer timer;
	private TimerTask timerTask;

	public BeatBoxPlayer(MainCanvas canvasInstance, ModeController menuController) {
		
		this.managerIndex = 0;
		this.windowStart = 0;
		this.browseIndex = 0;
		
		this.menu = menuController;
		this.scrolling = false;
		this.scrollSuppressed = false;
		
		// When the flag on the shared application instance is set, the bundled index file is first
		// copied to the module path so loadBeatFile below finds it there.
		if (MusicMate.getInstance()._onRMS)
			FileDownloader.getInstance().copyFile(
					"/musicmate4/module_beatbox/beats/data/beats.txt", 
					canvasInstance.modulePath + canvasInstance.beatIndexFile); 
		// Must be set before loadBeatFile, which builds its path from canvas fields.
		this.canvas = canvasInstance; 
		this.loadBeatFile();
		// Starts in browse mode at type 0, so the first installed rock entry supplies the start
		// tempo; that list must not be empty or elementAt throws.
		Vector beat = getCurrentList();
		this.baseTempo = 
			Integer.parseInt((String)((Vector)beat.elementAt(browseIndex)).elementAt(1));
		tempo = baseTempo;
	}

	/**
	 * Body of the removal thread started by startRemoval: points the shared FileDownloader at the
	 * selected beat's local file, then marks the entry uninstalled in memory and returns to the
	 * manager view.
	 */
	public final void run() { 

		currentPath = canvas.modulePath + "module_beatbox/beats/audio/" + 
		this.typeIndex + "/" + this.getCurrentFileName();
		FileDownloader fileDownloader = FileDownloader.getInstance();
		fileDownloader.setDownloadInfo(true, getCurrentBeatId(), 
				this.typeIndex, this.getCurrentFileName());
		fileDownloader.setStorePath(currentPath);
		fileDownloader.markInstalled(true, 0);

		// Clears the in-memory installed flag of the matching entry so the manager list shows it
		// as not installed.
		setInstalled(false, typeIndex, this.getCurrentFileName());
		canvas.showManager(); System.gc();
	}

	private void loadBeats(byte[] fileData) {

		DebugLog.logText("LOAD BEATS");
		String beatsData = "";

		// An empty array, as left by a failed read in loadBeatFile, skips parsing, so the beat
		// lists keep whatever they held before.
		if (fileData.length > 0){
			try {
				// Decodes with the platform default encoding; if decoding throws, parsing still
				// runs on the empty string and leaves empty lists.
				beatsData = new String(fileData);
			} catch (Exception e){

			}
			parseBeats(beatsData);
		}
	}

	/**
	 * Expects blocks of the form <type>name<beat>installed;title;tempo;file;</beat>...</type>. All
	 * eight lists are rebuilt from scratch, and each beat found becomes a five-element entry added
	 * to the list named by its type prefix.
	 */
	private void parseBeats(String data) {

		rockBeats = new Vector();
		hiphopBeats = new Vector();
		popBeats = new Vector();
		danceBeats = new Vector();

		rockInstalled = new Vector();
		hiphopInstalled = new Vector();
		popInstalled = new Vector();
		danceInstalled = new Vector();

		Vector currentBeats; 
		String typeString = "";
		String title = ""; 
		String tempoString = "";
		String fileName = ""; 
		String installed = "";
		Vector beatPositions;
		String typeData;
		int start, end, lenght, typeLenght;
		int typeNameEnd;
		int typeb = 0;
		int beatCounter = 0;

		// beatPositions collects one id per <beat> tag in file order; beatCounter below pairs the
		// n-th parsed beat with the n-th id.
		beatPositions = new Vector(); 

		String beatTag = "<beat>";
		String typeEndTag = "</type>";
		int isType = 0;

		/* Searches all beat offset positions (after <beat>, before ;) */
		int pos = 0;    
		// For each <beat> tag the id stored is the index of the next ';' minus one, so it is a
		// character offset within the whole file text.
		while ((pos = data.indexOf(beatTag, pos)) > 0) {         

			int searchIndex = data.indexOf(";", data.indexOf(beatTag, pos));
			Integer currentPos = new Integer(searchIndex-1);
			beatPositions.addElement(currentPos); pos = searchIndex; 
		}

		lenght = data.length(); 

		int typeEnd = 0;

		for(int i=0; i < lenght; i++) { 

			isType = 1;
			// Each <type> block is cut out up to its </type>, handled, then the text is trimmed to
			// start at that </type> and the scan restarts from the front.
			if (data.startsWith("<type>", i)) { 

				start = i + 6; 

				for(int j = start; j < lenght; j++) {         

					if (data.startsWith(typeEndTag, j)) { 
						currentBeats = new Vector(); 
						typeEnd = j;    
						typeData=data.substring(start, typeEnd);  
						typeData=typeData.trim(); 

						typeLenght = typeData.length(); 

						for (int l=0; l<typeLenght; l++) {       

							if (typeData.startsWith("<beat>", l)) { 

								// The first <beat> in a block ends the type name; the text before
								// it is the name, and typeData is shortened to start at that tag
								// with the scan index reset.
								if (isType == 1) {  
									typeNameEnd = l;      
									typeString = typeData.substring(0, typeNameEnd);          
									typeString=typeString.trim(); 
									typeData=typeData.substring(typeNameEnd, typeLenght); 
									typeLenght = typeData.length(); 
									isType = 0; l=0;
								}

								// Skips the six characters of the <beat> tag when cutting out the
								// beat body.
								typeb = 6; //<beat> lenght     
							}     

							if (typeData.startsWith("</beat>", l)) {         

								end = l;         
								String pala = typeData.substring(typeb, end);         
								pala=pala.trim();         
								int palaLenght = pala.length();         
								int i2 = 0;  

								// Each ';' ends one field: the first is the installed flag, then
								// title, tempo and file name; the field is taken and removed from
								// pala, and a field with no trailing ';' is not captured.
								for (int n=0; n<palaLenght; n++) {          

									/* Get the installed flag, title, tempo and file name values. */ 
									if (pala.startsWith(";", n)) { 
										if (i2 == 0) { 
											installed = pala.substring(0, n); } 
										else if (i2 == 1) {
											title = pala.substring(0, n); 
											title = title.trim(); }
										else if (i2 == 2) {             
											tempoString = pala.substring(0, n);             
											tempoString=tempoString.trim();         }
										else if (i2 == 3) {             
											fileName = pala.substring(0, n);             
											fileName=fileName.trim();} 
										pala=pala.substring(n+1, palaLenght); i2++;   
										pala=pala.trim(); palaLenght = pala.length(); 
										n=0;}} 
								
								// Entry order title, tempo, file name, installed, id is what the
								// getters rely on: indices 0, 1, 2, 3 and 4.
								currentBeats.addElement(title);         
								currentBeats.addElement(tempoString);          
								currentBeats.addElement(fileName);         
								currentBeats.addElement(installed);         
								currentBeats.addElement(beatPositions.elementAt(beatCounter));  
								

								// Types are matched by prefix, so a name such as rock2 still lands
								// in the rock lists; unknown names are logged and their beats
								// dropped, though beatCounter still advances.
								if (typeString.startsWith("rock")) {  
									rockBeats.addElement(currentBeats); 
									if (installed.equals("1")) {          
										rockInstalled.addElement(currentBeats); }}  
								else if (typeString.startsWith("hiphop")) {   
									hiphopBeats.addElement(currentBeats);          
									if (installed.equals("1")) {          
										hiphopInstalled.addElement(currentBeats);}          }
								else if (typeString.startsWith("pop")) {   	
									popBeats.addElement(currentBeats);          
									if (installed.equals("1")) {          
										popInstalled.addElement(currentBeats);}          }
								else if (typeString.startsWith("dance")) {         
									danceBeats.addElement(currentBeats);    		    	
									if (installed.equals("1")) {          
										danceInstalled.addElement(currentBeats);}          
								} else {         
									DebugLog.logText("Type " + typeString + " cant be used!!");         
								}          

								currentBeats = new Vector(); 
								// Drops the processed beat plus its seven-character </beat> tag so
								// the next beat starts at index 0.
								typeData=typeData.substring(l+7, typeLenght); l=0;   
								typeData=typeData.trim(); typeLenght = typeData.length();         
								beatCounter++;       
							}    
						} 
						// end of beats
						break; 
					}    
				} 
				// end of type 
				data=data.substring(typeEnd, lenght);      
				data=data.trim(); lenght = data.length();     
				i=0;
			}    
		} 
	}

	/**
	 * Browse mode shows only installed beats; manager mode shows every beat. A typeIndex outside
	 * 0..3 gives a fresh empty Vector.
	 */
	public final Vector getCurrentList() {
		if (!this.managerMode) {
			switch (this.typeIndex) {
			case 0:
				return rockInstalled;
			case 1:
				return hiphopInstalled;
			case 2:
				return popInstalled;
			case 3:
				return danceInstalled;
			}
		} else {
			switch (this.typeIndex) {
			case 0:
				return rockBeats;
			case 1:
				return hiphopBeats;
			case 2:
				return popBeats;
			case 3:
				return danceBeats;
			}
		}
		return new Vector(); // empty
	}

	public final void loadBeatFile() {

		// Starts as an empty array so that a failed read makes loadBeats skip parsing.
		byte[] fileData = new byte[0];
		
        String beatsPath = 
        	canvas.modulePath + canvas.beatIndexFile; 
		FileDownloader fileLoader = FileDownloader.getInstance();

		try {
			fileData = fileLoader.readFileBytes(beatsPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadBeats(fileData);

		fileData = null; System.gc();
	}

	/**
	 * focus picks what left/right changes: 0 steps the type, 1 steps the beat, 2 moves the tempo
	 * by 10.
	 */
	public final void navigate(boolean forward) {
		if (this.focus == 0) 
			changeType(forward);
		else if (this.focus == 1) 
			changeBeat(forward);
		else if (this.focus == 2) {
			if (forward) 
				increaseTempo();
			else 
				decreaseTempo();
		}
	}

	/**
	 * Looks up the first entry in the full list of the given type whose file name matches and
	 * writes "1" or "0" into its flag. The selection indices and mode are saved and restored so
	 * the caller's view is unchanged; with no match nothing changes.
	 */
	public final void setInstalled(boolean isInstalled, int typeIndex, String fileName) {

		int prevType = this.typeIndex; int prevManagerIndex = this.managerIndex; 
		int prevBrowse = this.browseIndex;

		this.typeIndex=typeIndex; 
		boolean prevManagerMode = this.managerMode;
		// Manager mode is forced so the search covers the full list, not just the installed
		// subset.
		this.managerMode = true; Vector beat = 
			getCurrentList();
		Vector currentBeat2 = null;    
		int s = beat.size();     
		String current = null; 
		boolean found = false; 
		int i;
		for (i=0; i<s; i++) {
			currentBeat2 = (Vector)beat.elementAt(i);         
			current = (String)currentBeat2.elementAt(2); 
			if (current.equals(fileName)) 
			{ found=true; break; } 
		} 
		if (found) { 
			this.managerIndex = i;  
			this.browseIndex = this.managerIndex; 
			if (!isInstalled) { 
				currentBeat2.setElementAt("0", 3);  
				beat.setElementAt(currentBeat2, managerIndex);    
			} else {         
				currentBeat2.setElementAt("1", 3);  
				beat.setElementAt(currentBeat2, managerIndex);     
			} 
		}
		this.typeIndex = prevType; 
		this.managerIndex = prevManagerIndex; 
		this.browseIndex = prevBrowse;
		this.managerMode = prevManagerMode;
	}

	public final void startDownload() { 

		DebugLog.logText("DOWNLOADING BEAT"); 
		int beatId = this.getCurrentBeatId(); 
		String httpUrl = canvas.serverPath + 
		"module_beatbox/beats/audio/" + this.typeIndex + "/" + 
		this.getCurrentFileName();

		String destinationPath = canvas.modulePath + 
		"module_beatbox/beats/audio/" + this.typeIndex + "/" + 
		this.getCurrentFileName();
		FileDownloader fileDownloader = FileDownloader.getInstance();
		fileDownloader.setDownloadInfo(true, beatId, this.typeIndex, 
				this.getCurrentFileName());
		// The remote URL mirrors the local path, both built from the type index and the selected
		// file name; the shared FileDownloader is handed to the transfer along with them.
		downloader = HttpDownloader.start(httpUrl, destinationPath, fileDownloader);
	}

	public static void stopDownload() {
		DebugLog.logText("STOPPING BEAT DOWNLOAD");
		downloader.cancel();
	}

	public final void startRemoval() {
		DebugLog.logText("UNINSTALLING");
		Thread beatThread = new Thread(this);
		beatThread.start();
	}

	public final int getBeatCount() {
		
		return getCurrentList().size();
	} 

	/**
	 * Restores the browse soft-key labels and releases the player.
	 */
	public final void shutdown() {
		if (canvas.softKeysSwapped)
			canvas.setSoftLabels(3, 2);
		else
			canvas.setTripleSoftLabels(2, 3, 13);
		
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	/**
	 * Leaves manager mode and builds a player for the selected installed beat, which play needs
	 * before it will do anything.
	 */
	public final void resetToBrowse() {
		this.managerMode = false;
		this.createPlayer();
	}
	// --- Audio Management ---

	private void createPlayer() {   

		// Content type passed to FileDownloader.createPlayer along with the file path.
		String infoFile = "audio/midi";
		Vector beat = this.getCurrentList();
		FileDownloader fileDownloader = FileDownloader.getInstance();
		
		// With no beats for this type only a log line is written and any existing player is kept.
		if (beat.size() == 0)         
		DebugLog.logText("There are no available beats for this type!");
		else {
			try {     

				Vector currentBeat2 = (Vector) beat.elementAt(this.browseIndex);
				String fileName = canvas.modulePath  + 
				"module_beatbox/beats/audio/" + this.typeIndex + "/" + 
				currentBeat2.elementAt(2); 
				System.out.println(fileName);

				// A previous player is released before replacing it; the state check avoids
				// calling deallocate on one already closed.
				if (this.player!= null){    
					/* If player exists and it isn't closed yet, close it and drop it */   
					if (this.player.getState()!=Player.CLOSED){
						this.player.deallocate();        
						this.player.close(); 
					}   
					this.player = null;}
				this.player = fileDownloader.createPlayer(
						fileName, infoFile);
				this.volumeControl = (VolumeControl) 
				this.player.getControl("VolumeControl"); 
				if (this.volumeControl != null) {   
					// VolumeControl levels run 0 to 100, so this is full volume.
					this.volumeControl.setLevel(100);}  
				else {   
					DebugLog.logText("BeatBox.createBeatBoxPlayers() _ NULL VOLUME RC");}
				player.prefetch();        
				// Registration lets playerUpdate see endOfMedia and replay the beat.
				player.addPlayerListener(this); 
			} catch (Exception e) {     
				DebugLog.logText("createBeatBoxPlayers error");     
				e.printStackTrace();
			}
		}
		System.gc();
	}

	public final void closePlayer() {
		try {
			if (this.player!= null){
				this.player.close();
				this.player = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void changeType(boolean forward) {
		// Outside manager mode left/right on the type row does not change the type: it stops
		// playback, lights the pressed arrow and hands over to menu.toggleMode.
		if (!this.managerMode) {
			stopPlayback();
			if (forward) {
				canvas.arrowPressed[1] = true; 
				canvas.arrowPressed[0] = false; 
			} else {
				canvas.arrowPressed[0] = true; 
				canvas.arrowPressed[1] = false; 
			} 
			menu.toggleMode(); 
			return;
		}
		
		this.windowStart = 0;
		if (forward) {   /* Pressed ->*/
			canvas.arrowPressed[1] = true;
			// Wraps through 0..typeCount-1: with typeIndex 3, forward gives 0; with 0, back gives
			// 3.
			if (this.typeIndex < typeCount-1)         
				this.typeIndex++; 
			else 
				this.typeIndex = 0;      
		} else {     // Pressed <-
			canvas.arrowPressed[0] = true; 
			if (typeIndex>0) 
				typeIndex--; 
			else 
				typeIndex=typeCount-1; 
		}

		// A type change selects the first entry, whose tempo becomes the new base tempo below;
		// that list must hold at least one entry.
		this.browseIndex = 0; this.managerIndex = this.browseIndex;    
		if (!this.managerMode) {
			if (canvas.softKeysSwapped)
				canvas.setSoftLabels(3, 2);
			else
				canvas.setTripleSoftLabels(2, 3, 13);
		} else {
			if (canvas.softKeysSwapped)
				canvas.setSoftLabels(0, 2);
			else
				canvas.setTripleSoftLabels(2, 0, 13);
		}
		
		Vector beat = getCurrentList();
		this.baseTempo = 
			Integer.parseInt((String)((Vector)beat.elementAt(browseIndex)).elementAt(1));
		tempo = baseTempo;
	}

	private void changeBeat(boolean forward) {
		
		Vector beat = this.getCurrentList();
		this.stopPlayback();
		/* Pressed -> */        

		if (forward) {
			canvas.arrowPressed[3] = true;
			if (this.browseIndex < beat.size()-1) {
				browseIndex++; 
			} else {
				if (this.typeIndex < typeCount-1) 
					typeIndex++; 
				else 
					typeIndex = 0; 
				browseIndex = 0; 
			}  
		} else {     // Pressed <-     
			canvas.arrowPressed[2] = true;
			if (browseIndex>0) {
				browseIndex--;
			} else {         
				if (typeIndex>0) 
					typeIndex--; 
				else 
					typeIndex = typeCount-1; 
				// Read after typeIndex changed so it indexes the new type's list; an empty list
				// there gives -1.
				browseIndex = this.getCurrentList().size()-1; 
			} 
		} 
		
		if (canvas.softKeysSwapped)
			canvas.setSoftLabels(3, 2);
		else
			canvas.setTripleSoftLabels(2, 3, 13);
		
		Vector beat2 = getCurrentList();
		this.baseTempo = 
			Integer.parseInt((String)((Vector)beat2.elementAt(browseIndex)).elementAt(1));
		this.tempo = baseTempo;
	}

	public final void resetBrowse() {
		this.browseIndex = 0;
		if (canvas.softKeysSwapped)
			canvas.setSoftLabels(3, 2);
		else
			canvas.setTripleSoftLabels(2, 3, 13);

		Vector beat = this.getCurrentList();
		this.baseTempo =
			Integer.parseInt((String)((Vector)beat.elementAt(browseIndex)).elementAt(1));
		this.tempo = baseTempo;
	}

	/**
	 * Moves managerIndex through the full list with wrap-around while keeping a window of
	 * MainCanvas.rowHeight rows starting at windowStart in view.
	 */
	public final void moveSelection(boolean up) {

		Vector beat = this.getCurrentList();
		if (up) {
			if (this.managerIndex > 0) {
				if (this.windowStart > 0 && this.managerIndex == this.windowStart+1) 
					windowStart--;
				managerIndex--;
				if (this.managerIndex == 0) 
					windowStart = 0;
			} else {
				// Wrapping up lands on the last entry; with 10 entries and rowHeight 5 the window
				// starts at 10-1-4 = 5, showing rows 5..9.
				this.managerIndex = beat.size()-1;
				if (beat.size() > MainCanvas.rowHeight)
					windowStart = beat.size()-1 - (MainCanvas.rowHeight - 1);
			}
		} else {
			if (this.managerIndex < beat.size()-1) {
				// Moving down scrolls the window once the row is more than rowHeight-3 below its
				// top and is not yet one of the last two rows; with rowHeight 5 that starts at
				// offset 3.
				if (this.managerIndex < beat.size() - 2 && 
						this.managerIndex - this.windowStart > MainCanvas.rowHeight - 3)
					windowStart++;
				this.managerIndex++; 
			} else {
				this.managerIndex = 0; 
				this.windowStart = 0;
			}
		}
		String fileName = this.getCurrentFileName();
		// The soft-key labels depend on the entry reached: the file names 1.mid and 2.mid get one
		// set, other entries get a set chosen by their installed flag.
		if (fileName.equals("1.mid") || fileName.equals("2.mid"))
			if (canvas.softKeysSwapped)
				canvas.setSoftLabels(0, 2);
			else
				canvas.setTripleSoftLabels(2, 0, 13);
		else {
			if (this.isInstalled())
				if (canvas.softKeysSwapped)
					canvas.setSoftLabels(9, 2);
				else
					canvas.setTripleSoftLabels(2, 9, 13);
			else
				if (canvas.softKeysSwapped)
					canvas.setSoftLabels(8, 2);
				else
					canvas.setTripleSoftLabels(2, 8, 13);
		}
	}

	/**
	 * Reads the flag of the entry at managerIndex in the current list, so the answer follows
	 * managerIndex in browse mode too.
	 */
	public final boolean isInstalled() {
		Vector beat = this.getCurrentList();
		if (beat.size()>0) { 
			Vector currentBeat = (Vector)beat.elementAt(this.managerIndex); 
			int installed = 
				Integer.parseInt((String)currentBeat.elementAt(3));
			if (installed == 1) return true;
			else return false;
		} else {
			DebugLog.logText("There are no available beats for this type");     
			return false;
		}
	}

	/**
	 * Uses browseIndex while browsing and managerIndex in manager mode, and leaves the list and
	 * entry in the cache fields.
	 */
	public final String getCurrentFileName() {
		this.currentList = this.getCurrentList();
		this.currentBeat = null; 
		if (!this.managerMode) 
			this.currentBeat = 
				(Vector)this.currentList.elementAt(this.browseIndex);
		else   
			this.currentBeat = 
				(Vector)this.currentList.elementAt(this.managerIndex);
		return (String)this.currentBeat.elementAt(2);
	}

	private String getCurrentTitle() {
		this.currentList = this.getCurrentList();
		if (this.currentList.size()>0) { 
			this.currentBeat = null;  
			if (!this.managerMode) { 
				// If the browse index has fallen past the end of the list, changeBeat(false) steps
				// it back once, which also stops playback and resets the tempo.
				if (this.browseIndex>=this.currentList.size())
					changeBeat(false);
				this.currentBeat = 
					(Vector)this.currentList.elementAt(this.browseIndex);
			} else {
				this.currentBeat = 
					(Vector)this.currentList.elementAt(this.managerIndex);
			}
			// The first four characters of the stored title are not shown.
			return ((String)this.currentBeat.elementAt(0)).substring(4);
		}
		return "-";
	}

	/**
	 * Returns the file offset stored at entry index 4 for the entry at managerIndex.
	 */
	private int getCurrentBeatId() {
		this.currentList = this.getCurrentList();
		this.currentBeat = 
			(Vector)this.currentList.elementAt(this.managerIndex);
		if (this.currentBeat != null) 
			return ((Integer)this.currentBeat.elementAt(4)).intValue();
		else {
			return -1;
		}
	}

	/**
	 * Names come from per-language label arrays indexed by canvas.languageIndex.
	 */
	public final String getTypeName() {
		switch (this.typeIndex) {
		case 0:
			return Labels.rockNames[canvas.languageIndex];
		case 1:
			return Labels.hiphopNames[canvas.languageIndex];
		case 2:
			return Labels.popNames[canvas.languageIndex];
		case 3:
			return Labels.danceNames[canvas.languageIndex];
		}
		return "Error when getting type name";
	}
	// --- Player Control ---

	public final void stopPlayback() {
		if (canvas.softKeysSwapped)
			canvas.setSoftLabels(3, 2);
		else
			canvas.setTripleSoftLabels(2, 3, 13);
		// Clearing this ends the tick loop at its next check, since the loop runs only while
		// playThread is its own thread.
		this.playThread = null; 
		
		if (this.player != null) {
			MusicMate.releaseBacklight();
			try {
				this.player.stop(); 
			}catch (Exception e) {
				e.printStackTrace();
			}
			// A second stop is tried if the first left the player still started; either way it is
			// then rewound to the start.
			if (this.player.getState() == Player.STARTED)
				try {
					this.player.stop(); 
				}catch (Exception e) {
					e.printStackTrace();
				}
			try {
				this.player.setMediaTime(0); 
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing until a player exists; otherwise it rebuilds the player for the current
	 * selection, starts it, and restarts the tick meter timing from the current tempo.
	 */
	public final void play() {
		if (this.player != null) {
			MusicMate.keepBacklightOn(); 
			createPlayer();
			startPlayer();
			if (canvas.softKeysSwapped)
				canvas.setSoftLabels(4, 0);
			else
				canvas.setTripleSoftLabels(0, 4, 13);
		} else { return; } 

		this.beatMillis = 60000L / this.tempo;
		this.eighthMillis = (60000L / this.tempo / this.stepCount) / 2L;
		// The meter starts full, with stepCount bars.
		this.tickCount = this.stepCount; 

		if (this.tickTask == null) { 
			this.tickTask = new Runnable() { 
				// These timestamps are set when the task is created, and the task is reused across
				// plays.
				private long lastBeat = System.currentTimeMillis();   	
				private long now = System.currentTimeMillis();

				public final void run() { 

					Thread thisThread = Thread.currentThread(); 
					while (playThread == thisThread) { 
						try { 
							Thread.sleep(eighthMillis); 
						} catch (Exception ex) { 
							ex.printStackTrace();
						} 
						if (tickCount > 0) { 
							tickCount--; 
						} 
						now = System.currentTimeMillis(); 	
						// Once a beat's worth of time has passed, the meter refills to stepCount;
						// between beats it drains one bar per tick sleep.
						if (now - this.lastBeat >= beatMillis) { 
							this.lastBeat = System.currentTimeMillis(); 	
							tickCount = stepCount; 
						} 
						canvas.repaint(); 
					} 
				} 
			}; 
		} 
		// Only a cleared playThread gets a new thread, so repeated play calls while the meter runs
		// do not stack threads.
		if (this.playThread == null) { 
			this.playThread = new Thread(this.tickTask); 
			this.playThread.start(); 
		} 
	}

	private void increaseTempo() {
		canvas.arrowPressed[5] = true;
		// Changes only while tempo is below 280; drawBeatBox hides the right tempo arrow at
		// exactly 280.
		if (tempo < 280) { 
			tempo += 10;
		}    
		this.beatMillis = 60000L / tempo; 
		this.eighthMillis = (60000L / tempo / this.stepCount) / 2L;     
		// TempoControl takes milli-beats per minute, so 120 bpm is passed as 120000.
		this.applyTempo(tempo * 1000);
	}

	private void decreaseTempo() {
		canvas.arrowPressed[4] = true;
		// Changes only while tempo is above 80; drawBeatBox hides the left tempo arrow at exactly
		// 80.
		if (tempo > 80) {
			this.tempo -= 10;
		}    
		this.beatMillis = 60000L / tempo; 
		this.eighthMillis = (60000L / tempo / this.stepCount) / 2L;     
		this.applyTempo(tempo * 1000);
	}

	private void applyTempo(int microTempo) {
		if (this.player != null) {
			this.tempoControl = (TempoControl) this.player.getControl("TempoControl");
			if (this.tempoControl != null)
				this.tempoControl.setTempo(microTempo);
		}
	}

	private void startPlayer() {
		if (this.player != null)
			try {
				// The tempo is applied both before and after start so the rate set on the control
				// matches the current tempo once playback runs.
				applyTempo(tempo * 1000);
				this.player.start(); 
				applyTempo(tempo * 1000);
			} catch (MediaException ex) {
				ex.printStackTrace();
			}
	}

	/**
	 * true moves focus up, false moves it down, wrapping over panelCount rows: from 0 up gives 2,
	 * from 2 down gives 0. previousFocus and scrollUp feed the bar animation in drawBeatBox.
	 */
	public final void scrollFocus(boolean direction) {
		this.previousFocus = this.focus;
		this.scrollUp = direction;
		if (!direction) { 
			canvas.arrowPressed[1] = true;
			if (this.focus < this.panelCount-1) 
				this.focus++; 
			else 
				this.focus = 0;
		} else {
			canvas.arrowPressed[0] = true;
			if (this.focus>0) 
				this.focus--; 
			else 
				this.focus = this.panelCount-1;
		}
		if (this.scrollSuppressed) 
			this.scrolling = false;
		else 
			this.scrolling = true;
	}

	public final boolean isPlaying() {
		return (this.player != null) && (this.player.getState() == Player.STARTED);
	}

	/**
	 * At the end of the media the tick thread is released and play builds a fresh player and meter
	 * thread, so the beat loops.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals("endOfMedia")) { 
			this.playThread = null; 
			play();
		}
	}

	public final void startRepaintTimer() {
		this.timer = new Timer();
		this.timerTask = new TimerTask() {
			public final void run()
			{
				canvas.repaint();
			}
		};
		// Repaints every 15 ms from the start until stopRepaintTimer cancels it.
		this.timer.scheduleAtFixedRate(this.timerTask, 0L, 15L);
	}

	public final void stopRepaintTimer() {
		// Returns early unless both parts exist, so calling it twice is harmless.
		if ((this.timer == null) || (this.timerTask == null)) {
			return;
		}
		if (this.timer != null) {
			this.timer.cancel();
		}
		if (this.timerTask != null) {
			this.timerTask.cancel();
		}
		this.timer = null;
		this.timerTask = null;

	}

	// --- UI Rendering ---

	public final void drawBeatBox(Graphics graphics) {

		graphics.setFont(UiLayout.fontSmall);

		// The panel is as wide as the widest of 76 px, the type-and-title text and the heading,
		// plus 48 px of margin; with text 100 px wide it is 148, centred at (240-148)/2 = 46 on a
		// 240 px screen.
		int boxWidth = 76;
		int descWidth = 0;
		int titleWidth = 0;
		descWidth = UiLayout.fontSmall.stringWidth(
				this.getTypeName() + " " + this.getCurrentTitle());

		if (descWidth > boxWidth) 
			boxWidth = descWidth;
		titleWidth = UiLayout.fontSmall.stringWidth(
				Labels.beatBoxTitle[canvas.languageIndex]);

		if (titleWidth > boxWidth) 
			boxWidth = titleWidth;
		boxWidth += 48; 

		int panelX = (canvas.screenWidth - boxWidth) / 2;
		canvas.drawPanel(graphics, panelX, UiLayout.gridPoints[0][1],
				boxWidth, 80, true);

		int selectionBarY = 0;
		// While scrolling, each frame advances scrollStep and offsets the bar from the previous
		// row by twice that step's offset; wrap moves start 30 px beyond the end row. Once the
		// steps run out the bar snaps to the focused row.
		if (this.scrolling) { 
			if (scrollStep < UiLayout.stepOffsets.length - 1) {
				this.scrollStep++; 
				if (this.scrollUp) { 
					if (this.previousFocus != 0) 
						selectionBarY = UiLayout.gridPoints[this.previousFocus*2][1] - 2 * UiLayout.stepOffsets[scrollStep];                 
					else 
						selectionBarY = UiLayout.gridPoints[(panelCount-1)*2][1]+30 - 2 * UiLayout.stepOffsets[scrollStep];} 
				else { 
					if (this.previousFocus != this.panelCount-1) 
						selectionBarY = UiLayout.gridPoints[this.previousFocus*2][1] + 2 * UiLayout.stepOffsets[this.scrollStep];                 
					else 
						selectionBarY = UiLayout.gridPoints[0][1]-30 + 2 * UiLayout.stepOffsets[scrollStep];}} 
			else { if (this.scrolling) 
			{ this.scrolling = false; 
			this.scrollStep = 0; 
			selectionBarY = UiLayout.gridPoints[this.focus*2][1] - 1;}}} 
			else { 
				selectionBarY = UiLayout.gridPoints[this.focus*2][1] - 1;    
			}      

			canvas.drawSelectionBar(graphics, panelX, selectionBarY, boxWidth,
					UiLayout.gridPoints[0][1], 80);
			graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);

			graphics.setColor(0x222222); 
			graphics.drawImage(canvas.trackIcon, 
					UiLayout.trackPoint[0],      
					UiLayout.trackPoint[1], 20);

			if (this.isPlaying())
				graphics.drawImage(canvas.barIcon, 
						UiLayout.barPoint[0],      
						UiLayout.barPoint[1], 20);    

			graphics.setColor(0x888888);

			// Arrow i belongs to row i/2, even i on the left and odd i on the right. In screen
			// state 2 an arrow uses the pressed image when it was flagged or its row lacks focus,
			// and a flag is cleared once drawn, so a press shows for one frame.
			if(canvas.screenState == 2){ 
				for (int i=0; i<6; i++) {
					// The left tempo arrow is hidden at 80 and the right one at 280, the tempo
					// limits.
					if (!(i == 4 && this.tempo == 80)) 
						if (!(i == 5 && tempo == 280))  
							if (!canvas.arrowPressed[i] && (i/2) == this.focus) { 
								if (i % 2 == 0) { 
									graphics.drawImage(canvas.arrowImages[i % 2], panelX+2,                 
											UiLayout.gridPoints[i][1], 20); 
								} else {                 
									graphics.drawImage(canvas.arrowImages[i % 2], (panelX + boxWidth) - 20,                 
											UiLayout.gridPoints[i][1], 20); 
								}             
							} else { 
								if (i % 2 == 0) { 
									graphics.drawImage(canvas.arrowPressedImages[i % 2], panelX+2, 

											UiLayout.gridPoints[i][1], 20); 
								} else { 
									graphics.drawImage(canvas.arrowPressedImages[i % 2], (panelX + boxWidth) - 20, 
											UiLayout.gridPoints[i][1], 20);                 
								} 
								canvas.arrowPressed[i] = false; 
							} 
				}
			}
			else {
				// In other screen states only the focused row's arrows use the normal image; press
				// flags are not read or cleared here.
				for (int i=0; i<6; i++) {
					if (!(i == 4 && this.tempo == 80)) 
						if (!(i == 5 && tempo == 280))  
							if ((i/2) == this.focus) { 
								if (i % 2 == 0) { 
									graphics.drawImage(canvas.arrowImages[i % 2], panelX+2,                 
											UiLayout.gridPoints[i][1], 20); 
								} else {                 
									graphics.drawImage(canvas.arrowImages[i % 2], (panelX + boxWidth) - 20, 
											UiLayout.gridPoints[i][1], 20);                    	 
								}                         
							} else { 
								if (i % 2 == 0) { 
									graphics.drawImage(canvas.arrowPressedImages[i % 2], panelX+2, 

											UiLayout.gridPoints[i][1], 20); 
								} else { 
									graphics.drawImage(canvas.arrowPressedImages[i % 2], (panelX + boxWidth) - 20, 
											UiLayout.gridPoints[i][1], 20);
								} 
							} 
				}
			}

			graphics.setColor(0xFFFFFF);
			// The focused row's text is drawn white and the others grey.
			if (this.focus == 1 || this.focus == 2)     
				graphics.setColor(0x858585);     	
			else      
				graphics.setColor(0xFFFFFF);   

			graphics.drawString(Labels.beatBoxTitle[canvas.languageIndex], canvas.screenWidth / 2, 
					UiLayout.gridPoints[0][1], Graphics.TOP | Graphics.HCENTER); 

			if (this.focus == 0 || this.focus == 2) { 	
				graphics.setColor(0x858585); 	
			} else {        
				graphics.setColor(0xFFFFFF);     
			}  

			graphics.drawString(this.getTypeName() + " " + this.getCurrentTitle(), canvas.screenWidth / 2, 
					UiLayout.gridPoints[2][1], Graphics.TOP | Graphics.HCENTER); 

			if (this.focus == 0 || this.focus == 1)     
				graphics.setColor(0x858585);     	
			else      
				graphics.setColor(0xFFFFFF);      

			graphics.drawString(tempo+"", canvas.screenWidth / 2,           
					UiLayout.gridPoints[4][1], Graphics.TOP | Graphics.HCENTER); 

			graphics.drawImage(canvas.sliderIcon, 
					UiLayout.sliderXs[0] + (int) ((UiLayout.sliderXs[1] - UiLayout.sliderXs[0]) * ((tempo - 80) / 200.0) ), 
					242, 
					20);

			graphics.setFont(UiLayout.fontLarge);
			graphics.setColor(0x006b6b);
			graphics.drawString(tempo+"", 

					UiLayout.tempoPoint[0],     
					UiLayout.tempoPoint[1], Graphics.TOP | Graphics.RIGHT);
			
			// While playing, each remaining tick draws a pair of 2 px bars 4 px apart from x = 98;
			// a full meter of 32 reaches x = 98 + 31*4 = 222. When stopped a single pair is drawn.
			if (this.isPlaying())     
				for (int i = 0; i<this.tickCount; i++) {     
					graphics.fillRect(98 + i*4, UiLayout.tickYs[0], 2, 8);         
					graphics.fillRect(98 + i*4, UiLayout.tickYs[1], 2, 8);     
				} 
			else {     
				graphics.fillRect(98, UiLayout.tickYs[0], 2, 8);         
				graphics.fillRect(98, UiLayout.tickYs[1], 2, 8);     
			} 

			graphics.setFont(UiLayout.fontLarge);
			graphics.setColor(0xFFFFFF);
			graphics.drawString((String) canvas.titles.elementAt(1), canvas.screenWidth >> 1,
					5,
					Graphics.HCENTER | Graphics.TOP);
			
			// Requests garbage collection once every 100 frames.
			frameCounter++; if (frameCounter==100) {
				System.gc(); frameCounter = 0; }

	}
}
