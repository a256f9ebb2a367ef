/*
 * Holds the game's shared configuration: families of fixed ids and array-slot constants for
 * resources, cells, windows, strings, options and touch buttons, plus the mutable state that the
 * other game classes read and write. Startup runs preInit first, which fetches the Core,
 * GameMainCanvas, GameMainFunc and OnlineScore singletons, seeds unlocked levels and option
 * defaults, and creates six clip areas. init runs next: it loads the saved config, picks one of
 * five size groups from deviceScreenWidth, fills the resource path and type tables and the window
 * metrics, and ends by calling initLayout. initLayout turns the chosen stone size and the device
 * size into field offsets, menu offsets, the winAfterInitLayoutData values and the clip
 * rectangles. Static fields such as STONE_WIDTH and SCREEN_WIDTH are shared by every instance, so
 * whichever instance runs init last decides them.
 */
package com.mellato;

import android.graphics.Canvas;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sound;
import com.mellato.core.Sprite;
import com.mellato.core.ThirdParty.AdManager;
import com.mellato.core.Window;
import com.mellato.core.Wrappers.TrantorGraphics;
import com.mellato.core.Wrappers.TrantorImage;

/**
 * Constants are grouped by name prefix, and values repeat across groups and sometimes within one.
 * For example, WIN_CONTENT_SELECT_GAME_TYPE_MENU and WIN_CONTENT_IN_GAME_DIALOGUE are both 0.
 * Compare a value only against members of its own prefix family.
 */
public class GameMainSetup {
    /**
     * Start value of the pointer, drag, vector and tap fields further down, including the long
     * tapStartTime. It sits far outside any screen coordinate, whereas 0 is a valid one, so
     * compare with NO_DATA rather than 0.
     */
    public static final int NO_DATA = -999999;

    public static final int NOT_USED = 0;
    public static final int ZERO_CONSTANT = 0;
    public static final int VISIBLE = 1;
    public static final int HIDDEN = 0;

    public static boolean touchscreen = true;
    public static boolean debug = false;
    public static int currentVersion = 150;

    public static String MORE_GAMES_LINK = "market://search?q=examplegames";
    public static String RATE_GAME_LINK = "market://details?id=com.example.game";

    public static final String INNERACTIVE_CONTENT_NAME = "YOUR_INNERACTIVE_CONTENT_NAME";
    public static final int INNERACTIVE_PORTAL_CODE = 559;
    public static final int MELLATO_GAME_ID = 8;

    //-------------- SPLASH SCREEN SETUP --------------------//
    //
    public static final long SPLASH_TIME_LIMIT = 1500;
    /**
     * Begins with a slash, unlike the resGlobalData paths that init builds, such as
     * "common/res2.dat".
     */
    public static final String[] SPLASH_FILES = {"/tgl.png"};
    public static final int[] SPLASH_BACKGROUND_COLORS = {0x000000, 0x000000};
    //
    //---------------------------------------------------------------//

    //-------------- SCREEN SETUP --------------------//

    public static int SCREEN_WIDTH;
    /**
     * init assigns both of these fields. SCREEN_HEIGHT becomes the device height, but SCREEN_WIDTH
     * becomes the size group's design width, so a 1080-wide device gets 960. Code that needs the
     * real pixel width should read deviceScreenWidth, which is what initLayout uses.
     */
    public static int SCREEN_HEIGHT;

    //
    //
    //---------------------------------------------------------------//

    // LOOP MODES
    public static final int NO_ACTIVE_LOOP_MODE = -1;
    /**
     * loopMode and modeAfterWaitComplete take one of these values or NO_ACTIVE_LOOP_MODE (-1),
     * which is their start value. The numbering runs 0 to 4, then 6 and 7, with no mode at 5.
     */
    public static final int LOOP_MODE_SPLASH = 0;
    public static final int LOOP_MODE_RES_INIT = 1;
    public static final int LOOP_MODE_WINDOWS_DRIVEN = 2;
    public static final int LOOP_MODE_PRE_GAME = 3;
    public static final int LOOP_MODE_IN_GAME = 4;
    public static final int LOOP_MODE_INPUT_TEXT_CONTROL = 6;
    public static final int LOOP_MODE_WAIT_FOR_ANSWER = 7;

    /**
     * init resets levelLoadingStatus to LOADING_STATUS_ALL_READY after it queues the level
     * background in resource slot 19.
     */
    public static final int LOADING_STATUS_ALL_READY = 0;
    public static final int LOADING_STATUS_LEVEL_MAP = 1;
    public static final int LOADING_STATUS_BACKGROUND = 2;

    /**
     * Not final: on 720-group devices shorter than 1100 px, init lowers this to 91.
     */
    public static int RES_TOUCH_BUTTONS_FOR_MENU = 93;

    /**
     * Copied once when the class is loaded, so a later change to RES_TOUCH_BUTTONS_FOR_MENU does
     * not carry over here. init therefore sets this field to 91 on its own for the 720 group.
     */
    public static int RES_TOUCH_BUTTONS_FOR_TEXT_INPUT = RES_TOUCH_BUTTONS_FOR_MENU;

    /**
     * These three ids, 0 to 2, match the three-slot arrays highScores, highScoresLastRecordId,
     * topUnlockedLevel and startLevel. gameType starts at GAME_TYPE_MEDITATION.
     */
    public static final int GAME_TYPE_MEDITATION = 0;
    public static final int GAME_TYPE_ARCADE = 1;
    public static final int GAME_TYPE_STEP_BY_STEP = 2;

    /**
     * With init's background rule of level / 13, this top level gives 50 / 13 = 3, so levels up to
     * 50 use background files res10 to res13.
     */
    public static final int TOP_LEVEL = 50;

    /**
     * Read once, when mainSprites is built with 100 slots. Changing this field afterwards does not
     * resize that array.
     */
    public int SPRITE_QUANTITY = 100;
    // LOADING RES SECTION
    //
    public static final int RES_DIAMOND_STONE = 0;
    /**
     * The RES_ stone ids 0 to 6 equal the STONE_INDEX_ value of the same stone. The CELL_TYPE_
     * stones are one higher (diamond is 1) because CELL_TYPE_EMPTY takes 0.
     */
    public static final int RES_RUBY_STONE = 1;
    public static final int RES_EMERALD_STONE = 2;
    public static final int RES_SAPPHIRE_STONE = 3;
    public static final int RES_OPAL_STONE = 4;
    public static final int RES_AMETHYST_STONE = 5;
    public static final int RES_AQUAMARINE_STONE = 6;

    public static final int RES_GRANITE_STONE = 7;
    public static final int RES_LOCK = 8;

    // BONUSES
    public static final int RES_BONUS_MULTI_STONE = 9;
    // end bonuses
    public static final int RES_DIAMOND_SPLINTER_START = 10;
    /**
     * Splinter ids run from 10 to 37. Seven stones times four splinters (STONES_QUANTITY ×
     * SPLINTERS_SPRITES_PER_STONE) gives 28 ids, and 10 + 28 − 1 = 37. SPLINTER_SPRITES_OFFSET
     * holds the same starting 10.
     */
    public static final int RES_AQUAMARINE_SPLINTER_END = 37;

    public static final int RES_BONUS_TIME = 38;
    public static final int RES_BONUS_TURN = 39;
    public static final int RES_BONUS_SMALL_BOMB = 40;
    public static final int RES_BONUS_BIG_BOMB = 41;
    public static final int RES_BONUS_STAR_BOMB = 42;
    public static final int RES_BONUS_SCORE_100 = 43;
    public static final int RES_BONUS_SCORE_1000 = 44;
    public static final int RES_BONUS_RESERVED_1 = 46;


    public static final int RES_FRAME_EDGE_UP = 47;
    public static final int RES_FRAME_EDGE_DOWN = 48;
    public static final int RES_CURRENT_DIAMOND_SHINE = 49;
    public static final int RES_CURRENT_HEX_PAD = 50;
    public static final int RES_CURRENT_BACKGROUND = 51;

    /**
     * These RES_ numbers reach far past 19. Unlike the slots 0 to 19 that init fills, they cannot
     * index resGlobalData, which holds only 20 entries.
     */
    public static final int RES_PAUSE_MENU_ICON = 61;

    public static final int RES_LOADING_BAR = 62;
    public static final int RES_BASE_PANEL = 64;
    public static final int RES_PANEL_BLACK_TRIANLGES = 65;
    public static final int RES_PANEL_COLOR_TRIANLGES = 66;
    public static final int RES_PANEL_WHITE_TRIANLGES = 67;
    public static final int RES_PANEL_BLINKING_TRIANLGES = 68;
    public static final int RES_PANEL_TURN_TIME_BASE_TOP = 69;
    public static final int RES_PANEL_TURN_TIME_FILL_TOP = 70;
    public static final int RES_PANEL_TURN_TIME_BASE_BOTTOM = 71;
    public static final int RES_PANEL_TURN_TIME_FILL_BOTTOM = 72;

    public static final int RES_HEX_SHADOW = 73;
    public static final int RES_TRIPLE_TOUCH_FRAME = 74;
    public static final int RES_TRIPLE_TOUCH_PAD = 75;

    public static final int RES_MAGIC_EXPLOSION = 59;

    public static final int RES_EXPLOSION = 54;
    public static final int RES_EXPLOSION_2 = 55;
    public static final int RES_STAR = 56;
    public static final int RES_STAR_1 = 57;
    public static final int RES_STAR_2 = 58;

    /**
     * Sizes both resGlobalData and resGlobalDataType. init fills slots 0 to 18 with fixed files
     * and reserves the last slot, 19, for the current level background.
     */
    public static final int TOTAL_RESOURCES_QUANTITY = 20;
    /**
     * Matches the sound slots that init sets up: two music files in slots 1 and 9 plus nine
     * effects in slots 10 to 18, so 2 + 9 = 11. It also equals the count of ids MZX_TITLE through
     * SFX_MAGIC_CAST, which run 0 to 10.
     */
    public static final int TOTAL_SOUND_RESOURCES_QUANTITY = 11;
    public static final int RES_BG_PATTERNS = 90;

    public static final int RES_BG_PATTERN_PALETTE_STUB = 92;
    public static final int RES_BIG_SCORE_DIGITAL_FONT = 94;

    //
    public static final int RES_LOADING_TYPE_STANDART = 0;
    public static final int RES_LOADING_TYPE_MUSIC = 1;

    public static final int RES_MAPPING_WIN_CORNERS = 80;
    public static final int RES_MAPPING_WIN_HORIZONTAL_BAR = 81;
    public static final int RES_MAPPING_WIN_VERTICAL_BAR = 82;
    public static final int RES_MAPPING_WIN_SELECTOR = 83;
    public static final int RES_MAPPING_CONTROL_ICONS = 84;
    public static final int RES_MAPPING_BG_PATTERN = 85;
    public static final int RES_MAPPING_FONT_BIG = 86;
    public static final int RES_MAPPING_FONT_SMALL = 87;
    public static final int RES_MAPPING_WIN_BG_PATTERN = 88;
    public static final int RES_MAPPING_TITLE_LOGO = 89;

    public static final int RES_SHOW_AD_BANNER = 99;

    /**
     * Indexes resArrayMapping. That array has three slots, all null when the object is built, so 2
     * is its last valid index.
     */
    public static final int ARR_MAPPING_LEVEL_DATA = 2;

    // MUSIC & SOUND
    public static final int MZX_TITLE = 0;
    public static final int MZX_IN_GAME = 1;

    public static final int SFX_MENU_BUTTON = 2;
    public static final int SFX_CURSOR_MOVE = 3;
    public static final int SFX_CURSOR_ROTATE = 4;
    public static final int SFX_LINE_ELEMINATE = 5;
    public static final int SFX_STONE_FALL = 6;
    public static final int SFX_BONUS_STONE = 7;
    public static final int SFX_BOMB_STONE_1 = 8;
    public static final int SFX_BOMB_STONE_2 = 9;
    public static final int SFX_MAGIC_CAST = 10;


    /**
     * Cell type 10 is not assigned here. The stone types 1 to 7 sit one above their STONE_INDEX_
     * counterparts, so stone index = cell type − 1 for these.
     */
    public static final int CELL_TYPE_EMPTY = 0;
    public static final int CELL_TYPE_DIAMOND_STONE = 1;
    public static final int CELL_TYPE_RUBY_STONE = 2;
    public static final int CELL_TYPE_EMERALD_STONE = 3;
    public static final int CELL_TYPE_SAPPHIRE_STONE = 4;
    public static final int CELL_TYPE_OPAL_STONE = 5;
    public static final int CELL_TYPE_AMETHYST_STONE = 6;
    public static final int CELL_TYPE_AQUAMARINE_STONE = 7;


    public static final int CELL_TYPE_GRANITE_STONE = 8;
    public static final int CELL_TYPE_RANDOM_STONE = 9;
    public static final int CELL_TYPE_COLOR_FILLED_CELL = 11;

    public static final int CELL_TYPE_WALL = 12;

    public static final int STONE_INDEX_DIAMOND_STONE = 0;
    public static final int STONE_INDEX_RUBY_STONE = 1;
    public static final int STONE_INDEX_EMERALD_STONE = 2;
    public static final int STONE_INDEX_SAPPHIRE_STONE = 3;
    public static final int STONE_INDEX_OPAL_STONE = 4;
    public static final int STONE_INDEX_AMETHYST_STONE = 5;
    public static final int STONE_INDEX_AQUAMARINE_STONE = 6;
    public static final int STONE_INDEX_GRANITE_STONE = 7;
    /**
     * Kept apart from the stone indexes 0 to 7 so a wall never matches a stone. 255 is also the
     * largest unsigned byte value.
     */
    public static final int STONE_INDEX_WALL = 255;

    /**
     * Counts only the seven coloured stones, indexes 0 to 6. Granite, at index 7, lies outside
     * this count, as do the seven per-stone spell ids 0 to 6.
     */
    public static final int STONES_QUANTITY = 7;
    public static final int SPLINTERS_SPRITES_PER_STONE = 4;
    public static final int SPLINTER_SPRITES_OFFSET = 10;
    public static final int STONES_SPRITES_START_INDEX = 0;

    /**
     * init computes the background file number as currentLevel / 13 plus this 10. For example,
     * level 27 gives 2 + 10, which is res12.dat inside the size-group folder.
     */
    public static final int BACKGROUNDS_START_INDEX = 10;
    public static final int BONUS_SPRITES_START_INDEX = 36;
    public static final int MAP_SPRITE_SCREEN_ROW_STEP = 10;

    //CELL STATUS FLAGS
    public static final int STATUS_EMPTY_CELL = 1;
    /**
     * Each flag is its own bit (1, 2, 4, up to 512), so one status word can hold several flags
     * joined with OR, and each can be tested with AND. For example, 2 | 8 = 10 marks a static
     * active cell that is also blocked. SEARCH_STONE_COMPARE_BIT_FIELD names this kind of test.
     */
    public static final int STATUS_STATIC_ACTIVE_CELL = 2;
    public static final int STATUS_IN_FALL_CELL = 4;
    public static final int STATUS_BLOCK_CELL = 8;
    public static final int STATUS_DISAPPEARING_CELL = 16;
    public static final int STATUS_IN_ROTATE_CELL = 32;
    public static final int STATUS_NOT_LINKED_FALLING_CELL = 64;
    public static final int STATUS_WALL_CELL = 128;
    public static final int STATUS_CHAIN_LOCKED_CELL = 256;
    public static final int STATUS_CHAIN_UNLOCKED_CELL = 512;
    public static final int NEG_CONSTANT = -1;


    // ARRAYS INDEXES
    // GAME_FIELD index
    public static final int GAME_FIELD_WIDTH = 9;
    /**
     * GameField is 9 × 9 cells, and each cell is an int array of SINGLE_CELL_ARRAY_LENGTH (18).
     * The slot names CELL_STATUS (5), STONE_SPRITE_INDEX (2), COMMON_FLAG (14), STONE_INDEX (15),
     * BONUS_TYPE_INDEX (16) and SCORE_MULTIPLIER (17) all lie in 0 to 17, so any of them fits one
     * cell array.
     */
    public static final int GAME_FIELD_HEIGHT = 9;
    public static final int SINGLE_CELL_ARRAY_LENGTH = 18;

    public static final int CELL_STATUS = 5;
    public static final int STONE_INDEX = 15;
    public static final int STONE_SPRITE_INDEX = 2;
    public static final int CHAINED_ON_MAP_INDEX_OFFSET = 20;
    public static final int SCORE_MULTIPLIER = 17;

    // SPRITE DATA ARRAY INDEXES (mainSprites)

    public static final int POS_X = 0;
    /**
     * Slot numbers for per-sprite data. The used slots are 0, 1, 3, 4, 6, 7 and 8, and 2 and 5 are
     * not named in this group.
     */
    public static final int POS_Y = 1;
    public static final int DESTINATION_X = 6;
    public static final int DESTINATION_Y = 7;
    public static final int CURRENT_ANIM_PHASE = 3;
    public static final int TIMEOUT_TO_NEXT_ANIM = 4;
    public static final int FALL_THROW_FLAG = 8;

    public static final int SELF_DESTRUCT_BOMB_APPEAR_INTERVAL = 17;
    public static final int SELF_DESTRUCT_BOMB_COUNTDOWN = 300;
    public static final int SELF_DESTRUCT_BOMB_TO_DIE = 5;
    public static final int SELF_DESTRUCT_STONES_2_COMPLETE_ADD = 3;

    public static final int COMMON_FLAG = 14;

    public static final int COMMON_FLAG_CELL_SCORE_X_2 = 2;
    /**
     * The two score-multiplier flag values 2 and 4 are distinct bits, so both can sit in one
     * COMMON_FLAG slot at once.
     */
    public static final int COMMON_FLAG_CELL_SCORE_X_4 = 4;

    public static final int TIME_TURN_ADD = 7;
    public static final int TIME_TURN_SPRITE_INNER_REGION = 3;
    public static final int HARDENITY_TIME_ADD_SPELL = 8;

    // SCORING
    public static final int POINTS_PER_STONE = 10;
    public static final int POINTS_PER_LOCK_REMOVE = 50;
    public static final int POINTS_PER_CHAIN = 500;
    public static final int POINTS_PER_COMBO = 1000;
    public static final int POINTS_PER_SD_BOMB_ON_COMPLETE = 3000;
    public static final int POINTS_PER_TIME_ON_COMPLETE = 10000;
    public static final int POINTS_TILL_BONUS = 50;
    public static final int POINTS_TILL_LIFE = 500000;

    public static final int SEARCH_STONE_COMPARE_BY_VALUE = 0;
    public static final int SEARCH_STONE_COMPARE_BIT_FIELD = 1;
    public static final int SEARCH_STONE_COMPARE_NOT_EQ_VALUE = 2;

    /**
     * Left at 0 until initLayout computes it from the device height and the menu and icon offsets.
     */
    public int MAX_WIN_HEIGHT;

    public int BOTTOM_OFFSET;

    public int RIGHT_OFFSET;

    public static final int FONT_ID_BIG = 0;
    public static final int FONT_ID_SMALL = 1;
    public static final int FONT_ID_MAGIC_SHOP = 2;
    public static final int FONT_ID_SCORE_BIG_DIGITAL = 3;


    public static final int DIAMOND_SPELL = 0;
    public static final int RUBY_SPELL = 1;
    public static final int EMERALD_SPELL = 2;
    public static final int SAPPHIRE_SPELL = 3;
    public static final int OPAL_SPELL = 4;
    public static final int AMETHYST_SPELL = 5;
    public static final int AQUAMARINE_SPELL = 6;

    public static final int MINIMUM_SPELL_PRICE = 5;
    public static final int RUBY_SPELL_BASE_STONES_2_DESTROY_NUM = 12;
    // SPELL DATA ENTRY INDEXES
    public static final int SPELL_DATA_MAX_QUANTITY = 1;
    public static final int SPELL_DATA_COST_PER_SPELL = 0;
    public static final int SPELL_DATA_BUYED_QUANTITY = 2;

    /**
     * ICON_CORNER_OFFSET is written twice during init. The size-group block in init sets it first,
     * then initLayout sets it again, and initLayout's value stays: 140 rather than 150 on the
     * widest group. PAD_Y_CORRECTION is not assigned in this class.
     */
    public static int ICON_CORNER_OFFSET;
    public static int PAD_Y_CORRECTION;
    public static int BACKSPOT_X_OFFSET;
    public static int BACKSPOT_Y_OFFSET;

    /**
     * initLayout sets this to ICON_CORNER_OFFSET + STONE_WIDTH, giving 140 + 112 = 252 on the
     * widest group.
     */
    public int CONTROL_ICON_OFFSET;

    /**
     * init picks this per size group, from 112 × 98 down to 28 × 24. It stays 0 until then, and
     * every instance shares it because it is static.
     */
    public static int STONE_WIDTH;
    public static int STONE_HEIGHT;

    // SPECIAL ENGINE USED VALUES
    public static final int MAGIC_MARKER_MULTI_ROTATE_COUNTER = -100;
    public static final int MAGIC_HUD_BLINKER_SPEED = 3;


    /**
     * The four check-around modes are plain values 0 to 3, not bits, so only one mode can be
     * chosen at a time.
     */
    public static final int CHECK_AROUND_NORMAL_MODE = 0;
    public static final int CHECK_AROUND_ADD_STONE_TEST_MODE = 1;
    public static final int CHECK_AROUND_CANON_TEST_MODE = 2;

    public static final int CHECK_AROUND_CALC_STONE_FLAKE_MODE = 3;

    /**
     * These marker values, 9 to 13, fall inside the 18-slot cell array next to the other per-cell
     * slots.
     */
    public static final int BLOCKED_X_MARKER = 9;
    public static final int BLOCKED_Y_MARKER = 10;
    public static final int BLOCKED_X_MARKER_2 = 11;
    public static final int BLOCKED_Y_MARKER_2 = 12;
    public static final int MULTI_ROTATE_COUNTER = 13;


    /**
     * Index positions into hiddenLineData, 0 to 12. That array has exactly 13 entries, one per
     * flag.
     */
    public static final int HIDDEN_FLAG_CONTINUE_STRING = 0;
    public static final int HIDDEN_FLAG_SOUND_OPTION = 1;
    public static final int HIDDEN_FLAG_MORE_GAMES_STRING = 2;
    public static final int HIDDEN_BONUS_EMPTY_1 = 3;
    public static final int HIDDEN_BONUS_TURN_SHOP = 4;
    public static final int HIDDEN_FLAG_TOUCH_CONTROL_MODE = 5;
    public static final int HIDDEN_FLAG_PLAYER_LOGIN = 6;
    public static final int HI_FL_LOGIN_BEFORE_SCORE_UPLOAD = 7;
    public static final int HIDDEN_FLAG_SUBMIT_RESULTS = 8;
    public static final int HF_RETURN_AFTER_ONLINE_HIGHSCORE = 9;
    public static final int HIDDEN_FLAG_MULTI_LANGUAGE = 10;
    public static final int HIDDEN_HARDWARE_BACK_BUTTON = 11;
    public static final int HIDDEN_ONLINE_STUFF = 12;

    // OPTIONS
    public static final int OPTION_SOUND = 0;
    public static final int OPTION_TIPS = 1;
    public static final int OPTION_START_LEVELS_OFFSET = 2;
    public static final int OPTION_SHOP_EVERY_LEVEL = 5;
    public static final int OPTION_DATA_SPELL_ARRAY_OFFSET = 6;
    public static final int OPTION_DIFFICULTY = 15;
    public static final int OPTION_TOUCH_CONTROL_MODE = 16;
    public static final int OPTION_PERSONAL_DATA_COLLECTION_OPT_OUT = 17;

    /**
     * Row 17 of optionsData starts at 1, which is DATA_COLLECTION_ENABLED.
     */
    public static final int DATA_COLLECTION_DISABLED = 0;
    public static final int DATA_COLLECTION_ENABLED = 1;

    // LANGUAGES
    public static final int LANGUAGE_ID_DEFAULT = 0;
    /**
     * LANGUAGE_ID_DEFAULT and LANGUAGE_ID_EN share the value 0, so the default language is
     * English.
     */
    public static final int LANGUAGE_ID_EN = 0;
    public static final int LANGUAGE_ID_RU = 1;
    public static final int LANGUAGE_ID_DE = 2;
    public static final int LANGUAGE_ID_FR = 3;
    public static final int LANGUAGE_ID_ES = 4;
    public static final int LANGUAGE_ID_IT = 5;
    public static final int LANGUAGE_ID_CZ = 6;
    public static final int TOTAL_LANGUAGES = 6;

    // BONUSES
    public static final int BONUS_TYPE_INDEX = 16;
    public static final int BONUS_ON_MAP_INDEX_OFFSET = 30;
    /**
     * Bonus types are 1 to 8 plus EMPTY_SLOT at 10, with 0 for no bonus. The RANDOM marker is −1,
     * so it never collides with a real type.
     */
    public static final int BONUS_TYPE_NO_BONUS = 0;
    public static final int BONUS_TYPE_RANDOM_BONUS = -1;

    public static final int BONUS_TYPE_MULTI_JEWEL = 1;

    public static final int BONUS_TYPE_CLOCK = 2;

    public static final int BONUS_TYPE_TURN = 3;

    public static final int BONUS_TYPE_SMALL_EXPLOSION = 4;

    public static final int BONUS_TYPE_BIG_EXPLOSION = 5;

    public static final int BONUS_TYPE_STAR_BOMB = 6;
    public static final int BONUS_TYPE_MULT_X_5 = 7;
    public static final int BONUS_TYPE_MULT_X_10 = 8;

    public static final int BONUS_TYPE_EMPTY_SLOT = 10;

    /**
     * The numbering runs from hardest to easiest, so a larger value means an easier game.
     * difficultyLevel starts at DIFFICULTY_HARD.
     */
    public static final int DIFFICULTY_HARD = 0;
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_EASY = 2;

    public static final int UTF_MODE_USE_ALLOW = 0;
    public static final int UTF_MODE_USE_DENIED = 1;

    /**
     * This field and the four below it are set by initLayout from STONE_WIDTH and STONE_HEIGHT and
     * the device size. They stay 0 until then.
     */
    public int GAME_FIELD_HEIGHT_PX;

    public int GAME_FIELD_LEFT_EDGE_OFFSET;
    public int GAME_FIELD_TOP_EDGE_OFFSET;
    public int GAME_FILED_WIDTH_PX;
    public int TOUCH_BUTTONS_DEFAULT_SIZE;

    /**
     * Continues the AUTH_USER_ series, whose values 0 to 3 are declared further down.
     */
    public static final int AUTH_USER_CANCEL_AND_BACK = 4;

    /**
     * The largest seven-digit number.
     */
    public static final int MAX_SCORE_AMOUNT = 9999999;

    public static final int INTER_MODE_IN_GAME = 0;
    public static final int INTER_MODE_START_LEVEL = 1;
    public static final int INTER_MODE_LOSE_LIFE = 2;
    public static final int INTER_MODE_NEXT_LEVEL = 3;
    public static final int INTER_MODE_FLY_IN = 4;
    public static final int DEFAULT_CLEAR_SCREEN_COLOR = 0x000000;

    // CLIP REGION AREAS
    public static final int DEFAULT_FULL_SCREEN_AREA_INDEX = 0;
    /**
     * Clip area indexes 0, 1, 2, 4 and 5 all fall below the six areas that preInit creates.
     * initLayout sets up areas 0, 1 and 2, while 4 and 5 are not set up in this class.
     */
    public static final int GAME_FIELD_CLIPREGION_AREA_INDEX = 1;
    public static final int GAME_FIELD_PARTICLES_AREA = 2;
    public static final int COMMON_CLIPREGION_AREA_INDEX = 4;
    public static final int COMMON_CLIPREGION_AREA_INDEX_1 = 5;

    /**
     * All four rows of touchButtonsData hold 2 (rectangle) in their shape column.
     */
    public static final int CHECK_SHAPE_CIRCLE = 1;
    public static final int CHECK_SHAPE_RECTANGLE = 2;

    // RECORD STORES
    public static final String GAME_STATE_RECORD_STORE_NAME = "GAMESTATE_";
    public static final int GAME_STATE_RECORD_STORE_SIZE = 39;
    public static final String PROFILES_RECORD_STORE_NAME = "PROFILES";
    public static final int PROFILE_RECORD_STORE_SIZE = 43;

    public static final long WAIT_FOR_ANSWER_TIME_OUT = 1000;

    /**
     * Macros describing available authorisation modes
     */
    public static final int AUTH_USER_CHECK_AUTH = 0;
    public static final int AUTH_USER_DO_LOGIN = 1;
    public static final int AUTH_USER_DO_REGISTER = 2;
    public static final int AUTH_USER_CHANGE_USER = 3;

    /**
     * statusAfterWaitComplete starts at WAIT_4A_NO_STATUS (−1). It sits apart from the two result
     * values 0 and 1.
     */
    public static final int WAIT_4A_NO_STATUS = -1;
    public static final int WAIT_4A_SUCCESS = 0;
    public static final int WAIT_4A_FAILED = 1;
    public static final int UPLOAD_SCORE_DO_UPLOAD = 0;
    /**
     * The values are not in declaration order: 3 and 4 form the NEW_AND_EXIT pair and 5 and 6 the
     * ALL_NEW pair.
     */
    public static final int UPLOAD_SCORE_CANCEL_AUTH_BEF_UPLOAD = 1;
    public static final int UPLOAD_SCORE_CANCEL_UPLOAD = 2;
    public static final int UPLOAD_SCORE_DO_UPLOAD_ALL_NEW = 5;
    public static final int UPLOAD_SCORE_CANCEL_UPLOAD_ALL_NEW = 6;
    public static final int UPLOAD_SCORE_DO_UPLOAD_NEW_AND_EXIT = 3;
    public static final int U_S_CANCEL_DO_UPLOAD_NEW_AND_EXIT = 4;

    public static final int OPEN_ONLINE_SCORES = 0;
    /**
     * CANCEL_OPEN_ONLINE_SCORES and ONLINE_SCORES_RETURN_ACC_MENU are both 1, so they belong to
     * different fields and must not be compared with each other.
     */
    public static final int CANCEL_OPEN_ONLINE_SCORES = 1;
    public static final int ONLINE_SCORES_RETURN_ACC_MENU = 1;
    public static final int ONLINE_SCORES_RETURN_HIGH_SCORE = 2;
    public static final int ONLINE_SCORES_RETURN_EXIT_GAME = 3;

    public static final int INFUSIO_ACTION_SHOW_SCREEN = 0;
    public static final int INFUSIO_ACTION_GO_URL = 1;
    public static final int INFUSIO_ACTION_BACK_TO_MENU = 2;

    // AD SCREEN
    public static final int SHOW_AD_REQUEST_AD = 0;
    public static final int SHOW_AD_DOWNLOAD_AD = 1;
    public static final int SHOW_AD_PREPARE_AD_SCREEN = 2;
    public static final int SHOW_AD_CLICK_AD = 3;
    public static final int SHOW_AD_SKIP_AD = 4;
    /**
     * Kept far from the step values 0 to 4 so the after-show state can't be mistaken for a step.
     */
    public static final int SHOW_AD_AFTER_SHOW = 999;
    public static final int SHOW_AD_SKIP_TIME = 5000;

    // WINDOW ACTIONS
    public static final int WIN_ACTION_NO_ACTION = -1;
    /**
     * The action codes skip 6, 7 and 10, stop at 36, and resume at 95 to 99. doActionAfterRequest
     * and related fields start at WIN_ACTION_NO_ACTION (−1).
     */
    public static final int WIN_ACTION_OPEN_WINDOW = 1;
    public static final int WIN_ACTION_CLOSE_WINDOW = 2;
    public static final int WIN_ACTION_CONFIRM = 3;
    public static final int WIN_ACTION_CANCEL = 4;
    public static final int WIN_ACTION_AFTER_COMPLETE_GAME = 5;
    public static final int WIN_ACTION_ACTIVATE_SOUND = 8;
    public static final int WIN_ACTION_NEXT_DIALOGUE_PAGE = 9;
    public static final int WIN_ACTION_START_GAME = 11;
    public static final int WIN_ACTION_CONTINUE_GAME = 12;
    public static final int WIN_ACTION_PAUSE_GAME = 13;
    public static final int WIN_ACTION_RESUME_GAME = 14;

    public static final int WIN_ACTION_EXIT_GAME = 15;
    public static final int WIN_ACTION_MORE_GAMES = 16;
    public static final int WIN_ACTION_SWITCH_SOUND = 17;
    public static final int WIN_ACTION_RESTART_GAME = 18;
    public static final int WIN_ACTION_QUIT_GAME = 19;
    public static final int WIN_ACTION_SHOW_HIGH_SCORES = 20;
    public static final int WIN_ACTION_GAME_OVER = 21;

    public static final int WIN_ACTION_NEXT_LEVEL = 22;
    public static final int WIN_ACTION_CHOOSE_NEXT_LEVEL = 23;
    public static final int WIN_ACTION_SELECT_GAME_TYPE = 24;
    public static final int WIN_ACTION_START_LEVEL = 25;
    public static final int WIN_ACTION_LOSE_LIFE = 26;
    public static final int WIN_ACTION_BUY_OR_SELL_SPELL = 27;

    public static final int WIN_ACTION_LEVEL_COMPLETED = 28;
    public static final int WIN_ACTION_SET_INSTRUCTION_PART = 29;
    public static final int WIN_ACTION_AUTORISE_USER = 30;
    public static final int WIN_ACTION_UPLOAD_SCORE = 31;
    public static final int W_A_CHECK_HIGH_SCORE_TO_UPLOAD = 32;
    public static final int WIN_ACTION_OPEN_ONLINE_PROFILE = 33;
    public static final int WIN_ACTION_OPEN_ONLINE_SCORES = 34;
    public static final int WIN_ACTION_AFTER_UPLOAD_SCORE = 35;
    public static final int WIN_ACTION_SHOW_AD = 36;
    public static final int WIN_A_SET_PD_COLLECTION_OPT_OUT = 95;
    public static final int WIN_ACTION_SET_LANGUAGE = 96;
    public static final int WIN_ACTION_START_ENTER_TEXT = 97;
    public static final int WIN_ACTION_END_ENTER_TEXT = 98;
    public static final int WIN_ACTION_DO_UNDER_SELECTOR = 99;

    // WINDOW IDS
    public static final int WIN_ID_SELECT_GAME_TYPE = 0;
    /**
     * The window ids 0 to 29 match the 30 rows of windowPropSet in order. For example, id 17
     * (final dialogue) is the row whose first entry is 54, WIN_CONTENT_FINAL_DIALOGUE.
     */
    public static final int WIN_ID_ACTIVATE_SOUND = 1;
    public static final int WIN_ID_ROOT_WINDOW = 2;
    public static final int WIN_ID_OPTIONS = 3;
    public static final int WIN_ID_EXIT_GAME_WINDOW = 4;
    public static final int WIN_ID_INSTRUCTIONS = 5;
    public static final int WIN_ID_ABOUT = 6;
    public static final int WIN_ID_HIGH_SCORES = 7;
    public static final int WIN_ID_INTER_LEVEL = 8;
    public static final int WIN_ID_IN_GAME_DIALOGUE = 9;
    public static final int WIN_ID_IN_INSTRUCTION_PART = 10;
    public static final int WIN_ID_RESTART_GAME = 11;
    public static final int WIN_ID_PAUSE_GAME = 12;
    public static final int WIN_ID_QUIT_GAME = 13;
    public static final int WIN_ID_GAME_OVER = 14;
    public static final int WIN_ID_NEW_HIGH_SCORE = 15;
    public static final int WIN_ID_NEXT_LEVEL = 16;
    public static final int WIN_ID_FINAL_DIALOGUE = 17;
    public static final int WIN_ID_CHOOSE_START_LEVEL = 18;
    public static final int WIN_ID_MAGIC_SHOP = 19;
    public static final int WIN_ID_ACCOUNT_AUTH_WINDOW = 20;
    public static final int WIN_ID_ACCOUNT_WINDOW = 21;
    public static final int WIN_ID_INPUT_TEXT_WINDOW = 22;
    public static final int WIN_ID_NOTIFICATION_WINDOW = 23;
    public static final int WIN_ID_ASK_UPLOAD_BEFORE_EXIT = 24;
    public static final int WIN_ID_SELECT_LANGUAGE = 25;
    public static final int WIN_ID_IN_FUSIO_MORE_GAMES = 26;
    public static final int WIN_ID_SHOW_AD_SCREEN = 27;
    public static final int WIN_ID_SHOW_PRIV_POL_SCREEN = 28;
    public static final int WIN_ID_SHOW_PP_CONFIRM_SCREEN = 29;

    // WINDOW CONTENTS
    public static final int WIN_CONTENT_SELECT_GAME_TYPE_MENU = 0;
    /**
     * Three pairs share a value: 0, 5 and 19. The names in each pair therefore select the same
     * content entry.
     */
    public static final int WIN_CONTENT_IN_GAME_DIALOGUE = 0;
    public static final int WIN_CONTENT_ACTIVATE_SOUND_MENU = 1;
    public static final int WIN_CONTENT_MAIN_MENU = 2;
    public static final int WIN_CONTENT_OPTIONS_MENU = 3;
    public static final int WIN_CONTENT_EXIT_GAME_MENU = 4;
    public static final int WIN_CONTENT_INSTRUCTIONS_MENU = 5;
    public static final int WIN_CONTENT_INSTRUCTION_SUB_MENU = 5;
    public static final int WIN_CONTENT_ABOUT_MENU = 6;
    public static final int WIN_CONTENT_INTER_LEVEL_WINDOW = 10;
    public static final int WIN_CONTENT_GAME_RESTART_MENU = 11;
    public static final int WIN_CONTENT_IN_GAME_PAUSE_MENU = 12;
    public static final int WIN_CONTENT_QUIT_GAME_MENU = 13;
    public static final int WIN_CONTENT_GAME_OVER_WINDOW = 14;
    public static final int WIN_CONTENT_NEW_HIGH_SCORE_WINDOW = 16;
    public static final int WIN_CONTENT_HIGH_SCORES_MENU = 17;
    public static final int WIN_CONTENT_NEXT_LEVEL_WINDOW = 19;
    public static final int WIN_CONTENT_SET_START_LEVEL_MENU = 19;
    public static final int WIN_CONTENT_ACCOUNT_AUTH_WINDOW = 23;
    public static final int WIN_CONTENT_ACCOUNT_WINDOW = 24;
    public static final int WIN_CONTENT_UPLOAD_SCORES_BEF_EXIT = 25;
    public static final int WIN_CONTENT_FINAL_DIALOGUE = 54;
    public static final int WIN_CONTENT_MAGIC_SHOP_WINDOW = 55;
    public static final int WIN_CONTENT_ONLINE_SCORE_SHOW_RESULT = 130;
    public static final int WIN_CONTENT_UPLOAD_OK_GO_ONLINE = 134;
    public static final int WIN_CONTENT_SELECT_LANGUAGE = 135;
    public static final int WIN_CONTENT_AD_WINDOW = 136;
    public static final int WIN_CONTENT_PRIVACY_POLICY_WINDOW = 139;

    // WINDOW LAYOUT MARKERS (replaced after layout init)
    public static final int WIN_AIL_MAX_WIN_HEIGHT = -2;
    /**
     * The markers line up by name with winAfterInitLayoutData as slot = −marker − 2. For example,
     * WIN_AIL_MAX_WIN_HEIGHT (−2) matches slot 0, which holds MAX_WIN_HEIGHT, and WIN_SCREEN_WIDTH
     * (−12) matches slot 10, which holds deviceScreenWidth. Slots 6 to 9 for the input-text
     * markers are not filled in this class.
     */
    public static final int WIN_AIL_MENU_TOP_OFFSET = -3;
    public static final int WIN_AIL_SCR_HEIGHT_DIV_4 = -4;
    public static final int WIN_AIL_SCR_HEIGHT_DIV_15 = -5;
    public static final int WIN_AIL_HEIGHT_TWO_OF_THIRD = -6;
    public static final int WIN_AIL_MAX_W_HEIGHT_TOUCH = -7;
    public static final int WIN_AIL_INPUT_TEXT_X = -8;
    public static final int WIN_AIL_INPUT_TEXT_Y = -9;
    public static final int WIN_AIL_INPUT_TEXT_WIDTH = -10;
    public static final int WIN_AIL_INPUT_TEXT_HEIGHT = -11;
    public static final int WIN_SCREEN_WIDTH = -12;
    public static final int WIN_SCREEN_HEIGHT = -13;

    // STRINGS
    public static final int STRING_GAME_OVER_WORD = 9;
    public static final int STRING_INTER_LEVEL_WINDOW = 10;
    public static final int STRING_HIGH_SCORE_WINDOW_HEADER = 15;
    public static final int STRING_NEW_HIGH_SCORE_WINDOW = 16;
    public static final int STRING_HIGH_SCORE_WINDOW = 17;
    public static final int STRING_SCORE_BUFFER = 18;
    public static final int STRING_START_LEVEL_OFFSET = 20;
    public static final int STRING_4_DIGITS_BUFFER = 26;
    public static final int STRING_5_DIGITS_BUFFER = 27;
    public static final int STRING_GAME_TYPE_NAMES_OFFSET = 30;
    public static final int STRING_FLOOR_WORD = 33;
    public static final int STRING_GET_READY_WORD = 34;
    public static final int STRING_SHOW_FLOORS_STEP_OFFSET = 35;
    public static final int STRING_LOSE_LIFE_WORD = 38;
    public static final int STRING_WIN_FLOOR = 39;
    public static final int STRING_COMBO_OFFSET = 40;
    public static final int STRING_CHAIN_OFFSET = 43;
    public static final int STRING_SPELLS_OFFSET = 46;
    public static final int STRING_BLUE_PEARL_COST = 53;
    public static final int STRING_FINAL_DIALOGUE = 54;
    public static final int STRING_MAGIC_SHOP_OFFSET = 55;
    public static final int STRING_SPELL_ITEM_DESCRIPTIONS = 56;
    public static final int STRING_EASY_WORD = 66;
    public static final int STRING_MEDIUM_WORD = 67;
    public static final int STRING_HARD_WORD = 68;
    public static final int STRING_1_DIGITS_BUFFER = 69;
    public static final int STRING_2_DIGITS_BUFFER = 70;
    public static final int STRING_3_DIGITS_BUFFER = 71;
    public static final int STRINGS_BONUS_LIFE = 72;
    public static final int STRINGS_INSTRUCTION_PARTS_OFFSET = 75;
    public static final int STRING_IN_GAME_DIALOGUES_OFFSET = 80;
    public static final int STRING_IN_GAME_TIPS_OFFSET = 100;
    public static final int STRING_FREE_SLOTS_START_OFFSET = 104;
    public static final int STRING_FREE_SLOTS_END_OFFSET = 113;
    public static final int STRING_USER_LOGIN = 114;
    public static final int STRING_USER_PASSWORD = 115;
    public static final int STRING_USER_STARS_PASSWORD = 116;
    public static final int STRING_TEXT_INPUT_CONTROL_BUFFER = 117;
    public static final int STRING_ONLINE_SCORE_ERRORS_OFFSET = 118;
    public static final int STRING_ONLINE_SCORE_7_DAYS_RESULT = 131;
    public static final int STRING_ONLINE_SCORE_30_DAYS_RESULT = 132;
    public static final int STRING_ONLINE_SCORE_OVERALL_RESULT = 133;

    public static final int NUMBER_LENGTH_AUTO_DETECTION = 0;

    // TEXT INPUT
    public static final int SYMBOLx1 = 1;
    public static final int SYMBOLx2 = 2;
    public static final int SYMBOLx3 = 3;
    public static final int SYMBOLx4 = 4;
    public static final int SYMBOLx5 = 5;
    public static final int SYMBOLx6 = 6;
    public static final int SYMBOLx7 = 7;
    public static final int SYMBOLx8 = 8;

    /**
     * currentInputTextCase starts at LOWER_CASE and selects which of the two symbol strings below
     * applies.
     */
    public static final int LOWER_CASE = 0;
    public static final int UPPER_CASE = 1;

    /**
     * Both strings hold 42 characters and differ only in letter case. With GRID_SYMBOLS_IN_ROW at
     * 6, that makes exactly 7 rows of 6.
     */
    public static StringBuffer SYMBOL_DATA_LOWER_CASE = new StringBuffer("abcdefghijklmnopqrstuvwxyz_.$-0123456789\\[");
    public static StringBuffer SYMBOL_DATA_UPPER_CASE = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ_.$-0123456789\\[");
    public static int GRID_SYMBOLS_IN_ROW = 6;

    public static final int INPUT_TEXT_FONT_INDEX = FONT_ID_BIG;
    public static final int INPUT_TEXT_EDIT_CANCEL = 99;
    public static final int INPUT_TEXT_EDIT_USER_NAME_FIELD = 0;
    public static final int INPUT_TEXT_EDIT_PASSWORD_FIELD = 1;

    /**
     * init sets these per size group. The 240 group gets the smallest frame (4 × 4) and inner
     * offset (6 × 6), and every wider group uses 9 × 10 and 10 × 10.
     */
    public static int WINDOW_FRAME_WIDTH;
    public static int WINDOW_FRAME_HEIGHT;
    public static int WINDOW_INNER_OFFSET_WIDTH;
    public static int WINDOW_INNER_OFFSET_HEIGHT;

    public static int SELECTOR_X_CORRECTION;
    public static int SELECTOR_Y_CORRECTION;
    public static int SELECTOR_OUTWINDOW_OFFSET;

    /**
     * init sets this per size group, from 150 px on the widest group down to 30. On 720-wide
     * devices shorter than 1100 px it drops from 128 to 60.
     */
    public static int WINDOW_INTER_LINE_GAP;

    AdManager adMan;

    public Sprite[][] winImageSet;
    public int[][] winLayoutDataSet;
    public Window winRef;

    /**
     * Set by initLayout from deviceScreenWidth, from 350 on the widest group down to 80. Below 240
     * px no branch matches and the value stays 0.
     */
    public int MENU_TOP_OFFSET;

    protected int levelLoadingStatus;

    /**
     * −1 means no background recorded yet. init replaces it with currentLevel / 13, the same index
     * it puts into resource slot 19.
     */
    protected int loadedBackGroundIndex = -1;
    /**
     * Paths relative to the asset root, one per resource slot. Slot 6 depends on the size group,
     * and below 240 px init leaves it unassigned.
     */
    public String[] resGlobalData = new String[TOTAL_RESOURCES_QUANTITY];
    public int[] resGlobalDataType = new int[TOTAL_RESOURCES_QUANTITY];
    public int currentInputTextCase = LOWER_CASE;
    public int targetTextItemSlot = 0;
    public int gridRowNumber = 0;
    public int symbolGridStartX = 0;
    public int symbolGridStartY = 0;
    public int symbolGapX = 0;
    public int symbolGapY = 0;
    public int inputStringX = 0;
    public int inputStringY = 0;
    public int maxInputTextLength = 0;
    public int inputTextCursorOffset = 0;

    /**
     * Replaced by init with an image the size of the device screen. gameFieldFieldBackGraphics
     * then draws into it.
     */
    public TrantorImage gameFieldBackGround;

    public String clickURL;

    /**
     * init reads this to choose the background. At its starting value, 0, that is background index
     * 0, file res10.dat.
     */
    public int currentLevel;
    public int score;

    public int showAdAfterAction;
    public int showAdAfterActionParam;
    public int showAdAfterActionParam2;

    public byte[] cos;
    public byte[] sin;
    public int pointerDX;
    public boolean showTitleLogo;

    public int pointerDY;

    /**
     * Each of the 33 rows holds five ints, and every row ends in 1.
     */
    public int[][] softKeyIconsPropSet = {{2, 1, 2, 0, 1}, {4, 15, 0, 0, 1}, {4, 15, 0, 0, 1}, {1, 1, 2, 0, 1},
            {0, 99, 0, 0, 1}, {0, 8, 99, 0, 1}, {1, 8, 98, 0, 1}, {0, 5, 0, 0, 1}, {1, 2, 0, 0, 1},
            {2, 14, 0, 0, 1}, {0, 19, 0, 0, 1}, {1, 13, 0, 0, 1}, {0, 12, 1, 0, 1}, {1, 21, 0, 0, 1},
            {0, 31, 0, 0, 1}, {0, 22, 0, 0, 1}, {2, 1, 3, 0, 1}, {0, 25, 0, 0, 1}, {3, 22, 0, 0, 1},
            {2, 1, 5, 0, 1}, {0, 99, 0, 0, 1}, {0, 18, 0, 0, 1}, {1, 1, 2, 0, 1}, {0, 98, 0, 0, 1},
            {1, 98, 99, 0, 1}, {1, 20, 0, 0, 1}, {0, -1, 0, 0, 1}, {0, 31, 3, 0, 1}, {0, 16, 1, 0, 1},
            {2, 16, 2, 0, 1}, {0, 36, 3, 0, 1}, {3, 36, 4, 0, 1}, {3, 1, 29, 0, 1}};

    /**
     * The colour values mix 32-bit entries that carry a full alpha byte with 24-bit entries that
     * have none. Keep that difference in mind when passing them to drawing calls.
     */
    public int[][] winColorSet = {{0xFFFFFFFF, 0xFFFFFF, 0xC77F0B, 0x999966, 0x888855},
            {0xFFFFFFFF, 0xFFFFFF, 0xC77F0B, 0x999966, 0x888855},
            {0xFFFFFFFF, 0xFFFFFF, 0xFFFFFFFF, 0x999966, 0x888855},
            {0xFFFFFFFF, 0xFFFFFF, 0xFFFFFFFF, 0x999966, 0x888855}};
    public boolean isWaitingAnswer = false;
    public boolean active = false;
    public boolean stillWorkFlag = false;
    /**
     * Starts at NO_ACTIVE_LOOP_MODE. Nothing in this class moves it to a running mode.
     */
    public int loopMode = NO_ACTIVE_LOOP_MODE;
    public int timeCounter = 0;
    public TrantorGraphics canvasGraphics = new TrantorGraphics();
    public GameMainCanvas gameCanvas = null;
    /**
     * Holds 100 null slots when built. No sprite objects are created in this class.
     */
    public Sprite[] mainSprites = new Sprite[SPRITE_QUANTITY];
    public boolean clearScreen = true;
    public boolean restoreScreen = true;

    public int afterEndAction = 0;
    public long demoTimeCounter = 300;
    public TrantorImage splashRef = null;
    public int currentSplahIndex = 0;
    /**
     * preInit resets this to 0 before resources are loaded.
     */
    public int resGlobalIndex = 0;
    public boolean resInitReady = false;
    public boolean continueMode = false;
    public String assetsSizeFolder = "";
    public boolean continueAfterLoadConfig = false;
    public boolean loadGameState = false;
    public boolean isPaused = false;
    public boolean firstLaunch = true;
    /**
     * Three slots, all null when built. ARR_MAPPING_LEVEL_DATA (2) names the last one.
     */
    public byte[][] resArrayMapping = {null, null, null};
    public StringBuffer STAR_ANIMATION_HOLDER = new StringBuffer("#P0580800V00");
    public int connErrorCounter = 0;
    public int adFreeCounter = 0;
    public int clientID = -1;
    public boolean savingEnabled = false;

    public int[] hud_offsets = new int[24];
    public int lastAchievementScore = 0;

    /**
     * initLayout fills slots 0 to 5, 10 and 11. Slots 6 to 9 keep their starting 0 in this class.
     */
    public int[] winAfterInitLayoutData = new int[12];

    /**
     * One row per WIN_ID_ constant, 30 rows in all. Column 0 holds the WIN_CONTENT_ id, or −1 for
     * rows without one. Negative entries from −2 to −13 in the next four columns are the WIN_AIL_
     * markers. For example, the input text window row (id 22) holds −8 and −9, and many rows carry
     * −12 and −13 for screen width and height.
     */
    public int[][] windowPropSet = {{0, -1, -1, -1, -2, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {1, -1, -1, -1, -1, 3, 8, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {2, -1, -1, -1, -7, 3, 1, 4, 0, -1, -1, 0, 1, 128, 0, 0, 0},
            {3, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {4, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {5, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 1},
            {6, -1, -3, -1, -2, 0, 1, 2, 4, -1, 19, 0, 1, 128, 0, 1, 1},
            {17, -1, -1, -12, -13, 0, 0, 0, 4, -1, 0, 0, 0, 128, 0, 1, 1},
            {10, -1, -1, -1, -1, 0, 25, 0, 4, -1, 17, 0, 0, 128, 0, 1, 0},
            {0, -1, -1, -1, -4, 1, 0, 0, 0, -1, 7, 1, 0, 208, 1, 1, 1},
            {5, -1, -1, -1, -2, 0, 0, 0, 0, -1, 19, 1, 0, 128, 0, 1, 1},
            {11, -1, -1, -1, -1, 3, 1, 2, 4, -1, -1, 0, 0, 128, 0, 0, 0},
            {12, -1, -1, -1, -1, 3, 14, 0, 0, -1, -1, 0, 0, 128, 1, 0, 0},
            {13, -1, -1, -1, -1, 3, 12, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0},
            {14, -1, -1, -12, -13, 3, 12, 1, 4, -1, -1, 0, 0, 128, 1, 0, 0},
            {16, -1, -1, -12, -13, 3, 31, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0},
            {19, -1, -1, -1, -1, 1, 22, 0, 4, -1, 15, 0, 0, 128, 0, 1, 0},
            {54, -1, -1, -1, -1, 1, 5, 0, 0, -1, 7, 1, 1, 128, 1, 1, 1},
            {19, -1, -1, -1, -2, 3, 1, 3, 0, -1, -1, 0, 1, 128, 0, 0, 0},
            {55, -1, -5, -1, -6, 2, 22, 0, 0, -1, 18, 2, 0, 128, 0, 2, 0},
            {23, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {24, -1, -1, -12, -13, 3, 1, 2, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {-1, -8, -9, -12, -13, 3, 0, 0, 0, 24, 23, 0, 0, 128, 0, 0, 0},
            {-1, -1, -1, -12, -13, 3, -1, 0, 4, -1, 26, 0, 0, 128, 0, 0, 0},
            {25, -1, -1, -12, -13, 3, 31, 3, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {135, -1, -1, -12, -13, 3, 0, 0, 0, -1, -1, 0, 0, 128, 0, 0, 0},
            {-1, -1, -1, -1, -1, 1, 0, 0, 0, 28, 29, 0, 0, 128, 3, 1, 0},
            {136, -1, -1, -12, -2, 0, 36, 3, 0, 30, 31, 1, 0, 128, 0, 1, 0},
            {139, -1, -1, -12, -1, 3, 0, 0, 4, -1, 32, 1, 0, 128, 0, 1, 1},
            {140, -1, -1, -12, -1, 3, 0, 0, 4, -1, -1, 0, 0, 128, 0, 0, 0}};

    /**
     * One entry per HIDDEN_ flag, 13 in all. The values are only 0 and 1, which equal HIDDEN and
     * VISIBLE.
     */
    public int[] hiddenLineData = {0, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1};

    /**
     * Rows follow the OPTION_ constants, and slot 0 of each row holds the current value. Rows 2 to
     * 4 continue with 20, 21 and 22, which equal STRING_START_LEVEL_OFFSET plus 0, 1 and 2.
     */
    public int[][] optionsData = {{0, 8, 7}, {1, 8, 7}, {0, 20, 20}, {0, 21, 21}, {0, 22, 22}, {0, 35, 36, 37}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 66, 67, 68}, {0, 101, 102}, {1, 0, 1}};
    /**
     * One int per optionsData row, 18 in all. preInit copies slot 0 of each optionsData row into
     * this array.
     */
    public int[][] optionsDataDefault = new int[optionsData.length][1];
    /**
     * Three identical rows, each holding 18 number pairs. The first number of each pair rises from
     * 0 to 25.
     */
    public int[][] dialoguesTips = {{0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14,
            15, 15, 14, 18, 16, 20, 17, 22, 18, 25, 19},
            {0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16,
                    20, 17, 22, 18, 25, 19},
            {0, 0, 1, 4, 2, 6, 3, 20, 4, 5, 5, 7, 6, 12, 7, 9, 8, 8, 11, 11, 12, 12, 13, 10, 14, 15, 15, 14, 18, 16,
                    20, 17, 22, 18, 25, 19}};

    /**
     * Three ids, the same count as the game types.
     */
    public String[] playGoogleLeaderBoardIds = {"LEADERBOARD_ID_1", "LEADERBOARD_ID_2", "LEADERBOARD_ID_3"};

    public String[] playGoogleAchivementsIds = {"ACHIEVEMENT_ID_1", "ACHIEVEMENT_ID_2", "ACHIEVEMENT_ID_3", "ACHIEVEMENT_ID_4", "ACHIEVEMENT_ID_5"};
    /**
     * preInit sets the first three of these references. soundRef is not assigned in this class.
     */
    public Core coreRef = null;
    public GameMainFunc funcRef = null;
    public OnlineScore onlineScoreRef = null;
    public Sound soundRef = null;
    public int uploadDoneFlag = 0;
    public boolean gotNewHighScore = false;

    /**
     * Three scores, one per game type, each starting at 1000.
     */
    public int[] highScores = {1000, 1000, 1000};
    public int[] highScoresLastRecordId = {0, 0, 0};
    public int gameType = GAME_TYPE_MEDITATION;
    /**
     * preInit sets every entry to 2 before any saved config is loaded in init.
     */
    public int[] topUnlockedLevel = new int[3];
    public int[] startLevel = new int[3];
    public final int LIVES_AT_START = 1;
    public int lives = 0;
    public int difficultyLevel = DIFFICULTY_HARD;

    public StringBuffer[][] languageItems = new StringBuffer[TOTAL_LANGUAGES][];
    public StringBuffer[] textItems = null;
    public int currentLanguage = LANGUAGE_ID_DEFAULT;
    /**
     * 9 × 9 × 18 ints, allocated with the object and zero-filled. A zero status word has none of
     * the STATUS_ bits set.
     */
    public int[][][] GameField = new int[GAME_FIELD_WIDTH][GAME_FIELD_HEIGHT][SINGLE_CELL_ARRAY_LENGTH];
    public Sprite[] winRasterFontSet;
    /**
     * Copies the static SCREEN_WIDTH and SCREEN_HEIGHT at construction time, before init has
     * assigned them. init and initLayout read these device fields, so they must hold the real
     * screen size before init runs.
     */
    public int deviceScreenWidth = SCREEN_WIDTH;
    public int deviceScreenHeight = SCREEN_HEIGHT;
    /**
     * gameControlTouchMode starts at TOUCH_MODE_TAP (0). The gesture and virtual keyboard modes
     * sit at −100 and 100, well away from the tap modes 0 and 1.
     */
    public static final int TOUCH_MODE_GESTURES = -100;
    public static final int TOUCH_MODE_VIRTUAL_KEYBOARD = 100;
    public static final int TOUCH_MODE_TAP = 0;
    public static final int TOUCH_MODE_TRIPLE_TAP = 1;
    public boolean isSizeChanged = false;
    /**
     * Replaced in init by a graphics object drawing onto gameFieldBackGround's image.
     */
    public TrantorGraphics gameFieldFieldBackGraphics = new TrantorGraphics();
    public static final int WIN_OPTION_CANCEL = 98;
    public static final int WIN_OPTION_CONFIRM = 99;
    public long waitForAnswerTicks = 0;
    public int statusAfterWaitComplete = WAIT_4A_NO_STATUS;
    public StringBuffer WAIT_MODE_ANIMATION_HOLDER = new StringBuffer("#P0620800V00");
    public int modeAfterWaitComplete = NO_ACTIVE_LOOP_MODE;

    // Actions to run after a request or an authorisation completes
    public int doActionAfterRequest = -1;
    /**
     * All four request fields start at −1, the value of WIN_ACTION_NO_ACTION, and so do the two
     * int fields after them.
     */
    public int doActionAfterRequestOption = -1;
    public int doActionAfterRequestError = -1;
    public int doActionAfterRequestErrorOption = -1;
    public int requestActionAfterAuth = -1;
    public int requestOptionAfterAuth = -1;
    public String requestStringAfterAuth = "";
    public boolean hasPointerEvent = false;
    /**
     * All pointer coordinates start at NO_DATA, not 0, because 0 is a real screen position.
     */
    public int pointerX = NO_DATA;
    public int pointerY = NO_DATA;
    public int currentPointerX = NO_DATA;
    public int currentPointerY = NO_DATA;
    public int pointerStartDragX = NO_DATA;
    public int pointerStartDragY = NO_DATA;
    /**
     * A long that holds the int sentinel NO_DATA until a tap start time is stored.
     */
    public long tapStartTime = NO_DATA;
    public boolean dragModeActive = false;
    /**
     * Ten gesture slots, with gesturesStackTopIndex starting at 0.
     */
    public int[] gesturesStack = new int[10];
    public int gesturesStackTopIndex = 0;
    public int lastVectorStartX = NO_DATA;
    public int lastVectorStartY = NO_DATA;
    public int lastVectorDirectionX = NO_DATA;
    public int lastVectorDirectionY = NO_DATA;
    /**
     * The object is constructed before init() assigns STONE_WIDTH, so init() sets both vector
     * thresholds again once it has picked the size group.
     */
    public int MIN_VECTOR_LENGTH = STONE_WIDTH / 2;
    public int DETECT_LENGTH_VECTOR = STONE_WIDTH;
    /**
     * Pairs with vectorStartTime, which also starts at NO_DATA. On the widest group init sets the
     * two length thresholds to 56 and 112 px.
     */
    public final int MAX_VECTOR_DETECT_TIME = 1000;
    public long vectorStartTime = NO_DATA;

    public int GESTURE_STATUS_EMPTY = 0;
    public int GESTURE_STATUS_HAS_GESTURE = 1;
    public int gestureStatus = GESTURE_STATUS_EMPTY;
    /**
     * gestureStatus and tapStatus each start at the first value of their set (0).
     */
    public int TAP_STATUS_NO_TAP = 0;
    public int TAP_STATUS_TAP = 1;
    public int TAP_STATUS_LONG_TAP = 2;
    public int TAP_STATUS_PRESS = 3;
    public int tapStatus = TAP_STATUS_NO_TAP;
    public int tapX = NO_DATA;
    public int tapY = NO_DATA;

    /**
     * Four stages, 0 to 3, matching the four slots of tripleTouchX and tripleTouchY.
     */
    public int tripleTouchStage = 0;
    public int[] tripleTouchX = new int[4];
    public int[] tripleTouchY = new int[4];
    public int TRIPLE_TOUCH_STAGE_ONE = 0;
    public int TRIPLE_TOUCH_STAGE_TWO = 1;
    public int TRIPLE_TOUCH_STAGE_THREE = 2;
    public int TRIPLE_TOUCH_STAGE_FOUR = 3;


    /**
     * The tap window (40 to 450) and the long-tap window (500 to 2000) leave a gap from 450 to 500
     * that neither covers.
     */
    public long TAP_DURATION_MIN_TIME = 40;
    public long TAP_DURATION_MAX_TIME = 450;
    public long LONG_TAP_DURATION_MIN_TIME = 500;
    public long LONG_TAP_DURATION_MAX_TIME = 2000;

    /**
     * At 400 this lies inside the tap window, below its 450 upper bound.
     */
    public long PRESS_ACTIVATION_TIME = 400;


    public int gameControlTouchMode = TOUCH_MODE_TAP;

    /**
     * These set ids index touchButtonsDataSet. currentTouchButtonSet starts at
     * TOUCH_BUTTONS_DISABLED (−1), which selects no row.
     */
    public final int TOUCH_BUTTONS_DISABLED = -1;
    public final int TOUCH_BUTTONS_IN_GAME = 0;
    public final int TOUCH_BUTTONS_RATE_AND_MORE = 1;

    public int currentTouchButtonSet = TOUCH_BUTTONS_DISABLED;

    /**
     * Button ids 0 to 3, one per row of touchButtonsData, counted by TOUCH_BUTTONS_TOTAL.
     */
    public static final int TOUCH_BUTTONS_IN_GAME_MENU = 0;
    public static final int TOUCH_BUTTONS_STONES_HUD = 1;
    public static final int TOUCH_BUTTONS_RATE = 2;
    public static final int TOUCH_BUTTONS_MORE_GAMES = 3;

    public final int TOUCH_BUTTONS_TOTAL = 4;

    // TOUCH BUTTON DIMENSIONS INDEXES
    public static final int TOUCH_BUTTON_WIDTH = 0;
    public static final int TOUCH_BUTTON_HEIGHT = 1;

    // TOUCH BUTTON DATA INDEXES
    public static final int TOUCH_BUTTON_INDEX = 0;
    public static final int TOUCH_BUTTON_X_CENTER = 1;
    public static final int TOUCH_BUTTON_Y_CENTER = 2;
    public static final int TOUCH_BUTTON_KEY_CODE = 3;
    public static final int TOUCH_BUTTON_R_SQUARED = 4;
    public static final int TOUCH_BUTTON_AREA_TOP = 5;
    public static final int TOUCH_BUTTON_AREA_BOTTOM = 6;
    public static final int TOUCH_BUTTON_AREA_LEFT = 7;
    public static final int TOUCH_BUTTON_AREA_RIGHT = 8;
    public static final int TOUCH_BUTTON_STATUS = 9;
    public static final int TOUCH_BUTTON_CHECK_SHAPE = 10;

    /**
     * In touchButtonsData only the stones HUD button (row 1) starts at TB_STATUS_ONLY_TAP_AREA.
     * The other three start visible.
     */
    public static final int TB_STATUS_VISIBLE = 0;
    public static final int TB_STATUS_ONLY_TAP_AREA = 1;

    public TrantorImage[] touchButtonsImages = new TrantorImage[8];

    /**
     * Four rows of three ints. Only columns 0 (width) and 1 (height) are named.
     */
    public int[][] touchButtonsDimensions = new int[TOUCH_BUTTONS_TOTAL][3];

    /**
     * Each row follows the TOUCH_BUTTON_ column order: id, centre, key code, squared radius, area
     * edges, status and shape. The centre and area values are 0 in this class. Two buttons share
     * the key code 0x800.
     */
    public int[][] touchButtonsData = {{0, 0, 0, 0x40000, 0, 0, 0, 0, 0, 0, 2},
            {1, 0, 0, 0x800, 0, 0, 0, 0, 0, 1, 2},
            {2, 0, 0, 0x800, 0, 0, 0, 0, 0, 0, 2},
            {3, 0, 0, 0x2000, 0, 0, 0, 0, 0, 0, 2}};


    /**
     * Row 0 (TOUCH_BUTTONS_IN_GAME) lists buttons 0 and 1, the in-game menu and stones HUD. Row 1
     * (TOUCH_BUTTONS_RATE_AND_MORE) lists buttons 2 and 3, rate and more games.
     */
    public int[][] touchButtonsDataSet = {{0, 1}, {2, 3}};

    /**
     * Must run before init. It sets funcRef, which init calls right away, and creates the six clip
     * areas that initLayout later fills.
     */
    public void preInit() {
        gameCanvas = GameMainCanvas.getInstance();

        coreRef = Core.getInstance();
        funcRef = GameMainFunc.getInstance();
        onlineScoreRef = OnlineScore.getInstance();
        // Rewinds the resource index so loading starts at slot 0.
        resGlobalIndex = 0;
        hasPointerEvent = true;
        int i = 0;
        // Marks level 2 as the top unlocked level for each of the three game types.
        while (i < topUnlockedLevel.length) {
            topUnlockedLevel[i] = 2;
            ++i;
        }
        i = 0;
        // Copies slot 0 of each option row into its default. For example, row 15, difficulty,
        // stores 1.
        while (i < optionsData.length) {
            optionsDataDefault[i][0] = optionsData[i][0];
            ++i;
        }


        // Six areas cover indexes 0 to 5, the highest being COMMON_CLIPREGION_AREA_INDEX_1 (5).
        // initLayout must run after this call.
        Sprite.createClipRegionAreas(6);

        active = true;

    }

    /**
     * Reads STONE_WIDTH and STONE_HEIGHT, so init must already have picked the size group. The
     * worked numbers below assume a 1080 × 1920 device with 112 × 98 stones.
     */
    public void initLayout() {


        // The field is nine stones wide plus half a stone for the row offset: 112 × 9 + 56 = 1064,
        // and (1080 − 1064) / 2 = 8.
        GAME_FIELD_LEFT_EDGE_OFFSET = (deviceScreenWidth - (STONE_WIDTH * GAME_FIELD_WIDTH + STONE_WIDTH / 2)) / 2;
        // The field is centred vertically: (1920 − 98 × 9) / 2 = (1920 − 882) / 2 = 519.
        GAME_FIELD_TOP_EDGE_OFFSET = (deviceScreenHeight - STONE_HEIGHT * GAME_FIELD_HEIGHT) / 2;

        // The thresholds match init's size groups. Below 240 px no branch runs, so MENU_TOP_OFFSET
        // and ICON_CORNER_OFFSET keep whatever they held before.
        if (deviceScreenWidth >= 1080) {
            MENU_TOP_OFFSET = 350;
            ICON_CORNER_OFFSET = 140;
        } else if (deviceScreenWidth >= 720) {
            MENU_TOP_OFFSET = 300;
            ICON_CORNER_OFFSET = 65;
        } else if (deviceScreenWidth >= 480) {
            MENU_TOP_OFFSET = 170;
            ICON_CORNER_OFFSET = 55;
        } else if (deviceScreenWidth >= 320) {
            MENU_TOP_OFFSET = 80;
            ICON_CORNER_OFFSET = 40;
        } else if (deviceScreenWidth >= 240) {
            MENU_TOP_OFFSET = 80;
            ICON_CORNER_OFFSET = 17;
        }

        // With the numbers above, RIGHT_OFFSET = 8 + 1008 + 56 = 1072, and BOTTOM_OFFSET = 882 +
        // 519 + 1 = 1402.
        RIGHT_OFFSET = GAME_FIELD_LEFT_EDGE_OFFSET + STONE_WIDTH * GAME_FIELD_WIDTH + STONE_WIDTH / 2;
        BOTTOM_OFFSET = STONE_HEIGHT * GAME_FIELD_HEIGHT + GAME_FIELD_TOP_EDGE_OFFSET + 1;

        // These subtractions undo the offsets, giving 1064 px wide and 883 px high. The height is
        // one more than nine stones because of the +1 in BOTTOM_OFFSET.
        GAME_FILED_WIDTH_PX = RIGHT_OFFSET - GAME_FIELD_LEFT_EDGE_OFFSET;
        GAME_FIELD_HEIGHT_PX = BOTTOM_OFFSET - GAME_FIELD_TOP_EDGE_OFFSET;

        CONTROL_ICON_OFFSET = ICON_CORNER_OFFSET + STONE_WIDTH;

        // 1920 − (350 + 2 × 140) = 1290. Slot 5 below then gets 1290 + 252 = 1542.
        MAX_WIN_HEIGHT = (deviceScreenHeight - (MENU_TOP_OFFSET + ICON_CORNER_OFFSET * 2));
        winAfterInitLayoutData[0] = MAX_WIN_HEIGHT;
        winAfterInitLayoutData[1] = MENU_TOP_OFFSET;
        // h 1/4      h 1/15      h 2/3      max height + icon offset
        winAfterInitLayoutData[2] = deviceScreenHeight / 4;
        winAfterInitLayoutData[3] = deviceScreenHeight / 15;
        // Integer division happens before the multiplication. A height of 1280 gives 426 × 2 =
        // 852, not 853, while 1920 gives exactly 1280.
        winAfterInitLayoutData[4] = deviceScreenHeight / 3 * 2;
        winAfterInitLayoutData[5] = MAX_WIN_HEIGHT + CONTROL_ICON_OFFSET;

        // Slots 10 and 11 hold the real device size. This differs from SCREEN_WIDTH, which on the
        // widest group is 960.
        winAfterInitLayoutData[10] = deviceScreenWidth;
        winAfterInitLayoutData[11] = deviceScreenHeight;
        // Area 0 covers the whole screen, and area 1 is set to the same rectangle.
        Sprite.initClipRegionArea(DEFAULT_FULL_SCREEN_AREA_INDEX, 0, 0, deviceScreenWidth, deviceScreenHeight);
        // Starts one screen height above the top and is two screens tall. Particles above the
        // visible field therefore stay inside this area.
        Sprite.initClipRegionArea(GAME_FIELD_PARTICLES_AREA, 0, -deviceScreenHeight, deviceScreenWidth, deviceScreenHeight + deviceScreenHeight);
        Sprite.initClipRegionArea(GAME_FIELD_CLIPREGION_AREA_INDEX, 0, 0, deviceScreenWidth, deviceScreenHeight);


    }

    /**
     * Call after preInit. It reads deviceScreenWidth and deviceScreenHeight, which must already
     * hold the device size, and calls initLayout last.
     */
    public void init() {

        // Runs before any size-dependent setup and before currentLevel is read for the background
        // below.
        firstLaunch = funcRef.loadConfig(null);   // true on first launch

        // An off-screen image the full device size. The Canvas built on the next line draws into
        // its bitmap through gameFieldFieldBackGraphics.
        gameFieldBackGround = TrantorImage.createImage(deviceScreenWidth, deviceScreenHeight);

        gameFieldFieldBackGraphics = new TrantorGraphics(new Canvas(gameFieldBackGround.getImage()));

        // Both fields start at the device size. Each size group below then overwrites SCREEN_WIDTH
        // with its own width.
        SCREEN_WIDTH = deviceScreenWidth;
        SCREEN_HEIGHT = deviceScreenHeight;

        // The five size groups are chosen by the widest threshold met: 1080, 720, 480, 320 or 240.
        // Below 240 px nothing here changes, assetsSizeFolder stays "", and the paths built below
        // begin with "/res".
        if (deviceScreenWidth >= 1080) {
            assetsSizeFolder = "1080x1920";
            STONE_WIDTH = 112;
            STONE_HEIGHT = 98;
            SCREEN_WIDTH = 960;
            BACKSPOT_X_OFFSET = 24;
            BACKSPOT_Y_OFFSET = 24;
            // Slot 6 is the only graphics slot taken from a locale folder that varies with size.
            // The 1080 and 720 groups share the same file.
            resGlobalData[6] = "locale/very_very_very_large/res6.dat";

        } else if (deviceScreenWidth >= 720) {
            assetsSizeFolder = "720x1280";
            STONE_WIDTH = 88;
            STONE_HEIGHT = 76;
            SCREEN_WIDTH = 720;
            BACKSPOT_X_OFFSET = 20;
            BACKSPOT_Y_OFFSET = 19;

            resGlobalData[6] = "locale/very_very_very_large/res6.dat";
            // Only the 720 group changes the touch button resources, and the menu value changes
            // only on screens shorter than 1100 px.
            RES_TOUCH_BUTTONS_FOR_TEXT_INPUT = 91;
            if (deviceScreenHeight < 1100) {
                RES_TOUCH_BUTTONS_FOR_MENU = 91;
            }
        } else if (deviceScreenWidth >= 480) {
            assetsSizeFolder = "480x800";
            STONE_WIDTH = 56;
            STONE_HEIGHT = 49;
            SCREEN_WIDTH = 480;
            BACKSPOT_X_OFFSET = 12;
            BACKSPOT_Y_OFFSET = 12;
            resGlobalData[6] = "locale/very_very_large/res6.dat";
        } else if (deviceScreenWidth >= 320) {
            assetsSizeFolder = "320x480";
            STONE_WIDTH = 40;
            STONE_HEIGHT = 34;
            SCREEN_WIDTH = 320;
            BACKSPOT_X_OFFSET = 9;
            BACKSPOT_Y_OFFSET = 8;
            resGlobalData[6] = "locale/very_large/res6.dat";
        } else if (deviceScreenWidth >= 240) {
            assetsSizeFolder = "240x320";
            STONE_WIDTH = 28;
            STONE_HEIGHT = 24;
            SCREEN_WIDTH = 240;
            BACKSPOT_X_OFFSET = 7;
            BACKSPOT_Y_OFFSET = 7;
            resGlobalData[6] = "locale/large/res6.dat";
        }
        // Resets the thresholds that were computed from STONE_WIDTH when it was still 0. On the
        // widest group they become 56 and 112.
        MIN_VECTOR_LENGTH = STONE_WIDTH / 2;
        DETECT_LENGTH_VECTOR = STONE_WIDTH;

        // Slots 0, 3, 4 and 5 use the size folder. Slots 2, 7 and 8 use shared folders that do not
        // depend on screen size.
        resGlobalData[0] = assetsSizeFolder + "/res0.dat";
        resGlobalData[2] = "common/res2.dat";
        resGlobalData[3] = assetsSizeFolder + "/res3.dat";
        resGlobalData[4] = assetsSizeFolder + "/res4.dat";
        resGlobalData[5] = assetsSizeFolder + "/res5.dat";
        resGlobalData[7] = "locale/MULTI/res7.dat";
        resGlobalData[8] = "maps/res8.dat";

        // MUSIC & SOUND RESOURCES
        resGlobalData[1] = "sound/MZX_00_title.mid";
        resGlobalData[9] = "sound/MZX_01_level_start.mid";

        resGlobalData[10] = "sound/SFX_01_menu_bttn.ogg";
        resGlobalData[11] = "sound/SFX_02_cursor_move.ogg";
        resGlobalData[12] = "sound/SFX_03_cursor_rotate.ogg";
        resGlobalData[13] = "sound/SFX_04_line_eleminate.ogg";
        resGlobalData[14] = "sound/SFX_05_stone_fall.ogg";
        resGlobalData[15] = "sound/SFX_06_bonus_stone.ogg";
        resGlobalData[16] = "sound/SFX_07_bomb_stone_1.ogg";
        resGlobalData[17] = "sound/SFX_08_bomb_stone_2.ogg";
        resGlobalData[18] = "sound/SFX_09_magic_cast.ogg";


        // RESOURCE LOADING TYPES (10 = music, 11 = sound effect)
        resGlobalDataType[0] = 0;
        // Each slot's type must match the file stored in the same slot above. Slots 1 and 9 hold
        // MIDI music, marked 10, slots 10 to 18 hold effects, marked 11, and all others are 0.
        resGlobalDataType[1] = 10;
        resGlobalDataType[2] = 0;
        resGlobalDataType[3] = 0;
        resGlobalDataType[4] = 0;
        resGlobalDataType[5] = 0;
        resGlobalDataType[6] = 0;
        resGlobalDataType[7] = 0;
        resGlobalDataType[8] = 0;
        resGlobalDataType[9] = 10;

        resGlobalDataType[10] = 11;
        resGlobalDataType[11] = 11;
        resGlobalDataType[12] = 11;
        resGlobalDataType[13] = 11;
        resGlobalDataType[14] = 11;
        resGlobalDataType[15] = 11;
        resGlobalDataType[16] = 11;
        resGlobalDataType[17] = 11;
        resGlobalDataType[18] = 11;

        // Window metrics use the same five thresholds as the stone sizes above. Below 240 px these
        // statics keep their previous values.
        if (deviceScreenWidth >= 1080) {
            SELECTOR_X_CORRECTION = 0;
            SELECTOR_Y_CORRECTION = 0;
            SELECTOR_OUTWINDOW_OFFSET = 0;

            WINDOW_FRAME_WIDTH = 9;
            WINDOW_FRAME_HEIGHT = 10;

            WINDOW_INNER_OFFSET_WIDTH = 10;
            WINDOW_INNER_OFFSET_HEIGHT = 10;
            WINDOW_INTER_LINE_GAP = 150;
            // initLayout, called at the end of init, sets ICON_CORNER_OFFSET again. This 150 is
            // therefore replaced by 140, while the 65 and 55 set further down match what
            // initLayout writes.
            ICON_CORNER_OFFSET = 150;

        } else if (deviceScreenWidth >= 720) {
            SELECTOR_X_CORRECTION = 50;
            SELECTOR_Y_CORRECTION = 50;
            SELECTOR_OUTWINDOW_OFFSET = 34;

            WINDOW_FRAME_WIDTH = 9;
            WINDOW_FRAME_HEIGHT = 10;

            WINDOW_INNER_OFFSET_WIDTH = 10;
            WINDOW_INNER_OFFSET_HEIGHT = 10;
            WINDOW_INTER_LINE_GAP = 128;
            // On 720-wide devices shorter than 1100 px the line gap is cut to 60, the same value
            // the 480 group uses.
            if (deviceScreenHeight < 1100) {
                WINDOW_INTER_LINE_GAP = 60;
            }
            ICON_CORNER_OFFSET = 65;

        } else if (deviceScreenWidth >= 480) {
            SELECTOR_X_CORRECTION = 50;
            SELECTOR_Y_CORRECTION = 50;
            SELECTOR_OUTWINDOW_OFFSET = 34;

            WINDOW_FRAME_WIDTH = 9;
            WINDOW_FRAME_HEIGHT = 10;

            WINDOW_INNER_OFFSET_WIDTH = 10;
            WINDOW_INNER_OFFSET_HEIGHT = 10;
            WINDOW_INTER_LINE_GAP = 60;
            ICON_CORNER_OFFSET = 55;

        } else if (deviceScreenWidth >= 320) {
            SELECTOR_X_CORRECTION = 0;
            SELECTOR_Y_CORRECTION = 0;
            SELECTOR_OUTWINDOW_OFFSET = 34;

            WINDOW_FRAME_WIDTH = 9;
            WINDOW_FRAME_HEIGHT = 10;

            WINDOW_INNER_OFFSET_WIDTH = 10;
            WINDOW_INNER_OFFSET_HEIGHT = 10;
            WINDOW_INTER_LINE_GAP = 30;

        } else if (deviceScreenWidth >= 240) {
            SELECTOR_X_CORRECTION = 22;
            SELECTOR_Y_CORRECTION = 23;
            SELECTOR_OUTWINDOW_OFFSET = 28;

            WINDOW_FRAME_WIDTH = 4;
            WINDOW_FRAME_HEIGHT = 4;

            WINDOW_INNER_OFFSET_WIDTH = 6;
            WINDOW_INNER_OFFSET_HEIGHT = 6;
            WINDOW_INTER_LINE_GAP = 30;
        }
        // Thirteen levels share one background. Levels 0 to 12 use index 0, and level 27 gives 27
        // / 13 = 2.
        int currentBackgroundIndex = (currentLevel / 13);

        // last resource slot holds the current level background
        resGlobalDataType[19] = 0;
        // Builds the file number as the index plus 10. For example, index 2 on a 480 device gives
        // "480x800/res12.dat".
        resGlobalData[19] = assetsSizeFolder + "/res" + (currentBackgroundIndex + BACKGROUNDS_START_INDEX) + ".dat";
        levelLoadingStatus = LOADING_STATUS_ALL_READY;
        // Records which background slot 19 now holds. A later level needs a different file only
        // when currentLevel / 13 changes.
        loadedBackGroundIndex = currentBackgroundIndex;
        // Runs last because it reads STONE_WIDTH, STONE_HEIGHT and the device size, all settled
        // above. It also overwrites ICON_CORNER_OFFSET.
        initLayout();


    }

}
