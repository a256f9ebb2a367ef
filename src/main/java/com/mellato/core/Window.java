/*
 * Lays out, scrolls, takes input for and paints one on-screen text window, driven by table data
 * held in the shared GameMainCommon object. The window can be plain text, a paged dialogue with an
 * avatar sprite, or a menu of selectable lines. Until initWindow runs, isActive is false and
 * processWindow and drawWindow do nothing. initWindow reads the window's props row and resolves
 * size and position modes, then getStringStartPosition wraps the text into the static
 * lineStartIndexes table, which the scroll methods, proceedControlSequence and drawMultiLineString
 * read by line index. Text embeds 12-character '#' control sequences for actions, cycling options,
 * inline sprites, replacement words, font switches, hidden lines and '#W' page breaks.
 */
package com.mellato.core;

import com.mellato.GameMain;
import com.mellato.GameMainCommon;
import com.mellato.core.Wrappers.TrantorGraphics;

/**
 * Geometry, selection and scroll state are instance fields, but the wrapped-line table, the space
 * width, the icon positions and the game reference are static, so every Window shares them and the
 * last call that writes them decides their contents.
 */
public class Window {
    /**
     * X where the last drawn line starts after alignment; drawMultiLineString overwrites it for
     * each line, so after a draw it holds the start of the last visible line.
     */
    public int currentInnerWinXpos;

    public static final char CONTROL_SYMBOL = '#';//control symbol which shows that further in string is drawn some option
    /**
     * A sequence spans 12 characters: '#', a command letter, a 3-character numeric id at +2, two
     * 2-character fields at +5 and +7, a visibility letter at +9 and a 2-character hidden-line
     * flag at +10. Every parser here skips exactly this many characters after a '#'.
     */
    public static final int CONTROL_SEQUENCE_LENGTH = 12;
    /**
     * Negative position and size props select a mode: -1 means automatic (centered or derived from
     * the screen), and any other -n reads winAfterInitLayoutData[n - 2], e.g. -2 reads slot 0 and
     * -5 reads slot 3.
     */
    public static final int AUTO_WIDTH = -1;
    public static final int AUTO_HEIGHT = -1;
    public static final int AUTO_CENTERING_X = -1;
    public static final int AUTO_CENTERING_Y = -1;
    /**
     * Alignment values are single bits; initWindow accepts only prop values 1 to 4 and otherwise
     * keeps left alignment, and a window becomes center-aligned once its first menu command line
     * is found.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 1;
    public static final int TEXT_ALIGNMENT_RIGHT = 2;
    public static final int TEXT_ALIGNMENT_CENTER = 4;
    /**
     * selectorBar frame ids for the selector's left and right ends; the tiled middle is drawn with
     * frame 1.
     */
    public static final int SELECTOR_LEFT_EDGE_DEFAULT_FRAME = 0;
    public static final int SELECTOR_RIGHT_EDGE_DEFAULT_FRAME = 2;
    public static final int SELECTOR_LEFT_EDGE_INACTIVE_FRAME = 3;
    public static final int SELECTOR_RIGHT_EDGE_INACTIVE_FRAME = 4;

    /**
     * Text item prop value that gives a window with no text: it becomes WINDOW_TYPE_EMPTY, keeps
     * its desired height and skips line layout, scrolling and text drawing.
     */
    public static final int SET_EMPTY_WINDOW = -1;
    public static final int WINDOW_TYPE_NORMAL = 0;
    public static final int WINDOW_TYPE_DIALOGUE = 1;
    public static final int WINDOW_TYPE_EMPTY = 2;
    public static final int WINDOW_TYPE_MENU = 3;
    /**
     * iconState values for setIconState; anything other than ICON_ENABLED disables the icon.
     */
    public static final int ICON_DISABLED = 0;
    public static final int ICON_ENABLED = 1;
    private static final int NOT_USED = 0;
    /**
     * Refresh modes read by drawWindow; REF_TYPE_ONLY_WINDOW, like any value other than
     * ALL_SCREEN, paints the window without the full-screen background.
     */
    private static final int REFRESH_TYPE_ALL_SCREEN = 0;
    private static final int REF_TYPE_ONLY_WINDOW = 1;
    private static final int REFRESH_TYPE_DRAW_ONCE = 2;
    private static final int REF_TYPE_DRAW_ONLY_ICONS = 3;
    private static final int REFRESH_TYPE_ALREADY_DRAWN = 10;
    /**
     * Value of the +5 field of an 'F' sequence, choosing whether the new font's glyphs are
     * centered on the previous font's sample glyph or share its bottom line.
     */
    public static final int CHANGE_FONT_V_ALIGN_CENTER = 0;
    public static final int CHANGE_FONT_V_ALIGN_BOTTOM_LINE = 1;
    public static final int ACTION_DIRECTION_DEFAULT = 0;
    public static final int ACTION_DIRECTION_TO_RIGHT = 1;
    public static final int ACTION_DIRECTION_TO_LEFT = 2;

    /**
     * Used as an index into winLayoutProps: a 1 there makes touch menu buttons narrower, with
     * their end caps centered on the button edges instead of outside them.
     */
    public static final int TOUCH_DRAW_NARROW_BUTTONS = 10;

    /**
     * iconPosition values for setIconState.
     */
    public static final int ICON_ON_LEFT_SIDE = 0;
    public static final int ICON_ON_RIGHT_SIDE = 1;

    /**
     * Read from the character right after '#W' in a dialogue header; only LEFT or RIGHT load an
     * avatar sprite, and any other value gives a half-screen-wide dialogue with no avatar.
     */
    public static final int AVATAR_ICON_NO_AVATAR_ICON = 0;
    public static final int AVATAR_ICON_ALIGN_LEFT = 1;
    public static final int AVATAR_ICON_ALIGN_RIGHT = 2;

    /**
     * ICON_BACK is the default action set by the constructor until initWindow loads the window's
     * own.
     */
    public static final int ICON_OK = 0;
    public static final int ICON_CANCEL = 1;
    public static final int ICON_BACK = 2;
    public static final int ICON_NEXT = 3;
    public static final int ICON_SKIP = 4;
    public static final int ICON_EXIT = 4;
    public static final int ICON_HELP = 5;


    /**
     * Slots of the per-window color array; the window fill and selector fills are skipped when
     * their slot holds COLOR_SET_NO_COLOR.
     */
    public static final int COLOR_SET_NO_COLOR = -1;
    public static final int COLOR_SET_FILL_COLOR_INDEX = 0;
    public static final int COLOR_SET_FONT_COLOR_INDEX = 1;
    public static final int COLOR_SET_SELECTOR_COLOR_INDEX = 2;
    public static final int COLOR_SET_SCROLLER_COLOR_INDEX = 3;
    public static final int COLOR_SET_DRAG_SCROLLER_COLOR_INDEX = 4;

    //Indexes of windowPropSet
    public static final int WIN_TEXT_ITEMS_INDEX = 0;
    /**
     * X, Y, width and height props take either pixels or the negative mode codes described at
     * AUTO_WIDTH.
     */
    public static final int WIN_X_POSITION = 1;
    public static final int WIN_Y_POSITION = 2;
    public static final int WIN_DESIRED_WIDTH = 3;
    public static final int WIN_DESIRED_HEIGHT = 4;
    public static final int WIN_IMAGE_AND_COLOR_SET_INDEX = 5;
    public static final int WIN_DEFAULT_ACTION = 6;
    public static final int WIN_DEFAULT_ACTION_OPTIONS = 7;
    public static final int WIN_TEXT_ALIGNMENT_FLAG = 8;
    public static final int WIN_LEFT_SOFT_KEY_PROPS_ARR_INDEX = 9;
    public static final int WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX = 10;
    public static final int WIN_RASTER_FONT_PROPS_ARR_INDEX = 11;
    public static final int WIN_SHOW_TITLE_LOGO_FLAG = 12;
    public static final int WIN_PROCESS_ALPHA_FLAG_VALUE = 13;
    public static final int WIN_REFRESH_TYPE = 14;
    public static final int WIN_LAYOUT_DATASET = 15;
    public static final int WIN_ALLOW_SCROLLBAR = 16;
    /**
     * Clip slot used by most window drawing: set to the whole window for background and avatar,
     * narrowed per border strip, and set to the inner text area before text so glyphs and inline
     * sprites are cut at its edges.
     */
    private static final int COMMON_CLIPREGION_AREA_INDEX = 4;
    //Indexes of winLayoutDataSet
    public static final int WINDOW_BORDER_X_INDEX = 3;
    public static final int WINDOW_BORDER_Y_INDEX = 4;
    public static final int WINDOW_MARGIN_X_INDEX = 5;
    public static final int WINDOW_MARGIN_Y_INDEX = 6;
    public static final int ICON_CORNER_OFFSET_INDEX = 7;
    /**
     * A 1 in the UTF mode slot makes every glyph advance by the font's frame width instead of its
     * own width.
     */
    public static final int UTF_MODE_PERMISSON_INDEX = 8;
    public static final int INTER_LINE_GAP_INDEX = 9;
    /**
     * Pixel adjustments to the selector's clip edges and end frames (X) and to its drawn Y, which
     * is reduced by the Y value.
     */
    public static final int SELECTOR_X_CORRECTION_INDEX = 0;
    public static final int SELECTOR_Y_CORRECTION_INDEX = 1;
    public static final int SELECTOR_PADDING_X_INDEX = 2;
    //Indexes of lineStartIndexes
    public static final int LINE_DATA_WIDTH_IN_CHARS_INDEX = 0;
    /**
     * The char count includes the newline or break position that ends the line, so each line is
     * drawn from its start up to start + count - 1, exclusive.
     */
    public static final int LINE_DATA_WIDTH_IN_PIXELS_INDEX = 1;
    public static final int LINE_DATA_LINE_START_POS_INDEX = 2;
    //Flags for <P> symbol OR byte

    public static final int SPRITE_ALIGNMENT_LEFT = 1;
    public static final int SPRITE_ALIGNMENT_RIGHT = 2;
    public static final int SPRITE_ALIGNMENT_CENTER = 4;
    /**
     * Sentinel in drawMultiLineString meaning no aligned sprite position was chosen on the current
     * line, so sprites are drawn at the text cursor and advance it.
     */
    public static final int SPRITE_ALIGNMENT_INLINE = -100;
    /**
     * With this bit in a 'P' option, the sprite's phase is advanced on each draw and written back
     * into the text at +7.
     */
    public static final int INSERT_PIC_IS_ANIMATED_SPRITE = 8;
    /**
     * Used as a winLayoutProps index; the value there is subtracted from every glyph advance.
     */
    public static final int MOVE_NEXT_SYM_LEFT_BY_N_PX = 11;

    /**
     * spriteSelectorY holds this until the selected menu line is drawn, so it keeps this value
     * while that line is scrolled out of view.
     */
    public static final int SELECTOR_CURRENT_VISIBILITY=-100;
    /**
     * Width of the space glyph in the font of the window initialized last, taken from the same
     * sprite info (6) that getCharWidth uses as a glyph advance.
     */
    private static int spaceWidth;
    public int spriteSelectorY;

    /////vars
    private Sprite verticalBar;
    private Sprite horizontalBar;
    private Sprite cornerSet;
    private Sprite selectorBar;
    /**
     * Static, so every Window shares one game object; each constructor call replaces it for all
     * instances.
     */
    public static GameMainCommon gameMainRef;
    private Sprite windowBackGround;
    private Sprite screenBackGround;
    private Sprite windowFont;
    /**
     * Defaults only; initWindow replaces the reference with the shared array for the window's
     * image set.
     */
    private int[] colorSet = new int[]{0x000000, 0xffffff, 0x0000ff,
            0x000000, 0x111111};
    /**
     * The winLayoutDataSet row named by the window's layout prop, indexed by the *_INDEX constants
     * and by TOUCH_DRAW_NARROW_BUTTONS and MOVE_NEXT_SYM_LEFT_BY_N_PX.
     */
    private int[] winLayoutProps;
    /**
     * Points at the shared textItems buffer itself, so drawing an animated 'P' sprite rewrites its
     * phase digits in that buffer.
     */
    private StringBuffer textContent;
    public int winXPos;
    public int winYPos;
    /**
     * Text area inside border and margin; calculateInnerAreaBorders keeps it in step with the
     * outer frame, and all hit tests and text drawing use it.
     */
    public int innerWinXPos;
    public int innerWinYPos;
    /**
     * Outer window size including borders; calculateInnerAreaBorders may grow it to fit whole
     * frame tiles.
     */
    public int winWidthPx;
    public int winHeightPx;
    /**
     * Width of the widest menu line, counting each option at its widest choice; sets touch button
     * width and is capped at winWidthPx after layout.
     */
    private int maxWinMenuWidth;
    public int innerWinWidth;
    private int innerWinHeight;
    /**
     * Frame height of the font sprite; every line advance builds on it.
     */
    public int fontHeight;
    public int interLineGap;
    /**
     * Rows of softKeyIconsPropSet for the two corner icons, or negative for none: column 0 is the
     * frame drawn and is compared against 1 and 2, columns 1 and 2 are the action and option, and
     * column 4 is the initial active flag.
     */
    private int leftSoftKeyIcon;
    private int rightSoftKeyIcon;
    private boolean leftSoftKeyIconIsActive = false;
    private boolean rightSoftKeyIconIsActive = false;
    /**
     * True when prop WIN_ALLOW_SCROLLBAR is 1; on touch screens a menu without it shows all its
     * lines at once.
     */
    private boolean allowScrollBar;
    private int textAlignment = TEXT_ALIGNMENT_LEFT;
    /**
     * The avatar sprite stays null for non-dialogue windows and for dialogues whose header names a
     * missing sprite or an alignment other than left or right.
     */
    private int dialogueAvatarIconAlignment;
    private Sprite dialogueAvatarIcon;
    private boolean isDialogueAvatarIconAnimated;
    /**
     * Fired on a tap inside text windows, on fire in touch mode, on dialogue soft-key action 9 and
     * when isBackPressed is set with no other action; a dialogue header overrides the prop value.
     */
    private int defaultAction;
    private int defaultActionOptions;
    /**
     * processWindow fires an action for this flag and then clears it; initWindow also resets it.
     */
    public boolean isBackPressed = false;

    //selector and his consts
    private int topSelectorIndex; //first selectable line index
    private int bottomSelectorIndex; //last selectable line index
    private int topStopIndex;
    private int bottomStopIndex;
    /**
     * Absolute line index of the menu selection in lineStartIndexes, kept between topSelectorIndex
     * and bottomSelectorIndex.
     */
    public int selectorIndex = 0;
    /**
     * Computed from desired height, then clamped to the total line count after layout.
     */
    public int winHeightInLines;
    /**
     * First visible line; scrolling keeps it between 0 and bottomStopIndex.
     */
    public int curLineIndex;
    /**
     * Selection relative to the first selectable line, refreshed by processWindow and
     * proceedControlSequence.
     */
    public int realSelectorIndex = 0;
    public int windowIndex;
    /**
     * Its pixel width in the window font sets the minimum text width of a dialogue with an avatar.
     */
    private StringBuffer minStringSample = new StringBuffer("Test string");

    /**
     * Sprite whose frames are the soft-key icons, picked by column 0 of softKeyIconsPropSet.
     */
    private Sprite controlIcons;
    /**
     * Reset to the default frames by every initWindow.
     */
    public int selectorLeftFrameId;
    public int selectorRightFrameId;

    /**
     * The bar is visible only when not all lines fit; the thumb top and height and the track's
     * left and width are screen pixels recomputed by calculateScrollBar.
     */
    private boolean isScrollBarVisible;
    /**
     * Thumb top when a drag started; later drag positions are measured from it.
     */
    public int scrollBarStartDragYDelta;
    private boolean isScrollBarPageTouched;
    private int scrollBarPageTopPx;
    private int scrollBarPageHeightPx;
    private int scrollBarLeftPx;
    private int scrollBarWidthPx;
    /**
     * Touch menu button sprite: frame 0 is the left cap, 1 the tiled body and 2 the right cap.
     */
    private Sprite menuButton;
    /**
     * Edge tiles per side, used when the edge sprites have exactly two frames; set by
     * calculateInnerAreaBorders.
     */
    private int menuBarRepeatCountX;
    private int menuBarRepeatCountY;
    private boolean drawNarrowButtonsForTouch;

    /**
     * Tiles needed to cover the screen and the window interior with the background sprites,
     * rounded up.
     */
    private int inBgPieceScreenWidth;
    private int inBgPieceScreenHeight;
    private int inBgPieceWindowWidth;
    private int inBgPieceWindowHeight;
    public int windowType = WINDOW_TYPE_NORMAL;
    /**
     * Copied from props on each init; drawWindow turns DRAW_ONCE into ALREADY_DRAWN after the
     * first paint.
     */
    private int windowRefreshType;

    /**
     * Sum of line heights added up by getStringStartPosition; initWindow zeroes it before layout
     * because that method only adds to it.
     */
    private int winTotalHeightPx;
    /**
     * Total wrapped line count returned by getStringStartPosition.
     */
    public int winTotalHeightLines;
    public boolean isActive;
    private boolean isEmptyWindow;

    /**
     * Text range laid out: the start skips a dialogue header and, on paging, continues past the
     * previous page; the end is the text length or the character before a '#W' page break.
     */
    private int absStartLineOffset;
    private int absEndLineOffset;

    /**
     * Static and shared by all windows: each row is one wrapped line of the window laid out last,
     * and at most 999 rows are filled because layout stops when the last row is reached.
     */
    private static int[][] lineStartIndexes = new int[1000][3];
    /*
        0 - line width in chars,
        1 - line width in pixels
        2 - line start position
     */

    public static int iconY;
    /**
     * Screen positions of the soft-key icons, static and recomputed by each initWindow from the
     * icon sprite size and corner offset.
     */
    public static int iconLeftX;
    public static int iconRightX;


    /**
     * Starts with ICON_BACK as default action; all layout state waits for initWindow.
     */
    public Window(GameMainCommon gameMain) {
        defaultAction = ICON_BACK;
        defaultActionOptions = 0;
        gameMainRef = gameMain;
    }

    /**
     * A non-negative index loads that window's row and starts its text from the top; a negative
     * one keeps the current window and continues its text after the last '#W' page break. It then
     * picks sprites and colors, resolves size and position modes, parses a dialogue header, lays
     * out the text, fits height to content, sets scroll and selection limits and places soft-key
     * icons. Any exception is caught, leaving the window only partly set up.
     */
    public void initWindow(int winIndex) {
        // Turns off the core's delay-repeat mode for every new window or page.
        gameMainRef.coreRef.delayRepeatMode = false;
        try {
            if (winIndex >= 0) {
                windowIndex = winIndex;
                absStartLineOffset = 0;
                windowType = WINDOW_TYPE_NORMAL;
            } else {
                // absEndLineOffset points just before the '#' of the next '#W' sequence, so the
                // new start lands on that '#' and the page's header is parsed from there.
                absStartLineOffset = absEndLineOffset + 1;
            }

            isActive = true;
            textAlignment = TEXT_ALIGNMENT_LEFT;
            dialogueAvatarIcon = null;
            isDialogueAvatarIconAnimated = false;
            curLineIndex = 0;
            maxWinMenuWidth = 0;
            selectorLeftFrameId = SELECTOR_LEFT_EDGE_DEFAULT_FRAME;
            selectorRightFrameId = SELECTOR_RIGHT_EDGE_DEFAULT_FRAME;
            isScrollBarVisible = false;
            isScrollBarPageTouched = false;

            // Props row for this window, then the layout row it names.
            int[] winProps = gameMainRef.windowPropSet[windowIndex];
            winLayoutProps = gameMainRef.winLayoutDataSet[winProps[WIN_LAYOUT_DATASET]];

            if (winProps[WIN_TEXT_ALIGNMENT_FLAG] != 0 && winProps[WIN_TEXT_ALIGNMENT_FLAG] <= 4) {
                textAlignment = winProps[WIN_TEXT_ALIGNMENT_FLAG] & 0x07;
            }
            winXPos = winProps[WIN_X_POSITION];
            winYPos = winProps[WIN_Y_POSITION];
            winWidthPx = winProps[WIN_DESIRED_WIDTH];
            defaultAction = winProps[WIN_DEFAULT_ACTION];
            defaultActionOptions = winProps[WIN_DEFAULT_ACTION_OPTIONS];
            allowScrollBar = winProps[WIN_ALLOW_SCROLLBAR] == 1;

            // Image set slots: 0 corners, 1 horizontal edge, 2 vertical edge, 3 selector, 4
            // soft-key icons, 5 window background, 6 screen background, 7 menu button; the same
            // prop also selects the color set.
            Sprite[] winImages = gameMainRef.winImageSet[winProps[WIN_IMAGE_AND_COLOR_SET_INDEX]];

            windowFont = gameMainRef.winRasterFontSet[winProps[WIN_RASTER_FONT_PROPS_ARR_INDEX]];

            cornerSet = winImages[0];
            horizontalBar = winImages[1];
            verticalBar = winImages[2];
            selectorBar = winImages[3];
            controlIcons = winImages[4];

            windowBackGround = winImages[5];
            screenBackGround = winImages[6];
            menuButton = winImages[7];

            colorSet = gameMainRef.winColorSet[winProps[WIN_IMAGE_AND_COLOR_SET_INDEX]];
            windowRefreshType = winProps[WIN_REFRESH_TYPE];

            fontHeight = windowFont.frameHeight;
            int desiredHeight = winProps[WIN_DESIRED_HEIGHT];

            // A negative desired height of -1 takes four fifths of the screen (320 gives 256);
            // other codes read layout data, trimmed so a window with a fixed Y does not run past
            // the bottom.
            if (winProps[WIN_DESIRED_HEIGHT] < 0) {
                if (winProps[WIN_DESIRED_HEIGHT] == AUTO_HEIGHT) {
                    desiredHeight = (gameMainRef.deviceScreenHeight / 5) * 4;
                } else {
                    desiredHeight = gameMainRef.winAfterInitLayoutData[winProps[WIN_DESIRED_HEIGHT] * -1 - 2];
                    if (winYPos != AUTO_CENTERING_Y && winYPos + desiredHeight > gameMainRef.deviceScreenHeight) {
                        desiredHeight = gameMainRef.deviceScreenHeight - winYPos;
                    }
                }

            }
            if (winProps[WIN_DESIRED_WIDTH] < 0) {
                if (winProps[WIN_DESIRED_WIDTH] == AUTO_WIDTH) {
                    // Auto width spans the screen minus both borders but no more than the screen
                    // height, e.g. a 480x320 screen with 4 px borders gives 472, capped to 320.
                    winWidthPx = (gameMainRef.deviceScreenWidth - winLayoutProps[WINDOW_BORDER_X_INDEX] * 2);
                    if (winWidthPx > gameMainRef.deviceScreenHeight)
                    {
                        winWidthPx = gameMainRef.deviceScreenHeight;
                    }
                } else {
                    winWidthPx = gameMainRef.winAfterInitLayoutData[winProps[WIN_DESIRED_WIDTH] * -1 - 2];

                }
                if (gameMainRef.deviceScreenWidth > gameMainRef.deviceScreenHeight) {
                }
            }
            if (winProps[WIN_TEXT_ITEMS_INDEX] == SET_EMPTY_WINDOW) {
                windowType = WINDOW_TYPE_EMPTY;
            } else {
                // absEndLineOffset is reset to the full text length, so a page end found by the
                // previous layout is dropped before this layout finds the next one.
                textContent = gameMainRef.textItems[winProps[WIN_TEXT_ITEMS_INDEX]];
                absEndLineOffset = textContent.length(); //offsets
                // The dialogue test looks only at the text's first two characters, but header
                // fields are read relative to absStartLineOffset, so each page's own '#W' sequence
                // supplies that page's avatar and default action.
                if ((textContent.charAt(0) == CONTROL_SYMBOL) && (textContent.charAt(1) == 'W')) {
                    windowType = WINDOW_TYPE_DIALOGUE;
                    dialogueAvatarIconAlignment = gameMainRef.coreRef.convertStringToNumber(textContent, absStartLineOffset + 2, 1);
                    if ((dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_LEFT) || (dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_RIGHT)) {
                        // Sprite id comes from the header's 3-character field at +3 and phase from
                        // the 2-character field at +6; phase 99 means animate starting from phase
                        // 0.
                        int spriteIndex = gameMainRef.coreRef.convertStringToNumber(textContent, absStartLineOffset + 3, 3);
                        dialogueAvatarIcon = gameMainRef.mainSprites[spriteIndex];
                        if (dialogueAvatarIcon != null) {
                            int animPhase = gameMainRef.coreRef.convertStringToNumber(textContent, absStartLineOffset + 6, 2);
                            if (animPhase == 99) {
                                isDialogueAvatarIconAnimated = true;
                                animPhase = 0;
                            }
                            dialogueAvatarIcon.setPhase(animPhase);
                            // Height must fit the avatar plus borders and margins, and at least
                            // five font lines.
                            int minHeight = dialogueAvatarIcon.frameHeight + (winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2;
                            if (minHeight < fontHeight * 5) {
                                minHeight = fontHeight * 5;
                            }
                            if (desiredHeight < minHeight) {
                                desiredHeight = minHeight;
                            }
                            // Width must fit the avatar, the sample string in the window font, and
                            // borders and margins on both sides.
                            int minDialogTextLength = gameMainRef.coreRef.getStringWidth(gameMainRef.winRasterFontSet[winProps[WIN_RASTER_FONT_PROPS_ARR_INDEX]],
                                    minStringSample, 0, winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1, winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX]);
                            int minWidth = dialogueAvatarIcon.frameWidth + minDialogTextLength + (winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 2;
                            if (winWidthPx < minWidth) {
                                winWidthPx = minWidth;
                            }
                        } else {
                            // Without an avatar the dialogue is half the screen wide with a 4:3
                            // shape, e.g. a 240 px screen gives 120 by 90.
                            winWidthPx = gameMainRef.deviceScreenWidth / 2;
                            desiredHeight = (winWidthPx / 4) * 3;
                        }
                    } else {
                        winWidthPx = gameMainRef.deviceScreenWidth / 2;
                        desiredHeight = (winWidthPx / 4) * 3;
                    }
                    // The header's character at +8 overrides the default action; text then starts
                    // 13 characters later, past the 12-character sequence and the one character
                    // after it.
                    defaultAction = gameMainRef.coreRef.convertStringToNumber(textContent, absStartLineOffset + 8, 1);
                    absStartLineOffset += 13;
                } else {
                    // Non-dialogue windows on touch screens clear the game's current touch button
                    // set.
                    if (gameMainRef.touchscreen) {
                        gameMainRef.currentTouchButtonSet = -1;
                    }
                }
            }
            interLineGap = winLayoutProps[INTER_LINE_GAP_INDEX];
            drawNarrowButtonsForTouch = winLayoutProps[TOUCH_DRAW_NARROW_BUTTONS] == 1;
            // E.g. 256 px high with border 4 and margin 6 leaves 236; touch mode divides by font
            // height plus gap (16 + 4 gives 11 lines), key mode by font height alone unless the
            // window is already a menu (14 lines). Auto-centered touch windows divide the full
            // height by font height.
            if (gameMainRef.touchscreen) {
                if (winYPos != AUTO_CENTERING_Y) {
                    winHeightInLines = (desiredHeight - ((winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2)) / (fontHeight + interLineGap);
                } else {
                    winHeightInLines = (desiredHeight) / fontHeight;
                }
            } else {
                winHeightInLines = (desiredHeight - ((winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2))
                        / (windowType == WINDOW_TYPE_MENU ? fontHeight + interLineGap : fontHeight);
            }

            // Frame height for whole lines: borders and margins plus line heights, dropping the
            // trailing gap in menus; an empty window keeps its desired height.
            if (windowType != WINDOW_TYPE_EMPTY) {
                winHeightPx = ((winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2)
                        + ((windowType == WINDOW_TYPE_MENU ? fontHeight + interLineGap : fontHeight) * winHeightInLines) - (windowType == WINDOW_TYPE_MENU ? interLineGap : 0);
            } else {
                winHeightPx = desiredHeight;
            }

            // Auto X centers the window, e.g. a 240 px screen and 200 px window give 20.
            if (winXPos < 0) {
                if (winXPos == AUTO_CENTERING_X) {
                    winXPos = (gameMainRef.deviceScreenWidth - winWidthPx) >> 1;
                } else {
                    winXPos = gameMainRef.winAfterInitLayoutData[winXPos * -1 - 2];
                }
            }

            // An icon starts active when column 4 of its row is 1.
            leftSoftKeyIcon = winProps[WIN_LEFT_SOFT_KEY_PROPS_ARR_INDEX];
            rightSoftKeyIcon = winProps[WIN_RIGHT_SOFT_KEY_PROPS_ARR_INDEX];
            if (leftSoftKeyIcon >= 0) {
                leftSoftKeyIconIsActive = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][4] == 1;
            }
            if (rightSoftKeyIcon >= 0) {
                rightSoftKeyIconIsActive = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][4] == 1;
            }
            // While hiddenLineData[11] is 0, icons of type 1 or 2 are hidden; processWindow then
            // fires them through isBackPressed instead of by key.
            if (gameMainRef.hiddenLineData[11] == 0) {
                if ((leftSoftKeyIcon >= 0) && leftSoftKeyIconIsActive && ((gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == 2) || (gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == 1))) {
                    leftSoftKeyIconIsActive = false;
                }
                if ((rightSoftKeyIcon >= 0) && rightSoftKeyIconIsActive && ((gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == 2) || (gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == 1))) {
                    rightSoftKeyIconIsActive = false;
                }
            }

            isBackPressed = false;

            // Auto Y centers between the title logo offset (when shown) and the icon strip (when
            // any icon is active), e.g. screen 320, logo offset 40, icon offset 30 and height 200
            // leave 250 px, so Y = 40 + 25 = 65.
            if (winYPos < 0) {
                if (winYPos == AUTO_CENTERING_Y) {
                    int maxWinHeightPx = gameMainRef.deviceScreenHeight - (winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1 ? gameMainRef.MENU_TOP_OFFSET : 0)
                            - ((((leftSoftKeyIcon != -1) && leftSoftKeyIconIsActive) || ((rightSoftKeyIcon != -1) && rightSoftKeyIconIsActive)) ? gameMainRef.CONTROL_ICON_OFFSET : 0);
                    winYPos = ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1 ? gameMainRef.MENU_TOP_OFFSET : 0)) + ((maxWinHeightPx - winHeightPx) >> 1);
                } else {
                    winYPos = gameMainRef.winAfterInitLayoutData[winYPos * -1 - 2];
                }
            }
            // A window showing the title logo never starts above the logo offset.
            if ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1) && (winYPos < gameMainRef.MENU_TOP_OFFSET)) {
                winYPos = gameMainRef.MENU_TOP_OFFSET;
            }

            // Must run before layout, which wraps text against innerWinWidth.
            calculateInnerAreaBorders();
            // Layout only adds to winTotalHeightPx, so it starts from zero.
            winTotalHeightPx = 0;

            if (windowType != WINDOW_TYPE_EMPTY) {
                winTotalHeightLines = getStringStartPosition();
                // Auto-centered windows recount visible lines from the full desired height, since
                // they are re-centered after their height is fitted.
                if (winProps[WIN_Y_POSITION] == AUTO_CENTERING_Y) {
                    winHeightInLines = (desiredHeight) / (fontHeight + (windowType == WINDOW_TYPE_MENU ? interLineGap : 0));
                }

                // Never more visible lines than exist; on touch screens a menu without a scrollbar
                // shows every line.
                if (winHeightInLines > winTotalHeightLines) {
                    winHeightInLines = winTotalHeightLines;
                }
                if (gameMainRef.touchscreen && (windowType == WINDOW_TYPE_MENU) && !allowScrollBar) {
                    winHeightInLines = winTotalHeightLines;
                }

                // All windows except dialogues with an avatar shrink to their content: line count
                // times line height, replaced by the measured content height when that is smaller,
                // minus a menu's trailing gap plus the frame. Auto-centered ones are then centered
                // again with the new height.
                if (!(windowType == WINDOW_TYPE_DIALOGUE) || (windowType == WINDOW_TYPE_DIALOGUE && dialogueAvatarIcon == null)) {
                    int predictedHeight = winHeightInLines * (windowType == WINDOW_TYPE_MENU ? fontHeight + interLineGap : fontHeight);
                    if (predictedHeight > winTotalHeightPx + (windowType == WINDOW_TYPE_MENU ? interLineGap : 0)) {
                        predictedHeight = winTotalHeightPx;
                    }
                    winHeightPx = predictedHeight - (windowType == WINDOW_TYPE_MENU ? interLineGap : 0) + ((winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]) * 2);

                    if (winProps[WIN_Y_POSITION] == AUTO_CENTERING_Y) {
                        int maxWinHeightPx = gameMainRef.deviceScreenHeight - (winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1 ? gameMainRef.MENU_TOP_OFFSET : 0)
                                - ((((leftSoftKeyIcon != -1) && leftSoftKeyIconIsActive) || ((rightSoftKeyIcon != -1) && rightSoftKeyIconIsActive)) ? gameMainRef.CONTROL_ICON_OFFSET : 0);
                        winYPos = ((winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1 ? gameMainRef.MENU_TOP_OFFSET : 0)) + ((maxWinHeightPx - winHeightPx) >> 1);
                    }
                    // Geometry changed, so the inner borders are recomputed.
                    calculateInnerAreaBorders();
                }

                // Thumb size and track placement need the final inner area and line counts, so
                // this runs after all geometry changes.
                calculateScrollBar();

                // E.g. topSelectorIndex 2 with 5 visible lines gives -2, clamped to 0 below.
                topStopIndex = topSelectorIndex - winHeightInLines + 1;
                bottomStopIndex = bottomSelectorIndex - winHeightInLines + 1;
                if (topStopIndex < 0) {
                    topStopIndex = 0;
                }
                if (bottomStopIndex < 0) {
                    bottomStopIndex = 0;
                }

                realSelectorIndex = 0;
                // maxWinMenuWidth never exceeds the frame width, which bounds the touch buttons.
                if (maxWinMenuWidth > winWidthPx) {
                    maxWinMenuWidth = winWidthPx;
                }
            }

            // Ceiling division: a 240 px screen with 64 px tiles needs 3 whole tiles plus 1
            // partial, so 4 columns.
            if (screenBackGround != null) {
                inBgPieceScreenWidth = gameMainRef.deviceScreenWidth / screenBackGround.frameWidth + (gameMainRef.deviceScreenWidth % screenBackGround.frameWidth != 0 ? 1 : 0);
                inBgPieceScreenHeight = gameMainRef.deviceScreenHeight / screenBackGround.frameHeight + (gameMainRef.deviceScreenHeight % screenBackGround.frameHeight != 0 ? 1 : 0);
            }
            if (windowBackGround != null) {
                inBgPieceWindowWidth = (winWidthPx - (winLayoutProps[WINDOW_BORDER_X_INDEX] * 2)) / windowBackGround.frameWidth + ((winWidthPx - (winLayoutProps[WINDOW_BORDER_X_INDEX] * 2)) % windowBackGround.frameWidth != 0 ? 1 : 0);
                inBgPieceWindowHeight = (winHeightPx - (winLayoutProps[WINDOW_BORDER_Y_INDEX] * 2)) / windowBackGround.frameHeight + ((winHeightPx - (winLayoutProps[WINDOW_BORDER_Y_INDEX] * 2)) % windowBackGround.frameHeight != 0 ? 1 : 0);
            }

            // Tells the game whether to show its title logo with this window.
            gameMainRef.showTitleLogo = (winProps[WIN_SHOW_TITLE_LOGO_FLAG] == 1);
            setWindowProcessAlpha(winProps[WIN_PROCESS_ALPHA_FLAG_VALUE]);

            // ' ' - 32 is the space frame, since glyph frames start at character code 32.
            spaceWidth = windowFont.getSpriteInfo(6, ' ' - 32);

            if (GameMain.debug) {
                System.out.println("------------------- WINDOW DATA -----------------------");
                System.out.println("winIndex:" + winIndex + " windowType:" + windowType + " textItems Index:" + winProps[WIN_TEXT_ITEMS_INDEX]);
                System.out.println("topSelectorIndex:" + topSelectorIndex + " bottomSelectorIndex:" + bottomSelectorIndex);
                System.out.println("topStopIndex:" + topStopIndex + " bottomStopIndex:" + bottomStopIndex);
                System.out.println("bottomStopIndex:" + bottomStopIndex);
                System.out.println("winHeightPx:" + winHeightPx + " winHeightInLines:" + winHeightInLines);
                System.out.println("---------------------------------------");
            }
            // Icons are placed from a point ICON_CORNER_OFFSET in from the bottom corners, shifted
            // by half the icon size; e.g. offset 20 with 24 px icons gives a left X of 8.
            iconY = gameMainRef.deviceScreenHeight - (controlIcons.frameHeight >> 1) - winLayoutProps[ICON_CORNER_OFFSET_INDEX];
            iconLeftX = winLayoutProps[ICON_CORNER_OFFSET_INDEX] - (controlIcons.frameWidth >> 1);
            iconRightX = gameMainRef.deviceScreenWidth - (controlIcons.frameWidth >> 1) - winLayoutProps[ICON_CORNER_OFFSET_INDEX];
        } catch (Exception e) {
            if (GameMain.debug) {
                e.printStackTrace();
            }
        }
    }

    private void calculateScrollBar() {
        if (winTotalHeightLines == 0) {
            return;
        }
        scrollBarPageHeightPx = (innerWinHeight * winHeightInLines) / winTotalHeightLines;
        if (scrollBarPageHeightPx != innerWinHeight) {
            isScrollBarVisible = true;
            scrollBarPageTopPx = innerWinYPos + (innerWinHeight * curLineIndex) / winTotalHeightLines;
            // With two-frame vertical edges the track sits inside the right border strip, no wider
            // than the border or twice the font's frame-1 advance, and is trimmed so it never
            // overlaps the text area.
            if ((verticalBar != null) && (verticalBar.getLastFrameIndex() == 1)) {
                scrollBarWidthPx = winLayoutProps[WINDOW_BORDER_X_INDEX];
                if (scrollBarWidthPx > (windowFont.getSpriteInfo(6, 1) * 2)) {
                    scrollBarWidthPx = (windowFont.getSpriteInfo(6, 1) * 2);
                }
                scrollBarLeftPx = winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX] + verticalBar.getSpriteInfo(100, 1) + verticalBar.getSpriteInfo(3, 1)
                        - scrollBarWidthPx - 1;
                if (scrollBarLeftPx < innerWinXPos + innerWinWidth) {
                    scrollBarWidthPx -= innerWinXPos + innerWinWidth - scrollBarLeftPx;
                    scrollBarLeftPx = innerWinXPos + innerWinWidth;
                }
            } else {
                // Otherwise the track starts at the text area's right edge, half a frame-1 advance
                // further right when there is no edge sprite, and takes half the spare width minus
                // the border.
                scrollBarLeftPx = (verticalBar == null) ? (innerWinXPos + innerWinWidth + (windowFont.getSpriteInfo(6, 1) / 2)) : (innerWinXPos + innerWinWidth - 1);
                scrollBarWidthPx = ((winWidthPx - innerWinWidth) >> 1) - winLayoutProps[WINDOW_BORDER_X_INDEX] - 1;
                if (scrollBarWidthPx > (windowFont.getSpriteInfo(6, 1) * 2)) {
                    scrollBarWidthPx = (windowFont.getSpriteInfo(6, 1) * 2);
                }
            }
            // Screens wider than 240 and narrower than 640 get at least width / 40 (8 px at 320),
            // grown leftward so the right edge stays put; screens up to 240 get at least 2 px.
            if ((gameMainRef.deviceScreenWidth > 240) && (scrollBarWidthPx < (gameMainRef.deviceScreenWidth / 40)) && (gameMainRef.deviceScreenWidth < 640)) {
                scrollBarLeftPx += scrollBarWidthPx;
                scrollBarWidthPx = gameMainRef.deviceScreenWidth / 40;
                scrollBarLeftPx -= scrollBarWidthPx;
            } else if ((gameMainRef.deviceScreenWidth <= 240) && (scrollBarWidthPx < 2)) {
                scrollBarWidthPx = 2;
                scrollBarLeftPx--;
            }
        }
    }

    private void setWindowProcessAlpha(int alphaValue) {
    }

    /**
     * With two-frame edge sprites it first rounds the repeated edge length up to whole tiles,
     * grows the frame and moves it back by half the growth, so the frame stays centered while the
     * inner area keeps its position and size. E.g. 100 px to tile with 16 px tiles becomes 7
     * tiles: width grows by 12, winXPos moves 6 left, and moveX 6 is added back for the inner X.
     */
    private void calculateInnerAreaBorders() {
        int moveX = 0;
        int moveY = 0;
        if ((horizontalBar != null) && (horizontalBar.getLastFrameIndex() == 1)) {
            int repeatedWidth = winWidthPx - ((cornerSet.frameWidth - Math.abs(cornerSet.getSpriteInfo(100, 0))) +
                    Math.abs(cornerSet.getSpriteInfo(100, 1)) + winLayoutProps[WINDOW_BORDER_X_INDEX]);
            if (repeatedWidth % horizontalBar.frameWidth != 0) {
                menuBarRepeatCountX = (repeatedWidth / horizontalBar.frameWidth) + 1;
                int winWidthPxUpd = (horizontalBar.frameWidth * menuBarRepeatCountX) + (cornerSet.frameWidth - Math.abs(cornerSet.getSpriteInfo(100, 0)))
                        + winLayoutProps[WINDOW_BORDER_X_INDEX] + Math.abs(cornerSet.getSpriteInfo(100, 1));
                moveX = (winWidthPx - winWidthPxUpd) >> 1;
                winXPos += moveX;
                moveX = Math.abs(moveX);
                winWidthPx = winWidthPxUpd;
            } else {
                menuBarRepeatCountX = repeatedWidth / horizontalBar.frameWidth;
            }
        }
        // Same rounding for the height, using the vertical edge sprite.
        if ((verticalBar != null) && (verticalBar.getLastFrameIndex() == 1)) {
            int repeatedHeight = winHeightPx - ((cornerSet.frameHeight - Math.abs(cornerSet.getSpriteInfo(101, 0))) +
                    Math.abs(cornerSet.getSpriteInfo(101, 3)) + winLayoutProps[WINDOW_BORDER_Y_INDEX]);
            if (repeatedHeight % verticalBar.frameHeight != 0) {
                menuBarRepeatCountY = (repeatedHeight / verticalBar.frameHeight) + 1;
                int winHeightPxUpd = (verticalBar.frameHeight * menuBarRepeatCountY) + (cornerSet.frameHeight - Math.abs(cornerSet.getSpriteInfo(101, 0)))
                        + winLayoutProps[WINDOW_BORDER_Y_INDEX] + Math.abs(cornerSet.getSpriteInfo(101, 3));
                moveY = (winHeightPx - winHeightPxUpd) >> 1;
                winYPos += moveY;
                moveY = Math.abs(moveY);
                winHeightPx = winHeightPxUpd;
            } else {
                menuBarRepeatCountY = repeatedHeight / verticalBar.frameHeight;
            }
        }
        // moveX and moveY cancel the frame's shift so the inner area stays where it was before the
        // frame grew; both are 0 without tile rounding.
        innerWinXPos = winXPos + moveX + (winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]);
        innerWinWidth = winWidthPx - ((winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX] + moveX) * 2);
        innerWinYPos = winYPos + moveY + (winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX]);
        innerWinHeight = winHeightPx - ((winLayoutProps[WINDOW_BORDER_Y_INDEX] + winLayoutProps[WINDOW_MARGIN_Y_INDEX] + moveY) * 2);
    }

    /**
     * Handles touch scrollbar taps and drags, swipes, taps and menu button hits, then key
     * scrolling, activation and option cycling, then soft keys, firing actions through doAction.
     * Consumed pointer, tap or key data is reset so later checks in the same call do not see it
     * again. An inactive window only clears isBackPressed.
     */
    public void processWindow() {
        if (!isActive) {
            isBackPressed = false;
            return;
        }
        if (gameMainRef.touchscreen) {
            if (this.isScrollBarVisible) {
                // A pointer more than two track widths left of the track cancels a thumb touch
                // when no drag is active.
                if (!gameMainRef.dragModeActive && gameMainRef.pointerX <= (scrollBarLeftPx - (scrollBarWidthPx * 2))) {
                    isScrollBarPageTouched = false;
                } else if (!gameMainRef.dragModeActive && (gameMainRef.pointerY <= scrollBarPageTopPx || gameMainRef.pointerY >= scrollBarPageTopPx + scrollBarPageHeightPx)) {
                    if ((gameMainRef.pointerY > innerWinYPos) && (gameMainRef.pointerY < innerWinYPos + innerWinHeight)) {
                        for (int l = 0; l < winHeightInLines; l++) {
                            if (gameMainRef.pointerY < scrollBarPageTopPx) {
                                scrollUp(true);
                            } else {
                                scrollDown(true);
                            }
                        }
                        calculateScrollBar();
                        gameMainRef.pointerX = GameMain.NO_DATA;
                        gameMainRef.pointerY = GameMain.NO_DATA;
                        isScrollBarPageTouched = false;
                    }
                } else {
                    // On the thumb or during a drag: the first movement starts drag mode and
                    // records the thumb's top.
                    isScrollBarPageTouched = true;
                    if (gameMainRef.pointerDY != 0) {
                        if (!gameMainRef.dragModeActive) {
                            gameMainRef.dragModeActive = true;
                            this.scrollBarStartDragYDelta = scrollBarPageTopPx;
                        }
                        int dY = gameMainRef.pointerStartDragY - innerWinYPos + gameMainRef.pointerDY - (gameMainRef.pointerStartDragY - this.scrollBarStartDragYDelta);
                        int offsetPercent = (dY * 100)/innerWinHeight;
                        int targetLine =  (winTotalHeightLines* offsetPercent)/100;
                        if (targetLine< curLineIndex) {
                            for (int l = 0; l <= curLineIndex - targetLine; l++) {
                                if (!scrollUp(true)) {
                                    break;
                                }
                            }
                        } else if (targetLine > curLineIndex) {
                            for (int l = 0; l <= targetLine - curLineIndex; l++) {
                                if (!scrollDown(true)) {
                                    break;
                                }
                            }
                        }
                        calculateScrollBar();
                    }
                }
            }
            // A vertical move inside the text area scrolls one line per call: positive pointerDY
            // up, negative down.
            if ((windowType != WINDOW_TYPE_EMPTY) &&
                    (gameMainRef.pointerX > innerWinXPos) && (gameMainRef.pointerX < innerWinXPos + innerWinWidth) &&
                    (gameMainRef.pointerY > innerWinYPos) && (gameMainRef.pointerY < innerWinYPos + innerWinHeight) && (gameMainRef.pointerDY != 0)) {
                if (gameMainRef.pointerDY > 0) {
                    scrollUp(true);
                }
                if (gameMainRef.pointerDY < 0) {
                    scrollDown(true);
                }
                calculateScrollBar();
            }
            // A tap inside a text window that is neither menu nor empty fires the default action,
            // and all tap data is cleared so it fires once.
            if ((windowType != WINDOW_TYPE_EMPTY) && (windowType != WINDOW_TYPE_MENU) && (gameMainRef.tapStatus == gameMainRef.TAP_STATUS_TAP) &&
                    (gameMainRef.tapX > innerWinXPos) && (gameMainRef.tapX < innerWinXPos + innerWinWidth) &&
                    (gameMainRef.tapY > innerWinYPos) && (gameMainRef.tapY < innerWinYPos + innerWinHeight)) {
                gameMainRef.doAction(defaultAction, defaultActionOptions, 0, true);
                gameMainRef.tapX = GameMain.NO_DATA;
                gameMainRef.tapY = GameMain.NO_DATA;
                gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;
                gameMainRef.tapStartTime = GameMain.NO_DATA;
            }
            // Hit-tests each visible menu line against its button rectangle, using the same widths
            // and line advances as drawMultiLineString so touches match what is drawn; only
            // command lines add the inter-line gap.
            if (windowType == WINDOW_TYPE_MENU) {
                int startY = innerWinYPos + (menuButton != null ? (fontHeight - menuButton.frameHeight) >> 1 : 0);
                int bottomLineIndex = curLineIndex + winHeightInLines;
                if (bottomLineIndex >= winTotalHeightLines) {
                    bottomLineIndex = winTotalHeightLines;
                }
                int width,left,lineHeight;
                for (int lineIndex = curLineIndex; lineIndex < bottomLineIndex; lineIndex++) {
                    width = maxWinMenuWidth;
                    if (drawNarrowButtonsForTouch && menuButton != null) {
                        width -= menuButton.frameWidth;
                    }
                    if (menuButton != null) {
                        width += 2 * (menuButton.getSpriteInfo(6, 0));
                    }
                    // Button width starts at maxWinMenuWidth, loses one cap width for narrow
                    // buttons and gains twice the body sprite's frame-0 width info, then is
                    // centered in the text area.
                    left = innerWinXPos + ((innerWinWidth - width) >> 1);
                    lineHeight = fontHeight + (proceedControlSequence(lineIndex, ACTION_DIRECTION_DEFAULT, true) ? interLineGap : 0);
                    if (gameMainRef.pointerX > left && gameMainRef.pointerX < left + width && gameMainRef.pointerY > startY - (lineHeight / 2) + ((menuButton != null ? menuButton.frameHeight : fontHeight) / 2)
                            && gameMainRef.pointerY < startY + (lineHeight / 2) + ((menuButton != null ? menuButton.frameHeight : fontHeight) / 2)) {
                        // getTouchActionDirection returns -1 when a tap on an option line misses
                        // its arrow sprites, and then nothing happens; the loop stops at the first
                        // line whose sequence acted.
                        int actionDirection = getTouchActionDirection(lineIndex, startY);
                        if ((actionDirection != -1) && proceedControlSequence(lineIndex, actionDirection, false)) {
                            gameMainRef.pointerX = GameMain.NO_DATA;
                            gameMainRef.pointerY = GameMain.NO_DATA;
                            break;
                        }
                    }
                    startY += lineHeight;
                }
            }
        }
        // Up or 2 and down or 8 move the selection in menus or scroll text otherwise; the thumb is
        // recomputed after each.
        if (windowType != WINDOW_TYPE_EMPTY) {
            if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_UP) == Core.GAME_KEY_UP ||
                    (gameMainRef.coreRef.keyCode & Core.GAME_NUM_2) == Core.GAME_NUM_2) {
                scrollUp(false);
                calculateScrollBar();
            }
            if ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_DOWN) == Core.GAME_KEY_DOWN ||
                    (gameMainRef.coreRef.keyCode & Core.GAME_NUM_8) == Core.GAME_NUM_8) {
                scrollDown(false);
                calculateScrollBar();
            }
            realSelectorIndex = selectorIndex - topSelectorIndex;
        }
        // Fire or 5 activates the selected line in key-driven menus, or fires the default action
        // on touch screens; the key code is cleared either way.
        if (((gameMainRef.coreRef.keyCode & Core.GAME_KEY_FIRE) == Core.GAME_KEY_FIRE) || ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_5) == Core.GAME_NUM_5)) {
            if (!gameMainRef.touchscreen && (windowType == WINDOW_TYPE_MENU)) {
                proceedControlSequence(selectorIndex, ACTION_DIRECTION_DEFAULT, false);
            } else if (gameMainRef.touchscreen) {
                gameMainRef.doAction(defaultAction, defaultActionOptions, 0, true);
            }
            gameMainRef.coreRef.keyCode = 0;
        }
        // Right or 6 steps the selected line's option forward, left or 4 backward; 6 and 4 act
        // even outside menus, on the current selectorIndex.
        if (((windowType == WINDOW_TYPE_MENU) && ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_RIGHT) == Core.GAME_KEY_RIGHT)) ||
                ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_6) == Core.GAME_NUM_6)) {
            proceedControlSequence(selectorIndex, ACTION_DIRECTION_TO_RIGHT, false);
            gameMainRef.coreRef.keyCode = 0;
        }
        if (((windowType == WINDOW_TYPE_MENU) && ((gameMainRef.coreRef.keyCode & Core.GAME_KEY_LEFT) == Core.GAME_KEY_LEFT)) ||
                ((gameMainRef.coreRef.keyCode & Core.GAME_NUM_4) == Core.GAME_NUM_4)) {
            proceedControlSequence(selectorIndex, ACTION_DIRECTION_TO_LEFT, false);
            gameMainRef.coreRef.keyCode = 0;
        }
        // action stays -1 unless a soft key is hit; on touch screens a press counts within a box
        // reaching a quarter of the icon size beyond the icon's position and size.
        int action = -1;
        int option = 0;
        if (gameMainRef.touchscreen) {
            if (leftSoftKeyIcon != -1 && leftSoftKeyIconIsActive &&
                    (gameMainRef.pointerX > iconLeftX - (controlIcons.frameWidth >> 2) && gameMainRef.pointerX < iconLeftX + controlIcons.frameWidth + (controlIcons.frameWidth >> 2))
                    && (gameMainRef.pointerY > iconY - (controlIcons.frameHeight >> 2) && gameMainRef.pointerY < iconY + controlIcons.frameHeight + (controlIcons.frameHeight >> 2))) {
                action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                gameMainRef.pointerX = GameMain.NO_DATA;
                gameMainRef.pointerY = GameMain.NO_DATA;
            }
            if (rightSoftKeyIcon != -1 && rightSoftKeyIconIsActive &&
                    (gameMainRef.pointerX > iconRightX - (controlIcons.frameWidth >> 2) && gameMainRef.pointerX < iconRightX + controlIcons.frameWidth + (controlIcons.frameWidth >> 2))
                    && (gameMainRef.pointerY > iconY - (controlIcons.frameHeight >> 2) && gameMainRef.pointerY < iconY + controlIcons.frameHeight + (controlIcons.frameHeight >> 2))) {
                action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                gameMainRef.pointerX = GameMain.NO_DATA;
                gameMainRef.pointerY = GameMain.NO_DATA;
            }
        }
        // Normally an active icon fires on its soft key (left soft or star, right soft or pound).
        // When hiddenLineData[11] is 0 and isBackPressed is set, an icon of type 1 or 2 fires even
        // though initWindow hid it. The right side is checked last, so it wins if both match.
        if (leftSoftKeyIcon != -1) {
            if ((gameMainRef.hiddenLineData[11] != 0) || !(isBackPressed && ((gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == 2) || (gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0] == 1)))) {
                if (leftSoftKeyIconIsActive && ((((gameMainRef.coreRef.keyCode & Core.GAME_KEY_LEFT_SOFT) == Core.GAME_KEY_LEFT_SOFT)) || (((gameMainRef.coreRef.keyCode & Core.GAME_KEY_STAR) == Core.GAME_KEY_STAR)))) {
                    action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                    isBackPressed = false;
                }
            } else {
                action = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][1];
                option = gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][2];
                isBackPressed = false;
            }
        }
        if (rightSoftKeyIcon != -1) {
            if ((gameMainRef.hiddenLineData[11] != 0) || !(isBackPressed && ((gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == 2) || (gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0] == 1)))) {
                if (rightSoftKeyIconIsActive && ((((gameMainRef.coreRef.keyCode & Core.GAME_KEY_RIGHT_SOFT) == Core.GAME_KEY_RIGHT_SOFT)) || (((gameMainRef.coreRef.keyCode & Core.GAME_KEY_POUND) == Core.GAME_KEY_POUND)))) {
                    action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                    option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                    isBackPressed = false;
                }
            } else {
                action = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][1];
                option = gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][2];
                isBackPressed = false;
            }
        }
        // Menu action 99 activates the selected line and dialogue action 9 runs the page's default
        // action; other values go to doAction with the icon's option.
        if (action != -1) {
            if ((windowType == WINDOW_TYPE_MENU) && (action == 99)) {
                proceedControlSequence(selectorIndex, ACTION_DIRECTION_DEFAULT, false);
            } else if (windowType == WINDOW_TYPE_DIALOGUE && action == 9) {
                gameMainRef.doAction(defaultAction, defaultActionOptions, 0, true);
            } else {
                gameMainRef.doAction(action, option, 0, true);
            }
            gameMainRef.coreRef.keyCode = 0;
        } else if (isBackPressed) {
            // isBackPressed with no soft-key action falls back to the default action.
            gameMainRef.doAction(defaultAction, defaultActionOptions, 0, true);
            isBackPressed = false;
        }
        // Menus drop any remaining key code on every call.
        if (windowType == WINDOW_TYPE_MENU) {
            gameMainRef.coreRef.keyCode = 0;
        }
    }

    public boolean scrollUp(boolean dragMode) {
        // With fewer than 4 visible lines the key code is cleared, so the same press is not read
        // again by the checks that follow in processWindow.
        if (winHeightInLines < 4) {
            gameMainRef.coreRef.keyCode = 0;
        }
        if (windowType == WINDOW_TYPE_MENU && !dragMode) {
            if (selectorIndex <= topSelectorIndex) {
                selectorIndex = bottomSelectorIndex;
                curLineIndex = bottomStopIndex;
                return true;
            }
            while (true) {
                if (selectorIndex > topSelectorIndex) {
                    if (proceedControlSequence(selectorIndex - 1, ACTION_DIRECTION_DEFAULT, true)) {
                        break;
                    } else {
                        selectorIndex--;
                    }
                } else {
                    break;
                }
            }
            selectorIndex--;
            // A selection still at or below the first visible line needs no scroll.
            if (selectorIndex >= curLineIndex) {
                return true;
            }
        }
        if (curLineIndex == 0) {
            return false;
        } else {
            curLineIndex--;
        }
        return true;
    }

    /**
     * Mirror of scrollUp: in menus the selection goes to the next command line below, wrapping
     * from the last selectable line to the first, and the view scrolls only when the selection
     * passes the bottom; otherwise the view scrolls one line and returns false at bottomStopIndex.
     */
    public boolean scrollDown(boolean dragMode) {
        if (winHeightInLines < 4) {
            gameMainRef.coreRef.keyCode = 0;
        }
        if (windowType == WINDOW_TYPE_MENU && !dragMode) {
            if (selectorIndex >= bottomSelectorIndex) {
                selectorIndex = topSelectorIndex;
                curLineIndex = topStopIndex;
                return true;
            }
            while (true) {
                if (selectorIndex < bottomSelectorIndex) {
                    if (proceedControlSequence(selectorIndex + 1, ACTION_DIRECTION_DEFAULT, true)) {
                        break;
                    } else {
                        selectorIndex++;
                    }
                } else {
                    break;
                }
            }
            selectorIndex++;
            // A selection still above the line after the last visible one needs no scroll.
            if (selectorIndex < curLineIndex + winHeightInLines) {
                return true;
            }
        }
        // bottomStopIndex bounds scrolling for every window type.
        if (curLineIndex == bottomStopIndex) {
            return false;
        } else {
            curLineIndex++;
        }
        return true;
    }

    private boolean proceedControlSequence(int lineIndex, int actionDirection, boolean commandActionCheckMode) {
        realSelectorIndex = selectorIndex - topSelectorIndex;
        int curLineStartPos;
        int lineSymbolsLen;
        int curLineStopPosition;
        Sprite windowFont = this.windowFont;
        curLineStartPos = lineStartIndexes[lineIndex][LINE_DATA_LINE_START_POS_INDEX];
        lineSymbolsLen = lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_CHARS_INDEX];
        curLineStopPosition = curLineStartPos + lineSymbolsLen - 1;
        for (int i = curLineStartPos; i < curLineStopPosition; i++) {
            // The whole 12-character sequence must lie before absEndLineOffset, so a '#' near the
            // end is ignored.
            if (this.textContent.charAt(i) == CONTROL_SYMBOL && i + CONTROL_SEQUENCE_LENGTH - 1 < absEndLineOffset) {
                int command = this.textContent.charAt(i + 1);
                int id = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                int option = gameMainRef.coreRef.convertStringToNumber(textContent, i + 5, 2);
                int option2 = gameMainRef.coreRef.convertStringToNumber(textContent, i + 7, 2);
                // For A, the id at +2 is the action and the +5 and +7 fields are its two options.
                if (command == 'A') {
                    if (actionDirection == ACTION_DIRECTION_DEFAULT && !commandActionCheckMode) {
                        gameMainRef.doAction(id, option, option2, true);
                    }
                    return true;
                } else if (command == 'O' || command == 'I') {
                    if (commandActionCheckMode) {
                        return true;
                    }
                    // optionsData[id][0] holds the chosen choice (0-based) and slots 1 to length-1
                    // the choices, so the index wraps over length - 1 values: with 3 choices,
                    // forward from 2 gives 0 and back from 0 gives 2.
                    int optionIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                    int contentIndex = gameMainRef.optionsData[optionIndexId][0];
                    int saveIndex = contentIndex;
                    if (actionDirection == ACTION_DIRECTION_TO_LEFT) {
                        contentIndex--;
                        if (contentIndex == -1) {
                            contentIndex = gameMainRef.optionsData[optionIndexId].length - 2;
                        }
                    } else {
                        contentIndex++;
                        if (contentIndex == gameMainRef.optionsData[optionIndexId].length - 1) {
                            contentIndex = 0;
                        }
                    }
                    gameMainRef.optionsData[optionIndexId][0] = contentIndex;
                    // The line's pixel width is remeasured from its start so drawing centers it
                    // with the new choice.
                    int newOptionLengthPx = gameMainRef.coreRef.getStringWidth(this.windowFont, textContent, curLineStartPos, winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1, winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX]);
                    lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_PIXELS_INDEX] = newOptionLengthPx;
                    int idOpt = gameMainRef.coreRef.convertStringToNumber(textContent, i + 5, 2);
                    // The option's action gets the +5 id and an option with the direction in its
                    // top 16 bits and the +7 field below; if it returns false the choice reverts.
                    // With id 0, doAction(-1) is called instead.
                    int optionOpt = (actionDirection << 16) & 0xffff0000 | gameMainRef.coreRef.convertStringToNumber(textContent, i + 7, 2);
                    if (idOpt != 0) {
                        if (!gameMainRef.doAction(idOpt, optionOpt, 0, true)) {
                            gameMainRef.optionsData[optionIndexId][0] = saveIndex;
                        }
                    } else {
                        gameMainRef.doAction(-1, 0, 0, true);
                    }
                    return true;
                } else if (command == 'F') {
                    int fontId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                    if (fontId == 999) {
                        windowFont = gameMainRef.winRasterFontSet[gameMainRef.windowPropSet[this.windowIndex][WIN_RASTER_FONT_PROPS_ARR_INDEX]];
                    } else {
                        windowFont = gameMainRef.winRasterFontSet[fontId];
                    }
                }
            }
        }
        return false;
    }

    private int getTouchActionDirection(int lineIndex, int startY) {
        int actionDirection = ACTION_DIRECTION_DEFAULT;
        int curLineStartPos;
        int lineSymbolsLen;
        int curWidthPx;
        int curLineStopPosition;
        curLineStartPos = lineStartIndexes[lineIndex][LINE_DATA_LINE_START_POS_INDEX];
        lineSymbolsLen = lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_CHARS_INDEX];
        curWidthPx = lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_PIXELS_INDEX];
        curLineStopPosition = curLineStartPos + lineSymbolsLen - 1;
        int command;
        int checkSide = 0;
        int i;
        for (i = curLineStartPos; i < curLineStopPosition; i++) {
            if (this.textContent.charAt(i) == CONTROL_SYMBOL) {
                command = this.textContent.charAt(i + 1);
                if (command == 'O' || command == 'I') {
                    checkSide = ACTION_DIRECTION_TO_LEFT;
                    break;
                }
            }
        }
        if (!(checkSide == ACTION_DIRECTION_TO_LEFT)) {
            return actionDirection;
        }
        for (i = curLineStartPos; i < curLineStopPosition; i++) {
            if (this.textContent.charAt(i) == CONTROL_SYMBOL && i + CONTROL_SEQUENCE_LENGTH - 1 < absEndLineOffset) {
                command = this.textContent.charAt(i + 1);
                if (command == 'P') {
                    actionDirection = -1;
                    int inlineSprite = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                    int width = gameMainRef.mainSprites[inlineSprite].frameWidth;
                    // The line is placed centered, as menus draw it; right arrows sit at left +
                    // line width - sprite width.
                    int left = innerWinXPos + ((innerWinWidth - curWidthPx) >> 1);
                    if (checkSide == ACTION_DIRECTION_TO_RIGHT) {
                        left += curWidthPx - width;
                    }
                    if ((gameMainRef.pointerX > left && gameMainRef.pointerX < left + width) && (gameMainRef.pointerY > startY && gameMainRef.pointerY < startY + fontHeight)) {
                        actionDirection = checkSide;
                        break;
                    }
                    if (checkSide == ACTION_DIRECTION_TO_LEFT) {
                        checkSide = ACTION_DIRECTION_TO_RIGHT;
                    }
                }
            }
        }
        return actionDirection;
    }

    //splits the text into lines, fills lineStartIndexes and returns the number of lines
    public int getStringStartPosition() {
        int curMaxLineIndex = 0;
        int lastCommandStringIndex = 0;
        int curLineWidthPx;
        int curLineWidthInChars;
        topSelectorIndex = -1;
        bottomSelectorIndex = -1;
        int absMaxLineWidth = 0;
        // Text wraps against the inner width minus the avatar width (current phase) and half a
        // margin; the limit stays fixed for the whole call.
        int maxTextWidth = innerWinWidth - (dialogueAvatarIcon != null ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + (winLayoutProps[WINDOW_MARGIN_X_INDEX] / 2)) : 0);
        boolean longWord;
        boolean cutLeadingSpaces;
        char curChar;
        Sprite currentFont = windowFont;
        int lastWordLengthPx;
        int curLineStartPos;
        int lastWordStartIndex;
        int k;
        char curCharTest;
        boolean isVisible;
        boolean hasControlSeq;
        boolean hasCommandControlSeq;
        int command;
        int i;
        StringBuffer replaceString;
        curLineStartPos = absStartLineOffset;
        while (curLineStartPos < absEndLineOffset) {
            longWord = true;
            cutLeadingSpaces = true;
            lastWordLengthPx = 0;
            curLineWidthInChars = 0;
            curLineWidthPx = 0;
            lastWordStartIndex = curLineStartPos;
            hasControlSeq = false;
            hasCommandControlSeq = false;
            for (i = curLineStartPos; i < absEndLineOffset; i++) {
                curChar = textContent.charAt(i);
                // A space marks a word boundary: the next word starts after it and the width
                // before it is remembered, so an overflow can break back to here.
                if (curChar == ' ') {
                    if (cutLeadingSpaces) {
                        curLineStartPos++;
                        continue;
                    } else {
                        lastWordStartIndex = i + 1;
                        lastWordLengthPx = curLineWidthPx;
                        longWord = false;
                    }
                } else {
                    cutLeadingSpaces = false;
                }
                // A newline ends the line and counts as one char, which drawing excludes.
                if (curChar == '\n') {
                    curLineWidthInChars++;
                    break;
                }
                if (curChar == CONTROL_SYMBOL) {
                    command = textContent.charAt(i + 1);
                    // A hidden sequence drops the rest of its source line: scanning jumps past the
                    // newline, applying any 'F' font changes on the way so later text keeps the
                    // right font, and the wrapped line restarts after it.
                    isVisible = getVisibility(textContent, i);
                    if (!isVisible) {
                        //skip the hidden line, keeping track of font changes
                        i += CONTROL_SEQUENCE_LENGTH;
                        for (; i < absEndLineOffset; i++) {
                            curChar = textContent.charAt(i);
                            if (curChar == CONTROL_SYMBOL && i + CONTROL_SEQUENCE_LENGTH < absEndLineOffset) {

                                if (textContent.charAt(i + 1) == 'F') {
                                    int fontId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                                    if (fontId == 999) {
                                        currentFont = windowFont;
                                    } else {
                                        currentFont = gameMainRef.winRasterFontSet[fontId];
                                    }
                                }
                            }
                            if (curChar == '\n') {
                                break;
                            }
                        }
                        curLineWidthInChars = 0;
                        curLineWidthPx = 0;
                        lastWordStartIndex = i + 1;
                        curLineStartPos = i + 1;
                        cutLeadingSpaces = true;
                        longWord = false;
                        continue;
                    }
                    if (command == 'A' || command == 'O' || command == 'I') {
                        lastCommandStringIndex = curMaxLineIndex;
                        hasCommandControlSeq = true;
                        if (topSelectorIndex == -1) {
                            windowType = WINDOW_TYPE_MENU;
                            textAlignment = TEXT_ALIGNMENT_CENTER;
                            topSelectorIndex = curMaxLineIndex;
                            selectorIndex = curMaxLineIndex;
                        }
                    }
                    // '#W' ends this page: the end offset moves to just before it,
                    // bottomSelectorIndex becomes the last stored line, and the count so far is
                    // returned without the width fitting below.
                    if (command == 'W') { //end processing string
                        absEndLineOffset = i - 1;
                        bottomSelectorIndex = curMaxLineIndex - 1;
                        return curMaxLineIndex;
                    }
                    if (command == 'P') {
                        int inlineSprite = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            curLineWidthPx += sp2draw.frameWidth;
                        }
                    } else if (command == 'O' || command == 'I') {
                        // Options widen the menu by their widest choice, but only the current
                        // choice counts toward this line's width.
                        int optionIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        int contentIndex;
                        int maxOptionWidth = 0;
                        int activeOptionWidth = 0;
                        contentIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                        for (int o = 1; o < gameMainRef.optionsData[optionIndexId].length; o++) {
                            int curentOptionWidth = 0;
                            if (command == 'O') {
                                replaceString = gameMainRef.textItems[gameMainRef.optionsData[optionIndexId][o]];
                                curentOptionWidth = gameMainRef.coreRef.getStringWidth(currentFont, replaceString, 0, winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1, winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX]);
                            } else {
                                // Icon choices keep the sprite index in the top 16 bits.
                                int inlineSprite = (gameMainRef.optionsData[optionIndexId][o] >> 16) &0xffff;
                                Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                                if (sp2draw != null) {
                                    curentOptionWidth = sp2draw.frameWidth;
                                }
                            }
                            if (o == contentIndex) {
                                activeOptionWidth = curentOptionWidth;
                            }
                            if (curentOptionWidth > maxOptionWidth) {
                                maxOptionWidth = curentOptionWidth;
                            }
                        }
                        if (curLineWidthPx + maxOptionWidth > maxWinMenuWidth) {
                            maxWinMenuWidth = curLineWidthPx + maxOptionWidth;
                        }
                        curLineWidthPx += activeOptionWidth;
                    } else if (command == 'R') {
                        int wordIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        replaceString = gameMainRef.textItems[wordIndexId];
                        curLineWidthPx += gameMainRef.coreRef.getStringWidth(currentFont, replaceString, 0, winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1, winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX]);
                        hasCommandControlSeq = true;
                    } else if (command == 'F') {
                        int fontId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        if (fontId == 999) {
                            currentFont = windowFont;
                        } else {
                            currentFont = gameMainRef.winRasterFontSet[fontId];
                        }
                    }
                    // A visible sequence is skipped whole but counted as 12 characters of the
                    // line; it clears longWord and leading-space trimming.
                    i += CONTROL_SEQUENCE_LENGTH - 1;
                    lastWordStartIndex = i + 1;
                    cutLeadingSpaces = false;
                    longWord = false;
                    curLineWidthInChars += CONTROL_SEQUENCE_LENGTH;
                    hasControlSeq = true;
                    continue;
                }
                curLineWidthPx += getCharWidth(curChar, currentFont);
                // Overflow only breaks lines without control sequences; the rest of the source
                // line is scanned for a '#', and lines with one are kept whole however wide.
                if (curLineWidthPx >= maxTextWidth) {
                    if (!hasControlSeq) {
                        for(k=i; k<absEndLineOffset;k++){
                            curCharTest = textContent.charAt(k);
                            if (curCharTest=='\n'){
                                break;
                            }
                            if (curCharTest==CONTROL_SYMBOL){
                                hasControlSeq = true;
                                break;
                            }
                        }
                    }
                    if (!hasControlSeq) {
                        // No space seen yet: break before the glyph that overflowed and take it
                        // back out of the width; otherwise cut back to the last word start with
                        // the width recorded at that space.
                        if (longWord) {
                            curLineWidthInChars++;
                            i--; //next line starts from the symbol that did not fit
                            curLineWidthPx -= getCharWidth(curChar, currentFont);
                        } else {
                            curLineWidthInChars = lastWordStartIndex - curLineStartPos;
                            curLineWidthPx = lastWordLengthPx;
                        }
                        break;
                    }
                }
                // The last text character is counted twice so start + count - 1 still includes it,
                // e.g. "Hi" at 0 gives count 3 and drawing stops before index 2.
                if (i == absEndLineOffset - 1) {
                    curLineWidthInChars += 1;
                }
                curLineWidthInChars += 1;

            }
            // Stops at row 999 so the static table is never overrun; any remaining text is not
            // laid out.
            if (curMaxLineIndex == lineStartIndexes.length - 1) {
                if (GameMain.debug) {
                    System.out.println("lineStartIndexes array is not enough to show all window lines. Current length is " + lineStartIndexes.length);
                }
                break;
            }
            if (hasCommandControlSeq && (curLineWidthPx > maxWinMenuWidth)) {
                maxWinMenuWidth = curLineWidthPx;
            }
            if (curLineWidthPx > absMaxLineWidth) {
                absMaxLineWidth = curLineWidthPx;
            }
            // Menu lines wider than the text area widen the window up to the screen width and
            // re-place it by its X prop.
            if (hasCommandControlSeq && (maxWinMenuWidth > innerWinWidth)) {
                winWidthPx = maxWinMenuWidth + ((winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 2);
                if (winWidthPx > gameMainRef.deviceScreenWidth) {
                    winWidthPx = gameMainRef.deviceScreenWidth;
                }
                int centeringPosition = gameMainRef.windowPropSet[windowIndex][WIN_X_POSITION];
                if (centeringPosition == AUTO_CENTERING_X) {
                    winXPos = (gameMainRef.deviceScreenWidth - winWidthPx) >> 1;
                } else {
                    winXPos = (gameMainRef.winAfterInitLayoutData[centeringPosition * -1 - 2]);
                }
                calculateInnerAreaBorders();
            }
            // A line with no counted chars is not stored.
            if (curLineWidthInChars != 0) {
                lineStartIndexes[curMaxLineIndex][LINE_DATA_WIDTH_IN_CHARS_INDEX] = curLineWidthInChars;
                lineStartIndexes[curMaxLineIndex][LINE_DATA_WIDTH_IN_PIXELS_INDEX] = curLineWidthPx;
                lineStartIndexes[curMaxLineIndex][LINE_DATA_LINE_START_POS_INDEX] = curLineStartPos;
                curMaxLineIndex++;
            }
            // Next start: after a mid-word break, the glyph that overflowed; otherwise start +
            // count, which is after the newline or at the last word start.
            if (longWord) {
                curLineStartPos = i;
            } else {
                curLineStartPos += (curLineWidthInChars - 1);
            }
            // Touch screens add the gap only after command lines and key mode after every line,
            // matching the advances used when drawing.
            if (gameMainRef.touchscreen) {
                winTotalHeightPx += (hasCommandControlSeq ? interLineGap : 0) + fontHeight;
            } else {
                winTotalHeightPx += fontHeight + interLineGap;
            }
            curLineStartPos++;
        } //string processing cycle
        // When no '#W' set it, menus end at the last command line and other windows at the last
        // line.
        if (bottomSelectorIndex == -1) {
            if (windowType == WINDOW_TYPE_MENU) {
                bottomSelectorIndex = lastCommandStringIndex;
            } else {
                bottomSelectorIndex = curMaxLineIndex - 1;
            }
        }
        // Windows sized by a negative width code, other than dialogues, narrow to the widest line
        // plus four times border and margin, e.g. 150 px of text with border 4 and margin 6 gives
        // 190, then are re-placed by their X prop.
        if ((windowType != WINDOW_TYPE_DIALOGUE) && (gameMainRef.windowPropSet[windowIndex][WIN_DESIRED_WIDTH] < 0) && (absMaxLineWidth < innerWinWidth)) {
            winWidthPx = absMaxLineWidth + ((winLayoutProps[WINDOW_BORDER_X_INDEX] + winLayoutProps[WINDOW_MARGIN_X_INDEX]) * 4);
            if (winWidthPx > gameMainRef.deviceScreenWidth) {
                winWidthPx = gameMainRef.deviceScreenWidth;
            }
            int centeringPosition = gameMainRef.windowPropSet[windowIndex][WIN_X_POSITION];
            if (centeringPosition == AUTO_CENTERING_X) {
                winXPos = (gameMainRef.deviceScreenWidth - winWidthPx) >> 1;
            } else {
                winXPos = gameMainRef.winAfterInitLayoutData[centeringPosition * -1 - 2];
            }
            calculateInnerAreaBorders();
        }
        return curMaxLineIndex;
    }

    /**
     * Draws the visible wrapped lines from curLineIndex: first the selector or touch button behind
     * a line, then its glyphs and sequence content with the chosen alignment. Fonts switch and
     * inline sprites animate as sequences are met. Returns the Y just below the last drawn line.
     */
    public int drawMultiLineString(TrantorGraphics buffer) {
        int startY;
        int startX;
        int curWidthPx;
        int curLineStartPos;
        int xTemp;
        int yTemp;
        int lineSymbolsLen;
        int curLineStopPosition;
        int i;
        char curChar;
        char command;
        int curFrameIndex;
        Sprite currentFont = windowFont;
        // A dialogue avatar reserves its width plus half a margin; text moves right only when the
        // avatar is on the left.
        int dialogueAvatarIconDimensionWithMargin = dialogueAvatarIcon != null ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + (winLayoutProps[WINDOW_MARGIN_X_INDEX] / 2)) : 0;
        startY = innerWinYPos;
        startX = innerWinXPos + ((dialogueAvatarIcon != null && dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_LEFT) ? dialogueAvatarIconDimensionWithMargin : 0);
        int maxTextWidth = innerWinWidth - (dialogueAvatarIcon != null ? (dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) + (winLayoutProps[WINDOW_MARGIN_X_INDEX] / 2)) : 0);
        spriteSelectorY = SELECTOR_CURRENT_VISIBILITY;
        int bottomLineIndex = curLineIndex + winHeightInLines;
        if (bottomLineIndex >= winTotalHeightLines) {
            bottomLineIndex = winTotalHeightLines;
        }
        for (int lineIndex = curLineIndex; lineIndex < bottomLineIndex; lineIndex++) {
            curLineStartPos = lineStartIndexes[lineIndex][LINE_DATA_LINE_START_POS_INDEX];
            lineSymbolsLen = lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_CHARS_INDEX];
            curWidthPx = lineStartIndexes[lineIndex][LINE_DATA_WIDTH_IN_PIXELS_INDEX];
            curLineStopPosition = curLineStartPos + lineSymbolsLen - 1;
            // Records the selected line's Y for the selector bar.
            if (windowType == WINDOW_TYPE_MENU && (lineIndex == selectorIndex)) {
                spriteSelectorY = startY;
            }
            // Key-driven menus highlight only the selected line: a rounded rectangle in the
            // selector color, or the selector sprite tiled from the center outward with end frames
            // at both sides.
            if ((!gameMainRef.touchscreen && (windowType == WINDOW_TYPE_MENU) && (lineIndex == selectorIndex))) {
                if (selectorBar == null) {
                    if (colorSet[COLOR_SET_SELECTOR_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                        Sprite.initClipRegionArea(5, innerWinXPos - winLayoutProps[SELECTOR_X_CORRECTION_INDEX], winYPos, innerWinWidth + winLayoutProps[SELECTOR_X_CORRECTION_INDEX] * 2, winHeightPx);
                        Sprite.setClipRegionArea(buffer, 5);
                        buffer.setColor(colorSet[COLOR_SET_SELECTOR_COLOR_INDEX]);
                        buffer.fillRoundRect(innerWinXPos, startY, innerWinWidth, fontHeight, fontHeight / 3, fontHeight / 3);
                    }
                } else {
                    Sprite.initClipRegionArea(5, innerWinXPos + winLayoutProps[SELECTOR_X_CORRECTION_INDEX], winYPos, innerWinWidth - winLayoutProps[SELECTOR_X_CORRECTION_INDEX] * 2, winHeightPx);
                    int xPos = innerWinXPos + (innerWinWidth >> 1) - (selectorBar.frameWidth >> 1);
                    selectorBar.drawPhase(buffer, xPos, spriteSelectorY - winLayoutProps[SELECTOR_Y_CORRECTION_INDEX], 1, 5);
                    i = 0;
                    // Each step left also draws a copy mirrored to the right at xPos + frameWidth
                    // * (2i + 2); with center c this gives c-w and c+w, then c-2w and c+2w.
                    while (xPos > innerWinXPos) {
                        xPos -= selectorBar.frameWidth;
                        selectorBar.drawPhase(buffer, xPos, spriteSelectorY - winLayoutProps[SELECTOR_Y_CORRECTION_INDEX], 1, 5);
                        selectorBar.drawPhase(buffer, xPos + selectorBar.frameWidth * ((i * 2) + 2), spriteSelectorY - winLayoutProps[SELECTOR_Y_CORRECTION_INDEX], 1, 5);
                        i++;
                    }
                    selectorBar.drawPhase(buffer, innerWinXPos - selectorBar.frameWidth + winLayoutProps[SELECTOR_X_CORRECTION_INDEX], spriteSelectorY - winLayoutProps[SELECTOR_Y_CORRECTION_INDEX], selectorLeftFrameId, -1);
                    selectorBar.drawPhase(buffer, innerWinXPos + innerWinWidth - winLayoutProps[SELECTOR_X_CORRECTION_INDEX], spriteSelectorY - winLayoutProps[SELECTOR_Y_CORRECTION_INDEX], selectorRightFrameId, -1);
                }

            } else if (gameMainRef.touchscreen && (windowType == WINDOW_TYPE_MENU) && (proceedControlSequence(lineIndex, ACTION_DIRECTION_DEFAULT, true))) {
                // Touch menus draw a button behind every command line: caps from frames 0 and 2
                // and the body tiled from frame 1 inside clip slot 5, which cuts tiles past the
                // button body.
                if (menuButton != null) {
                    if (drawNarrowButtonsForTouch) {
                        int buttonLeft = innerWinXPos + ((innerWinWidth - maxWinMenuWidth) >> 1);
                        int buttonTop = startY + ((fontHeight - menuButton.frameHeight) >> 1);
                        menuButton.drawPhase(buffer, buttonLeft - (menuButton.frameWidth / 2), buttonTop, 0, -1);
                        menuButton.drawPhase(buffer, buttonLeft + maxWinMenuWidth - (menuButton.frameWidth / 2), buttonTop, 2, -1);
                        Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, buttonLeft, winYPos, maxWinMenuWidth, winHeightPx);
                        Sprite.initClipRegionArea(5, buttonLeft + (menuButton.frameWidth / 2), buttonTop, maxWinMenuWidth - menuButton.frameWidth, menuButton.frameHeight);
                        int repeat = ((maxWinMenuWidth - (menuButton.frameWidth * 2)) / menuButton.frameWidth)+maxWinMenuWidth;
                        buttonLeft += menuButton.frameWidth / 2;
                        for (int k = 0; k < repeat; k++) {
                            menuButton.drawPhase(buffer, buttonLeft, buttonTop, 1, 5);
                            buttonLeft += menuButton.frameWidth;
                        }
                    } else {
                        int buttonLeft = innerWinXPos + ((innerWinWidth - maxWinMenuWidth) >> 1);
                        int buttonTop = startY + ((fontHeight - menuButton.frameHeight) >> 1);
                        menuButton.drawPhase(buffer, buttonLeft - (menuButton.frameWidth), buttonTop, 0, -1);
                        menuButton.drawPhase(buffer, buttonLeft + maxWinMenuWidth, buttonTop, 2, -1);

                        Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, buttonLeft - menuButton.frameWidth, winYPos, maxWinMenuWidth + menuButton.frameWidth * 2, winHeightPx);

                        Sprite.initClipRegionArea(5, buttonLeft, buttonTop, maxWinMenuWidth, menuButton.frameHeight);
                        for (int k = 0, repeat = ((maxWinMenuWidth) / (menuButton.frameWidth))+maxWinMenuWidth; k < repeat; k++) {
                            menuButton.drawPhase(buffer, buttonLeft, buttonTop, 1, 5);
                            buttonLeft += menuButton.frameWidth;
                        }
                    }
                } else if (colorSet[COLOR_SET_SELECTOR_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                    // Without a button sprite, a plain rectangle in the selector color marks each
                    // command line.
                    Sprite.setClipRegionArea(buffer, COMMON_CLIPREGION_AREA_INDEX);
                    buffer.setColor(colorSet[COLOR_SET_SELECTOR_COLOR_INDEX]);
                    buffer.fillRect(innerWinXPos + ((innerWinWidth - maxWinMenuWidth) >> 1), startY, maxWinMenuWidth, fontHeight);
                }
            }
            xTemp = startX;
            int xsp = SPRITE_ALIGNMENT_INLINE;
            // Right and center alignment use the line's stored pixel width against the text width,
            // e.g. width 200 and a 120 px line center 40 px in.
            switch (textAlignment) {
                case TEXT_ALIGNMENT_LEFT: {
                    xTemp = startX;
                    break;
                }
                case TEXT_ALIGNMENT_RIGHT: {
                    xTemp = startX + (maxTextWidth - curWidthPx);
                    break;
                }
                case TEXT_ALIGNMENT_CENTER: {
                    xTemp = startX + ((maxTextWidth - curWidthPx) >> 1);
                    break;
                }
            }
            // Exposes where this line's text begins after alignment.
            currentInnerWinXpos = xTemp;

            int sampleChar;
            int curRealHeight;
            int bottomOffset;
            int fontAlign;
            yTemp = startY;
            // Stops before the last counted char, the newline or break position.
            for (i = curLineStartPos; i < curLineStopPosition; i++) {
                curChar = textContent.charAt(i);
                if (curChar == CONTROL_SYMBOL) {
                    command = textContent.charAt(i + 1);
                    // 'F' 999 returns to the window font and the line's base Y; other ids switch
                    // font and shift Y so the new glyphs line up with the old font's sample glyph
                    // (frame 34, or 17 for fonts with fewer frames) by center or by bottom.
                    if (command == 'F') {
                        int fontId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        if (fontId == 999) {
                            yTemp = startY;
                            currentFont = windowFont;
                        } else {
                            fontAlign = gameMainRef.coreRef.convertStringToNumber(textContent, i + 5, 2);
                            if (fontAlign == CHANGE_FONT_V_ALIGN_CENTER) {
                                sampleChar = 34;
                                if (currentFont.getLastFrameIndex() < 34) {
                                    sampleChar = 17;
                                }
                                curRealHeight = currentFont.getSpriteInfo(7, sampleChar);
                                yTemp = startY + currentFont.getSpriteInfo(5, sampleChar);
                                currentFont = gameMainRef.winRasterFontSet[fontId];
                                sampleChar = 34;
                                if (currentFont.getLastFrameIndex() < 34) {
                                    sampleChar = 17;
                                }
                                yTemp -= currentFont.getSpriteInfo(5, sampleChar);
                                yTemp += ((curRealHeight - currentFont.getSpriteInfo(7, sampleChar)) >> 1);
                            } else if (fontAlign == CHANGE_FONT_V_ALIGN_BOTTOM_LINE) {
                                sampleChar = 34;
                                if (currentFont.getLastFrameIndex() < 34) {
                                    sampleChar = 17;
                                }
                                bottomOffset = currentFont.getSpriteInfo(7, sampleChar) + currentFont.getSpriteInfo(5, sampleChar);
                                currentFont = gameMainRef.winRasterFontSet[fontId];
                                sampleChar = 34;
                                if (currentFont.getLastFrameIndex() < 34) {
                                    sampleChar = 17;
                                }
                                yTemp += bottomOffset - (currentFont.getSpriteInfo(7, sampleChar) + currentFont.getSpriteInfo(5, sampleChar));
                            }
                        }
                    } else if (command == 'P') {
                        // 'P' fields: sprite at +2, alignment bits at +5, phase at +7. Aligned
                        // sprites are placed against the text width and leave the cursor alone,
                        // inline ones advance it by their width; all are centered vertically on
                        // the font height.
                        int inlineSprite = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        int option = gameMainRef.coreRef.convertStringToNumber(textContent, i + 5, 2);
                        int inLineSpritePhase = gameMainRef.coreRef.convertStringToNumber(textContent, i + 7, 2);
                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            if ((option & SPRITE_ALIGNMENT_LEFT) == SPRITE_ALIGNMENT_LEFT) {
                                xsp = startX;
                            } else if ((option & SPRITE_ALIGNMENT_CENTER) == SPRITE_ALIGNMENT_CENTER) {
                                xsp = startX + ((maxTextWidth - sp2draw.frameWidth) >> 1);
                            } else if ((option & SPRITE_ALIGNMENT_RIGHT) == SPRITE_ALIGNMENT_RIGHT) {
                                xsp = (maxTextWidth - sp2draw.frameWidth) + startX;
                            }
                            // Animated sprites write their next phase back into the text, so the
                            // phase lives in the shared buffer between draws.
                            if ((option & INSERT_PIC_IS_ANIMATED_SPRITE) == INSERT_PIC_IS_ANIMATED_SPRITE) {
                                inLineSpritePhase = sp2draw.animSpriteMulti(inLineSpritePhase, 1);
                                gameMainRef.coreRef.convertNumberToString(textContent, inLineSpritePhase, i + 7, 2, false);
                            }
                            sp2draw.drawPhaseByDirection(buffer, xsp != SPRITE_ALIGNMENT_INLINE ? xsp : xTemp, startY - ((sp2draw.frameHeight - fontHeight) / 2), inLineSpritePhase, 0, COMMON_CLIPREGION_AREA_INDEX);
                            if (xsp == SPRITE_ALIGNMENT_INLINE) {
                                xTemp += sp2draw.frameWidth;
                            }
                        }

                    } else if (command == 'O' || command == 'R') {
                        // 'R' draws a whole text item, 'O' the chosen option's text item; these
                        // glyphs advance by their width info minus the layout shift, without the
                        // UTF mode check.
                        StringBuffer replaceString;
                        if (command == 'R') {
                            int wordIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                            replaceString = gameMainRef.textItems[wordIndexId];
                        } else {
                            int optionIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                            int contentIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                            replaceString = gameMainRef.textItems[gameMainRef.optionsData[optionIndexId][contentIndex]];
                        }
                        for (int k = 0; k < replaceString.length(); k++) {
                            curChar = replaceString.charAt(k);
                            // Frame index is the low byte of the character minus 32, e.g. 'A' (65)
                            // is frame 33.
                            curFrameIndex = (curChar & 0xff) - 32;
                            currentFont.drawPhase(buffer, xTemp - currentFont.getSpriteInfo(3, curFrameIndex), yTemp, curFrameIndex, COMMON_CLIPREGION_AREA_INDEX);
                            xTemp += currentFont.getSpriteInfo(6, curFrameIndex) - winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX];
                        }
                    } else if (command == 'I') {
                        // 'I' draws the chosen option's sprite, with its index in the top 16 bits
                        // of the option value and its phase in the low 16.
                        int optionIndexId = gameMainRef.coreRef.convertStringToNumber(textContent, i + 2, 3);
                        int contentIndex = gameMainRef.optionsData[optionIndexId][0] + 1;
                        int inlineSprite = (gameMainRef.optionsData[optionIndexId][contentIndex] >> 16) & 0xffff;
                        int inLineSpritePhase = gameMainRef.optionsData[optionIndexId][contentIndex] & 0xffff;
                        Sprite sp2draw = gameMainRef.mainSprites[inlineSprite];
                        if (sp2draw != null) {
                            sp2draw.drawPhaseByDirection(buffer, xTemp, startY - ((sp2draw.frameHeight - fontHeight) / 2), inLineSpritePhase, 0, COMMON_CLIPREGION_AREA_INDEX);
                            xTemp += sp2draw.frameWidth;
                        }
                    }
                    // Skips the rest of the 12-character sequence; the loop's own increment passes
                    // its last char.
                    i += CONTROL_SEQUENCE_LENGTH - 1;
                } else {
                    curFrameIndex = (curChar & 0xff) - 32;
                    currentFont.drawPhase(buffer, xTemp - currentFont.getSpriteInfo(3, curFrameIndex), yTemp, curFrameIndex, COMMON_CLIPREGION_AREA_INDEX);
                    xTemp += getCharWidth(curChar, currentFont);
                }


            }
            // This advance must match getStringStartPosition and processWindow's hit test: touch
            // adds the gap after command lines only, key mode after every menu line.
            if (gameMainRef.touchscreen) {
                startY += fontHeight + (proceedControlSequence(lineIndex, ACTION_DIRECTION_DEFAULT, true) ? interLineGap : 0);
            } else {
                startY += windowType == WINDOW_TYPE_MENU ? fontHeight + interLineGap : fontHeight;
            }
        }                     //drawing cycle

        return startY;
    }


    /**
     * Paints the window per its refresh mode: optional full-screen background, a before hook,
     * window background or fill, avatar, edges, corners, scrollbar and text, then soft-key icons
     * and an after hook. Clip slot 4 is reset around each part.
     */
    public void drawWindow(TrantorGraphics graphicContext) {
        if (!isActive) {
            return;
        }
        // DRAW_ONCE paints this time and becomes ALREADY_DRAWN; ALREADY_DRAWN returns early unless
        // the game is restoring the screen.
        if ((windowRefreshType == REFRESH_TYPE_DRAW_ONCE) || (windowRefreshType == REFRESH_TYPE_ALREADY_DRAWN)) {
            if (!gameMainRef.restoreScreen && windowRefreshType != REFRESH_TYPE_DRAW_ONCE) {
                return;
            }
            windowRefreshType = REFRESH_TYPE_ALREADY_DRAWN;
        }
        // A full-screen refresh tiles the screen background or clears to black.
        if (windowRefreshType == REFRESH_TYPE_ALL_SCREEN) {
            if (screenBackGround != null) {
                for (int y = 0; y < inBgPieceScreenHeight; y++) {
                    for (int x = 0; x < inBgPieceScreenWidth; x++) {
                        screenBackGround.draw(graphicContext, screenBackGround.frameWidth * x, screenBackGround.frameHeight * y, 0);
                    }
                }
            } else {
                Sprite.setClipRegionArea(graphicContext, 0);
                graphicContext.setColor(0x000000);
                graphicContext.fillRect(0, 0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);
            }
        }
        gameMainRef.drawWindowCustomElementsBefore(this, graphicContext);
        // DRAW_ONLY_ICONS skips the whole window body, leaving the hooks and soft-key icons.
        if (windowRefreshType != REF_TYPE_DRAW_ONLY_ICONS) {
            Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, winXPos, winYPos, winWidthPx, winHeightPx);
            // Interior background tiles go inside the borders, clipped in slot 5; without them a
            // fill color is used unless it is COLOR_SET_NO_COLOR.
            if (windowBackGround != null) {
                Sprite.initClipRegionArea(5, winXPos + winLayoutProps[WINDOW_BORDER_X_INDEX], winYPos + winLayoutProps[WINDOW_BORDER_Y_INDEX], winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX] * 2, winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX] * 2);
                for (int y = 0; y < inBgPieceWindowHeight; y++) {
                    for (int x = 0; x < inBgPieceWindowWidth; x++) {
                        windowBackGround.draw(graphicContext, winXPos + winLayoutProps[WINDOW_BORDER_X_INDEX] + windowBackGround.frameWidth * x, winYPos + winLayoutProps[WINDOW_BORDER_Y_INDEX] + windowBackGround.frameHeight * y, 5);
                    }
                }
            } else if (colorSet[COLOR_SET_FILL_COLOR_INDEX] != COLOR_SET_NO_COLOR) {
                Sprite.setClipRegionArea(graphicContext, COMMON_CLIPREGION_AREA_INDEX);
                graphicContext.setColor(colorSet[COLOR_SET_FILL_COLOR_INDEX]);
                graphicContext.fillRect(winXPos + winLayoutProps[WINDOW_BORDER_X_INDEX], winYPos + winLayoutProps[WINDOW_BORDER_Y_INDEX], winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX] * 2, winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX] * 2);
            }


            if (dialogueAvatarIcon != null) {
                Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, winXPos, winYPos, winWidthPx, winHeightPx);
                // On the left the avatar starts at the inner X; on the right it ends at the inner
                // right edge, pulled in by half a margin when the scrollbar shows; both are
                // corrected by the sprite's info-3 offset for its current phase.
                int dialogueAvatarIconPosX = (dialogueAvatarIconAlignment == AVATAR_ICON_ALIGN_LEFT ? innerWinXPos : innerWinXPos + innerWinWidth - dialogueAvatarIcon.getSpriteInfo(6, dialogueAvatarIcon.getCurrentPhase()) - (isScrollBarVisible ? winLayoutProps[WINDOW_MARGIN_X_INDEX] / 2 : 0)) - dialogueAvatarIcon.getSpriteInfo(3, dialogueAvatarIcon.getCurrentPhase());
                int dialogueAvatarIconPosY = innerWinYPos + (((innerWinHeight - dialogueAvatarIcon.frameHeight) >> 1));
                dialogueAvatarIcon.draw(graphicContext, dialogueAvatarIconPosX, dialogueAvatarIconPosY, COMMON_CLIPREGION_AREA_INDEX);
                if (isDialogueAvatarIconAnimated) {
                    dialogueAvatarIcon.animSprite(1);
                }
            }
            // Edges are clipped to leave the corners free. Sprites with at least four frames draw
            // a center piece and fill outward both ways; two-frame sprites tile
            // menuBarRepeatCountX pieces after the first corner.
            if (horizontalBar != null) {
                Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, winXPos + winLayoutProps[WINDOW_BORDER_X_INDEX], 0, winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX] * 2, gameMainRef.deviceScreenHeight);
                // Frames 1 and 4 are the top and bottom centers, 0 and 3 fill left and 2 and 5
                // fill right, with the same mirrored stepping as the selector bar.
                if (horizontalBar.getLastFrameIndex() > 2) {
                    int xPos = winXPos + (winWidthPx >> 1) - (horizontalBar.frameWidth >> 1);
                    horizontalBar.drawPhase(graphicContext, xPos, winYPos, 1, COMMON_CLIPREGION_AREA_INDEX);
                    horizontalBar.drawPhase(graphicContext, xPos, winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 4, COMMON_CLIPREGION_AREA_INDEX);
                    int i = 0;
                    while (xPos > winXPos) {
                        xPos -= horizontalBar.frameWidth;
                        horizontalBar.drawPhase(graphicContext, xPos, winYPos, 0, COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos + horizontalBar.frameWidth * ((i * 2) + 2), winYPos, 2, COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos, winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 3, COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos + horizontalBar.frameWidth * ((i * 2) + 2), winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 5, COMMON_CLIPREGION_AREA_INDEX);
                        i++;
                    }
                } else {
                    int xPos = winXPos + (cornerSet.frameWidth - cornerSet.getSpriteInfo(100, 0));
                    for (int i = 0; i < menuBarRepeatCountX; i++) {
                        horizontalBar.drawPhase(graphicContext, xPos, winYPos, 0, COMMON_CLIPREGION_AREA_INDEX);
                        horizontalBar.drawPhase(graphicContext, xPos, winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 1, COMMON_CLIPREGION_AREA_INDEX);
                        xPos += horizontalBar.frameWidth;
                    }
                }
            }
            // Vertical edges follow the same scheme, clipped to the span between the top and
            // bottom borders.
            if (verticalBar != null) {
                Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, 0, winYPos + winLayoutProps[WINDOW_BORDER_Y_INDEX], gameMainRef.deviceScreenWidth, winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX] * 2);
                if (verticalBar.getLastFrameIndex() > 2) {
                    int yPos = winYPos + (winHeightPx >> 1) - (verticalBar.frameHeight >> 1);
                    verticalBar.drawPhase(graphicContext, winXPos, yPos, 1, COMMON_CLIPREGION_AREA_INDEX);
                    verticalBar.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], yPos, 4, COMMON_CLIPREGION_AREA_INDEX);
                    int i = 0;
                    while (yPos > winYPos) {
                        yPos -= verticalBar.frameHeight;
                        verticalBar.drawPhase(graphicContext, winXPos, yPos, 0, COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, winXPos, yPos + verticalBar.frameHeight * ((i * 2) + 2), 2, COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], yPos, 3, COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], yPos + verticalBar.frameHeight * ((i * 2) + 2), 5, COMMON_CLIPREGION_AREA_INDEX);
                        i++;
                    }
                } else {
                    int yPos = winYPos + (cornerSet.frameWidth - cornerSet.getSpriteInfo(100, 0));
                    for (int i = 0; i < menuBarRepeatCountY; i++) {
                        verticalBar.drawPhase(graphicContext, winXPos, yPos, 0, COMMON_CLIPREGION_AREA_INDEX);
                        verticalBar.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], yPos, 1, COMMON_CLIPREGION_AREA_INDEX);
                        yPos += verticalBar.frameHeight;
                    }
                }
            }
            // Corner frames 0 to 3 go top-left, top-right, bottom-left and bottom-right.
            if (cornerSet != null) {
                cornerSet.drawPhase(graphicContext, winXPos, winYPos, 0, 0);
                cornerSet.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], winYPos, 1, 0);
                cornerSet.drawPhase(graphicContext, winXPos, winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 2, 0);
                cornerSet.drawPhase(graphicContext, winXPos + winWidthPx - winLayoutProps[WINDOW_BORDER_X_INDEX], winYPos + winHeightPx - winLayoutProps[WINDOW_BORDER_Y_INDEX], 3, 0);
            }
            // The track outline uses the scroller color; the thumb uses the drag color in key
            // mode, and on touch screens only while dragged or touched.
            if ((windowType != WINDOW_TYPE_EMPTY) && isScrollBarVisible) {
                graphicContext.setClip(0, 0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);
                graphicContext.setColor(colorSet[COLOR_SET_SCROLLER_COLOR_INDEX]);
                graphicContext.drawRect(scrollBarLeftPx, innerWinYPos, scrollBarWidthPx, innerWinHeight-1);
                if (gameMainRef.touchscreen) {
                    if (gameMainRef.dragModeActive || isScrollBarPageTouched) {
                        graphicContext.setColor(colorSet[COLOR_SET_DRAG_SCROLLER_COLOR_INDEX]);
                    }
                } else {
                    graphicContext.setColor(colorSet[COLOR_SET_DRAG_SCROLLER_COLOR_INDEX]);
                }
                graphicContext.fillRect(scrollBarLeftPx, scrollBarPageTopPx, scrollBarWidthPx, scrollBarPageHeightPx);
            }
            // Glyphs and inline sprites drawn through slot 4 are cut at the inner area.
            Sprite.initClipRegionArea(COMMON_CLIPREGION_AREA_INDEX, innerWinXPos, innerWinYPos, innerWinWidth, innerWinHeight);
            if (windowType != WINDOW_TYPE_EMPTY) {
                drawMultiLineString(graphicContext);
            }
        }
        graphicContext.setClip(0, 0, gameMainRef.deviceScreenWidth, gameMainRef.deviceScreenHeight);
        // Icons use the frame from column 0 of their row and are drawn after the clip is reset to
        // the whole screen.
        if ((leftSoftKeyIcon >= 0) && leftSoftKeyIconIsActive) {
            controlIcons.drawPhase(graphicContext, iconLeftX, iconY, gameMainRef.softKeyIconsPropSet[leftSoftKeyIcon][0], -1);
        }
        if ((rightSoftKeyIcon >= 0) && rightSoftKeyIconIsActive) {
            controlIcons.drawPhase(graphicContext, iconRightX, iconY, gameMainRef.softKeyIconsPropSet[rightSoftKeyIcon][0], -1);
        }
        gameMainRef.drawWindowCustomElementsAfter(this, graphicContext);
    }

    /**
     * Overrides an icon's active state chosen by initWindow; both processWindow and drawWindow
     * obey it. Unknown positions are ignored.
     */
    public void setIconState(int iconPosition, int iconState) {
        if (iconPosition == ICON_ON_LEFT_SIDE) {
            leftSoftKeyIconIsActive = iconState == ICON_ENABLED;
        } else if (iconPosition == ICON_ON_RIGHT_SIDE) {
            rightSoftKeyIconIsActive = (iconState == ICON_ENABLED);
        }
    }

    /**
     * UTF mode uses the font's fixed frame width; otherwise the glyph's width info minus the
     * layout shift, e.g. an 8 px glyph with shift 1 advances 7. Layout and drawing of plain text
     * both use it, so their widths agree.
     */
    private int getCharWidth(char curChar, Sprite currentFont) {
        int result;
        if (winLayoutProps[UTF_MODE_PERMISSON_INDEX] == 1) {
            result = currentFont.frameWidth;
        } else {
            result = currentFont.getSpriteInfo(6, (curChar & 0xff) - 32) - winLayoutProps[MOVE_NEXT_SYM_LEFT_BY_N_PX];
        }
        return result;
    }

    /**
     * Letter 'V' at +9 always shows. Otherwise the 2-character flag at +10 indexes hiddenLineData:
     * 'G' shows only when that entry is nonzero, and any other letter shows only when it is 0.
     */
    private boolean getVisibility(StringBuffer textContent, int offset) {
        boolean result = true;
        char visibilityType = textContent.charAt(offset + 9);
        if (visibilityType != 'V') {
            int hiddenFlag = gameMainRef.coreRef.convertStringToNumber(textContent, offset + 10, 2);
            if (gameMainRef.hiddenLineData[hiddenFlag] == 0) {
                result = visibilityType != 'G';
            } else {
                result = visibilityType == 'G';
            }
        }
        return result;
    }

}
