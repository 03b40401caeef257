/*
 * Runs a guitar chord screen: it reads the guitar list and each guitar's chords.txt from the
 * module path, lets three menu rows (guitar, chord root, chord type) be stepped with wraparound,
 * plays the chord's audio through a MIDP Player, and paints the neck, finger dots and a strum
 * animation. loadGuitars fills the guitar lists, loadChords parses one guitar's chords into five
 * type lists, and loadChord picks one chord and derives the per-string state that play and paint
 * read. Each paint call advances the animations one step, so startRepaint's timer paces them. A
 * PresetSaver keeps chord ids per guitar kind and feeds stored presets back through onValue.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener so the end of playback restores the soft keys, Runnable so guitar
 * removal runs on its own thread, and IntListener for preset numbers.
 */
public final class GuitarChordPanel implements PlayerListener, Runnable, IntListener {

    private MainCanvas canvas;
    private Labels labels;
    public Player player;
    private VolumeControl volumeControl;
    /**
     * Number of menu rows; moveSelection wraps typeIndex within 0 to itemCount-1, and paint uses
     * it to wrap the bar animation.
     */
    public int itemCount = 3;
    /**
     * Selected menu row: 0 guitar, 1 chord root, 2 chord type, as dispatched by changeValue.
     */
    public int typeIndex = 0;
    private boolean animating;
    public boolean animationDisabled;
    private boolean movingUp;
    private int previousRow;
    /**
     * Index into UiLayout.stepOffsets for the selection-bar slide; paint advances it once per call
     * and zeroes it when the slide ends.
     */
    private int animationStep;
    private boolean strumming;
    /**
     * Index into the visible list used for playing; selectedGuitar is the index the manager
     * actions use.
     */
    public int guitarIndex;
    public int chordIndex;
    /**
     * 0 major, 1 maj7, 2 seventh, 3 minor, 4 minor7, matching loadChord's choice of list.
     */
    public int chordType;
    private Vector currentChord;
    private Vector majorChords;
    private Vector minorChords;
    private Vector seventhChords;
    private Vector maj7Chords;
    private Vector minor7Chords;
    private String chordName;
    private String chordTypeName;
    private String audioFile;
    /**
     * Parsed from field 6 of the chord; it is the key passed to the PresetSaver and picks the
     * preset finger images in paint.
     */
    public byte chordId;
    private Vector fingerings;
    private Vector strumStrings;
    private int baseFret;
    /**
     * Zero-based index of the last strum-list entry; the strum cascade in paint stops spreading
     * past it.
     */
    private int lastString;
    private boolean[] stringActive = new boolean[6];
    /**
     * Per string, whether it appears in the strum list; paint draws the highlighted string image
     * for these.
     */
    private boolean[] stringUsed = new boolean[6];
    /**
     * Current vibration image per string, from 0 to 5.
     */
    private int[] stringFrame = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Per string, an index into MainCanvas.fretYs above which the vibration is hidden; 0 for
     * strings with no finger.
     */
    private int[] stringFret = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * 0 acoustic, 1 classic, 2 distorted, -1 when no prefix matches or no guitars are listed;
     * refreshed by getGuitarKind.
     */
    private int guitarKind;
    /**
     * Scratch pair {string, fret} for the finger being drawn in paint.
     */
    private int[] notePos = new int[]{0, 0};
    public String downloadSize;
    public boolean managerMode;
    public int selectedGuitar = 0;
    /**
     * Every guitar from guitars.txt as {name, availability "0" or "1", Integer, file name};
     * availableTypes holds the same entry objects whose flag read "1" at load time.
     */
    public Vector allTypes;
    private Vector availableTypes;
    private HttpDownloader downloader;
    private Vector typeEntry;
    private Vector currentType;
    private String currentTypeName;
    private Vector visibleTypes;
    private boolean barreDrawn;
    private int frameCount = 0;
    public Timer repaintTimer;
    public TimerTask repaintTask;
    public PresetSaver presetSaver;

    /**
     * The chord lists start empty and are filled only by loadChords, so loadChord must not run
     * before it.
     */
    public GuitarChordPanel(MainCanvas canvas, Labels labels) {
        this.canvas = canvas;
        this.labels = labels;
        this.chordType = 0;
        this.chordIndex = 0;
        this.currentChord = new Vector();
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();
        this.animating = false;
        this.animationDisabled = false;
        this.managerMode = false;
        this.typeIndex = 0;
        this.animating = false;
        this.previousRow = 0;
        this.strumming = false;
        this.guitarIndex = 0;
        // When the MusicMate _onRMS flag is set, the bundled guitars.txt is copied into the module
        // path first, because loadGuitars reads only from there.
        if (MusicMate.getInstance()._onRMS) {
            FileDownloader.getInstance().copyFile("/musicmate4/module_guitar/data/guitars.txt",
                    canvas.modulePath + "module_guitar/data/guitars.txt");
        }

        this.loadGuitars();
    }

    // Removes the selected guitar's files and marks it as not available.
    public final void run() {
        // Runs on the thread started by removeGuitar, so it proceeds alongside that method's stop
        // and reload with no fixed order between them.
        FileDownloader fileDownloader = FileDownloader.getInstance();
        fileDownloader.setDownloadInfo(false, this.getSelectedTypeId(), this.selectedGuitar, this.selectedGuitar + ".bin");
        fileDownloader.deleteFile(this.canvas.modulePath + "/" + this.selectedGuitar + ".bin");
        fileDownloader.deleteFile(this.canvas.modulePath + "module_guitar/audio/" + this.selectedGuitar + "/");
        fileDownloader.markInstalled(false, 0);
        // setAvailable finds the entry by this same file name and sets its flag to "0";
        // showManager then redraws the manager with that state.
        this.setAvailable(false, this.selectedGuitar + ".bin");
        this.canvas.showManager();
        System.gc();
    }

    /**
     * Needs a prior loadChord, since it reads audioFile and the first entry of strumStrings.
     */
    public final void play() {
        this.guitarKind = this.getGuitarKind();
        this.strumming = true;
        if (this.canvas.softKeysSwapped) {
            this.canvas.setSoftLabels(4, 0);
        } else {
            this.canvas.setTripleSoftLabels(0, 4, 13);
        }

        // The previous player is released before a new one is made, so at most one Player is held
        // at a time.
        if (this.player != null) {
            try {
                this.player.deallocate();
                this.player.close();
                this.player = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String mimeType = "audio/mpeg";
        String path = this.canvas.modulePath + "module_guitar/audio/" + this.guitarKind + "/" + this.audioFile;
        FileDownloader fileDownloader = FileDownloader.getInstance();

        // Any failure here is only printed; the strum animation below starts even when no sound
        // plays.
        try {
            this.player = fileDownloader.createPlayer(path, mimeType);
            this.player.addPlayerListener(this);
            // Sets the level to 90 on the 0 to 100 VolumeControl scale when the player offers that
            // control.
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(90);
            }

            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the first string of the strum list is activated here; paint spreads activation to
        // the following strings frame by frame.
        for (int i = 0; i < 6; ++i) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
        }

        // Strum-list entries are 1-based string numbers, hence the minus one.
        this.stringActive[Integer.parseInt((String) this.strumStrings.elementAt(0)) - 1] = true;
        System.gc();
    }

    public final boolean isPlaying() {
        if (this.player != null) {
            return this.player.getState() == Player.STARTED;
        } else {
            return false;
        }
    }

    /**
     * Also caches the chosen entry in currentType and its name in currentTypeName. In manager mode
     * it indexes allTypes with selectedGuitar, otherwise availableTypes with guitarIndex; the kind
     * comes from the name prefix, so a name starting "classic" gives 1.
     */
    public final int getGuitarKind() {
        this.visibleTypes = this.getVisibleTypes();
        if (this.allTypes.size() > 0) {
            int index;
            if (this.managerMode) {
                index = this.selectedGuitar;
            } else {
                index = this.guitarIndex;
            }

            this.currentType = (Vector) this.visibleTypes.elementAt(index);
            this.currentTypeName = (String) this.currentType.elementAt(0);
            if (this.currentTypeName.startsWith("acoustic")) {
                return 0;
            }

            if (this.currentTypeName.startsWith("classic")) {
                return 1;
            }

            if (this.currentTypeName.startsWith("distorted")) {
                return 2;
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Restores the idle soft-key labels, clears string animations and closes the player; strumming
     * stays set until paint finds no active string and calls resetStrum.
     */
    public final void stop() {
        if (this.canvas.softKeysSwapped) {
            this.canvas.setSoftLabels(5, 2);
        } else {
            this.canvas.setTripleSoftLabels(2, 5, 13);
        }

        this.clearStrings();
        if (this.player != null) {
            try {
                // Only a started player is stopped, but close is called in every state and the
                // field is nulled so play and isPlaying see no player.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }

            this.player.close();
            this.player = null;
        }
    }

    private Vector getVisibleTypes() {
        Vector types;
        if (this.managerMode) {
            types = this.allTypes;
        } else {
            types = this.availableTypes;
        }

        return types;
    }

    /**
     * Picks the chord at chordIndex from the list for chordType, then unpacks the seven fields
     * parseChords produced; an unknown chordType keeps the previous currentChord.
     */
    public final void loadChord() {
        if (this.chordType == 0) {
            this.currentChord = (Vector) this.majorChords.elementAt(this.chordIndex);
        } else if (this.chordType == 1) {
            this.currentChord = (Vector) this.maj7Chords.elementAt(this.chordIndex);
        } else if (this.chordType == 2) {
            this.currentChord = (Vector) this.seventhChords.elementAt(this.chordIndex);
        } else if (this.chordType == 3) {
            this.currentChord = (Vector) this.minorChords.elementAt(this.chordIndex);
        } else if (this.chordType == 4) {
            this.currentChord = (Vector) this.minor7Chords.elementAt(this.chordIndex);
        }

        this.chordName = this.labels.translateChord((String) this.currentChord.elementAt(0));
        this.chordTypeName = this.labels.translateType((String) this.currentChord.elementAt(1));
        this.audioFile = (String) this.currentChord.elementAt(2);
        this.fingerings = (Vector) this.currentChord.elementAt(3);
        this.strumStrings = (Vector) this.currentChord.elementAt(4);
        // The base fret offsets every fingering's fret number when indexing fretYs, both here and
        // in paint.
        this.baseFret = Integer.parseInt((String) this.currentChord.elementAt(5));
        this.chordId = Byte.parseByte((String) this.currentChord.elementAt(6));

        // stringUsed marks strings named in the strum list; for a list "2","3","4" indices 1, 2
        // and 3 are set.
        for (int i = 0; i < 6; ++i) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
            this.stringUsed[i] = false;

            for (int j = 0; j < this.strumStrings.size(); ++j) {
                if (Integer.parseInt((String) this.strumStrings.elementAt(j)) - 1 == i) {
                    this.stringUsed[i] = true;
                }
            }
        }

        this.lastString = Integer.parseInt((String) this.strumStrings.lastElement()) - 1;
        // lowestBarre starts at 7, above any string number, so the first later barre entry always
        // passes the test below.
        int barreCount = 0;
        int lowestBarre = 7;

        for (int i = 0; i < 6; ++i) {
            this.stringFret[i] = 0;
        }

        // Each fingering is {finger, fret, string}; finger 1 may hold a barre over several strings.
        for (int i = 0; i < this.fingerings.size(); ++i) {
            int finger = ((int[]) this.fingerings.elementAt(i))[0];
            int string = ((int[]) this.fingerings.elementAt(i))[2] - 1;
            int fret = ((int[]) this.fingerings.elementAt(i))[1] - 1 + this.baseFret;
            // Trace with baseFret 1: {1,1,6} is the first finger-1 entry and sets index 5 to fret
            // 1 unless it already held a higher one; a following {1,1,2} is a second finger-1
            // entry with string+1 = 2 < 7, so it sets indices 0 through 5 to 1 and lowers
            // lowestBarre. Entries later in the list overwrite their own string, so list order
            // decides the final values.
            if (finger == 1) {
                ++barreCount;
                if (barreCount > 1 && string + 1 < lowestBarre) {
                    lowestBarre = string;

                    for (int k = string - 1; k < 6; ++k) {
                        this.stringFret[k] = fret;
                    }
                    continue;
                }

                if (fret <= this.stringFret[string]) {
                    continue;
                }
            }

            // Non-barre fingers, and a first finger-1 entry higher than the current value,
            // overwrite that string's fret.
            this.stringFret[string] = fret;
        }

    }

    /**
     * Builds the chords.txt path in the guitar kind's directory and hands its text to parseChords.
     * With kind -1, or when no bytes come back, parseChords is skipped and the five lists keep
     * whatever an earlier load put there.
     */
    public final void loadChords() {
        this.guitarKind = this.getGuitarKind();
        // currentTypeName, which getGuitarKind sets to the guitar name, is reused here to hold the
        // file path.
        this.currentTypeName = "";
        if (this.guitarKind == 0) {
            this.currentTypeName = this.canvas.modulePath + "module_guitar/data/" + this.guitarKind + "/chords.txt";
        } else if (this.guitarKind == 1) {
            this.currentTypeName = this.canvas.modulePath + "module_guitar/data/" + this.guitarKind + "/chords.txt";
        } else if (this.guitarKind == 2) {
            this.currentTypeName = this.canvas.modulePath + "module_guitar/data/" + this.guitarKind + "/chords.txt";
        }

        byte[] data = new byte[0];
        FileDownloader fileDownloader = FileDownloader.getInstance();

        try {
            data = fileDownloader.readFileBytes(this.currentTypeName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String text = "";
        if (data.length > 0) {
            try {
                // Bytes are decoded with the platform's default charset.
                text = new String(data);
            } catch (Exception e) {
            }

            this.parseChords(text);
        }

        System.gc();
    }

    /**
     * Rebuilds both guitar lists from guitars.txt. Each record is "<type>name;file;available;"
     * with the three fields cut at the first three semicolons after the tag; a missing or
     * unreadable file leaves both lists empty.
     */
    public final void loadGuitars() {
        this.allTypes = new Vector();
        this.availableTypes = new Vector();
        String path = this.canvas.modulePath + "module_guitar/data/guitars.txt";
        byte[] data = new byte[0];
        FileDownloader fileDownloader = FileDownloader.getInstance();

        try {
            data = fileDownloader.readFileBytes(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String text = "";
        if (data.length > 0) {
            try {
                text = new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int length = text.length();

        for (int i = 0; i < length; ++i) {
            if (text.startsWith("<type>", i)) {
                int start = i + 6;
                // Jumping past the tag keeps it from matching again; the loop's own increment then
                // adds one more.
                i += 6;
                int first = text.indexOf(";", start);
                int second = text.indexOf(";", first + 1);
                int third = text.indexOf(";", second + 1);
                int typeCode = third - 1;
                String name = text.substring(start, first).trim();
                String file = text.substring(first + 1, second).trim();
                String available = text.substring(second + 1, third).trim();
                Vector entry = new Vector();
                entry.addElement(name);
                entry.addElement(available);
                // Element 2 of the entry is this Integer, which getSelectedTypeId returns.
                entry.addElement(new Integer(typeCode));
                entry.addElement(file);
                this.allTypes.addElement(entry);
                // Only the exact text "1" puts the entry into availableTypes; the Vector object is
                // shared, so flag edits by setAvailable show through both lists while membership
                // changes only on reload.
                if (available.equals("1")) {
                    this.availableTypes.addElement(entry);
                }
            }

            if (text.startsWith("</type>", i)) {
                i += 7;
            }
        }

        System.gc();
    }

    /**
     * Parses every "<chord>...</chord>" block into a Vector of fields and files it into one of
     * five lists by field 1. Within a block each field must end with ';'; a field containing ':'
     * becomes a fingering list, one with ',' but no ':' a string list, anything else a plain
     * string. Text after the last ';' is dropped.
     */
    private void parseChords(String dataSet) {
        this.majorChords = new Vector();
        this.minorChords = new Vector();
        this.seventhChords = new Vector();
        this.maj7Chords = new Vector();
        this.minor7Chords = new Vector();
        int length = dataSet.length();
        int next = 0;

        for (int i = 0; i < length; ++i) {
            if (dataSet.startsWith("<chord>", i)) {
                for (int end = i + 7; end < length; ++end) {
                    if (dataSet.startsWith("</chord>", end)) {
                        // After a block, the rest of the text from just past "</chord>" replaces
                        // dataSet and scanning restarts near its start.
                        next = end + 8;
                        String body = dataSet.substring(i + 7, end);
                        int bodyLength = body.length();
                        Vector chord = new Vector();

                        for (int j = 0; j < bodyLength; ++j) {
                            if (body.startsWith(";", j)) {
                                String field = body.substring(0, j).trim();
                                if (field.indexOf(":") != -1) {
                                    // Fingerings: "finger,fret,string:" entries
                                    int fieldLength = field.length();
                                    Vector notes = new Vector();

                                    for (int k = 0; k < fieldLength; ++k) {
                                        // Each fingering must end with ':' and is read as single
                                        // digits at positions 0, 2 and 4, so "3,2,5:" becomes
                                        // {3,2,5}; finger, fret and string must each be one digit.
                                        int[] note = new int[3];
                                        if (field.startsWith(":", k)) {
                                            String part = field.substring(0, k);
                                            note[0] = Integer.parseInt(part.charAt(0) + "");
                                            note[1] = Integer.parseInt(part.charAt(2) + "");
                                            note[2] = Integer.parseInt(part.charAt(4) + "");
                                            notes.addElement(note);
                                            field = field.substring(k + 1, fieldLength);
                                            fieldLength = field.length();
                                            k = 0;
                                        }
                                    }

                                    chord.addElement(notes);
                                } else if (field.indexOf(":") == -1 && field.indexOf(",") != -1) {
                                    // An item is kept only when a ',' follows it, so "2,3,4,"
                                    // yields "2", "3", "4" while text after the last comma is
                                    // dropped.
                                    Vector items = new Vector();
                                    int fieldLength = field.length();

                                    for (int k = 0; k < fieldLength; ++k) {
                                        if (field.startsWith(",", k)) {
                                            items.addElement(field.substring(0, k));
                                            field = field.substring(k + 1, fieldLength);
                                            fieldLength = field.length();
                                            k = 0;
                                        }
                                    }

                                    chord.addElement(items);
                                } else {
                                    chord.addElement(field);
                                }

                                body = body.substring(j + 1, bodyLength);
                                bodyLength = body.length();
                                j = 0;
                            }
                        }

                        // Field 1 names the type; a block whose type is none of these five words
                        // is parsed and then discarded.
                        if (((String) chord.elementAt(1)).equals("major")) {
                            this.majorChords.addElement(chord);
                        } else if (((String) chord.elementAt(1)).equals("minor")) {
                            this.minorChords.addElement(chord);
                        } else if (((String) chord.elementAt(1)).equals("7")) {
                            this.seventhChords.addElement(chord);
                        } else if (((String) chord.elementAt(1)).equals("maj7")) {
                            this.maj7Chords.addElement(chord);
                        } else if (((String) chord.elementAt(1)).equals("minor7")) {
                            this.minor7Chords.addElement(chord);
                        }
                        break;
                    }
                }

                dataSet = dataSet.substring(next, length);
                length = dataSet.length();
                i = 0;
            }
        }

    }

    /**
     * Indexes allTypes by selectedGuitar and tests whether the flag parses to 1; a non-numeric
     * flag throws NumberFormatException.
     */
    public final boolean isSelectedAvailable() {
        if (this.allTypes.size() > 0) {
            Vector entry = (Vector) this.allTypes.elementAt(this.selectedGuitar);
            int available = Integer.parseInt((String) entry.elementAt(1));
            return available == 1;
        } else {
            DebugLog.logText("There are no available beats for this type");
            return false;
        }
    }

    /**
     * Keeps the downloader handle so cancelDownload can stop it; cancelDownload needs a prior
     * startDownload, since downloader starts null.
     */
    public final void startDownload() {
        DebugLog.logText("DOWNLOADING GUITAR");
        // The server copy sits in a per-guitar subdirectory, while the local target is written
        // directly in the audio directory.
        String source = this.canvas.serverPath + "module_guitar/audio/" + this.selectedGuitar + "/" + this.selectedGuitar + ".bin";
        String target = this.canvas.modulePath + "module_guitar/audio/" + this.selectedGuitar + ".bin";
        FileDownloader fileDownloader = FileDownloader.getInstance();
        fileDownloader.setDownloadInfo(false, this.getSelectedTypeId(), this.selectedGuitar, this.selectedGuitar + ".bin");
        this.downloader = HttpDownloader.start(source, target, fileDownloader);
    }

    public final void cancelDownload() {
        DebugLog.logText("STOPPING GUITAR DOWNLOAD");
        this.downloader.cancel();
    }

    /**
     * Starts run on a new thread to delete the files, then returns playback to the first visible
     * guitar and reloads its chords and preset store.
     */
    public final void removeGuitar() {
        Thread thread = new Thread(this);
        thread.start();
        this.stop();
        this.guitarIndex = 0;
        this.loadChords();
        this.loadChord();
        this.attachPresetSaver(this.presetSaver);
        System.gc();
    }

    private int getSelectedTypeId() {
        this.typeEntry = (Vector) this.allTypes.elementAt(this.selectedGuitar);
        return (Integer) this.typeEntry.elementAt(2);
    }

    /**
     * Finds the first entry whose file field equals fileName and sets its flag to "0" or "1"; no
     * match changes nothing. The entry is then also stored at selectedGuitar's slot, so callers
     * pass the selected guitar's file, as run does.
     */
    public final void setAvailable(boolean available, String fileName) {
        Vector entry = null;
        int size = this.allTypes.size();
        boolean found = false;

        for (int i = 0; i < size; ++i) {
            entry = (Vector) this.allTypes.elementAt(i);
            String entryFile = (String) entry.elementAt(3);
            if (entryFile.equals(fileName)) {
                found = true;
                break;
            }
        }

        if (found) {
            if (!available) {
                entry.setElementAt("0", 1);
                this.allTypes.setElementAt(entry, this.selectedGuitar);
            } else {
                entry.setElementAt("1", 1);
                this.allTypes.setElementAt(entry, this.selectedGuitar);
            }
        }

    }

    /**
     * Steps the root over twelve values with wraparound, 11 forward giving 0, and raises the arrow
     * flag paint shows as pressed: index 3 forward, 2 back. Nothing changes when getGuitarKind
     * finds no known kind.
     */
    private void changeChord(boolean forward) {
        this.stop();
        this.resetStrum();
        if (this.getGuitarKind() > -1) {
            if (forward) {
                this.canvas.arrowPressed[3] = true;
                if (this.chordIndex < 11) {
                    ++this.chordIndex;
                } else {
                    this.chordIndex = 0;
                }
            } else {
                this.canvas.arrowPressed[2] = true;
                if (this.chordIndex > 0) {
                    --this.chordIndex;
                } else {
                    this.chordIndex = 11;
                }
            }

            this.loadChord();
        }

    }

    /**
     * Same pattern over the five types 0 to 4 with arrows 5 and 4; loadChord then takes the same
     * root from the new type's list, so each type list needs at least chordIndex+1 chords.
     */
    private void changeChordType(boolean forward) {
        this.stop();
        this.resetStrum();
        if (this.getGuitarKind() > -1) {
            if (forward) {
                this.canvas.arrowPressed[5] = true;
                if (this.chordType < 4) {
                    ++this.chordType;
                } else {
                    this.chordType = 0;
                }
            } else {
                this.canvas.arrowPressed[4] = true;
                if (this.chordType > 0) {
                    --this.chordType;
                } else {
                    this.chordType = 4;
                }
            }

            this.loadChord();
        }

    }

    /**
     * Wraps guitarIndex over the visible list, then reloads chords.txt, the current chord and the
     * preset store for the new kind; chordIndex and chordType carry over. With three visible
     * guitars, stepping back from 0 gives 2.
     */
    private void changeGuitar(boolean forward) {
        this.stop();
        this.visibleTypes = this.getVisibleTypes();
        if (forward) {
            this.canvas.arrowPressed[1] = true;
            if (this.guitarIndex < this.visibleTypes.size() - 1) {
                ++this.guitarIndex;
            } else {
                this.guitarIndex = 0;
            }
        } else {
            this.canvas.arrowPressed[0] = true;
            if (this.guitarIndex > 0) {
                --this.guitarIndex;
            } else {
                this.guitarIndex = this.visibleTypes.size() - 1;
            }
        }

        this.loadChords();
        this.loadChord();
        this.attachPresetSaver(this.presetSaver);
        System.gc();
    }

    /**
     * Manager-side selection, where backward false steps forward. Wraps over the visible list,
     * sets a display size string by index, and sets soft-key labels: index 0 always gets one set,
     * other indices one set when installed and another when not.
     */
    public final void selectGuitar(boolean backward) {
        Vector types = this.getVisibleTypes();
        if (!backward) {
            if (this.selectedGuitar < types.size() - 1) {
                ++this.selectedGuitar;
            } else {
                this.selectedGuitar = 0;
            }
        } else if (this.selectedGuitar > 0) {
            --this.selectedGuitar;
        } else {
            this.selectedGuitar = types.size() - 1;
        }

        switch (this.selectedGuitar) {
            case 0:
                this.downloadSize = "311kB";
                break;
            case 1:
                this.downloadSize = "236kB";
                break;
            case 2:
                this.downloadSize = "273kB";
                break;
            default:
                this.downloadSize = "";
        }

        if (this.selectedGuitar != 0) {
            if (this.isSelectedAvailable()) {
                if (this.canvas.softKeysSwapped) {
                    this.canvas.setSoftLabels(9, 2);
                } else {
                    this.canvas.setTripleSoftLabels(2, 9, 13);
                }
            } else if (this.canvas.softKeysSwapped) {
                this.canvas.setSoftLabels(8, 2);
            } else {
                this.canvas.setTripleSoftLabels(2, 8, 13);
            }
        } else if (this.canvas.softKeysSwapped) {
            this.canvas.setSoftLabels(0, 2);
        } else {
            this.canvas.setTripleSoftLabels(2, 0, 13);
        }
    }

    /**
     * Ends the strum so paint stops drawing vibrations.
     */
    public final void resetStrum() {
        this.strumming = false;
        this.clearStrings();
    }

    private void clearStrings() {
        for (int i = 0; i < 6; ++i) {
            this.stringActive[i] = false;
            this.stringFrame[i] = 0;
        }

    }

    /**
     * Uses guitarKind as cached by the last getGuitarKind call; "-" shows when the kind is
     * unknown.
     */
    private String getChordNameText() {
        return this.guitarKind > -1 ? this.chordName : "-";
    }

    private String getChordTypeText() {
        return this.guitarKind > -1 ? this.chordTypeName : "-";
    }

    private String getGuitarLabel() {
        int kind = this.getGuitarKind();
        String label;
        if (kind == 0) {
            label = Labels.acousticLabels[this.canvas.languageIndex];
        } else if (kind == 1) {
            label = Labels.classicLabels[this.canvas.languageIndex];
        } else if (kind == 2) {
            label = Labels.distortedLabels[this.canvas.languageIndex];
        } else {
            label = "-";
        }

        return label;
    }

    /**
     * Creates one timer that requests a canvas repaint every 15 ms; a second call while it runs
     * does nothing. Since paint advances every animation one step per call, this period paces
     * them.
     */
    public final void startRepaint() {
        if (this.repaintTimer == null && this.repaintTask == null) {
            this.repaintTimer = new Timer();
            this.repaintTask = new TimerTask() {
                public final void run() {
                    GuitarChordPanel.getCanvas(GuitarChordPanel.this).repaint();
                }
            };
            this.repaintTimer.scheduleAtFixedRate(this.repaintTask, 0L, 15L);
        }
    }

    /**
     * Cancels and clears both so a later startRepaint can create fresh ones, as a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    public final void stopRepaint() {
        if (this.repaintTimer != null && this.repaintTask != null) {
            if (this.repaintTimer != null) {
                this.repaintTimer.cancel();
            }

            if (this.repaintTask != null) {
                this.repaintTask.cancel();
            }

            this.repaintTimer = null;
            this.repaintTask = null;
        }

    }

    /**
     * When playback stops or reaches its end, sets the same soft-key labels as stop; the strum
     * animation carries on separately.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "stopped" || event == "endOfMedia") {
            if (this.canvas.softKeysSwapped) {
                this.canvas.setSoftLabels(5, 2);
            } else {
                this.canvas.setTripleSoftLabels(2, 5, 13);
            }
        }

    }

    public final void shutdown() {
        this.stop();
    }

    /**
     * Routes left or right input to the row held in typeIndex, then queries the preset for the
     * resulting chordId.
     */
    public final void changeValue(boolean forward) {
        switch (this.typeIndex) {
            case 0:
                this.changeGuitar(forward);
                break;
            case 1:
                this.changeChord(forward);
                break;
            case 2:
                this.changeChordType(forward);
                break;
            default:
                break;
        }

        this.currentPreset();
    }

    /**
     * up moves typeIndex toward 0 with wraparound; previousRow and movingUp record where the bar
     * slides from. animationStep is not reset, so a move during a slide continues from the current
     * step.
     */
    public final void moveSelection(boolean up) {
        this.movingUp = up;
        this.previousRow = this.typeIndex;
        if (!up) {
            if (this.typeIndex < this.itemCount - 1) {
                ++this.typeIndex;
            } else {
                this.typeIndex = 0;
            }
        } else if (this.typeIndex > 0) {
            --this.typeIndex;
        } else {
            this.typeIndex = this.itemCount - 1;
        }

        if (this.animationDisabled) {
            this.animating = false;
        } else {
            this.animating = true;
        }

    }

    /**
     * Draws, in order, the neck, strings, menu panel with its bar, arrows, row texts, vibrating
     * strings, finger dots and the title. It also advances the selection and strum animations, so
     * each call is one animation frame.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(UiLayout.fontSmall);
        this.guitarKind = this.getGuitarKind();
        if (this.guitarKind > -1) {
            // Anchor 20 is TOP|LEFT in the MIDP Graphics constants; the 17 used below is
            // TOP|HCENTER.
            graphics.drawImage(this.canvas.neckImages[this.guitarKind], 0, 0, 20);
        } else {
            graphics.drawImage(this.canvas.neckImages[0], 0, 0, 20);
        }

        for (int i = 0; i < 6; ++i) {
            if (this.stringUsed[i]) {
                graphics.drawImage(this.canvas.stringImages[1][i], MainCanvas.stringXs[i] + 0, 88, 20);
            } else {
                graphics.drawImage(this.canvas.stringImages[0][i], MainCanvas.stringXs[i] + 0, 88, 20);
            }
        }

        this.canvas.drawPanel(graphics, UiLayout.menuItemPoints[0][0] - 10, UiLayout.menuItemPoints[0][1], 124, 80, true);
        // The bar moves from previousRow by twice stepOffsets[step] per frame. Moving up from row
        // 0 starts 30 pixels below the last row and moving down from the last row starts 30 above
        // row 0, so the bar wraps; after the final step it snaps to typeIndex.
        if (this.animating) {
            if (this.animationStep < UiLayout.stepOffsets.length - 1) {
                ++this.animationStep;
                if (this.movingUp) {
                    if (this.previousRow != 0) {
                        this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[this.previousRow * 2][1] - 2 * UiLayout.stepOffsets[this.animationStep], 124, UiLayout.menuItemPoints[0][1], 80);
                    } else {
                        this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[(this.itemCount - 1) * 2][1] + 30 - 2 * UiLayout.stepOffsets[this.animationStep], 124, UiLayout.menuItemPoints[0][1], UiLayout.menuItemPoints[0][1] + 80);
                    }
                } else if (this.previousRow != this.itemCount - 1) {
                    this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[this.previousRow * 2][1] + 2 * UiLayout.stepOffsets[this.animationStep], 124, UiLayout.menuItemPoints[0][1], 80);
                } else {
                    this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[0][1] - 30 + 2 * UiLayout.stepOffsets[this.animationStep], 124, UiLayout.menuItemPoints[0][1], 80);
                }
            } else if (this.animating) {
                this.animating = false;
                this.animationStep = 0;
                this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[this.typeIndex * 2][1] - 1, 124, UiLayout.menuItemPoints[0][1], 80);
            } else {
                this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[this.typeIndex * 2][1] - 1, 124, UiLayout.menuItemPoints[0][1], 80);
            }
        } else {
            this.canvas.drawSelectionBar(graphics, UiLayout.menuItemPoints[this.previousRow * 2][0] - 10, UiLayout.menuItemPoints[this.typeIndex * 2][1] - 1, 124, UiLayout.menuItemPoints[0][1], 80);
        }

        // Arrows come in pairs: i/2 is the row and i%2 picks the left or right image. The guitar
        // row's arrows are hidden when exactly one guitar is available. In screenState 3 a pressed
        // arrow shows its pressed image for one frame and its flag is cleared; rows other than the
        // selected one always use the pressed image.
        if (this.canvas.screenState == 3) {
            for (int i = 0; i < 6; ++i) {
                if (i != 0 && i != 1 || this.availableTypes.size() != 1) {
                    if (!this.canvas.arrowPressed[i] && i / 2 == this.typeIndex) {
                        graphics.drawImage(this.canvas.arrowImages[i % 2], UiLayout.menuItemPoints[i][0], UiLayout.menuItemPoints[i][1], 17);
                    } else {
                        graphics.drawImage(this.canvas.arrowPressedImages[i % 2], UiLayout.menuItemPoints[i][0], UiLayout.menuItemPoints[i][1], 17);
                        this.canvas.arrowPressed[i] = false;
                    }
                }
            }
        } else {
            for (int i = 0; i < 6; ++i) {
                if (i != 0 && i != 1 || this.availableTypes.size() != 1) {
                    if (i / 2 == this.typeIndex) {
                        graphics.drawImage(this.canvas.arrowImages[i % 2], UiLayout.menuItemPoints[i][0], UiLayout.menuItemPoints[i][1], 17);
                    } else {
                        graphics.drawImage(this.canvas.arrowPressedImages[i % 2], UiLayout.menuItemPoints[i][0], UiLayout.menuItemPoints[i][1], 17);
                    }
                }
            }
        }

        // The selected row's text is white, the others a dimmer color.
        if (this.typeIndex == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(this.getGuitarLabel(), UiLayout.menuItemPoints[0][0] + 50, UiLayout.menuItemPoints[0][1] + 0, 17);
        if (this.typeIndex == 1) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(this.getChordNameText(), UiLayout.menuItemPoints[0][0] + 50, UiLayout.menuItemPoints[3][1] + 0, 17);
        if (this.typeIndex == 2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(8750469);
        }

        graphics.drawString(this.getChordTypeText(), UiLayout.menuItemPoints[0][0] + 50, UiLayout.menuItemPoints[5][1] + 0, 17);
        if (this.strumming && this.guitarKind > -1) {
            graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

            // Vibrating strings are shown only below each string's fretted position; above it they are drawn off-screen.
            for (int row = 0; row < 192; ++row) {
                // For each of the 192 rows from y 97, the tile goes at the string's x only where
                // row+94 lies below fretYs[stringFret]-20; otherwise it is placed at twice the
                // screen width, off the visible area.
                if (MainCanvas.fretYs[this.stringFret[0]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[0]], MainCanvas.stringXs[0], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[0]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }

                if (MainCanvas.fretYs[this.stringFret[1]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[1]], MainCanvas.stringXs[1], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[1]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }

                if (MainCanvas.fretYs[this.stringFret[2]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[2]], MainCanvas.stringXs[2], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[2]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }

                if (MainCanvas.fretYs[this.stringFret[3]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[3]], MainCanvas.stringXs[3], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[3]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }

                if (MainCanvas.fretYs[this.stringFret[4]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[4]], MainCanvas.stringXs[4], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[4]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }

                if (MainCanvas.fretYs[this.stringFret[5]] - 20 < row + 97 - 3) {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[5]], MainCanvas.stringXs[5], 97 + row, 20);
                } else {
                    graphics.drawImage(this.canvas.vibrationImages[this.stringFrame[5]], 2 * this.canvas.screenWidth, 97 + row, 20);
                }
            }

            int activeCount = 0;

            // Strum cascade: an active string first moves from image 0 to 1, then each later frame
            // advances it to 5 and then back to 0 and inactive, while also activating index i+1 up
            // to lastString. Because the loop runs upward, a newly activated string advances in
            // the same pass, so each string starts one frame after the one before, strings absent
            // from the strum list included.
            for (int i = 0; i < 6; ++i) {
                if (this.stringActive[i]) {
                    ++activeCount;
                    if (this.stringFrame[i] < 1) {
                        ++this.stringFrame[i];
                    } else {
                        if (this.stringFrame[i] < 5) {
                            ++this.stringFrame[i];
                        } else {
                            this.stringFrame[i] = 0;
                            this.stringActive[i] = false;
                        }

                        if (i < this.lastString) {
                            this.stringActive[i + 1] = true;
                        }
                    }
                }
            }

            // Once no string is active, the strum ends.
            if (activeCount == 0) {
                this.resetStrum();
            }
        }

        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        this.barreDrawn = false;
        int fingerOneCount = 0;
        int barreString = this.canvas.screenWidth;
        if (this.guitarKind > -1) {
            // Finger dots are clipped to the leftmost 108 pixels.
            graphics.setClip(0, 0, 108, this.canvas.screenHeight);

            for (int i = 0; i < this.fingerings.size(); ++i) {
                int finger = ((int[]) this.fingerings.elementAt(i))[0];
                this.notePos[0] = ((int[]) this.fingerings.elementAt(i))[2];
                this.notePos[1] = ((int[]) this.fingerings.elementAt(i))[1];
                // barreString tracks the smallest string number among the finger-1 entries seen so
                // far.
                if (finger == 1) {
                    if (this.notePos[0] < barreString) {
                        barreString = this.notePos[0];
                    }

                    ++fingerOneCount;
                }

                // From the second finger-1 entry, one barre image (index 5) is drawn once at the
                // lowest such string, the first finger-1 entry having already been drawn as an
                // ordinary dot. Images come from the preset set when the PresetSaver matches
                // chordId, and y uses fretYs[baseFret+fret-1], the same index loadChord stores.
                if (fingerOneCount > 1 && !this.barreDrawn) {
                    Image image;
                    if (this.presetSaver.matches(this.chordId)) {
                        image = this.canvas.fingerPresetImages[5];
                    } else {
                        image = this.canvas.fingerImages[5];
                    }

                    graphics.drawImage(image, MainCanvas.stringXs[barreString - 1] - 4, MainCanvas.fretYs[this.baseFret + this.notePos[1] - 1] - 20, 20);
                    this.barreDrawn = true;
                } else if (finger != 1) {
                    Image image;
                    if (this.presetSaver.matches(this.chordId)) {
                        image = this.canvas.fingerPresetImages[finger - 1];
                    } else {
                        image = this.canvas.fingerImages[finger - 1];
                    }

                    graphics.drawImage(image, MainCanvas.stringXs[this.notePos[0] - 1] - 4, MainCanvas.fretYs[this.baseFret + this.notePos[1] - 1] - 20, 20);
                } else if (!this.barreDrawn) {
                    Image image;
                    if (this.presetSaver.matches(this.chordId)) {
                        image = this.canvas.fingerPresetImages[finger - 1];
                    } else {
                        image = this.canvas.fingerImages[finger - 1];
                    }

                    graphics.drawImage(image, MainCanvas.stringXs[this.notePos[0] - 1] - 4, MainCanvas.fretYs[this.baseFret + this.notePos[1] - 1] - 20, 20);
                }
            }

            graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        }

        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        graphics.setFont(UiLayout.fontLarge);
        graphics.setColor(0);
        // The title is drawn in black at offsets of one and two pixels, then in white on top,
        // giving a shadow.
        graphics.drawString((String) this.canvas.titles.elementAt(2), (this.canvas.screenWidth >> 1) + 1, 6, 17);
        graphics.drawString((String) this.canvas.titles.elementAt(2), (this.canvas.screenWidth >> 1) + 2, 7, 17);
        graphics.setColor(16777215);
        graphics.drawString((String) this.canvas.titles.elementAt(2), this.canvas.screenWidth >> 1, 5, 17);
        // System.gc runs once every 100 paint calls.
        ++this.frameCount;
        if (this.frameCount == 100) {
            System.gc();
            this.frameCount = 0;
        }

    }

    /**
     * Opens a store named per guitar kind, so presets are kept apart by kind; changeGuitar and
     * removeGuitar call this again after the kind may have changed. The argument must be non-null,
     * as open is called on it.
     */
    public final void attachPresetSaver(PresetSaver presetSaver) {
        this.presetSaver = presetSaver;
        this.presetSaver.open(this, "MusicMate4_RMS_GuitarPreset" + this.getGuitarKind());
    }

    /**
     * A press is forwarded with the current chordId, a release with the key alone.
     */
    public final void handleKey(boolean pressed, int key) {
        if (pressed) {
            this.presetSaver.press(key, this.chordId);
        } else {
            this.presetSaver.release(key);
        }

    }

    private int currentPreset() {
        return this.presetSaver.findPreset(this.chordId);
    }

    /**
     * IntListener callback where -1 means no preset; otherwise it decodes the number into root and
     * type, then loads and plays the chord when a known guitar kind is present.
     */
    public final void onValue(int preset) {
        if (preset != -1) {
            this.decodeIndex(preset);
            if (this.getGuitarKind() > -1) {
                this.loadChord();
                this.play();
            }

        }
    }

    // Preset numbers start at 1 and hold five chord types per root.
    private void decodeIndex(int preset) {
        // Trace: preset 8 gives index 7, chordIndex 1 and remainder 2, which selects chordType 1
        // (maj7); remainder 1 selects type 2 (seventh), so the preset order per root is major, 7,
        // maj7, minor, minor7.
        int index = preset - 1;
        this.chordIndex = index / 5;
        int type = index % 5;
        if (type == 0) {
            this.chordType = 0;
        }

        if (type == 1) {
            this.chordType = 2;
        }

        if (type == 2) {
            this.chordType = 1;
        }

        if (type == 3) {
            this.chordType = 3;
        }

        if (type == 4) {
            this.chordType = 4;
        }

    }

    /**
     * Static accessor the repaint TimerTask uses to reach the canvas.
     */
    public static MainCanvas getCanvas(GuitarChordPanel panel) {
        return panel.canvas;
    }
}
