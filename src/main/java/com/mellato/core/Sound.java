/*
 * Plays numbered sound slots through two Android backends: MediaPlayer subclasses for single media
 * files and one shared SoundPool for short effects. Slots are filled in order by addPlayer, and
 * the stored type of each slot routes every later play, pause, resume or stop call to the matching
 * backend. isActive gates playing, pausing and resuming, while stopSoundReal releases everything
 * regardless. SingleSound tracks its own state so that stop rewinds the player and a loop count is
 * honoured through the completion callback.
 */
package com.mellato.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.mellato.IncaJewels;

public class Sound{

    /**
     * Shared pool allowing up to 10 effect streams at once on the music stream.
     */
    private SoundPool playersPool;
    /**
     * Parallel arrays indexed by slot: players is filled only for media slots, playerIds and
     * streamIds only for pool slots.
     */
    private SingleSound[] players;
    private int[] playerIds;
    private int[] streamIds;
    private int[] playerType;
    /**
     * Next free slot; adding more players than the constructor's count throws
     * ArrayIndexOutOfBoundsException.
     */
    private int   currentIndex;


    /**
     * False by default, so nothing plays, pauses or resumes until it is set true.
     */
    public boolean isActive;


    public Sound( int playerQuantity ){
        playersPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        playerIds = new int[playerQuantity];
        streamIds = new int[playerQuantity];
        players = new SingleSound[playerQuantity];
        playerType = new int[playerQuantity];
        currentIndex = 0;
    }

    // plyType 10: background music player, 11: sound pool effect
    public void addPlayer(AssetFileDescriptor AFD, int plyType){
        // The type is stored even when it matches neither backend, but the index then stays put
        // and the next addPlayer reuses that slot.
        playerType[currentIndex] = plyType;



        if (plyType == Core.RES_TYPE_SINGLE_MEDIA_FILE){
            players[currentIndex++] = new SingleSound(AFD);
        }else if(plyType == Core.RES_TYPE_SOUND_POOL_SFX){
            int soundId = playersPool.load(AFD, 1);
            // A zero id is what the stop and resume loops treat as an empty or released effect
            // slot.
            playerIds[currentIndex++] = soundId;
        }


    }

    public void resumeSounds(){


        if (isActive == true){
            for (int i=0; i<playerIds.length; i++){

                if(playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE){
                    if (players[i] != null && players[i].currentState == SingleSound.PLAYER_STATE_PAUSED){
                        players[i].resume();
                    }
                }else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX){
                    if (playerIds[i]!= 0){
                        playersPool.resume(streamIds[i]);
                    }

                }



                
            }
        }
    }

    /**
     * Unlike resumeSounds, there are no null or id checks, so the slot must have been filled and
     * not released.
     */
    public void resumeSound(int soundIndex){

        if (isActive == true){

                if(playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE){
                    players[soundIndex].resume();
                }else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX){
                    playersPool.resume(streamIds[soundIndex]);
                }
        }

    }

    /**
     * A media slot is stopped first so it restarts from the beginning; a pool slot just starts
     * another stream whose id replaces the one stored for that slot.
     */
    public void playSoundWithStop(int soundIndex, int loopCounter){

        if(playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE){
            players[soundIndex].stop();
            playSound(soundIndex, loopCounter);
        }else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX){
            playSound(soundIndex, loopCounter);
        }

    }

    public void playSound(int soundIndex, int loopCounter){

        if(isActive == true && soundIndex < playerIds.length ){

            if(playerType[soundIndex] == Core.RES_TYPE_SINGLE_MEDIA_FILE){
                if(isActive == true && soundIndex < players.length && players[soundIndex] != null){
                    players[soundIndex].start(loopCounter);
                }
                
            }else if (playerType[soundIndex] == Core.RES_TYPE_SOUND_POOL_SFX){
                // SoundPool counts extra repeats, so loopCounter 1 gives 0 and plays once, 3 plays
                // three times, and 0 gives -1 and loops forever.
                streamIds[soundIndex] = playersPool.play(playerIds[soundIndex], 1, 1, 0, loopCounter-1, 1);
            }



        }
        
    }

    /**
     * Paused true keeps positions so resumeSounds can continue; false stops media players, which
     * rewinds them through SingleSound.stop.
     */
    public void stopSound(boolean Paused){

        if(isActive == true){
            for(int i=0;i<playerIds.length;i++){


                if(playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE){

                    if(players[i] == null){
                        //Nulled.
                    }else{
                        if (Paused==true){
                            players[i].pause();
                        }else{
                            players[i].stop();
                        }
                    }
                }else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX){
                    if (playerIds[i]!= 0){
                        if (Paused==true){
                            playersPool.pause(streamIds[i]);
                        }else{
                            playersPool.stop(streamIds[i]);
                        }
                    }
                }

                
            }
        }

    }

    /**
     * Ignores isActive; each media slot is nulled even when release or close throws, so later
     * loops skip it.
     */
    public void stopSoundReal(){
        for(int i=0; i<playerIds.length; i++){
            if(playerType[i] == Core.RES_TYPE_SINGLE_MEDIA_FILE){
                if(players[i] == null){
                    //Nulled.
                }else{
                    try{
                        players[i].release();
                        players[i].AFD.close();
                        players[i] = null;
                    }catch(Exception exc){
                        players[i] = null;
                    }
                }
            }else if (playerType[i] == Core.RES_TYPE_SOUND_POOL_SFX){
                if (playerIds[i]!= 0){
                    playersPool.release();
                    // Zeroing the id makes resume and stop loops skip this slot from now on.
                    playerIds[i] = 0;
                }
            }
        }
    }
    
    public class SingleSound extends MediaPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener{

        private AssetFileDescriptor AFD;

    	public static final int PLAYER_STATE_INITIALIZED = 0;
    	public static final int PLAYER_STATE_STARTED = 1;
    	public static final int PLAYER_STATE_STOPPED = 2;
        public static final int PLAYER_STATE_PAUSED = 3;
    	/**
    	 * Tracked by hand because resume and stop decide their action from this value rather than
    	 * from the player.
    	 */
    	public int currentState;
    	private int loopCount;

    	public SingleSound(AssetFileDescriptor AFD){
            this.AFD = AFD;
            this.init();
        }

        /**
         * Points the player at the asset's byte range, hooks both listeners and prepares
         * synchronously; exceptions are swallowed, so a failed slot remains but may not play.
         */
        private void init(){
            try{
                long start = AFD.getStartOffset();
                long length = AFD.getLength();
                this.setDataSource(AFD.getFileDescriptor(),start,length);		// Apply FileDescriptor Song Resource
                this.setOnErrorListener(this);				// Add Error Listener
                this.setOnCompletionListener(this);
                this.currentState = PLAYER_STATE_INITIALIZED;		// Set state Initialized
                this.setAudioStreamType(AudioManager.STREAM_MUSIC);		// Stream Type Music

                AudioManager AM = (AudioManager) IncaJewels.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                this.setVolume(AM.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AM.getStreamMaxVolume(AudioManager.STREAM_MUSIC));


                this.prepare();								// Prepare PLayer!!!

            }catch(Exception exc){
            }
        }

        /**
         * A negative count loops natively; a positive count is counted down in onCompletion.
         */
        public void start(int loopCount){	// Start Song
            this.loopCount = loopCount;
            boolean playing = this.isPlaying();

            try{
                if(playing==false){						// Is the Player in a State that allows start!
                    if(this.currentState==PLAYER_STATE_STOPPED){	// If Stopped
                    }
                    // Calls MediaPlayer's no-argument start, not this overload.
                    this.start();
                    if(loopCount<0){
                        this.setLooping(true);
                    }else{
                        this.setLooping(false);
                    }
                            this.currentState = PLAYER_STATE_STARTED;	// Set state Started, now you can :)
                    }
            }catch(Exception exc){
                        }
            }

        /**
         * Starts the player again only if it is not playing.
         */
        public void resume(){

            if(this.isPlaying()==false){
                this.start();
                this.currentState = PLAYER_STATE_STARTED;
            }

        }

        /**
         * The reset and init return the player to the prepared state so a later start works; init
         * sets INITIALIZED, which the next line overrides with STOPPED.
         */
        public void stop(){
            if(this.currentState == PLAYER_STATE_STARTED){		// Only stop when Started
                super.stop();									// Stop Song
                //this Reset Process*****************************************************************
                this.reset();									// Reset Player
                this.init();
                //this Reset Process*****************************************************************
                this.currentState = PLAYER_STATE_STOPPED;		// Set state Stopped
            }
        }

        /**
         * Pauses only from STARTED, leaving stopped or fresh players untouched.
         */
        public void pause(){
            if(this.currentState == PLAYER_STATE_STARTED){		// Only pause when Started
                super.pause();									// Pause Song
                this.currentState = PLAYER_STATE_PAUSED;		// Set state Paused
            }
        }

        /**
         * Resets and re-prepares the player; returning true marks the error handled, so
         * MediaPlayer does not also call onCompletion.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
        this.reset();
        ((SingleSound)mp).init();
        return true;
    }


        @Override
        public void onCompletion(MediaPlayer mp){

            // With loopCount 2 the first completion drops it to 1 and restarts, the second drops
            // it to 0 and stops; stop then re-prepares the player for the next play.
            if (loopCount > 0){
                loopCount--;
                if (loopCount == 0){
                    mp.stop();
                }else{
                    mp.start();
                }
            }else if (loopCount < 0){
            }

        }


    }

}
