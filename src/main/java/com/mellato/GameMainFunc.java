/*
 * Runs a pool of 100 screen particles for the game, and also holds text slot, scoring,
 * achievement, number drawing, network check and profile save and load helpers. Callers create
 * particles with addParticle, then each frame call proceedParticles to advance delays, motion,
 * animation and expiry, and drawParticles to render what is left. Each particle is a row of 14
 * ints, and several fields pack two 16-bit or four 8-bit values. Most helpers read and write state
 * on the GameMain singleton captured at construction. Text particles borrow strings from its
 * textItems table through the reserved slots 104 to 113.
 */
package com.mellato;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.android.gms.games.Games;
import com.mellato.core.OnlineScore;
import com.mellato.core.Sprite;
import com.mellato.core.Wrappers.TrantorGraphics;

/**
 * One shared instance is reached through getInstance; after killInstance the next getInstance
 * builds a fresh one with an empty pool.
 */
public class GameMainFunc {

    //Particle definition constants
    public final static int PARTICLE_TOTAL_NUMBER = 100;
    /**
     * Each particle row holds 14 ints, and indices 0 to 13 below are each given exactly one field,
     * though the last three are not in numeric order.
     */
    public final static int PARTICLE_ARRAY_STEP_SIZE = 14;
    public final static int PARTICLE_TYPE = 0;
    public final static int PARTICLE_CONTROL_FLAGS = 1;
    public final static int PARTICLE_ANCHOR_X = 2;
    public final static int PARTICLE_ANCHOR_Y = 3;
    public final static int PARTICLE_SCREEN_X = 4;
    public final static int PARTICLE_SCREEN_Y = 5;
    /**
     * Meaning depends on type: a per-frame step for LINEAR and STARS_2, or packed curve parameters
     * or phase counters for the custom types.
     */
    public final static int PARTICLE_DELTA_X_OR_PARAM_1 = 6;
    public final static int PARTICLE_DELTA_Y_OR_PARAM_2 = 7;
    public final static int PARTICLE_CLIP_REGION_INDEX = 8;
    public final static int PARTICLE_SPRITE_OR_TEXT_INDEX = 9;
    /**
     * Holds the current animation frame for sprite particles and the font sprite index for text
     * particles, which is why text particles are never animated.
     */
    public final static int PARTICLE_ANIM_FRAME_OR_FONT_ID = 10;
    /**
     * Low 16 bits count frames still to wait before the particle moves or draws; high 16 bits
     * count the remaining frames when PLAY_TILL_TIME_OUT is set.
     */
    public final static int PARTICLE_DELAY_TIMEOUT_COUNTER = 13;
    public final static int PARTICLE_PARAM_3_OR_COUNTER_1 = 12;
    /**
     * Width goes in the high 16 bits and height in the low 16 bits, so both must fit in 0..65535;
     * a 40 by 30 sprite is stored as 0x0028001E.
     */
    public final static int PARTICLE_WIDTH_HEIGHT = 11;

    //Particle control flags
    public final static int PRTCL_FLAG_TEXT_STRING_TYPE = 0x00000001;
    /**
     * When the particle ends, its text index is nulled in every language table so the text slot
     * becomes free again.
     */
    public final static int PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END = 0x00000002;
    public final static int PRTCL_FLAG_WITHOUT_ANIMATION = 0x00000004;
    public final static int PRTCL_FLAG_REVERSE_ANIMATION = 0x00000008;
    /**
     * Ends the particle once the animation step lands on frame 0, or on the last frame when
     * playing in reverse.
     */
    public final static int PRTCL_FLAG_PLAY_TILL_LAST_FRAME = 0x00000010;
    public final static int PRTCL_FLAG_PLAY_TILL_TIME_OUT = 0x00000020;
    /**
     * Treats the start X and Y arguments as a column and row of GameField and turns them into
     * pixel coordinates.
     */
    public final static int PRTCL_FLAG_CALC_ABS_POS_FROM_CELL = 0x00000040;

    //Constants for various particle types
    public final static int PRTCL_TYPE_NOT_ACTIVE = 0;
    /**
     * LINEAR and STARS_2 move their anchor by fixed deltas; the other custom types keep the anchor
     * and compute an offset from it each frame in proceedParticle.
     */
    public final static int PRTCL_TYPE_LINEAR = 1;
    public final static int PRTCL_TYPE_CUSTOM_SCORE_BONUS = 2;
    public final static int PRTCL_TYPE_CUSTOM_COMBO_SPIRAL = 3;
    public final static int PRTCL_TYPE_CUSTOM_STARS_1 = 4;
    public final static int PRTCL_TYPE_CUSTOM_STARS_2 = 5;
    public final static int PRTCL_TYPE_CUSTOM_SPLINTER = 6;

    //Other techical constants
    public final static int PRTCL_DEFAULT_FONT_ID = 86;

    public StringBuffer drawNumberBufferPointer;

    //Particles array container
    public int[][] particles = new int[PARTICLE_TOTAL_NUMBER][PARTICLE_ARRAY_STEP_SIZE];

    /**
     * Captured once in the constructor, so this object keeps using the GameMain that existed when
     * it was created.
     */
    private GameMain gameMainRef;
    /**
     * Null until the first getInstance call and again after killInstance.
     */
    private static GameMainFunc gameMainFuncRef = null;

    /**
     * Highest slot index that may hold a live particle, or -1 when none; the frame loops stop here
     * instead of scanning all 100 rows.
     */
    public int particlesTopIndex = 0;
    /**
     * Goes up on each successful addParticle and down when proceedParticles retires a particle;
     * delayed particles count as alive.
     */
    public int aliveParticlesCount = 0;

    private GameMainFunc() {
        gameMainRef = GameMain.getInstance();
    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object until
     * killInstance clears it.
     */
    public static GameMainFunc getInstance() {
        if (gameMainFuncRef == null) {
            gameMainFuncRef = new GameMainFunc();
        }
        return gameMainFuncRef;
    }

    public static void killInstance() {
        // Only the static reference is dropped; the next getInstance builds a new instance bound
        // to the current GameMain.
        gameMainFuncRef  = null;
    }

    public int getDialogueId() {
        // Each game type's table is a flat list of pairs, level number then dialogue id; an odd
        // length would make the i+1 read go out of bounds.
        int [] dialoguesArr =  gameMainRef.dialoguesTips[gameMainRef.gameType];
        int dialogueId = -1;
        for (int i = 0; i < dialoguesArr.length; i+=2) {
            // The first matching pair wins. Example: table {3, 7, 10, 12} with currentLevel 10
            // returns 12; a level that is not listed returns -1.
            if (dialoguesArr[i] == gameMainRef.currentLevel) {
                dialogueId = dialoguesArr[i+1];
                break;
            }
        }

        return dialogueId;
    }

    //Clear all geame text slots!
    public void clearTextSlots() {
        // Slots 104 to 113 are the ten text items reserved for particles; they are nulled in every
        // language table so a slot stays free whichever language is active.
        int textBlockBase = 104;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < GameMain.TOTAL_LANGUAGES; j++) {
                gameMainRef.languageItems[j][textBlockBase + i] = null;
            }
        }

        // Also zeroes the live particle counter without touching the particles array itself.
        aliveParticlesCount=0;
    }

    //Get free text slot
    public int getFreeTextSlot() {
        // Scans the same ten slots in the active language table and returns the first null index,
        // or -1 when all ten are taken.
        int textBlockBase = 104;
        for (int i = 0; i < 10; i++) {
            if (gameMainRef.textItems[textBlockBase + i] == null) {
                return textBlockBase + i;
            }
        }
        return -1;
    }

    //Set value for free text slot, return slot number
    public int setValueForFreeTextSlot(StringBuffer textSlotValue) {
        // The StringBuffer reference itself is stored, so later edits to it change what the
        // particle shows. When all slots are full nothing is stored and -1 is returned; that -1
        // can be passed straight to addParticle, whose text check rejects the masked index 0xFFFF.
        int freeTextSlotIndex = getFreeTextSlot();

        if (freeTextSlotIndex != -1) {
            gameMainRef.textItems[freeTextSlotIndex] = textSlotValue;
        }
        return freeTextSlotIndex;
    }

    //Clear particle data set
    public void clearParticles() {
        // Marks every slot inactive and sets particlesTopIndex to -1 so both frame loops skip the
        // pool; aliveParticlesCount and the text slots are left unchanged.
        for (int i=0; i < particles.length; i++) {
            particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
        }

        particlesTopIndex = -1;
    }

    //Add new particle
    public int addParticle(int typeId, int controlFlags, int startX_absCellNum, int startY_absCellNum,
                           int delta_xORparam_1, int delta_yORparam_2, int clipRegionIndex,
                           int spriteORtextIndex, int timeoutORcounter_1, int delayCounter) {

        //Initial parce data
        int freeParticleIndex = -1;

        //Search for free index slot
        for (int i=0; i < particles.length; i++) {
            // Claims the lowest-numbered inactive slot. When all 100 are in use nothing is written
            // and -1 is returned.
            if (particles[i][PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE) {
                freeParticleIndex = i;
                break;
            }
        }

        //Setup and return free index slot if its not equal -1
        if (freeParticleIndex != -1) {
            // Writing the type claims the slot, which is why the failing text path below has to
            // reset it to NOT_ACTIVE.
            particles[freeParticleIndex][PARTICLE_TYPE] = typeId;
            particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] = controlFlags;
            // Only the delay half is set here; the timeout half is ORed in after
            // customParticleInit.
            particles[freeParticleIndex][PARTICLE_DELAY_TIMEOUT_COUNTER] = delayCounter & 0x0000FFFF;

            if ((particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_CALC_ABS_POS_FROM_CELL) != 0) {
                // Indexed [row][column] here; elements 0 and 1 of the cell are used as its pixel X
                // and Y, and the result is the cell origin plus half a stone minus half the
                // backspot offset.
                int [] cellData = gameMainRef.GameField[startY_absCellNum][startX_absCellNum];
                startX_absCellNum = cellData[0] + gameMainRef.STONE_WIDTH / 2 - gameMainRef.BACKSPOT_X_OFFSET / 2;
                startY_absCellNum = cellData[1] + gameMainRef.STONE_HEIGHT / 2 - gameMainRef.BACKSPOT_Y_OFFSET / 2;
            }

            particles[freeParticleIndex][PARTICLE_ANCHOR_X] = startX_absCellNum;
            particles[freeParticleIndex][PARTICLE_ANCHOR_Y] = startY_absCellNum;

            //Get sprite width and height
            int spriteWidth = 0, spriteHeight = 0;

            if ((particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_TEXT_STRING_TYPE) != 0) {

                // A low half of 0xFFFF means no slot, which is what a -1 from getFreeTextSlot
                // becomes after masking; an empty slot is refused too.
                if ((spriteORtextIndex & 0x0000FFFF) == 0xFFFF || gameMainRef.textItems[spriteORtextIndex & 0x0000FFFF] == null) {
                    particles[freeParticleIndex][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                    return -1;
                }

                int fontId = PRTCL_DEFAULT_FONT_ID;
                // A nonzero high half selects the font. For example, (90 << 16) | 105 draws slot
                // 105 with font sprite 90; without a high half the default font id is used.
                if ((spriteORtextIndex & 0xFFFF0000) != 0) {
                    fontId = (spriteORtextIndex >> 16) & 0xFFFF;
                    spriteORtextIndex &= 0x0000FFFF;
                }

                // Text size comes from the metrics of the chosen font, so the clip check in
                // proceedParticles can bound the text.
                spriteWidth = gameMainRef.coreRef.getStringWidth(gameMainRef.mainSprites[fontId], gameMainRef.textItems[spriteORtextIndex], -1, false, 0);
                spriteHeight = gameMainRef.coreRef.getStringHeight(gameMainRef.mainSprites[fontId], gameMainRef.textItems[spriteORtextIndex]);

                // Text particles must not animate, because the frame field holds the font id and
                // an animation step would overwrite it.
                particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_WITHOUT_ANIMATION;
                particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &= ~PRTCL_FLAG_REVERSE_ANIMATION;

                particles[freeParticleIndex][PARTICLE_ANIM_FRAME_OR_FONT_ID] = fontId;
            }
            else {
                particles[freeParticleIndex][PARTICLE_ANIM_FRAME_OR_FONT_ID] = 0;
                // For sprites the high half instead gives the starting animation frame; otherwise
                // the particle starts at frame 0.
                if ((spriteORtextIndex & 0xFFFF0000) != 0) {
                    particles[freeParticleIndex][PARTICLE_ANIM_FRAME_OR_FONT_ID] = (spriteORtextIndex >> 16) & 0xFFFF;
                    spriteORtextIndex &= 0x0000FFFF;
                }

                // The frame size is used to shift the anchor so that the given point becomes the
                // sprite centre; text anchors stay at the top-left corner.
                spriteWidth = gameMainRef.mainSprites[spriteORtextIndex].frameWidth;
                spriteHeight = gameMainRef.mainSprites[spriteORtextIndex].frameHeight;

                //Normilize for center offsets
                particles[freeParticleIndex][PARTICLE_ANCHOR_X] -= (spriteWidth >> 1);
                // Example: a 40 by 30 sprite placed at (100, 200) is anchored at (80, 185).
                particles[freeParticleIndex][PARTICLE_ANCHOR_Y] -= (spriteHeight >> 1);
            }

            //Save sprite geometry
            particles[freeParticleIndex][PARTICLE_WIDTH_HEIGHT] = (spriteWidth << 16) & 0xFFFF0000 | (spriteHeight);

            // The stored sprite or text index has already lost its high half, so later lookups
            // index mainSprites or textItems directly.
            particles[freeParticleIndex][PARTICLE_CLIP_REGION_INDEX] = clipRegionIndex;
            particles[freeParticleIndex][PARTICLE_DELTA_X_OR_PARAM_1] = delta_xORparam_1;
            particles[freeParticleIndex][PARTICLE_DELTA_Y_OR_PARAM_2] = delta_yORparam_2;
            particles[freeParticleIndex][PARTICLE_SPRITE_OR_TEXT_INDEX] = spriteORtextIndex;
            // Cleared before customParticleInit, so types that do not set it start their counter
            // at 0.
            particles[freeParticleIndex][PARTICLE_PARAM_3_OR_COUNTER_1] = 0;

            //Call custom preparation function
            customParticleInit(freeParticleIndex);

            //Init counters and timers at the end
            if ((particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0) {
                // Done after customParticleInit, which can change flags. The timeout lands in the
                // high 16 bits beside the delay, so timeout 30 with delay 5 gives 0x001E0005.
                particles[freeParticleIndex][PARTICLE_DELAY_TIMEOUT_COUNTER] |= (timeoutORcounter_1 << 16) & 0xFFFF0000;
            }

            //Start animation frame
            if ((particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_REVERSE_ANIMATION) != 0) {
                // Placed after customParticleInit because SPLINTER may turn on REVERSE_ANIMATION
                // there; a reversed sprite then starts on its last frame.
                particles[freeParticleIndex][PARTICLE_ANIM_FRAME_OR_FONT_ID] =
                        gameMainRef.mainSprites[particles[freeParticleIndex][PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex();
            }

            //Setup screen coordinates
            particles[freeParticleIndex][PARTICLE_SCREEN_X] = particles[freeParticleIndex][PARTICLE_ANCHOR_X];
            // Copied after customParticleInit because COMBO_SPIRAL replaces the anchor; until
            // proceedParticle runs, the particle sits exactly on its anchor.
            particles[freeParticleIndex][PARTICLE_SCREEN_Y] = particles[freeParticleIndex][PARTICLE_ANCHOR_Y];

            //Save top non empty slot for speed optimization
            if (freeParticleIndex > particlesTopIndex) {
                // Raising the top index lets both frame loops reach the new slot; only
                // proceedParticles lowers it again.
                particlesTopIndex = freeParticleIndex;
            }

            aliveParticlesCount++;
        }

        return freeParticleIndex;
    }

    //Custom particles initalization
    private void customParticleInit(int freeParticleIndex) {

        // Runs once for each new particle, after geometry and caller params are stored, and
        // overwrites the parameter fields with per-type values; LINEAR and SCORE_BONUS keep the
        // caller's params.
        switch (particles[freeParticleIndex][PARTICLE_TYPE]) {

            case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL: {
                // Centres the particle over the game field on both axes and ignores the start
                // point passed in; the horizontal term adds half a stone before halving.
                particles[freeParticleIndex][PARTICLE_ANCHOR_X] = gameMainRef.GAME_FIELD_LEFT_EDGE_OFFSET +
                        (gameMainRef.STONE_WIDTH * GameMain.GAME_FIELD_WIDTH - (particles[freeParticleIndex][PARTICLE_WIDTH_HEIGHT] >> 16 & 0x0000FFFF) +
                                gameMainRef.STONE_WIDTH / 2) / 2;
                particles[freeParticleIndex][PARTICLE_ANCHOR_Y] = gameMainRef.GAME_FIELD_TOP_EDGE_OFFSET +
                        (gameMainRef.STONE_HEIGHT * GameMain.GAME_FIELD_HEIGHT - (particles[freeParticleIndex][PARTICLE_WIDTH_HEIGHT] & 0x0000FFFF)) / 2;

                // Integer division of the random draws by 400 gives the spiral's X and Y scale
                // factors, each at least 2; the sign draws are divided by 500, and any nonzero
                // result later means negative.
                int prmAX = 2 + gameMainRef.coreRef.randomizator(899) / 400;
                int prmAY = 2 + gameMainRef.coreRef.randomizator(899) / 400;
                int prmAXsign = gameMainRef.coreRef.randomizator(999) / 500;
                int prmAYsign = gameMainRef.coreRef.randomizator(999) / 500;
                // Packs four bytes: X scale in bits 0-7, Y scale in 8-15, X sign in 16-23 and Y
                // sign in 24-31. Example: scales 3 and 2 with signs 1 and 0 pack to 0x00010203.
                particles[freeParticleIndex][PARTICLE_DELTA_X_OR_PARAM_1] =
                        (prmAY & 0x000000FF) << 8 | (prmAX & 0x000000FF) |
                                (prmAXsign & 0x000000FF) << 16 | (prmAYsign & 0x000000FF) << 24;

                //Initial timer value
                particles[freeParticleIndex][PARTICLE_PARAM_3_OR_COUNTER_1] = 1;
            }
            break;

            case PRTCL_TYPE_CUSTOM_STARS_2: {
                // Each axis gets a random speed of at least 3 pixels per frame with a random sign;
                // proceedParticle adds these to the anchor every frame.
                particles[freeParticleIndex][PARTICLE_DELTA_X_OR_PARAM_1] = (3 + gameMainRef.coreRef.randomizator(5)) * (gameMainRef.coreRef.randomizator(1000) > 500 ? 1 : -1);
                particles[freeParticleIndex][PARTICLE_DELTA_Y_OR_PARAM_2] = (3 + gameMainRef.coreRef.randomizator(5)) * (gameMainRef.coreRef.randomizator(1000) > 500 ? 1 : -1);
            }
            break;

            case PRTCL_TYPE_CUSTOM_STARS_1: {
                particles[freeParticleIndex][PARTICLE_DELTA_X_OR_PARAM_1] = 0;
                // DELTA_X becomes the curve phase, starting at 0, and DELTA_Y becomes a divisor of
                // at least 7 for the curve terms.
                particles[freeParticleIndex][PARTICLE_DELTA_Y_OR_PARAM_2] = 7 + gameMainRef.coreRef.randomizator(30);
                // Operator precedence makes this ((4 + r1) << 16) & 0xFFFF0000 | r2. The high half
                // is the phase step per frame; the low half holds direction bits read in
                // proceedParticle (1 flips X, 2 flips Y, 4 swaps the axes).
                particles[freeParticleIndex][PARTICLE_PARAM_3_OR_COUNTER_1] = 4 + gameMainRef.coreRef.randomizator(5) << 16 & 0xFFFF0000 |
                        gameMainRef.coreRef.randomizator(7);
            }
            break;

            case PRTCL_TYPE_CUSTOM_SPLINTER: {
                // Puts the vertical curve marker 79 in the high half and a horizontal marker of 0
                // in the low half; starting the vertical marker at 79 makes the first Y offset
                // zero.
                particles[freeParticleIndex][PARTICLE_DELTA_X_OR_PARAM_1] = 79 << 16;
                // Curve amplitude multiplier, at least 2.
                particles[freeParticleIndex][PARTICLE_DELTA_Y_OR_PARAM_2] = 2 + gameMainRef.coreRef.randomizator(3);
                int flipSign = (gameMainRef.coreRef.randomizator(1000) > 500 ? 1 : 0);
                // The high half is the per-frame marker step, at least 7; the low half is 1 when
                // the splinter flies mirrored.
                particles[freeParticleIndex][PARTICLE_PARAM_3_OR_COUNTER_1] = 7 + gameMainRef.coreRef.randomizator(3) << 16 & 0xFFFF0000 | (flipSign);

                //Small trick for flipping animation
                if (flipSign == 1 && (particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_TEXT_STRING_TYPE) == 0) {
                    particles[freeParticleIndex][PARTICLE_CONTROL_FLAGS] |= PRTCL_FLAG_REVERSE_ANIMATION;
                }
            }
            break;
        }
    }

    //Process all existing particles
    public void proceedParticles() {

        //Parcing only non empty slots
        if (particlesTopIndex >= 0) {
            // Rebuilt during the pass: particlesTopIndex ends at the last active slot seen, which
            // narrows the range for the next frame, and drops to -1 when nothing is active.
            boolean activeParticlesFlag = false;
            // The bound is fixed before the loop because particlesTopIndex is rewritten inside it.
            int topIndex = particlesTopIndex + 1;

            //Parce non empty slots
            for (int i = 0; i < topIndex; i++) {
                if (particles[i][PARTICLE_TYPE] != PRTCL_TYPE_NOT_ACTIVE) {
                    activeParticlesFlag = true;
                    // Set for every active slot, so after the loop it holds the highest active
                    // index.
                    particlesTopIndex = i;

                    //Delay logic
                    int delayCounter = particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] & 0x0000FFFF;
                    // While the delay is nonzero the particle only counts down: it gets no motion,
                    // animation or timeout, and drawParticles skips it. Example: delay 2 waits two
                    // frames and moves on the third.
                    if (delayCounter > 0) {
                        delayCounter--;
                        // Clears and then refills only the low half, so the timeout in the high
                        // half is kept.
                        particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] &= 0xFFFF0000;
                        particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] |= delayCounter & 0x0000FFFF;
                    }
                    else {
                        // Motion runs first, so the frame step and the bounds check below see this
                        // frame's position.
                        proceedParticle(i);

                        //Animation logic
                        if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_WITHOUT_ANIMATION) == 0) {
                            // animSpriteMulti returns the next frame from the stored one, stepping
                            // back when REVERSE_ANIMATION is set; each particle keeps its own
                            // frame even when the sprite is shared.
                            particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID] =
                                    gameMainRef.mainSprites[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]].animSpriteMulti(
                                            particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID],
                                            (particles[i][PARTICLE_CONTROL_FLAGS] & PRTCL_FLAG_REVERSE_ANIMATION) != 0 ? -1 : 1);

                            //Apply animation last frame
                            if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_PLAY_TILL_LAST_FRAME) != 0 && particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID] ==
                                    ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_REVERSE_ANIMATION) == 0 ? 0 :
                                            gameMainRef.mainSprites[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]].getLastFrameIndex())) {
                                particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                            }
                        }

                        //Timeout controlled as last operation for logic controlled stoppers
                        if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_PLAY_TILL_TIME_OUT) != 0) {
                            // Tested before the decrement, so a timeout of 3 keeps the particle
                            // for four processed frames: 3, 2 and 1 pass, then 0 ends it.
                            int timeOutCounter = (particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] >> 16) & 0x0000FFFF;

                            if (timeOutCounter == 0) {
                                particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                            }

                            timeOutCounter--;

                            // Repacks the counter into the high half and keeps the delay in the
                            // low half.
                            particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] &= 0x0000FFFF;
                            particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] |= (timeOutCounter << 16) & 0xFFFF0000;
                        }

                        //Particle screen bounds
                        int particleX1 = particles[i][PARTICLE_SCREEN_X];
                        // Text bounds use the size saved by addParticle.
                        int particleX2 = particles[i][PARTICLE_SCREEN_X] + ((particles[i][PARTICLE_WIDTH_HEIGHT] >> 16) & 0x0000FFFF);
                        int particleY1 = particles[i][PARTICLE_SCREEN_Y];
                        int particleY2 = particles[i][PARTICLE_SCREEN_Y] + (particles[i][PARTICLE_WIDTH_HEIGHT] & 0x0000FFFF);

                        //Particle geometry update in case with sprite
                        if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_TEXT_STRING_TYPE) == 0) {
                            Sprite currentParticleSprite = gameMainRef.mainSprites[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]];
                            // Sprite bounds instead use the info for the sprite's current phase:
                            // entries 3 and 5 shift the top-left corner, and entries 6 and 7 give
                            // the extent.
                            particleX1 += currentParticleSprite.getSpriteInfo(3, currentParticleSprite.getCurrentPhase());
                            particleY1 += currentParticleSprite.getSpriteInfo(5, currentParticleSprite.getCurrentPhase());
                            particleX2 = particleX1 + currentParticleSprite.getSpriteInfo(6, currentParticleSprite.getCurrentPhase());
                            particleY2 = particleY1 + currentParticleSprite.getSpriteInfo(7, currentParticleSprite.getCurrentPhase());
                        }

                        //Move out of clip bounds checker, deactivate partivle in this case
                        if (particleX2 < Sprite.clipRegionAreas[particles[i][PARTICLE_CLIP_REGION_INDEX]][0] ||
                                particleX1 > Sprite.clipRegionAreas[particles[i][PARTICLE_CLIP_REGION_INDEX]][4] ||
                                particleY2 < Sprite.clipRegionAreas[particles[i][PARTICLE_CLIP_REGION_INDEX]][1] ||
                                particleY1 > Sprite.clipRegionAreas[particles[i][PARTICLE_CLIP_REGION_INDEX]][5]) {
                            // The particle ends only when its box lies wholly outside the clip
                            // region: its right edge left of entry 0, its left edge right of entry
                            // 4, its bottom above entry 1 or its top below entry 5.
                            particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                        }

                        //Cleaning logic
                        if (particles[i][PARTICLE_TYPE] == PRTCL_TYPE_NOT_ACTIVE) {
                            // Runs in the same frame a particle ends by any route: spiral or
                            // splinter end, last frame, timeout or clipping. loadConfig sets
                            // textItems to languageItems[currentLanguage], so nulling every
                            // language row frees the slot for getFreeTextSlot.
                            if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_CLEAR_TEXT_SLOT_AT_END) != 0) {
                                for (int j = 0; j < GameMain.TOTAL_LANGUAGES; j++) {
                                    gameMainRef.languageItems[j][particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]] = null;
                                }
                            }

                            // Each particle is counted down only once, because on later passes its
                            // slot is skipped as inactive.
                            aliveParticlesCount --;
                        }
                    }
                }
            }

            if (!activeParticlesFlag) {
                particlesTopIndex = -1;
            }
        }
    }

    //*NOT OPTIMAL BUT SIMPLE AND COMPACT!
    //Particle Animation helper functions
    private void proceedParticle(int i) {
        // Offsets are relative to the anchor and stay 0 for LINEAR and STARS_2, which move the
        // anchor itself, so the screen-size scaling below does not touch their motion.
        int offsetX = 0;
        int offsetY = 0;

        switch (particles[i][PARTICLE_TYPE]) {

            case PRTCL_TYPE_LINEAR:
            case PRTCL_TYPE_CUSTOM_STARS_2:
                particles[i][PARTICLE_ANCHOR_X] += particles[i][PARTICLE_DELTA_X_OR_PARAM_1];
                particles[i][PARTICLE_ANCHOR_Y]  += particles[i][PARTICLE_DELTA_Y_OR_PARAM_2];
                break;

            case PRTCL_TYPE_CUSTOM_SCORE_BONUS:
                {
                    // The phase in DELTA_X indexes the cosine table modulo 628 and advances by
                    // DELTA_Y each frame. The lift is 8 stone heights times (1 - speedCoeff/100):
                    // stone height 50 with speedCoeff 50 gives offsetY -200. This type never ends
                    // itself here.
                    int speedCoeff = gameMainRef.cos[particles[i][PARTICLE_DELTA_X_OR_PARAM_1] % 628];
                    particles[i][PARTICLE_DELTA_X_OR_PARAM_1] += particles[i][PARTICLE_DELTA_Y_OR_PARAM_2];
                    offsetY = -(gameMainRef.STONE_HEIGHT * 8 - gameMainRef.STONE_HEIGHT * 8 * speedCoeff / 100);
                }
                break;

            case PRTCL_TYPE_CUSTOM_COMBO_SPIRAL:
                {
                    //Parse time
                    int prmAX = particles[i][PARTICLE_DELTA_X_OR_PARAM_1] & 0x000000FF;
                    // Unpacks the bytes stored by customParticleInit; >> binds tighter than &, so
                    // each byte is shifted and then masked.
                    int prmAY = particles[i][PARTICLE_DELTA_X_OR_PARAM_1] >> 8 & 0x000000FF;
                    int prmAXsign = particles[i][PARTICLE_DELTA_X_OR_PARAM_1] >> 16 & 0x000000FF;
                    int prmAYsign = particles[i][PARTICLE_DELTA_X_OR_PARAM_1] >> 24 & 0x000000FF;

                    //Calculate real offsets
                    offsetX = (prmAXsign == 0 ? 1 : -1) * prmAX * gameMainRef.cos[particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] % 628] * (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] % 628) / 1000;
                    offsetY = (prmAYsign == 0 ? 1 : -1) * prmAY * gameMainRef.sin[particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] % 628] * (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] % 628) / 1000;

                    // The counter starts at 1 and grows by the caller's DELTA_Y each frame, and
                    // the spiral ends once it passes 628; with a step of 4 that is after 157
                    // frames.
                    particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] += particles[i][PARTICLE_DELTA_Y_OR_PARAM_2];

                    //Disable particle outside of spiral curve timeout
                    if (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] > 628) {
                        particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                    }
                }
                break;

            case PRTCL_TYPE_CUSTOM_STARS_1:
                {
                    //Change perametrical coords respect to changing variables
                    offsetX = gameMainRef.cos[particles[i][PARTICLE_DELTA_X_OR_PARAM_1] % 629] / particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] +
                    particles[i][PARTICLE_DELTA_X_OR_PARAM_1] * gameMainRef.sin[particles[i][PARTICLE_DELTA_X_OR_PARAM_1] % 629]/(particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] + 100) - 10;
                    // Both offsets add a table term divided by DELTA_Y to a term that grows with
                    // the phase, which traces a widening curve; only X carries the fixed -10
                    // shift, and the tables are indexed modulo 629 here.
                    offsetY = gameMainRef.sin[particles[i][PARTICLE_DELTA_X_OR_PARAM_1] % 629] / particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] +
                    particles[i][PARTICLE_DELTA_X_OR_PARAM_1]*gameMainRef.cos[particles[i][PARTICLE_DELTA_X_OR_PARAM_1] % 629]/(particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] + 100);

                    //Parse time
                    int speedMarker = (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] >> 16 & 0x0000FFFF);
                    // The high half is the phase step and the low half holds the direction bits
                    // set at creation.
                    int startMarker = (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] & 0x0000FFFF);

                    //Calculation step between calls
                    particles[i][PARTICLE_DELTA_X_OR_PARAM_1] += speedMarker;

                    //Invert logic
                    if ((startMarker & 0x0001) == 1) {offsetX = -offsetX;}
                    // The bits apply in order: negate X, negate Y, then swap. Example: bits 7 with
                    // raw offsets (5, -3) give (-5, 3) and then (3, -5).
                    if ((startMarker & 0x0002) == 2) {offsetY = -offsetY;}
                    if ((startMarker & 0x0004) == 4) {int temp_y = offsetY; offsetY = offsetX; offsetX = temp_y;}
                }
                break;

            case PRTCL_TYPE_CUSTOM_SPLINTER:
                {
                    //Parse curve position
                    int markerY = (particles[i][PARTICLE_DELTA_X_OR_PARAM_1] >> 16 & 0x0000FFFF);
                    // The high half is the vertical marker and the low half the horizontal one;
                    // both advance each frame and are repacked below.
                    int markerX = (particles[i][PARTICLE_DELTA_X_OR_PARAM_1] & 0x0000FFFF);

                    //Calculate offsets
                    offsetX = gameMainRef.sin[markerX % 629] * 1000 * (particles[i][PARTICLE_DELTA_Y_OR_PARAM_2] - 1) / 2400;
                    // The vertical offset is zero at the start marker 79 and is scaled by the
                    // amplitude in DELTA_Y; X swings with the sine of its own marker.
                    offsetY = -1000 * (gameMainRef.sin[markerY % 629] - gameMainRef.sin[79]) / 1100 * particles[i][PARTICLE_DELTA_Y_OR_PARAM_2];

                    //Parse speed and direction
                    int speedMarker = (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] >> 16 & 0x0000FFFF);
                    // The step size is in the high half; a low half of 1 mirrors X.
                    int startMarker = (particles[i][PARTICLE_PARAM_3_OR_COUNTER_1] & 0x0000FFFF);

                    //Adjust step between iterations
                    markerY += speedMarker;
                    // The horizontal marker moves 4 less per frame than the vertical one, so a
                    // step of 8 moves them by 8 and 4.
                    markerX += speedMarker - 4;

                    //Cleaner if inactive
                    if (markerY > 628) {
                        // Example: with step 8 the vertical marker goes from 79 past 628 on the
                        // 69th frame.
                        particles[i][PARTICLE_TYPE] = PRTCL_TYPE_NOT_ACTIVE;
                    }

                    //Adjust marker targets
                    particles[i][PARTICLE_DELTA_X_OR_PARAM_1] = (markerY << 16) & 0xFFFF0000 | (markerX);

                    //Invert logic for direction
                    if (startMarker == 1) { offsetX = -offsetX;}
                }

                break;
        }

        //Normilize offsets by screen sizes
        if (gameMainRef.deviceScreenWidth >= 1080) {//FHD
            // Multiplying before dividing keeps integer precision. Widths of 1080 or more scale by
            // 4, 720 by 10/3, 480 by 2.5 and 320 by 2; narrower screens keep the raw offsets.
            // Example: offset 9 at width 720 becomes 30.
            offsetX = offsetX * 100 / 25;
            offsetY = offsetY * 100 / 25;
        }
        else if (gameMainRef.deviceScreenWidth >= 720) {//HDPI
            offsetX = offsetX * 100 / 30;
            offsetY = offsetY * 100 / 30;
        }
        else if (gameMainRef.deviceScreenWidth >= 480) {//MDPI
            offsetX = offsetX * 100 / 40;
            offsetY = offsetY * 100 / 40;
        }
        else if (gameMainRef.deviceScreenWidth >= 320) {//LDPI
            offsetX = offsetX * 100 / 50;
            offsetY = offsetY * 100 / 50;
        }

        //Apply screen offsets!
        particles[i][PARTICLE_SCREEN_X] = particles[i][PARTICLE_ANCHOR_X] + offsetX;
        // The screen position is rebuilt from the anchor every frame, so offsets never pile up.
        particles[i][PARTICLE_SCREEN_Y] = particles[i][PARTICLE_ANCHOR_Y] + offsetY;
    }

    //Particles drawing after main game routines
    public void drawParticles(TrantorGraphics canvasGraphics) {
        // Uses the range left by the last processing pass; a top index of -1 skips the loop
        // entirely.
        for (int i = 0; i < particlesTopIndex + 1; i++) {
            //Non delaying particles
            if (particles[i][PARTICLE_TYPE] != PRTCL_TYPE_NOT_ACTIVE && (particles[i][PARTICLE_DELAY_TIMEOUT_COUNTER] & 0x0000FFFF) == 0) {

                if ((particles[i][PARTICLE_CONTROL_FLAGS] &  PRTCL_FLAG_TEXT_STRING_TYPE) == 0) {
                    // Draws the particle's own frame, so many particles can share one sprite at
                    // different frames, clipped to the particle's clip region.
                    gameMainRef.mainSprites[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]].drawPhase(canvasGraphics,
                            particles[i][PARTICLE_SCREEN_X], particles[i][PARTICLE_SCREEN_Y],
                            particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID], particles[i][PARTICLE_CLIP_REGION_INDEX]);
                }
                else {
                    // Text uses the font sprite index held in the frame field and draws the slot's
                    // current string in colour 0xFFFFFF.
                    gameMainRef.coreRef.drawString(canvasGraphics, gameMainRef.mainSprites[particles[i][PARTICLE_ANIM_FRAME_OR_FONT_ID]],
                            particles[i][PARTICLE_SCREEN_X], particles[i][PARTICLE_SCREEN_Y],
                            gameMainRef.textItems[particles[i][PARTICLE_SPRITE_OR_TEXT_INDEX]],
                            particles[i][PARTICLE_CLIP_REGION_INDEX], 0xFFFFFF,
                            3, 0);
                }
            }
        }
    }

    //Add score to global
    public void addScore(int inScoreAmount) {
        // Each difficulty level removes 10 percent: 100 points at difficulty 2 add 100 - 20 = 80,
        // and at difficulty 0 they add the full 100. The total is capped at MAX_SCORE_AMOUNT.
        gameMainRef.score += (inScoreAmount - ((inScoreAmount * gameMainRef.difficultyLevel * 10) / 100));
        if (gameMainRef.score > GameMain.MAX_SCORE_AMOUNT) {
            gameMainRef.score = GameMain.MAX_SCORE_AMOUNT;
        }
    }

    //Unlock score achievements reached by current score
    public boolean checkAchievementUnlock(){
        // Thresholds are tested in rising order, and each success raises lastAchievementScore, so
        // one big jump unlocks every threshold it passes: a score going from 15000 to 60000
        // unlocks the 20000 and 50000 entries in one call. Returns true when any unlock was sent.
        boolean needToUpdateAchievements = false;
    //Update achivement progress
    if (testAchievementScore(20000)) {
        // Each threshold maps to a fixed entry of playGoogleAchivementsIds, which is sent through
        // the Games.Achievements API with the activity helper's client.
        Games.Achievements.unlock(IncaJewels.getInstance().mHelper.getApiClient(),
            gameMainRef.playGoogleAchivementsIds[0]);
        needToUpdateAchievements = true;
    }
    if (testAchievementScore(50000)) {
        Games.Achievements.unlock(IncaJewels.getInstance().mHelper.getApiClient(),
                gameMainRef.playGoogleAchivementsIds[1]);
        needToUpdateAchievements = true;
    }
    if (testAchievementScore(100000)) {
        Games.Achievements.unlock(IncaJewels.getInstance().mHelper.getApiClient(),
                gameMainRef.playGoogleAchivementsIds[2]);
        needToUpdateAchievements = true;
    }
    if (testAchievementScore(500000)) {
        needToUpdateAchievements = true;
        Games.Achievements.unlock(IncaJewels.getInstance().mHelper.getApiClient(),
                gameMainRef.playGoogleAchivementsIds[3]);
    }
    if (testAchievementScore(1000000)) {
        needToUpdateAchievements = true;
        Games.Achievements.unlock(IncaJewels.getInstance().mHelper.getApiClient(),
                gameMainRef.playGoogleAchivementsIds[4]);
    }
    return needToUpdateAchievements;
    }

    //Test current score for unlock achievements
    private boolean testAchievementScore(int inAchievementScore) {
        // A threshold counts once, when the score reaches it while lastAchievementScore is still
        // below it; the marker is raised even if the high score check below then cancels.
        boolean needToUpdateAchievements = false;

        //By temporaly score
        if (gameMainRef.lastAchievementScore < inAchievementScore && gameMainRef.score >= inAchievementScore) {
            needToUpdateAchievements = true;
            gameMainRef.lastAchievementScore = inAchievementScore;
        }

        //By high scores results
        for (int i = 0; i < gameMainRef.highScores.length; i++) {
            // Any stored high score at or above the threshold cancels the unlock. Example:
            // threshold 20000, score 22000 and a best high score of 25000 return false, yet
            // lastAchievementScore still becomes 20000.
            if (gameMainRef.highScores[i] >= inAchievementScore) {
                needToUpdateAchievements = false;
                break;
            }
        }

        return needToUpdateAchievements;
    }

    public void drawNumberString(int cX, int cY, int numberToDraw, int winRasterFontIndex, int positionFlags) {
        int numberStringId;
        int digitsNum;

        // Picks a preallocated text item sized to the digit count. Example: 345 uses item 71 with
        // 3 digits, and every value of 10000 or more uses the 5-digit item 27.
        if (numberToDraw >= 10000) { //5 DIGITS FOR SCORES
            numberStringId = 27;
            digitsNum = 5;
        }
        else if (numberToDraw >= 1000) { //4 DIGITS FOR SCORES
            numberStringId = 26;
            digitsNum = 4;
        }
        else if (numberToDraw >= 100) {//3 DIGITS FOR SCORES
            numberStringId = 71;
            digitsNum = 3;
        }
        else if (numberToDraw >= 10) {//2 DIGITS FOR SCORES
            numberStringId = 70;
            digitsNum = 2;
        }
        else {//1 DIGITS FOR SCORES
            numberStringId = 69;
            digitsNum = 1;
        }

        // The number is written into that shared buffer before drawing, which replaces its
        // previous content on each call.
        gameMainRef.coreRef.convertNumberToString(gameMainRef.textItems[numberStringId], numberToDraw, 0, digitsNum, false);
        // Draws on the game's main canvas with the chosen raster font, not on a canvas passed in.
        gameMainRef.coreRef.drawString(gameMainRef.canvasGraphics, gameMainRef.winRasterFontSet[winRasterFontIndex], cX, cY, gameMainRef.textItems[numberStringId], 0,
                0xFFFFFF, positionFlags, 0);
    }

    //Check Internet connection
    public boolean checkInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)IncaJewels.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // True only when an active network exists, reports itself available and is connected; a
        // null active network returns false without the further calls.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    //load config and actual data from XML in internal storage
    public boolean loadConfig(String inProfile) {
       // Becomes true only on a first run, when no PROFILES key exists; every other path,
       // including a swallowed exception, returns false.
       boolean loadStateFlag = false;

        //Parsing catching
        try {
            SharedPreferences settings = IncaJewels.getInstance().getPreferences(Context.MODE_PRIVATE);

            // Every key is the profile name followed by the field name; for example, profile
            // DEFAULTUSER stores its score under DEFAULTUSERscore.
            String localProfile = inProfile;

            //Pick profile to load
            if (!settings.contains("PROFILES")) {
                // With no saved profile list, the fixed default profile is used whatever the
                // argument was.
                localProfile = "DEFAULTUSER";
                loadStateFlag = true;
            }
            else if (localProfile == null) {
                // A null argument resumes the last profile that saveConfig recorded.
                localProfile = settings.getString("PROFILES", null); // reading
            }

            //Create profile if its not exist
            if (!settings.contains(localProfile + "userLogin")) {
                // For an unknown profile, saveConfig with defaultValues writes only the profile
                // name and credentials, and no game data is read; saveConfig may store under
                // DEFAULTUSER instead when the online user is not authorised.
                saveConfig(localProfile, true);
                OnlineScore.getInstance().lastSuccessUserLogin = localProfile;
                gameMainRef.continueMode = false;
            }
            //Read profile data otherwise
            else {
                //Read config
                OnlineScore.getInstance().userLogin = gameMainRef.onlineScoreRef.base64decode(
                        settings.getString(localProfile + "userLogin", null)); //reading
                OnlineScore.getInstance().userPassword = gameMainRef.onlineScoreRef.base64decode(
                        settings.getString(localProfile + "userPassword", null)); //reading
                gameMainRef.currentLevel = settings.getInt(localProfile + "currentLevel", 0); // reading
                gameMainRef.lives = settings.getInt(localProfile + "lives", 0); // reading
                gameMainRef.score = settings.getInt(localProfile + "score", 0); // reading
                gameMainRef.continueMode = settings.getBoolean(localProfile + "continueMode", false); // reading
                gameMainRef.gameType = settings.getInt(localProfile + "gameType", 0); // reading
                settings.getInt(localProfile + "bluePearlsCounter", 0); // reading
                gameMainRef.currentLanguage = settings.getInt(localProfile + "currentLanguage", 0); // reading
                // Switches the active text table to the saved language, so later textItems reads
                // use it.
                gameMainRef.textItems = gameMainRef.languageItems[gameMainRef.currentLanguage];

                //Config options data reading
                for (int i = 0; i < gameMainRef.optionsData.length; i++) {
                    gameMainRef.optionsData[i][0] = settings.getInt(localProfile + "optionsData_" + i, 0); // reading
                    // Element 0 holds the saved choice and is kept at most length - 2; in a row of
                    // length 4, a stored 3 is capped at 2.
                    if (gameMainRef.optionsData[i][0] >= gameMainRef.optionsData[i].length-1) {
                        gameMainRef.optionsData[i][0] = gameMainRef.optionsData[i].length-2;
                    }
                }
                for (int i = 0; i < gameMainRef.spellData.length; i++) {
                    // Spell purchase counts are mirrored from the option rows starting at
                    // OPTION_DATA_SPELL_ARRAY_OFFSET, so optionsData needs spellData.length rows
                    // past that offset.
                    gameMainRef.spellData[i][GameMain.SPELL_DATA_BUYED_QUANTITY] = gameMainRef.optionsData[i+GameMain.OPTION_DATA_SPELL_ARRAY_OFFSET][0];
                }

                //Reading level states
                for (int i = 0; i < gameMainRef.topUnlockedLevel.length; i++) {
                    gameMainRef.topUnlockedLevel[i] = settings.getInt(localProfile + "topUnlockedLevel_" + i, 0); // reading
                }

                //Reading invent scores data
                gameMainRef.uploadDoneFlag = settings.getInt(localProfile + "uploadDoneFlag", 0); // reading
                // The submit flag is shown as 1 when any upload was recorded.
                gameMainRef.hiddenLineData[GameMain.HIDDEN_FLAG_SUBMIT_RESULTS] = (gameMainRef.uploadDoneFlag != 0 ? 1 : 0);
                for (int i = 0; i < gameMainRef.highScores.length; i++) {
                    gameMainRef.highScores[i] = settings.getInt(localProfile + "highScores_" + i, 0); // reading
                    // lastAchievementScore is raised to the best high score, and below to the
                    // loaded score, so achievements under the saved progress are not unlocked
                    // again.
                    if (gameMainRef.highScores[i] > gameMainRef.lastAchievementScore) {
                        gameMainRef.lastAchievementScore = gameMainRef.highScores[i];
                    }
                }

                //adjust last achievement score state
                if (gameMainRef.lastAchievementScore < gameMainRef.score) {
                    gameMainRef.lastAchievementScore = gameMainRef.score;
                }

                for (int i = 0; i < gameMainRef.highScoresLastRecordId.length; i++) {
                    gameMainRef.highScoresLastRecordId[i] = settings.getInt(localProfile + "highScoresLastRecordId_" + i, 0); // reading
                }

                // Reads start levels; right after, difficultyLevel becomes 2 minus the saved
                // difficulty option, so option 0 gives the largest score cut in addScore.
                for (int i = 0; i < gameMainRef.startLevel.length; i++) {
                    gameMainRef.startLevel[i] = settings.getInt(localProfile + "startLevel_" + i, 0); // reading
                }

                //Adjust difficulty
                gameMainRef.difficultyLevel = 2 - gameMainRef.optionsData[GameMain.OPTION_DIFFICULTY][0];

                //Read load game state
                gameMainRef.loadGameState = settings.getBoolean(localProfile + "loadGameState", false); // reading

                //Ad free espisodes reading
                gameMainRef.adFreeCounter = settings.getInt(localProfile + "adFreeCounter", 0); // reading

                //Client ID reading
                gameMainRef.clientID = settings.getInt(localProfile + "clientID", 0); // reading

                settings.getInt(localProfile + "currentVersion", 0); // reading

                //Game continue logic
                if (gameMainRef.continueMode && gameMainRef.lives > 0 && (gameMainRef.currentLevel < GameMain.TOP_LEVEL)) {
                    //Allow continue
                    gameMainRef.hiddenLineData[GameMain.HIDDEN_FLAG_CONTINUE_STRING] = 1;
                    // Reached only with continueMode set, at least one life left and a level below
                    // TOP_LEVEL; other profiles fall to the branch that turns continue off.
                    gameMainRef.continueAfterLoadConfig = true;

                    //Continue with multiple states!
                    if (gameMainRef.loadGameState) {
                        try {
                            // The board snapshot is restored only when its first key exists;
                            // otherwise loadGameState is cleared.
                            if (settings.contains(localProfile + "GameField_" + 0 + "_" + 0 + "_" + 0)) {
                                //Setup logic GameField
                                for (int i = 0; i < GameMain.GAME_FIELD_WIDTH; i++) {
                                    for (int j = 0; j < GameMain.GAME_FIELD_HEIGHT; j++) {
                                        for (int h = 0; h < gameMainRef.GameField[i][j].length; h++) {
                                            // Keys are GameField_ followed by the first index, the
                                            // second index and the element, matching the loops in
                                            // saveConfig.
                                            gameMainRef.GameField[i][j][h] = settings.getInt(localProfile + "GameField_" + String.valueOf(i) + "_" + String.valueOf(j) + "_" + String.valueOf(h), 0); // reading
                                        }
                                    }
                                }

                                gameMainRef.frameFieldX = settings.getInt(localProfile + "frameFieldX", 0); // reading
                                gameMainRef.frameFieldY = settings.getInt(localProfile + "frameFieldY", 0); // reading
                                gameMainRef.frameX = settings.getInt(localProfile + "frameX", 0); // reading
                                gameMainRef.frameY = settings.getInt(localProfile + "frameY", 0); // reading
                                gameMainRef.frameEdgeDirection = settings.getInt(localProfile + "frameEdgeDirection", 0); // reading
                                gameMainRef.framePhase = settings.getInt(localProfile + "framePhase", 0); // reading
                                gameMainRef.inFall = settings.getBoolean(localProfile + "inFall", false); // reading
                                gameMainRef.needCheck = settings.getBoolean(localProfile + "needCheck", false); // reading
                                gameMainRef.rotateComplete = settings.getBoolean(localProfile + "rotateComplete", false); // reading
                                gameMainRef.justMakeMove = settings.getBoolean(localProfile + "justMakeMove", false); // reading
                                gameMainRef.chainCounter = settings.getInt(localProfile + "chainCounter", 0); // reading
                                gameMainRef.magicLastBeatColor = settings.getInt(localProfile + "magicLastBeatColor", 0); // reading
                                gameMainRef.freezeCountdown = settings.getInt(localProfile + "freezeCountdown", 0); // reading
                                gameMainRef.addictiveCounter = settings.getInt(localProfile + "addictiveCounter", 0); // reading
                                gameMainRef.addictiveTimer = settings.getInt(localProfile + "addictiveTimer", 0); // reading
                                gameMainRef.scoreForBonus = settings.getInt(localProfile + "scoreForBonus", 0); // reading
                                gameMainRef.scoreForLive = settings.getInt(localProfile + "scoreForLive", 0); // reading
                                gameMainRef.stonesToComplete = settings.getInt(localProfile + "stonesToComplete", 0); // reading
                                gameMainRef.baseStepValue = settings.getInt(localProfile + "baseStepValue", 0); // reading
                                gameMainRef.currentStepValue = settings.getInt(localProfile + "currentStepValue", 0); // reading
                                // The appear mode is not saved but drawn afresh. The low part is a
                                // draw divided by 500; the high part is 4 shifted by a second draw
                                // divided by 500 and masked to 5 bits. A combined 0, possible when
                                // the shift is 3 because 32 masks to 0, becomes 17.
                                gameMainRef.stonesAppearMode = gameMainRef.coreRef.randomizator(1499) / 500;
                                gameMainRef.stonesAppearMode |= ((4 << (gameMainRef.coreRef.randomizator(1999) / 500)) &  0x0000001F);
                                if (gameMainRef.stonesAppearMode == 0) {
                                    gameMainRef.stonesAppearMode = 17;
                                }

                                for (int i = 0; i < gameMainRef.localStonesToComplete.length; i++) {
                                    gameMainRef.localStonesToComplete[i] = settings.getInt(localProfile + "localStonesToComplete_" + i, 0); // reading
                                }
                            }
                            else {
                                gameMainRef.loadGameState = false;
                            }
                        }
                        catch (Exception mainE) {
                            //Parse error offset to single level passage
                            gameMainRef.loadGameState = false;
                        }
                    }
                }
                else {
                    //Disable continue
                    gameMainRef.hiddenLineData[GameMain.HIDDEN_FLAG_CONTINUE_STRING] = 0;
                    // Both flags are cleared so that a stored continue state is not offered.
                    gameMainRef.continueMode = false;
                    gameMainRef.continueAfterLoadConfig = false;
                }
            }
        }
        catch (Exception e) {
        }

        return  loadStateFlag;
    }

    //save config and current data to XML in internal storage
    public void saveConfig(String inProfile, boolean defaultValues) {

        //Parsing catching
        try{
            // Same activity preferences file that loadConfig reads.
            SharedPreferences settings = IncaJewels.getInstance().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String localProfile = inProfile;

            // Without a name, or without pre- or full authorisation online, everything is saved
            // under DEFAULTUSER with fixed default credentials, which also overwrites the online
            // login fields in memory.
            if (localProfile == null || localProfile.length() == 0 || !(OnlineScore.getInstance().isPreAutorized || OnlineScore.getInstance().isAutorized)) {
                localProfile = "DEFAULTUSER";
                OnlineScore.getInstance().userLogin = "DEFAULTUSER";
                OnlineScore.getInstance().userPassword = "DEFAULTUSER_PASSWORD";
            }

            //Save last profile loaded
            editor.putString("PROFILES", localProfile); // save *
            // Credentials are stored base64-encoded through onlineScoreRef, and loadConfig reads
            // them back with its base64decode.
            editor.putString(localProfile + "userLogin", gameMainRef.onlineScoreRef.base64encode(OnlineScore.getInstance().userLogin)); // save *
            editor.putString(localProfile + "userPassword", gameMainRef.onlineScoreRef.base64encode(OnlineScore.getInstance().userPassword)); // save *

            //Save game config
            if (!defaultValues) {
                //Saving config data
                editor.putInt(localProfile + "currentLevel", gameMainRef.currentLevel); // save
                editor.putInt(localProfile + "lives", gameMainRef.lives); // save
                editor.putInt(localProfile + "score", gameMainRef.score); // save
                editor.putBoolean(localProfile + "continueMode", gameMainRef.continueMode); // save
                editor.putInt(localProfile + "gameType", gameMainRef.gameType); // save
                editor.putInt(localProfile + "bluePearlsCounter", 0); // save
                editor.putInt(localProfile + "currentLanguage", gameMainRef.currentLanguage); // save

                //Save options data
                for (int i = 0; i < gameMainRef.optionsData.length; i++) {
                    // Only element 0 of each option row is saved, matching what loadConfig reads
                    // back.
                    editor.putInt(localProfile + "optionsData_" + i, gameMainRef.optionsData[i][0]); // save
                }

                //Save levels unlock data
                for (int i = 0; i < gameMainRef.topUnlockedLevel.length; i++) {
                    editor.putInt(localProfile + "topUnlockedLevel_" + i, gameMainRef.topUnlockedLevel[i]); // save
                }

                //Save high scores data
                editor.putInt(localProfile + "uploadDoneFlag", gameMainRef.uploadDoneFlag); // save
                for (int i = 0; i < gameMainRef.highScores.length; i++) {
                    editor.putInt(localProfile + "highScores_" + i, gameMainRef.highScores[i]); // save
                }
                for (int i = 0; i < gameMainRef.highScoresLastRecordId.length; i++) {
                    editor.putInt(localProfile + "highScoresLastRecordId_" + i, gameMainRef.highScoresLastRecordId[i]); // save
                }
                for (int i = 0; i < gameMainRef.startLevel.length; i++) {
                    editor.putInt(localProfile + "startLevel_" + i, gameMainRef.startLevel[i]); // save
                }

                //Save load game state
                if (!gameMainRef.loadGameState) {
                    // Decides whether to snapshot the board: only during a level, and not while
                    // window 9 is the active window. When loadGameState is already true, the
                    // earlier snapshot keys are left as they are.
                    gameMainRef.loadGameState = (gameMainRef.levelInterMode == GameMain.INTER_MODE_IN_GAME && (!gameMainRef.winRef.isActive || (gameMainRef.winRef.windowIndex != 9)));
                    if (gameMainRef.loadGameState) {
                        try {
                            //Save logic GameField data
                            for (int i = 0; i < GameMain.GAME_FIELD_WIDTH; i++) {
                                for (int j = 0; j < GameMain.GAME_FIELD_HEIGHT; j++) {
                                    for (int h = 0; h < gameMainRef.GameField[i][j].length; h++) {
                                        // One key per cell element; these loops must match
                                        // loadConfig's so that every key is read back.
                                        editor.putInt(localProfile + "GameField_" + String.valueOf(i) + "_" + String.valueOf(j) + "_" + String.valueOf(h), gameMainRef.GameField[i][j][h]); // save
                                    }
                                }
                            }

                            editor.putInt(localProfile + "frameFieldX", gameMainRef.frameFieldX); // save
                            editor.putInt(localProfile + "frameFieldY", gameMainRef.frameFieldY); // save
                            editor.putInt(localProfile + "frameX", gameMainRef.frameX); // save
                            editor.putInt(localProfile + "frameY", gameMainRef.frameY); // save
                            editor.putInt(localProfile + "frameEdgeDirection", gameMainRef.frameEdgeDirection); // save
                            editor.putInt(localProfile + "framePhase", gameMainRef.framePhase); // save
                            editor.putBoolean(localProfile + "inFall", gameMainRef.inFall); // save
                            editor.putBoolean(localProfile + "needCheck", gameMainRef.needCheck); // save
                            editor.putBoolean(localProfile + "rotateComplete", gameMainRef.rotateComplete); // save
                            editor.putBoolean(localProfile + "justMakeMove", gameMainRef.justMakeMove); // save
                            editor.putInt(localProfile + "chainCounter", gameMainRef.chainCounter); // save
                            editor.putInt(localProfile + "magicLastBeatColor", gameMainRef.magicLastBeatColor); // save
                            editor.putInt(localProfile + "freezeCountdown", gameMainRef.freezeCountdown); // save
                            editor.putInt(localProfile + "addictiveCounter", gameMainRef.addictiveCounter); // save
                            editor.putInt(localProfile + "addictiveTimer", gameMainRef.addictiveTimer); // save
                            editor.putInt(localProfile + "scoreForBonus", gameMainRef.scoreForBonus); // save
                            editor.putInt(localProfile + "scoreForLive", gameMainRef.scoreForLive); // save
                            editor.putInt(localProfile + "stonesToComplete", gameMainRef.stonesToComplete); // save
                            editor.putInt(localProfile + "baseStepValue", gameMainRef.baseStepValue); // save
                            editor.putInt(localProfile + "currentStepValue", gameMainRef.currentStepValue); // save

                            for (int i = 0; i < gameMainRef.localStonesToComplete.length; i++) {
                                editor.putInt(localProfile + "localStonesToComplete_" + i, gameMainRef.localStonesToComplete[i]); // save
                            }
                        }
                        catch (Exception mainE) {
                            //Parse error offset to single level passage
                            gameMainRef.loadGameState = false;
                        }
                    }
                }

                // Saved after the snapshot attempt, so a failed snapshot stores false and
                // loadConfig skips the restore.
                editor.putBoolean(localProfile + "loadGameState", gameMainRef.loadGameState); // save
                editor.putInt(localProfile + "adFreeCounter", gameMainRef.adFreeCounter); // save
                editor.putInt(localProfile + "clientID", gameMainRef.clientID); // save
                editor.putInt(localProfile + "currentVersion", gameMainRef.currentVersion); // save
            }

            //Commit all changes to profile data
            editor.commit(); // commit changes
        }
        catch (Exception e) {
        }
    }

}
