/*
 * Holds the game's shared static state: the five-language text tables, the resource file list and
 * the sprite table built on its indices, the image and sound caches, the current settings and the
 * three saved scores. load and save move the settings and scores to and from a 16-byte big-endian
 * record through readInt and writeInt, and getRecordSize gives that record's length. The static
 * initializer picks the small system font and allocates savedScores before any of these methods
 * can run. paintScreen fills the whole GameCanvas screen with one colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

    public static int unitsPerPixel = 10000;
    public static int setCount = 5;
    /**
     * setCount is read once, when the class loads, so changing it later does not resize levelSets;
     * each of the five rows stays null until something assigns it.
     */
    public static int[][] levelSets = new int[setCount][];
    /**
     * language indexes the second dimension of every text table below, 0 to 4 in the order of
     * LOCALE_CODES and LANGUAGE_NAMES; load flags a stored value of 5 or more.
     */
    public static byte language;
    public static boolean languageReset;
    public static final String[] LOCALE_CODES = {"ru", "fr", "de", "it", "es"};

    public static final String[] LANGUAGE_NAMES = {"Русский", "Francais", "Deutsch", "Italiano", "Espanol"};
    /**
     * Every message array holds exactly five entries, one per language in LOCALE_CODES order, so a
     * lookup is always ARRAY[language].
     */
    public static final String[] PLAY_CMD = {"Играть", "Jouer", "Spielen", "Gioca", "Jugar"};
    public static final String[] SCORE_CMD = {"Рекорды", "Scores", "Punktestand", "Punteggi", "Resultados"};
    public static final String[] HELP_CMD = {"Помощь", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] LANGUAGE_CMD = {"Язык", "Langue", "Sprache", "Lingua", "Idioma"};
    public static final String[] SOUND_CMD = {"Звук?", "Son ?", "Ton?", "Audio?", "?Sonido?"};
    public static final String[] VIBRATE_CMD = {"Вибрация", "Vibreur", "Vibrator", "Vibratore", "Vibrador"};
    public static final String[] CREDITS_CMD = {"Авторы", "Credits", "Credits", "Crediti", "Creditos"};
    public static final String[] QUIT_CMD = {"Выход", "Quitter", "Beenden", "Esci", "Abandonar"};
    public static final String[] OK_CMD = {"", "", "", "", ""};
    public static final String[] CANCEL_CMD = {"Cancel", "Annuler", "Abbrechen", "Annulla", "Cancelar"};
    public static final String[] BACK_CMD = {"", "Retour", "Zuruck", "Indietro", "Atras"};
    public static final String[] OPTIONS_CMD = {"Настройки", "Options", "Optionen", "Opzioni", "Opciones"};
    public static final String[] NEXT_CMD = {"", "", "", "", ""};
    public static final String[] SEND_CMD = {"Send", "Envoie", "", "", ""};
    public static final String[] LOADING_STR = {"Загрузка...", "Patience...", "Bitte warten...", "Attendi\u2026", "Espera, por favor ..."};
    public static final String[] ACTIVE_STR = {"Включено", "Active", "Aktiviert", "Attivato", "Activado"};
    public static final String[] INACTIVE_STR = {"Выключено", "Desactive", "Deaktiviert", "Disattivato", "Desactivado"};
    public static final String[] STR_17 = {"17", "17", "17", "17", "17"};
    public static final String[] STR_18 = {"18", "18", "18", "18", "18"};
    public static final String[] YOU_STILL_HAVE = {"You still have", "Il vous reste ", "Sie haben noch", "Hai ancora", "Todavia tienes"};
    public static final String[] STR_20 = {"20", "20", "20", "20", "20"};
    public static final String[] LIFE_WON = {"Получили жизнь!", "Vous avez gagne une vie!", "Sie haben ein Leben gewonnen", "Una vita guadagnata!", "Has ganado una vida"};
    public static final String[] FREE_SOME_MEMORY = {"Free some memory!", "Liberez de la memoire!", "Speicher freimachen!", "Libera memoria!", "?Liberar la memoria!"};
    /**
     * Draw.wrapText starts a new line at each "=", so "==" leaves an empty line between the two
     * paragraphs, as DrawTest checks.
     */
    public static final String[] HELP_BODY = {"Нажмите любую клавишу, чтобы двигать шарики. Чтобы пройти уровень, лопните все шары и уберите все цветные круги. == Пауза включается правой софт-клавишей.", "Appuyez sur n'importe quelle touche pour deplacer les Twin Spin. Pour finir un niveau, faites exploser les ballons et effacez les taches de couleur. == Activez la pause en appuyant sur la softkey droite.",
        "Zum Bewegen des Twin Spin eine beliebige Taste drucken. Das Level ist geschafft, wenn alle Kugeln geplatzt und alle Farbkreise entfernt sind.",
        "Premi un tasto qualsiasi per muovere il Twin Spin. Per completare un livello devi far scoppiare tutti i palloni ed eliminare i cerchi colorati.",
        "Pulse cualquier boton para mover el Twin Spin. Para acabar un nivel, explota todos los balones y quita todos los circulos de color. == Para activar la pausa, pulse la tecla de funcion derecha."
    };
    public static final String[] STR_24 = {"24", "24", "24", "24", "24"};
    public static final String[] EPISODE_STR = {"Episode", "Episode", "Episode", "Episodio", "Episodio"};
    public static final String[] LEVEL_STR = {"Уровень", "Niveau", "Level", "Livello", "Nivel"};
    public static final String[] LEVEL_CLEAR_STR = {"Уровень пройден!", "Niveau termine!", "Level geschafft!", "Livello superato!", "?Nivel completado!"};
    public static final String[] LOSE_STR = {"Проиграли!", "Perdu!", "Verloren!", "Hai perso!", "?Has perdido!"};
    public static final String[] WIN_STR = {"Победа!", "Gagne!", "Gewonnen!", "Hai vinto!", "?Has ganado!"};
    public static final String[] QUIT_BODY = {"Выйти из игры?", "Voulez-vous quitter ?", "Mochtest du das Spiel beenden?", "Uscire?", "?Quieres abandonar?"};
    public static final String[] PAUSED_STR = {"Игра на паузе", "Игра на паузе", "Игра на паузе", "Pause", "Pause"};
    public static final String[] MENU_BODY = {"Выйти в меню?", "Voulez-vous revenir au menu ?", "Mochten Sie zum Menu zuruckkehren?", "Tornare al menu?", "?Quieres volver al menu?"};
    public static final String[] SCORE_HEADER = {"", "", "Punktestand", "Punteggio", "Puntuacion"};
    public static final String[] CONNECTION_CMD = {"Connection", "Connexion", "Verbindung", "Connessione", "Conexion"};
    public static final String[] STR_44 = {"44", "44", "44", "44", "44"};
    public static final String[] RESULT_STR = {"Результат:", "Результат:", "Punktestand:", "Punteggio finale:", "Puntuacion final:"};
    public static final String[] ERROR_STR = {"Error", "Echec", "Fehler", "Errore", "Error"};
    public static final String[] PARTNERSHIP_STR = {"in partnership with", "in partnership with", "In Partnerschaft mit", "in partnership with", "en asociacion con"};
    public static final String[] STR_48 = {"48", "48", "48", "48", "48"};
    public static final String[] STR_49 = {"49", "49", "49", "49", "49"};
    public static final String[] STR_50 = {"50", "50", "50", "50", "50"};
    public static final String[] SELECT_LEVEL_STR = {"Выберите уровень", "Choisissez votre niveau", "Wahlen Sie Ihr Level", "Scegli il livello", "Selecciona tu nivel"};
    public static final String[] LEVEL_UNLOCK_MSG = {"(пройди предыдущие этапы, чтобы открыть этот)", "(les niveaux gris sont bloques, chaque niveau termine debloque le suivant)", "(graue Level sind gesperrt, bei jedem abgeschlossenen Level wird das nachste freigegeben)", "(i livelli in grigio sono bloccati, un livello completato sblocca il successivo)", "(los niveles grises estan bloqueados. Cada nivel completado desbloquea el siguiente)"};
    public static final String[] RANK_LABEL_1 = {"1 - ", "1er", "1.", "1.", "1?"};
    public static final String[] RANK_LABEL_2 = {"2 - ", "2e", "2.", "2.", "2?"};
    public static final String[] RANK_LABEL_3 = {"3 - ", "3e", "3.", "3.", "3?"};
    public static final String[] LOCKED_STR = {"(закрыт)", "(Bloque)", "(Gesperrt)", "(Bloccato)", "(Bloqueado)"};
    /**
     * Lists the 48 message arrays in a fixed order, so a message can be reached by position as
     * STRINGS[id][language]; for example PLAY_CMD is 0 and SCORE_CMD is 1, and the placeholders
     * STR_17, STR_18, STR_20 and STR_24 hold their own position as text.
     */
    private static final String[][] STRINGS = {
        PLAY_CMD, SCORE_CMD, HELP_CMD, LANGUAGE_CMD, SOUND_CMD, VIBRATE_CMD, CREDITS_CMD, QUIT_CMD, OK_CMD, CANCEL_CMD, BACK_CMD, OPTIONS_CMD,
        NEXT_CMD, SEND_CMD, LOADING_STR, ACTIVE_STR, INACTIVE_STR, STR_17, STR_18, YOU_STILL_HAVE, STR_20, LIFE_WON, FREE_SOME_MEMORY,
        HELP_BODY, STR_24, EPISODE_STR, LEVEL_STR, LEVEL_CLEAR_STR, LOSE_STR, WIN_STR, QUIT_BODY, PAUSED_STR, MENU_BODY, SCORE_HEADER,
        CONNECTION_CMD, STR_44, RESULT_STR, ERROR_STR, PARTNERSHIP_STR, STR_48, STR_49, STR_50, SELECT_LEVEL_STR, LEVEL_UNLOCK_MSG,
        RANK_LABEL_1, RANK_LABEL_2, RANK_LABEL_3, LOCKED_STR
    };
    /**
     * The 27 names split by index: 0 to 20 are png images, 21 to 24 are sounds and 25 to 26 are
     * binary tables, matching the three index lists that follow.
     */
    public static final String[] resourceNames = {
        "bad_ball.png", "ball_actor.png", "beignet.png", "black_explosion.png", "board_tile.png", "canon.png", "circle_ball.png",
        "explosion.png", "filao.png", "fill.png", "fill_blue.png", "partner.png", "hud.png", "skeys.png", "speed_bloc_bown_rnd.png",
        "speed_bloc_bown_rnd_bum.png", "speed_blue_sqr.png", "speed_brown_sqr.png", "tile_common.png", "tunnel0.png",
        "twinspin.png", "victoire.snd", "gagne.snd", "perdu.snd", "theme.snd", "tables.bin", "levels.bin"
    };

    /**
     * 21 ids, the same as the length of cachedImages and imageRefCounts, so an image id indexes
     * those arrays directly.
     */
    public static final int[] IMAGE_ASSETS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private static final int[] SOUND_ASSETS = {21, 22, 23, 24};
    /**
     * Ids 25 and 26 name tables.bin and levels.bin in resourceNames.
     */
    private static final int[] FLAG_SOUNDS_EN = {25, 26};
    /**
     * Each row has six shorts; the second, third and sixth are zero in every row, and the first
     * always lies in 0 to 20, the range of IMAGE_ASSETS, e.g. 4 is resourceNames[4],
     * "board_tile.png". The row labels go on from the 27 entries of resourceNames, so id 27 + k
     * names row k, and id 104 is row 77, the last.
     */
    public static final short[][] tileTables = {
        {4, 0, 0, 16, 16, 0}, // 27 floor tile
        {9, 0, 0, 16, 16, 0}, // 28 ice tile
        {10, 0, 0, 16, 16, 0}, // 29 drift tile
        {1, 0, 0, 10, 10, 0}, // 30 balloon colour 0 (red)
        {6, 0, 0, 10, 10, 0}, // 31 balloon colour 1 (blue)
        {2, 0, 0, 10, 10, 0}, // 32 balloon any colour (yellow)
        {2, 0, 0, 12, 12, 0}, // 33 colour spot
        {0, 0, 0, 8, 8, 0}, // 34 hazard spike
        {3, 0, 0, 8, 8, 0}, // 35 hit flash
        {7, 0, 0, 10, 10, 0}, // 36 pop
        {1, 0, 0, 6, 6, 0}, // 37 ball A idle
        {12, 0, 0, 10, 7, 0}, // 38 timer box
        {7, 0, 0, 6, 6, 0}, // 39 ball B hit
        {17, 0, 0, 10, 10, 0}, // 40 obstacle
        {16, 0, 0, 10, 10, 0}, // 41 moving block
        {1, 0, 0, 7, 7, 0}, // 42 ball A as pivot
        {1, 0, 0, 6, 6, 0}, // 43 ball A as partner
        {6, 0, 0, 7, 7, 0}, // 44 ball B as pivot
        {14, 0, 0, 11, 11, 0}, // 45 multi-hit block
        {15, 0, 0, 11, 11, 0}, // 46 multi-hit block hit
        {6, 0, 0, 6, 6, 0}, // 47 ball B as partner
        {12, 0, 0, 7, 7, 0}, // 48 life pickup
        {12, 0, 0, 7, 7, 0}, // 49 life icon
        {6, 0, 0, 6, 6, 0}, // 50 ball B idle
        {12, 0, 0, 20, 12, 0}, // 51 count box
        {7, 0, 0, 6, 6, 0}, // 52 ball A hit
        {19, 0, 0, 7, 7, 0}, // 53 time pickup
        {19, 0, 0, 4, 4, 0}, // 54 start marker
        {19, 0, 0, 16, 16, 0}, // 55 rotator zone / zone frame
        {2, 0, 0, 12, 12, 0}, // 56 bumper balloon
        {3, 0, 0, 10, 10, 0}, // 57 hard block
        {16, 0, 0, 9, 9, 0}, // 58 moving balloon
        {18, 0, 0, 16, 16, 0}, // 59 unused
        {18, 0, 0, 16, 16, 0}, // 60 unused
        {18, 0, 0, 16, 16, 0}, // 61 unused
        {5, 0, 0, 16, 16, 0}, // 62 portal frames (62..65 boost cycle, 62 idle, 66 captured)
        {5, 0, 0, 15, 15, 0}, // 63 portal boost frame
        {5, 0, 0, 14, 14, 0}, // 64 portal boost frame
        {5, 0, 0, 15, 15, 0}, // 65 portal boost frame
        {5, 0, 0, 12, 12, 0}, // 66 portal, ball captured
        {18, 0, 0, 16, 16, 0}, // 67 unused
        {18, 0, 0, 16, 16, 0}, // 68 unused
        {18, 0, 0, 16, 16, 0}, // 69 unused
        {18, 0, 0, 16, 16, 0}, // 70 unused
        {18, 0, 0, 16, 16, 0}, // 71 unused
        {18, 0, 0, 16, 16, 0}, // 72 unused
        {18, 0, 0, 16, 16, 0}, // 73 unused
        {18, 0, 0, 16, 16, 0}, // 74 unused
        {18, 0, 0, 16, 16, 0}, // 75 unused
        {18, 0, 0, 16, 16, 0}, // 76 unused
        {18, 0, 0, 16, 16, 0}, // 77 unused
        {18, 0, 0, 16, 16, 0}, // 78 unused
        {18, 0, 0, 16, 16, 0}, // 79 unused
        {18, 0, 0, 16, 16, 0}, // 80 unused
        {18, 0, 0, 16, 16, 0}, // 81 unused
        {18, 0, 0, 16, 16, 0}, // 82 unused
        {18, 0, 0, 16, 16, 0}, // 83 unused
        {18, 0, 0, 16, 16, 0}, // 84 unused
        {18, 0, 0, 16, 16, 0}, // 85 unused
        {18, 0, 0, 16, 16, 0}, // 86 unused
        {18, 0, 0, 16, 16, 0}, // 87 unused
        {18, 0, 0, 16, 16, 0}, // 88 unused
        {18, 0, 0, 16, 16, 0}, // 89 unused
        {18, 0, 0, 16, 16, 0}, // 90 unused
        {18, 0, 0, 16, 16, 0}, // 91 unused
        {18, 0, 0, 16, 16, 0}, // 92 unused
        {18, 0, 0, 16, 16, 0}, // 93 unused
        {18, 0, 0, 16, 16, 0}, // 94 unused
        {18, 0, 0, 16, 16, 0}, // 95 unused
        {18, 0, 0, 16, 16, 0}, // 96 unused
        {18, 0, 0, 16, 16, 0}, // 97 unused
        {18, 0, 0, 16, 16, 0}, // 98 unused
        {18, 0, 0, 16, 16, 0}, // 99 unused
        {18, 0, 0, 16, 16, 0}, // 100 unused
        {18, 0, 0, 16, 16, 0}, // 101 unused
        {18, 0, 0, 16, 16, 0}, // 102 unused
        {18, 0, 0, 16, 16, 0}, // 103 unused
        {18, 0, 0, 16, 16, 0}, // 104 wall tile: sets the scale (16 px = one cell)
    };
    /**
     * Both arrays are sized 21 to match IMAGE_ASSETS; every slot starts as null and every count as
     * 0.
     */
    public static Image[] cachedImages = new Image[21];
    public static int[] imageRefCounts = new int[21];
    /**
     * One slot for each of the 27 resources, so a resource id such as 21 to 24 indexes it
     * directly.
     */
    public static byte[][] soundData = new byte[resourceNames.length][];
    public static Font smallFont;
    /**
     * Set once in the static block to the same Font object as smallFont; smallFont is not final,
     * so reassigning it later leaves defaultFont unchanged.
     */
    public static final Font defaultFont;
    public static boolean soundOn;
    public static byte volumeSetting;
    public static boolean vibrationOn;
    public static byte unlockedLevel;
    /**
     * Three scores at indexes 0 to 2, allocated in the static block; load, save and clearScores
     * each touch exactly these three.
     */
    public static int[] savedScores;
    public static short[] shortBuffer;

    // Stores the value big-endian at the given offset.
    private static void writeInt(int value, byte[] data, int offset) {
        // ~0xffffff is 0xff000000, and the sign bits that the arithmetic shift brings in fall
        // outside the byte cast, so 300 (0x0000012C) writes 0, 0, 1, 44 at offset to offset + 3.
        data[offset] = (byte) ((value & ~0xffffff) >> 24);
        data[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        data[offset + 2] = (byte) ((value & 0xff00) >> 8);
        data[offset + 3] = (byte) (value & 0xff);
    }

    public static int readInt(byte[] data, int offset) {
        // Inverse of writeInt: each byte is masked with 255 so its sign does not spread before the
        // shift; 0, 0, 1, 44 gives 300, and a first byte of 0xFF gives a negative int.
        return data[offset + 3] & 255 | (data[offset + 2] & 255) << 8 | (data[offset + 1] & 255) << 16 | (data[offset] & 255) << 24;
    }

    public static short readShort(byte[] data, int offset) {
        // Reads two bytes big-endian and the short cast keeps the sign, so 0xFF, 0xFE gives -2 and
        // 0x01, 0x2C gives 300.
        return (short) (data[offset + 1] & 255 | (data[offset] & 255) << 8);
    }

    public static int getRecordSize() {
        // Four single-byte settings at 0 to 3 plus three 4-byte scores at 4, 8 and 12, ending at
        // byte 15; a smaller array passed to load or save throws ArrayIndexOutOfBoundsException.
        return 16;
    }

    public static void load(byte[] data) {
        // Reads the layout that getRecordSize describes; data must hold at least 16 bytes and
        // savedScores must already have three slots.
        language = data[0];
        // The && short-circuits, so GameCanvas.detectLocale runs only when the stored index is 5
        // or more; languageReset is set only when that call returns false, and this method leaves
        // language at the stored value.
        if (language >= LANGUAGE_NAMES.length && !GameCanvas.detectLocale()) {
            languageReset = true;
        }
        volumeSetting = data[1];
        // Any nonzero byte counts as on, while save writes only 1 or 0.
        vibrationOn = data[2] != 0;
        unlockedLevel = data[3];
        for (int i = 0; i < 3; ++i) {
            // i << 2 gives offsets 4, 8 and 12 for scores 0, 1 and 2.
            savedScores[i] = readInt(data, 4 + (i << 2));
        }
    }

    public static void save(byte[] data) {
        // Mirror of load, writing the same 16-byte layout; soundOn is not part of the record.
        data[0] = language;
        data[1] = volumeSetting;
        data[2] = (byte) (vibrationOn ? 1 : 0);
        data[3] = unlockedLevel;
        for (int i = 0; i < 3; ++i) {
            writeInt(savedScores[i], data, 4 + (i << 2));
        }
    }

    public static void clearScores() {
        // Zeroes the three scores in memory only; it writes no record itself, so the change is
        // stored only when save runs afterwards.
        for (int i = 0; i < 3; ++i) {
            savedScores[i] = 0;
        }
    }

    public static void paintScreen(Graphics graphics, int red, int green, int blue) {
        // Passes the three components to Assets.setGraphicsColorRgb first, then fills from 0,0
        // over GameCanvas.screenWidth by screenHeight, covering the whole screen.
        Assets.setGraphicsColorRgb(graphics, red, green, blue);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static {
        // Runs after the field initializers above, so resourceNames is already set when soundData
        // is sized; it chooses the small plain system font for both font fields and allocates the
        // score array.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = smallFont;
        savedScores = new int[3];
    }
}
