/*
 * Holds the fonts and fixed pixel positions the drawing code shares, all as static fields set once
 * when the class is loaded. Metronome reads fontSmall, fontLarge, buttonPoints, stepOffsets,
 * flashPoints and dotPoint from here, taking the second entry of each point as its y.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiLayout {
   /**
    * Font.getFont returns the device's closest match, so sizes and string widths vary by handset;
    * Metronome measures labels with fontSmall rather than assuming widths.
    */
   public static final Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   public static final Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * final fixes only the array references; any class can still change an element, and every
    * reader then sees the change.
    */
   public static final int[] splashNotesPoint = new int[]{30, 106};
   public static final int[] curveXs = new int[]{0, 2, 6, 13, 23, 34, 48, 62, 77, 94, 110, 126, 143, 158, 172, 186, 197, 207, 214, 218, 220};
   public static final int[] curveYs = new int[]{25, 44, 62, 79, 95, 110, 124, 138, 150, 161, 171, 181, 189, 196, 202, 208, 212, 215, 218, 219, 220};
   public static final int[] thumbXs = new int[]{27, 86, 155, 213};
   /**
    * Doubled by Metronome.paint, these reach 30 px, matching the spacing between buttonPoints
    * rows, so the highlight's five animation steps (indexes 1..5) end on the next row; a longer
    * array adds steps.
    */
   public static final int[] stepOffsets = new int[]{0, 3, 6, 9, 12, 15};
   public static final int[] classicCursorYs = new int[]{83, 145};
   public static final int[][] swingPoints = new int[][]{{85, 162}, {124, 162}};
   public static final int[] lengthSlots = {21, 47};
   public static final int[] levelSlots = new int[]{199, 58};
   public static final int[][] flashPoints = new int[][]{{125, 169}, {159, 175}};
   public static final int[] dotPoint = new int[]{43, 132};
   public static final int[][] counterPoints = new int[][]{{151, 189}, {116, 180}};
   public static final int[] playSlot = new int[]{20, 24};
   public static final int[][] noteKeyPoints = new int[][]{{6, 203}, {18, 187}, {31, 188}, {40, 173}, {53, 173}, {66, 164}, {78, 147}, {91, 149}, {100, 134}, {111, 136}, {120, 121}, {133, 121}};
   public static final int[][] noteBlackKeyPoints = new int[][]{{79, 228}, {99, 216}, {139, 189}, {160, 177}, {179, 164}};
   public static final int[][] chordBlackKeyPoints = new int[][]{{57, 259}, {69, 251}, {91, 235}, {102, 227}, {114, 219}, {136, 203}, {147, 195}, {169, 179}, {180, 171}, {191, 163}};
   public static final int[][] chordKeyPoints = new int[][]{{16, 245}, {23, 236}, {29, 236}, {35, 227}, {42, 226}, {50, 221}, {57, 211}, {63, 212}, {69, 203}, {74, 204}, {80, 195}, {87, 194}, {95, 189}, {102, 180}, {108, 180}, {114, 171}, {120, 170}, {128, 165}, {135, 156}, {141, 156}, {147, 147}, {152, 148}, {158, 139}, {165, 138}};
   public static final int[][] noteLabelPoints = new int[][]{{96, 262}, {56, 212}, {117, 248}, {82, 201}, {139, 237}, {160, 224}, {119, 174}, {180, 213}, {140, 161}, {199, 199}, {160, 148}, {220, 186}};
   public static final int[] trackPoint = new int[]{0, 128};
   public static final int[] sliderXs = new int[]{110, 212};
   public static final int[] barPoint = new int[]{74, 237};
   public static final int[] tempoPoint = new int[]{170, 175};
   public static final int[] tickYs = new int[]{150, 160};
   public static final int[] beatSlots = new int[]{66, 69};
   public static final int[] fretYs = new int[]{0, 127, 158, 189, 220, 251, 282};
   public static final int[] stringXs = new int[]{28, 41, 55, 69, 83, 96};
   public static final int[] twoLanguageYs = new int[]{120, 144};
   /**
    * optionYs and fiveLanguageYs both step by 24 px.
    */
   public static final int[] optionYs = new int[]{102, 126, 150, 174, 198};
   public static final int[] fiveLanguageYs = new int[]{86, 110, 134, 158, 182};
   public static final int[] languageBoxYs = new int[]{108, 74};
   public static final int[] languageBoxHeights = new int[]{73, 145};
   public static final int[] padYs = new int[]{70, 160, 253};
   public static final int[] offsetsD = new int[]{88, 96};
   public static final int[] padSize = new int[]{88, 88};
   public static final int[] zeroOffsets = new int[]{0, 0};
   public static final int[] textOffsetsA = new int[]{14, 169};
   public static final int[] textOffsetsB = new int[]{15, 151};
   public static final int[] textOffsetsC = new int[]{120, 24};
   public static final int[] textOffsetsD = new int[]{119, 21};
   /**
    * Ten points in five rows 30 px apart, left x 60 at even indexes and right x 162 at odd ones.
    * Metronome takes the y of index 2r for row r's text and of index i for arrow i; the last pair
    * sits above the first row at y 7.
    */
   public static final int[][] buttonPoints = new int[][]{
        {60, 37}, {162, 37}, {60, 67}, {162, 67}, {60, 97}, {162, 97}, {60, 127}, {162, 127}, {60, 7}, {162, 7}
    };
   /**
    * Same values as buttonPoints but a separate array, so editing one leaves the other as it is.
    */
   public static final int[][] buttonPointsAlt = new int[][]{
        {60, 37}, {162, 37}, {60, 67}, {162, 67}, {60, 97}, {162, 97}, {60, 127}, {162, 127}, {60, 7}, {162, 7}
    };
   /**
    * Same 30 px row spacing, shifted right and down.
    */
   public static final int[][] menuItemPoints = new int[][]{
        {126, 80}, {230, 80}, {126, 110}, {230, 110}, {126, 140}, {230, 140}
    };
   /**
    * Equals the first six points of buttonPoints, again as its own array.
    */
   public static final int[][] gridPoints = new int[][]{
        {60, 37}, {162, 37}, {60, 67}, {162, 67}, {60, 97}, {162, 97}
    };
   public static final int[][] headerPoints = new int[][]{{60, 54}, {180, 54}};
}
