/*
 * Serves as the MIDlet entry point. Its constructor reads the resource "/boxal.inf" into
 * configLines and parses fixed positions into the static settings fields, which other classes read
 * directly. If loading or parsing fails, the MIDlet destroys itself at once. Otherwise it may
 * build the MainScreen, initialises GameHost, reads the platform name and starts GameHost through
 * detectPlatform. After that, startApp and pauseApp forward resume and pause to the game canvas,
 * and the shared destroyed flag stops both from acting before construction finishes or after
 * destroyApp.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BoxALMidlet
extends MIDlet
{
    /**
     * Holds the MainScreen built by createGameEngine, which also hands the same object to
     * GameHost.screen; it stays null when the constructor skips creation, that is with level
     * select on and a level count of exactly 1.
     */
    static MainScreen engine;
    /**
     * Set to the running MIDlet at the very start of the constructor, before the configuration is
     * loaded.
     */
    static BoxALMidlet instance = null;
    /**
     * Replaced in the constructor by the microedition.platform property, or by the "NULL from ..."
     * text that getSystemProperty returns when that property is missing.
     */
    static String platformName = "";
    /**
     * Each line of the configuration resource in file order, without its '\n'; parseConfig reads
     * settings by fixed index into this vector, so inserting or removing a line shifts every later
     * setting.
     */
    static Vector configLines;
    /**
     * Each boolean setting is true only when its entry begins with exactly "True" (case
     * sensitive); any other text, including "true" or "TRUE", leaves it false.
     */
    static boolean soundEnabled;
    static boolean fastMode;
    static int maxFps;
    static boolean showHud;
    static boolean hasTimer;
    static int timeLimit;
    static int scoreLimit;
    static boolean hasLevelSelect;
    static int levelCount;
    static boolean bonusEnabled;
    static int bonusPoints;
    static int lives;
    static int startLevel;
    static int startScore;
    static int initialCredits;
    static int creditStep;
    static int creditLimit;
    static boolean extraOptionV;
    static boolean extraOptionW;
    static boolean hasExtraEffects;
    static int effectIndexA;
    static int effectIndexB;
    static boolean musicOn;
    static int effectRate;
    static int effectCount;
    static int effectDelay;
    static int effectLimit;
    static boolean flagF;
    static boolean flagG;
    static int hintCount;
    static boolean flagI;
    static boolean flagJ;
    static boolean flagK;
    static boolean flagL;
    static boolean flagM;
    static boolean flagN;
    static boolean flagO;
    static int modeCount;
    static boolean flagQ;
    static boolean flagR;
    static boolean flagS;
    static boolean flagT;
    static boolean flagU;
    static boolean flagV;
    static boolean flagW;
    /**
     * Starts true so startApp and pauseApp do nothing until the constructor clears it; destroyApp
     * sets it back to true.
     */
    static boolean destroyed = true;
    /**
     * Keeps -999 until parseConfig overwrites it from entry 57, which every successful parse does.
     */
    static int keyRepeatDelay = -999;
    static boolean restrictedMode;

    /**
     * Never returns null: a missing property becomes the text "NULL from " followed by the
     * property name, so callers can run string tests on the result without a null check.
     */
    static String getSystemProperty(String name)
    {
        String property;

        if ((property = System.getProperty(name)) == null)
        {
            property = new StringBuffer().append("NULL from ").append(name)
                                         .toString();
        }

        return property;
    }

    /**
     * Lowercases both strings before searching, so a match anywhere counts, e.g. "Nokia6230"
     * contains "nokia"; an empty fragment always matches because indexOf("") is 0, and a null text
     * throws.
     */
    static boolean containsIgnoreCase(String text, String fragment)
    {
        if (text.toLowerCase().indexOf(fragment.toLowerCase()) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Replaces a null platform name so the string tests cannot throw, then stores the canvas's
     * queryMode() result in GameHost.mode and starts GameHost; GameHost.gameCanvas is read with no
     * null check, so the canvas must exist before this runs, and the constructor calls this as its
     * final step, after GameHost.init().
     */
    static void detectPlatform()
    {
        if (BoxALMidlet.platformName == null)
        {
            BoxALMidlet.platformName = "NULL";
        }

        if ((!containsIgnoreCase(BoxALMidlet.platformName, "nokia")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "samsung")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "motorola")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "sharp")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "ericsson")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "j2me")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "vs")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "benq")) &&
            (!containsIgnoreCase(BoxALMidlet.platformName, "sagem")))
        {}

        GameHost.mode = GameHost.gameCanvas.queryMode();
        GameHost.start();
    }

    /**
     * Maps configLines entries 0..57, plus 58..63 when present, onto the static settings. Numbers
     * drop the final character of their entry before Integer.parseInt, so an entry read as "30\r"
     * from a CRLF file gives 30, while "30" with nothing after it gives 3. A bad number, or fewer
     * than 58 entries, throws; readConfigFile turns that into a failed load, and settings assigned
     * before the failing entry keep their new values.
     */
    static void parseConfig()
    {
        int value;

        // Entries 0, 5, 10, 18 and 29 are only echoed to the console; their text sets nothing.
        System.out.println(new StringBuffer().append("").append(BoxALMidlet
            .configLines.elementAt(0).toString()).toString());
        BoxALMidlet.soundEnabled = BoxALMidlet.configLines.elementAt(1)
            .toString().startsWith("True");

        BoxALMidlet.restrictedMode = BoxALMidlet.configLines.elementAt(2)
            .toString().startsWith("True");

        value = Integer.parseInt(BoxALMidlet.configLines.elementAt(3)
                .toString()
                .substring(0,
                           BoxALMidlet.configLines.elementAt(3).toString()
                           .length() - 1));

        if (BoxALMidlet.configLines.elementAt(4).toString().startsWith("True"))
        {}

        System.out.println(new StringBuffer().append("").append(BoxALMidlet
            .configLines.elementAt(5).toString()).toString());
        BoxALMidlet.fastMode = BoxALMidlet.configLines.elementAt(6).toString()
            .startsWith("True");
        BoxALMidlet.maxFps = Integer.parseInt(BoxALMidlet.configLines
                                              .elementAt(7).toString()
                                              .substring(0, BoxALMidlet
                                                         .configLines
                                                         .elementAt(7)
                                                         .toString().length()
                                                         - 1));

        if (BoxALMidlet.configLines.elementAt(8).toString().startsWith("True"))
        {}

        BoxALMidlet.showHud = BoxALMidlet.configLines.elementAt(9).toString()
            .startsWith("True");
        System.out.println(new StringBuffer().append("").append(BoxALMidlet
            .configLines.elementAt(10).toString()).toString());
        BoxALMidlet.hasTimer = BoxALMidlet.configLines.elementAt(11)
            .toString().startsWith("True");
        BoxALMidlet.timeLimit = Integer.parseInt(BoxALMidlet.configLines
                                                 .elementAt(12).toString()
                                                 .substring(0, BoxALMidlet
                                                            .configLines
                                                            .elementAt(12)
                                                            .toString()
                                                            .length() - 1));
        BoxALMidlet.scoreLimit = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(13).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(13)
                                                             .toString()
                                                             .length() - 1));

        if (BoxALMidlet.configLines.elementAt(14).toString().startsWith("True"))
        {}

        if (BoxALMidlet.configLines.elementAt(15).toString().startsWith("True"))
        {}

        // hasLevelSelect and levelCount together decide in the constructor whether the game engine
        // is created.
        BoxALMidlet.hasLevelSelect = BoxALMidlet.configLines.elementAt(16)
            .toString().startsWith("True");
        BoxALMidlet.levelCount = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(17).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(17)
                                                             .toString()
                                                             .length() - 1));
        System.out.println(new StringBuffer().append("").append(BoxALMidlet
            .configLines.elementAt(18).toString()).toString());
        BoxALMidlet.bonusEnabled = BoxALMidlet.configLines.elementAt(19)
            .toString().startsWith("True");
        BoxALMidlet.bonusPoints = Integer.parseInt(BoxALMidlet.configLines
                                                   .elementAt(20).toString()
                                                   .substring(0, BoxALMidlet
                                                              .configLines
                                                              .elementAt(20)
                                                              .toString()
                                                              .length() - 1));
        BoxALMidlet.lives = Integer.parseInt(BoxALMidlet.configLines
                                             .elementAt(21).toString()
                                             .substring(0, BoxALMidlet
                                                        .configLines
                                                        .elementAt(21)
                                                        .toString()
                                                        .length() - 1));
        BoxALMidlet.startLevel = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(22).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(22)
                                                             .toString()
                                                             .length() - 1));
        BoxALMidlet.startScore = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(23).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(23)
                                                             .toString()
                                                             .length() - 1));
        BoxALMidlet.initialCredits = Integer.parseInt(BoxALMidlet.configLines
                                                      .elementAt(24).toString()
                                                      .substring(0, BoxALMidlet
                                                                 .configLines
                                                                 .elementAt(24)
                                                                 .toString()
                                                                 .length()
                                                                 - 1));
        BoxALMidlet.creditStep = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(25).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(25)
                                                             .toString()
                                                             .length() - 1));
        BoxALMidlet.creditLimit = Integer.parseInt(BoxALMidlet.configLines
                                                   .elementAt(26).toString()
                                                   .substring(0, BoxALMidlet
                                                              .configLines
                                                              .elementAt(26)
                                                              .toString()
                                                              .length() - 1));

        if (BoxALMidlet.configLines.elementAt(27).toString().startsWith("True"))
        {}

        if (BoxALMidlet.configLines.elementAt(28).toString().startsWith("True"))
        {}

        System.out.println(new StringBuffer().append("").append(BoxALMidlet
            .configLines.elementAt(29).toString()).toString());

        if (BoxALMidlet.configLines.elementAt(30).toString().startsWith("True"))
        {}

        BoxALMidlet.extraOptionV = BoxALMidlet.configLines.elementAt(31)
            .toString().startsWith("True");

        value = Integer.parseInt(BoxALMidlet.configLines.elementAt(32)
                                 .toString()
                                 .substring(0,
                                            BoxALMidlet.configLines
                                             .elementAt(32).toString().length()
                                            - 1));
        BoxALMidlet.extraOptionW = BoxALMidlet.configLines.elementAt(33)
            .toString().startsWith("True");

        value = Integer.parseInt(BoxALMidlet.configLines.elementAt(34)
                                 .toString()
                                 .substring(0,
                                            BoxALMidlet.configLines
                                                .elementAt(34).toString()
                                                .length() - 1));
        // Gates the preset choice at the end of this method, which uses effectIndexA and
        // effectIndexB parsed just below.
        BoxALMidlet.hasExtraEffects = BoxALMidlet.configLines.elementAt(35)
            .toString().startsWith("True");
        BoxALMidlet.effectIndexA = Integer.parseInt(BoxALMidlet.configLines
                                                    .elementAt(36).toString()
                                                    .substring(0, BoxALMidlet
                                                               .configLines
                                                               .elementAt(36)
                                                               .toString()
                                                               .length() - 1));
        BoxALMidlet.effectIndexB = Integer.parseInt(BoxALMidlet.configLines
                                                    .elementAt(37).toString()
                                                    .substring(0, BoxALMidlet
                                                               .configLines
                                                               .elementAt(37)
                                                               .toString()
                                                               .length() - 1));
        BoxALMidlet.musicOn = BoxALMidlet.configLines.elementAt(38).toString()
            .startsWith("True");
        BoxALMidlet.effectRate = Integer.parseInt(BoxALMidlet.configLines
                                                  .elementAt(39).toString()
                                                  .substring(0, BoxALMidlet
                                                             .configLines
                                                             .elementAt(39)
                                                             .toString()
                                                             .length() - 1));
        BoxALMidlet.effectCount = Integer.parseInt(BoxALMidlet.configLines
                                                   .elementAt(40).toString()
                                                   .substring(0, BoxALMidlet
                                                              .configLines
                                                              .elementAt(40)
                                                              .toString()
                                                              .length() - 1));
        BoxALMidlet.effectDelay = Integer.parseInt(BoxALMidlet.configLines
                                                   .elementAt(41).toString()
                                                   .substring(0, BoxALMidlet
                                                              .configLines
                                                              .elementAt(41)
                                                              .toString()
                                                              .length() - 1));
        BoxALMidlet.effectLimit = Integer.parseInt(BoxALMidlet.configLines
                                                   .elementAt(42).toString()
                                                   .substring(0, BoxALMidlet
                                                              .configLines
                                                              .elementAt(42)
                                                              .toString()
                                                              .length() - 1));
        BoxALMidlet.flagF = BoxALMidlet.configLines.elementAt(43).toString()
            .startsWith("True");
        BoxALMidlet.flagG = BoxALMidlet.configLines.elementAt(44).toString()
            .startsWith("True");
        BoxALMidlet.hintCount = Integer.parseInt(BoxALMidlet.configLines
                                                 .elementAt(45).toString()
                                                 .substring(0, BoxALMidlet
                                                            .configLines
                                                            .elementAt(45)
                                                            .toString()
                                                            .length() - 1));

        if (BoxALMidlet.configLines.elementAt(46).toString().startsWith("True"))
        {}

        BoxALMidlet.flagI = BoxALMidlet.configLines.elementAt(47).toString()
            .startsWith("True");
        BoxALMidlet.flagJ = BoxALMidlet.configLines.elementAt(48).toString()
            .startsWith("True");
        BoxALMidlet.flagK = BoxALMidlet.configLines.elementAt(49).toString()
            .startsWith("True");
        BoxALMidlet.flagL = BoxALMidlet.configLines.elementAt(50).toString()
            .startsWith("True");
        BoxALMidlet.flagM = BoxALMidlet.configLines.elementAt(51).toString()
            .startsWith("True");
        BoxALMidlet.flagN = BoxALMidlet.configLines.elementAt(52).toString()
            .startsWith("True");
        BoxALMidlet.flagO = BoxALMidlet.configLines.elementAt(53).toString()
            .startsWith("True");
        BoxALMidlet.modeCount = Integer.parseInt(BoxALMidlet.configLines
                                                 .elementAt(54).toString()
                                                 .substring(0, BoxALMidlet
                                                            .configLines
                                                            .elementAt(54)
                                                            .toString()
                                                            .length() - 1));
        BoxALMidlet.flagQ = BoxALMidlet.configLines.elementAt(55).toString()
            .startsWith("True");
        BoxALMidlet.flagR = BoxALMidlet.configLines.elementAt(56).toString()
            .startsWith("True");

        // Entry 57 is the last one always required; a configuration with exactly 58 entries stops
        // here and leaves flagS through flagW at their default false.
        BoxALMidlet.keyRepeatDelay = Integer.parseInt(BoxALMidlet.configLines.elementAt(57)
                                 .toString()
                                 .substring(0,
                                            BoxALMidlet.configLines
                                                .elementAt(57).toString()
                                                .length() - 1));

        // Lines 58..63 are optional; only read when line 58 holds a boolean
        if (BoxALMidlet.configLines.size() > 63 &&
            ((BoxALMidlet.configLines.elementAt(58).toString()
                 .startsWith("True")) ||
            (BoxALMidlet.configLines.elementAt(58).toString()
                 .startsWith("False"))))
        {
            // The size test above, more than 63 elements, guarantees entries 58 through 63 exist
            // before they are read.
            BoxALMidlet.flagS = BoxALMidlet.configLines.elementAt(58).toString()
                .startsWith("True");
            BoxALMidlet.flagT = BoxALMidlet.configLines.elementAt(59).toString()
                .startsWith("True");
            BoxALMidlet.flagU = BoxALMidlet.configLines.elementAt(60).toString()
                .startsWith("True");
            BoxALMidlet.flagV = BoxALMidlet.configLines.elementAt(61).toString()
                .startsWith("True");
            BoxALMidlet.flagW = BoxALMidlet.configLines.elementAt(62).toString()
                .startsWith("True");

            BoxALMidlet.configLines.elementAt(63).toString();
        }

        // Each index replaces its preset only when it is below GameState.presets.length, so a
        // too-large index keeps the current preset, while a negative index throws
        // ArrayIndexOutOfBoundsException and readConfigFile then reports failure.
        if (BoxALMidlet.hasExtraEffects)
        {
            if (BoxALMidlet.effectIndexA < GameState.presets.length)
            {
                GameState.primaryPreset = GameState.presets[BoxALMidlet.effectIndexA];
            }

            if (BoxALMidlet.effectIndexB < GameState.presets.length)
            {
                GameState.secondaryPreset = GameState.presets[BoxALMidlet.effectIndexB];
            }
        }
    }

    /**
     * Loads "/boxal.inf" as a resource through the String class's getResourceAsStream (the leading
     * slash makes the path absolute), splits it into lines and hands them to parseConfig; returns
     * true only when reading and parsing both finish, and a missing resource, an I/O error or any
     * exception from parseConfig is printed and gives false.
     */
    static boolean readConfigFile()
    {
        String path = "/boxal.inf";

        try
        {
            InputStream inStream;

            if ((inStream = path.getClass().getResourceAsStream(path)) ==
                    null)
            {
                System.out.println("no stream");

                return false;
            }

            try
            {
                StringBuffer lineBuffer = new StringBuffer();
                // The vector is replaced on every call, so lines from an earlier read never mix
                // with the new ones.
                BoxALMidlet.configLines = new Vector<>();

                int b;

                // Each byte becomes the char with the same code (0..255) with no charset decoding,
                // and a '\r' before '\n' stays at the end of the stored line.
                while ((b = inStream.read()) != -1)
                {
                    char c;

                    if ((c = (char)b) == '\n')
                    {
                        // A line is stored only when its '\n' arrives; text after the final
                        // newline is never added, so the last setting needs a trailing newline to
                        // count.
                        BoxALMidlet.configLines.addElement(lineBuffer.toString());
                        System.out.println(lineBuffer.toString());
                        lineBuffer.delete(0, lineBuffer.length());
                    } else
                    {
                        lineBuffer.append(c);
                    }
                }

                // Parsing starts only after the whole stream is read and closed, because
                // parseConfig indexes configLines directly and needs every entry present.
                inStream.close();
                parseConfig();

                return true;
            } catch (Exception ex)
            {
                System.out.println(ex.toString());

                return false;
            }
        } catch (Exception ex)
        {
            System.out.println(ex.toString());

            return false;
        }
    }

    static boolean loadConfiguration()
    {
        return readConfigFile();
    }

    /**
     * Runs setup in a fixed order: configuration first, then the optional engine, then
     * GameHost.init(), the platform name and finally detectPlatform, which starts GameHost.
     */
    public BoxALMidlet()
    {
        BoxALMidlet.instance = this;
        BoxALMidlet.destroyed = false;

        // On a failed load the MIDlet marks itself destroyed through destroyApp, asks the platform
        // to end it with notifyDestroyed, then returns before any screen or GameHost setup, so
        // engine stays null.
        if (!loadConfiguration())
        {
            System.out.println("Exit after readConfigData()");
            destroyApp(true);
            notifyDestroyed();
            return;
        }

        // E.g. hasLevelSelect false creates the engine for any count, hasLevelSelect true with
        // levelCount 3 also creates it, and only hasLevelSelect true with levelCount 1 skips it.
        if ((!BoxALMidlet.hasLevelSelect) ||
            (BoxALMidlet.levelCount != 1))
        {
            System.out.println("makeBoxALApplication in BoxALMidlet()");
            createGameEngine();
        }

        Display.getDisplay(this);
        GameHost.init();
        // getSystemProperty guarantees a non-null name, and detectPlatform then reads the canvas
        // mode and starts GameHost.
        BoxALMidlet.platformName = getSystemProperty("microedition.platform");
        detectPlatform();
    }

    /**
     * Publishes the same new MainScreen in both engine and GameHost.screen; calling it again
     * replaces both references.
     */
    static void createGameEngine()
    {
        BoxALMidlet.engine = new MainScreen();
        GameHost.screen = BoxALMidlet.engine;
    }

    /**
     * Resumes the canvas with argument true only when the game is running, the MIDlet is not
     * destroyed, the canvas exists and fastMode is off; with fastMode on, neither startApp nor
     * pauseApp touches the canvas.
     */
    public final void startApp()
    throws MIDletStateChangeException
    {
        if ((GameState.running) && (!BoxALMidlet.destroyed) &&
                (GameHost.gameCanvas != null) && (!BoxALMidlet.fastMode))
        {
            GameHost.gameCanvas.resume(true);
        }
    }

    /**
     * Uses the same conditions as startApp, plus GameState.pauseLocked, which blocks the pause
     * while set.
     */
    public final void pauseApp()
    {
        if ((GameState.running) && (!GameState.pauseLocked) && (!BoxALMidlet.destroyed) &&
                (GameHost.gameCanvas != null) && (!BoxALMidlet.fastMode))
        {
            GameHost.gameCanvas.pause();
        }
    }

    /**
     * Only sets the destroyed flag, which from then on stops startApp and pauseApp from acting on
     * the canvas; nothing else is released here.
     */
    public final void destroyApp(boolean unconditional)
    {
        BoxALMidlet.destroyed = true;
    }
}
