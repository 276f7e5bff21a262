/*
 * Combines three independent engines that share only this class. Each instance is an animation
 * player: it selects an animation of a Clock sprite, steps its frames from elapsed milliseconds
 * through advanceFrame, and paints the current frame at its position through drawCurrentFrame. The
 * static sound part must be set up by initPlayers first. Callers then queue per-channel events
 * into fixed rings of 15, and processQueueEvents, driven by run or updateSound, pops and executes
 * them against MMAPI Players. The static layer part needs initLayers or setupLayer before
 * drawLayer. It keeps per-layer scroll and state in layerAttrs, redraws tile maps or fill colour
 * into wrap-around offscreen buffers, and records the redrawn areas in clipRects under one
 * clipCount shared by all layers.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SpriteEngine implements Runnable
{
    /**
     * Point handed to Clock.paintAnimFrame together with anchor; setPosition changes it without
     * touching animation state.
     */
    int posX;

    int posY;

    /**
     * Anchor value passed straight to paintAnimFrame; resetState sets 0 and nothing else here
     * changes it.
     */
    int anchor;

    /**
     * Sprite the animations come from; most queries below dereference it without a null check, so
     * a player must get a sprite before playAnim or the frame queries run.
     */
    Clock sprite;

    /**
     * Selected animation, or -1 for none; with -1 drawing and advancing do nothing and isAnimDone
     * reports true.
     */
    int animIndex;

    /**
     * Frame within the current animation, kept in range by the modulo in setFrame and by the wrap
     * to 0 in advanceFrame.
     */
    int frameIndex;

    /**
     * Milliseconds accumulated toward the current frame; advanceFrame subtracts whole frame
     * durations from it and then adds the new elapsed time.
     */
    int frameTime;

    /**
     * Milliseconds per time unit of a frame; a frame whose sprite time is 2 lasts 2 * 50 = 100 ms
     * with the default delay.
     */
    int frameDelay;

    /**
     * Passes still to play after the current one; 0 ends the animation on its last frame, and a
     * negative value is never decremented, so the animation repeats forever.
     */
    int loopsLeft;

    /**
     * Set when the last pass ends; from then on advanceFrame and drawCurrentFrame do nothing until
     * playAnim starts an animation again.
     */
    boolean animFinished;

    /**
     * Shared delay used whenever playAnimWithSpeed gets no total duration (-1).
     */
    static int defaultFrameDelay = 50;

    /**
     * Palette swapped in only while the current frame is painted; -1 leaves the sprite's palette
     * as it is.
     */
    int paletteIndex;

    SpriteEngine() {
        // Leaves the player idle with no sprite; setSprite must come before any animation call.
        resetState();
    }

    SpriteEngine(Clock sprite, int x, int y) {
        // Resets first so every field not set here gets its idle default; setSprite comes last
        // because playAnim dereferences the sprite.
        resetState();
 
        this.posX = x;
        this.posY = y;

        setSprite( sprite );
    }

    /**
     * Puts the player in the idle state: no sprite, no animation, animFinished true and a single
     * pass pending; frameDelay and paletteIndex are not involved beyond the -1 palette.
     */
    void resetState()
    {
        posX = 0;
        posY = 0;
        animIndex = -1;
        frameIndex = 0;
        sprite = null;
        anchor = 0;
        frameTime = 0;
        loopsLeft = 1;
        paletteIndex = -1;

        animFinished = true;
    }

    final void setPosition( int x, int y )
    {
        posX = x;
        posY = y;
    }

    final Clock getSprite()
    {
        return sprite;
    }

    /**
     * A non-null sprite goes through playAnim(-1, -1), which sets animIndex to -1 and frameDelay
     * to the default but, because setFrame returns early for -1, leaves the frame index alone; the
     * player stays idle until an animation is chosen.
     */
    void setSprite( Clock spr )
    {
        sprite = spr;
        if ( sprite != null ) {
            playAnim( -1, -1 );
        } else {
            animIndex = -1;
        }
    }

    /**
     * With flag set, selecting animation -1 first changes animIndex, so the early return for an
     * already running animation in playAnimWithSpeed cannot fire and the requested animation
     * restarts from frame 0.
     */
    final void setAnimFrame( int anim, int nbLoop, boolean flag )
    {
        if ( flag )
            playAnim( -1, 1 );
        playAnim( anim, nbLoop );
    }

    void playAnim( int anim, int nbLoop )
    {
        
        // Duration -1 selects defaultFrameDelay for the frame timing.
        playAnimWithSpeed( anim, nbLoop, -1 );
    }

    /**
     * Starts an animation from frame 0 unless the same one is still running, in which case it
     * keeps playing untouched; nbLoop counts passes, with negative values looping forever.
     */
    void playAnimWithSpeed( int anim, int nbLoop, int animDuration )
    {
        if(sprite==null)
            Platform.check(false, "GLLibPlayer.SetAnim().sprite is not set");

        if(anim >= getAnimCount())
            Platform.check(false, "GLLibPlayer.SetAnim().anim out of range");

        if(nbLoop == 0)
            Platform.check(false, "GLLibPlayer.SetAnim().nbLoop is invalid");

        // Calling again with the animation already running does not restart it; only a finished
        // animation or a different index gets reset.
        if ( (!animFinished) && anim == animIndex )
            return;

        animIndex = anim;

        // A total duration is spread over the summed frame time units with integer division: 600
        // ms over frames timed 1, 2 and 3 gives 600 / 6 = 100 ms per unit; a duration below the
        // total gives 0, and then advanceFrame never moves.
        frameDelay = (animDuration == -1)
             ? defaultFrameDelay
             : animDuration / countFrames( false );

        // setFrame also clears frameTime, so the new animation starts with a full first frame.
        setFrame( 0 );

        // One pass is the current one: nbLoop 1 leaves 0 (stop after this pass), nbLoop 3 leaves
        // 2, and nbLoop -1 leaves -2, which never reaches 0 and loops forever.
        loopsLeft = nbLoop - 1;
        animFinished = false;
    }

    final int getAnimIndex()
    {
        return animIndex;
    }

    /**
     * Wraps the requested frame by the frame count, so 7 in a 5-frame animation becomes 2; Java's
     * remainder keeps negative input negative. Returns -1 without any change while no animation is
     * selected.
     */
    int setFrame( int frame )
    {
        if ( animIndex < 0 )
            return -1;

        frame %= getFrameCount();

        frameIndex = frame;
        frameTime = 0;

        return frameIndex;
    }
        
    final int getFrameIndex()
    {
        return frameIndex;
    }

 
    /**
     * Translates the current animation and frame position into the sprite's own frame id; -1 when
     * there is no sprite or animation.
     */
    final int getCurrentFrameId()
    {
        if ( sprite == null || animIndex == -1 )
            return -1;

        return sprite.getAnimFrame( animIndex, frameIndex );
    }

    final int getAnimCount()
    {
        return sprite.getAnimCount();
    }

    /**
     * Number of frames in the current animation, or -1 when none is selected.
     */
    int getFrameCount()
    {
        return countFrames( true );
    }

    /**
     * With true, counts the frames of the current animation; with false, sums their time units
     * (frames timed 1, 2, 3 give 6), which playAnimWithSpeed divides a total duration by. Both
     * return -1 without an animation.
     */
    int countFrames( boolean returnNbAnims ) { if(sprite==null) Platform.check(false, "GLLibPlayer.GetNbFrame().sprite is not set"); if(animIndex>=0){if(returnNbAnims){return sprite.getAnimLength(animIndex);}else{int total=0;for(int frame=0;frame<sprite.getAnimLength(animIndex);frame++){total+=sprite.getAnimFrameTime(animIndex,frame);}return total;}}return -1; }

    /**
     * Current frame's length in milliseconds, its time units times frameDelay; 0 while no
     * animation is selected, which advanceFrame treats as "do not step".
     */
    final int getFrameDuration()
    {
        if ( animIndex >= 0 ) {
            return sprite.getAnimFrameTime( animIndex, frameIndex ) * frameDelay;
        }

        return 0;
    }

    /**
     * No animation counts as done, an endless loop never does, and otherwise the finished flag
     * decides.
     */
    boolean isAnimDone()
    {
        if ( animIndex < 0 )
            return true;

        if ( loopsLeft < 0 )
            return false;

        return animFinished;
    }

    /**
     * A finished animation is not drawn at all, so its last frame disappears once the final pass
     * ends.
     */
    void drawCurrentFrame()
    {
        if ( animIndex < 0 || animFinished )
            return;

        int oldPal = 0;
        
        // The sprite's palette is saved and restored around the paint, so other users of the same
        // Clock keep their palette.
        if ( paletteIndex != -1 )    {
            oldPal = sprite.getPalette();
            sprite.setPalette( paletteIndex );
        }
        
        sprite.paintAnimFrame( Platform.screenGraphics, animIndex, frameIndex, posX, posY, anchor );
        
        if ( paletteIndex != -1 )  
            sprite.setPalette( oldPal );
    }

    /**
     * Steps frames by time already accumulated and only afterwards adds timeToSimulate, so elapsed
     * time takes effect on the following call. With 100 ms frames, advanceFrame(150) from 0 only
     * stores 150; the next advanceFrame(50) moves one frame, leaves 50 and then stores 100.
     */
    void advanceFrame( int timeToSimulate )
    {
        if ( animFinished || animIndex < 0 )
            return;

        int timeToSkip = getFrameDuration();

        // A zero duration means no animation or a zero delay; returning here keeps the loop below
        // from never ending.
        if ( timeToSkip == 0 )
            return;

        // Several frames can pass in one call when much time has built up; each consumed frame
        // removes its own duration.
        while ( frameTime >= timeToSkip )
        {
            frameTime -= timeToSkip;
            if ( frameIndex < sprite.getAnimLength( animIndex ) - 1 )
            {
                frameIndex++;
            }
            else
            {
                // On the last frame with no passes left the animation ends and stays on that
                // frame; leftover time is kept but no longer used.
                if ( loopsLeft == 0 )
                {
                    animFinished = true;
                    break;
                }

                // Negative counts stay negative so the animation keeps restarting.
                if ( loopsLeft > 0)
                    loopsLeft--;

                frameIndex = 0;
            }

            // Frames may have different time units, so the duration is read again for the frame
            // just entered.
            timeToSkip = getFrameDuration();

            if ( timeToSkip == 0 )
                break;
        }

        frameTime += timeToSimulate;
    }

    /**
     * Folds any index into the ring range 0..14 by repeated subtraction or addition: 17 gives 2
     * and -1 gives 14.
     */
    static final int wrapIndex15(int i) {
        while ( i >= 15) {
            i -= 15;
        }

        while (i < 0) {
            i += 15;
        }

        return i;
    }


    // each channel holds a ring of 15 events of 5 ints
    static final int queueSlot( int chan, int idx ) { return  chan * 15 * 5 + idx * 5; }	

    /**
     * Appends an event to channel chan's ring after the last queued one. Queued events of the same
     * type are blanked first, so only the newest stop, pause or resume request of a kind survives.
     * Static synchronized, so it shares the class lock with processQueueEvents and stealChannel.
     */
    static synchronized void enqueueSound( int chan, int type, int value1, int value2, int value3, int value4 )
    {
        // Before initPlayers the queue arrays do not exist, so events are dropped.
        if ( !initialized )
            return;

        int offset = queueHead[ chan ];
        int len = queueCount[ chan ];

        // Ring position just past the newest queued event: head 13 with 3 queued gives 16, wrapped
        // to 1.
        int idx = wrapIndex15( offset + len );

        for ( int i = 0; i < len; i++ ) {
            // Walks the queued events from newest back to oldest.
            int pos = wrapIndex15( idx - i - 1 );
            int slot = queueSlot( chan, pos );

            int op = eventQueue[ slot + 0 ];

            // cancel queued events of the same type; for types 1 and 3 only those whose priority value is not below the new one
            if ( op == type && ( ( type != 3 && type != 1 ) || eventQueue[ slot + 2 ] >= value2 ) ) {
                // Blanking to type 0 keeps the slot and its count; the event is still popped later
                // but falls to the default case and does nothing. For play requests (type 3) a
                // queued value2 of 7 is blanked by a new value2 of 5, while a queued 3 survives
                // it.
                eventQueue[ slot + 0 ] = 0;
            }
        }

        // From here idx is an offset into eventQueue rather than a ring position.
        idx = queueSlot( chan, idx );

        eventQueue[ idx + 0 ] = type;
        eventQueue[ idx + 1 ] = value1;
        eventQueue[ idx + 2 ] = value2;
        eventQueue[ idx + 3 ] = value3;
        eventQueue[ idx + 4 ] = value4;

        queueCount[ chan ]++;
    }

    static void enqueueEvent( int chan, int type, int value1, int value2, int value3, int value4 )
    {
        enqueueSound( chan, type, value1, value2, value3, value4 );
    }

    static final void enqueueSimple( int chan, int type )
    {
        enqueueEvent( chan, type, -1, -1, -1, -1 );
    }

    /**
     * Writes the count before the pop into out[5], so a caller knows out[0..4] hold a fresh event
     * only when out[5] > 0; with an empty queue out[0..4] keep their old contents. Not
     * synchronized itself; its callers here are.
     */
    static void dequeueEvent( int chan, int[] out)
    {
        out[5] = queueCount[chan];

        if( queueCount[ chan ]>0)
        {
	        int start = queueSlot( chan, queueHead[chan]);
	        // Copies the type and the four values of the oldest event.
	        System.arraycopy( eventQueue, start, out, 0, 5 );
	        // The head moves forward with wrap-around, freeing the slot just read.
	        queueHead[chan] = wrapIndex15( queueHead[chan]+1);
	        queueCount[ chan ]--;
        }
    }
    
    static void popEvent( int chan, int[] out)
    {
    	dequeueEvent( chan, out);
    }   
    

    /**
     * Every per-channel array is sized by this count, so all channel loops here run over channel 0
     * only.
     */
    static final int channelCount = 1;

    /**
     * Master volume in percent that scales every channel's volume in applyVolume; initPlayers sets
     * 100.
     */
    static int maxVolume;

    static int soundCount;

    /**
     * Set only at the end of initPlayers; most sound methods return early while it is false.
     */
    static boolean initialized;

    /**
     * Raw bytes per sound slot; a Player is built from them only when prepareSound needs it.
     */
    static byte[][] soundData;

    /**
     * Per-slot hint that prepareSound turns into a content type through Platform.getMediaType.
     */
    static int[] soundType;

    static Player[] players;

    /**
     * Sound slot whose data the channel's player was built from, or -1 when the channel has no
     * player.
     */
    static int[] loadedSound;

    /**
     * Priority of the sound last started on the channel; prepareSound compares new requests
     * against it.
     */
    static int[] playPriority;

    /**
     * Channel state as set here: 0 no player, 1 prefetched or stopped, 2 started, 3 paused.
     */
    static int[] playerState;

    /**
     * Last volume given to playSound per channel, reapplied when the master volume changes.
     */
    static int[] playerVolume;

    static int[] playerLoops;

    /**
     * Sound thread handle; run keeps polling only while this is non-null.
     */
    static Thread soundThread;

    /**
     * Ring storage, 15 events per channel and 5 ints per event: type, then four values whose
     * meaning depends on the type.
     */
    static int[] eventQueue;

    /**
     * Ring position of each channel's oldest event.
     */
    static int[] queueHead;

    static int[] queueCount;

    /**
     * Priority byte per channel that stealChannel and findChannelByPriority search.
     */
    static byte[] channelPriority;

    /**
     * Shared scratch for popped events: 0..4 the event, 5 the count before the pop.
     */
    static int[] eventBuffer;

   

    /**
     * Must run before any other sound call: sizes the channel arrays, empties the queues, marks
     * every channel as having no sound, and makes resourceCount sound slots. initialized is set
     * last, so the guards in other methods stay closed until all arrays exist.
     */
    static void initPlayers(int resourceCount) throws Exception
    {
        players = new Player[channelCount];
        loadedSound = new int[channelCount];
        playPriority = new int[channelCount];
        playerState = new int[channelCount];
        playerVolume = new int[channelCount];
        playerLoops = new int[channelCount];
        eventQueue = new int[channelCount * 15 * 5];
        queueHead= new int[channelCount];
        queueCount = new int[channelCount];
        channelPriority = new byte[channelCount];
        eventBuffer = new int[6];

        for(int i=0; i< channelCount; i++)
        {
        	loadedSound[i] = -1;
    		queueHead[i]=0;
    		queueCount[i]=0;
        }

        soundCount = resourceCount;
        
        soundData = new byte[soundCount][];
        soundType = new int[soundCount];

        maxVolume = 100;

        initialized = true;
    }

    static final void loadSound( byte[] rawData, int mimeHint, int slot ) throws Exception
    {
        storeSound( rawData, mimeHint, slot, false, 1 );
    }

    /**
     * Only records the bytes and type hint in the slot; no player is created here. Null or empty
     * data leaves the slot as it was.
     */
    static void storeSound( byte[] rawData, int mimeHint, int slot, boolean skipDefragment, int bytesToReserve ) throws Exception
    {
        if ( !initialized )
            return;

        if ( rawData == null || rawData.length <= 0 )
            return;
            

        soundData[ slot ] = rawData;
        soundType[ slot ] = mimeHint;
    }

    /**
     * Drops the slot's bytes, so a later prepareSound for that slot finds no data and returns;
     * negative slots are ignored.
     */
    static void releaseSound( int slot ) throws Exception
    {
        if ( !initialized )
            return;

        if ( slot < 0 )
            return;

        soundData[ slot ] = null;

        Platform.refreshResources();
    }

    /**
     * Forwards its four arguments in order as priority, slot, offset and length of
     * playSfxWithPriority, without forced release.
     */
    static void playSfx( int type, int length, int dropIfNone, int reserveBytes )
    {
        playSfxWithPriority( type, length, dropIfNone, reserveBytes, false );
    }

    /**
     * Picks a channel, first a free one, then one stolen from a sound with a higher priority byte,
     * then, if forceRelease is set, one whose priority byte equals length. It then queues a play
     * event; processQueueEvents later calls playSound with sound = priority, priority = length,
     * loops = slot and volume = offset.
     */
    static void playSfxWithPriority( int priority, int slot, int offset, int length, boolean forceRelease )
    {
        int index = findFreeChannel();

        if ( index == -1 ) {
            index = stealChannel( length );

            if ( index == -1 ) {
                if ( !forceRelease )
                    return;

                index = findChannelByPriority( length );

                if ( index == -1 )
                    return;
            }
        }

        // A negative priority or a zero offset queues nothing, though a stolen channel has already
        // been stopped.
        if ( priority >= 0 && offset != 0 ) {
            channelPriority[ index ] = (byte) length;

            enqueueEvent( index, 3, priority, length, offset, slot );
        }
    }

    /**
     * Takes the first channel whose priority byte is above 0. If the requested priority is lower
     * than that byte, that channel's oldest pending event is dropped, its player stopped and its
     * index returned; otherwise -1. A channel at 5 is taken for a request of 3 but not for 5.
     */
    static synchronized final int stealChannel( int priority )
    {
        int lowestPriorityValue = 0;
        int result = -1;
        byte lowestPriorityIndex = 0;

        for ( int priorityEntry = 0; priorityEntry < channelCount; priorityEntry++ ) {
            byte priorityValue = channelPriority[ priorityEntry ];

            if ( lowestPriorityIndex >= priorityValue )
                continue;

            lowestPriorityIndex = priorityValue;
            lowestPriorityValue = priorityEntry;

            break;
        }

        if ( priority < lowestPriorityIndex ) {
            popEvent( lowestPriorityValue, eventBuffer );

            try {
                // A failing stop is ignored so the channel is still handed over.
                stopPlayer( lowestPriorityValue );
            } catch ( Exception e ) {}

            result = lowestPriorityValue;
        }

        return result;
    }

    /**
     * First channel whose priority byte equals priority exactly, or -1.
     */
    static final int findChannelByPriority( int priority )
    {
        for ( int i = 0; i < channelCount; i++ ) {
            if ( channelPriority[ i ] != priority )
                continue;

            return i;
        }

        return -1;
    }

    /**
     * A channel is free when nothing is queued for it and its player is not running. An exception
     * from isPlaying ends the whole search with -1.
     */
    static final int findFreeChannel()
    {
        try {
            for ( int i = 0; i < channelCount; i++ ) {
                if ( queueCount[ i ] != 0 )
                    continue;

                if ( isPlaying( i ) )
                    continue;

                return i;
            }
        } catch ( Exception e ) {}

        return -1;
    }

    static final void requestStop( int chan )
    {
        requestStopEx( chan, true );
    }

    /**
     * The immediate argument does not change anything; a stop event is queued either way and runs
     * on the next processQueueEvents.
     */
    static final void requestStopEx( int chan, boolean immediate )
    {
        enqueueSimple( chan, 4 );
    }

    /**
     * Queued like the stop; pausePlayer acts on it only when the channel is started.
     */
    static final void requestPause( int chan )
    {
        enqueueSimple( chan, 5 );
    }

    /**
     * Acts only on a channel that pausePlayer left paused.
     */
    static final void requestResume( int chan )
    {
        enqueueSimple( chan, 6 );
    }

    /**
     * Makes sure the channel's player holds sound and is prefetched. A running sound is kept when
     * its priority number is lower than the new one: playing at 2, a request at 5 is ignored and
     * one at 1 goes ahead. The player is rebuilt only for a different sound or when the channel
     * has none.
     */
    static void prepareSound( int chan, int sound, int priority ) throws Exception
    {
        if ( playerState[ chan ] == 2 ) {
            if ( playPriority[ chan ] < priority ) {
                return;

            }

        }

        if ( (loadedSound[ chan ] != sound) || (playerState[ chan ] == 0) ) {
            int previousSound = loadedSound[ chan ];

            // The old player is always closed first, which also sets players[chan] to null and
            // state to 0, so the branch below always builds a fresh player.
            releasePlayer( chan );

            if ( players[ chan ] == null ) {
                // Released or never loaded data leaves the channel with no player and state 0.
                if ( soundData[ sound ] == null )
                    return;

                players[ chan ] = Manager.createPlayer( new ByteArrayInputStream( soundData[ sound ] ), Platform.getMediaType( soundType[ sound ] ) );
            }

            if ( players[ chan ] == null )
                return;

            // MMAPI order: realize, then prefetch; state 1 marks the player ready for start.
            players[ chan ].realize();
            players[ chan ].prefetch();
            playerState[ chan ] = 1;

            loadedSound[ chan ] = sound;

            if ( previousSound >= 0 && previousSound < soundCount ) {
                
            }
        }
    }

    /**
     * Prepares the sound and starts it with the given loop count and volume, recording what now
     * plays on the channel.
     */
    static void playSound( int chan, int sound, int priority, int loops, int volume ) throws Exception
    {
        if ( Platform.soundDisabled )
            return;

        prepareSound( chan, sound, priority );

        // Checked again after preparing, so playback does not start if the flag is set by then.
        if ( Platform.soundDisabled )
            return;

        // Starts only a prepared player; if prepareSound kept a running sound, state is 2 and
        // nothing here changes it.
        if ( playerState[ chan ] == 1 && players[ chan ] != null ) {
            if ( loops == 0 ) {
                // Loop count 0 from callers means endless; MMAPI takes -1 for that.
                players[ chan ].setLoopCount( -1 );
            } else {
                players[ chan ].setLoopCount( loops );
            }

            // Volume is set before start so the sound begins at the right level.
            applyVolume( chan, volume );

            players[ chan ].start();
            playerState[ chan ] = 2;

            playerVolume[ chan ] = volume;
            playerLoops[ chan ] = loops;
            playPriority[ chan ] = priority;
            loadedSound[ chan ] = sound;
        }
    }

    /**
     * Stores the new master volume and reapplies every channel's own volume under it; a channel
     * failing its volume control is skipped silently.
     */
    static void setMasterVolume( int volume ) throws Exception
    {
        if ( !initialized )
            return;

        int chan = 0;

        maxVolume = volume;

        try {
            for ( ; chan < channelCount; chan++ ) {
                applyVolume( chan, playerVolume[ chan ] );
            }

        } catch ( Exception e ) {}
    }

    static int getVolume( int chan ) throws Exception
    {
        if ( !initialized )
            return 0;

        int result = 0;

        try {
            if ( players[ chan ] == null ) {
                result = 0;
            }

            // Undoes the scaling of applyVolume: level * 10000 / (maxVolume * 100), so level 40
            // under master 80 reads as 50. Any exception, including a missing player or control,
            // yields 0.
            result = ((VolumeControl) players[ chan ].getControl( "VolumeControl" )).getLevel() * 100 * 100 / ( maxVolume * 100 );
        } catch ( Exception e ) {}

        return result;
    }

    /**
     * Sets the player's level to volume scaled by the master percentage: 50 under master 80 gives
     * 50 * 80 * 100 / 10000 = 40. Missing controls are ignored.
     */
    static void applyVolume( int chan, int volume ) throws Exception
    {
        if ( !initialized )
            return;

        if ( players[ chan ] == null )
            return;

        try {
            if ( players[ chan ] != null ) {
                ((VolumeControl) players[ chan ].getControl( "VolumeControl" )).setLevel( volume * maxVolume * 100 / 10000 );
            }
        } catch ( Exception e ) {}
    }

    static void stopPlayer( int index) throws Exception
    {
        if ( players[ index ] == null )
            return;

        players[ index ].stop();
        // Back to state 1 keeps the player prefetched, so playSound can start it again without
        // rebuilding it.
        playerState[ index ] = 1;
    }

    static void pausePlayer( int index) throws Exception
    {
        // Only a started channel can pause; state 3 is what resumePlayer checks, so a stopped
        // player is never resumed by it.
        if ( playerState[ index ] != 2 )
            return;

        if ( players[ index ] == null )
            return;

        players[ index ].stop();
        playerState[ index ] = 3;
    }

    static void resumePlayer( int index ) throws Exception
    {
        if ( playerState[ index ] != 3 )
            return;

        if ( players[ index ] == null )
            return;

        players[ index ].start();
        playerState[ index ] = 2;
    }

    static void updateSound()
    {
       
        processQueueEvents();
    }

    /**
     * Drains every channel's queue in order. Before the first event, a channel marked started
     * whose player has stopped on its own is set back to 1, so prepareSound and playSound see it
     * as idle. Each event's exception is swallowed, so later events still run.
     */
    static synchronized void processQueueEvents()
    {
        if ( !initialized )
            return;

        for ( int i = 0; i < channelCount; i++ ) {
            popEvent( i, eventBuffer );

            // A count above 0 means eventBuffer holds an event popped just now.
            if ( eventBuffer[5] > 0 ) {
                if ( playerState[ i ] == 2 ) {
                    boolean playing;

                    try {
                        playing = isPlaying( i );
                    } catch ( Exception e ) {
                        playing = false;
                    }

                    if ( !playing ) {
                        playerState[ i ] = 1;
                    }
                }

                while ( eventBuffer[5] > 0 ) {
                    try {
                        // Cancelled events have type 0 and fall to the default case.
                        switch ( eventBuffer[0] ) {
                            case 1:
                                prepareSound( i, eventBuffer[1], eventBuffer[2] );
                                break;
                            case 2:
                                releasePlayer( i );
                                break;
                            case 3:
                                // The play event's value4 becomes the loop count and value3 the
                                // volume.
                                playSound( i, eventBuffer[1], eventBuffer[2], eventBuffer[4], eventBuffer[3] );
                                break;
                            case 4:
                                stopPlayer( i );
                                break;
                            case 5:
                                pausePlayer( i );
                                break;
                            case 6:
                                resumePlayer( i );
                                break;
                            default:
                                break;
                        }
                    } catch ( Exception e ) {
                    }

                    popEvent( i, eventBuffer );
                }
            }
        }
    }

    /**
     * Polls the queues every 50 ms; setting soundThread to null ends the loop after the current
     * pass.
     */
    public void run()
    {
        while ( soundThread != null ) {
            processQueueEvents();

			try {
				Thread.sleep( 50 );
			} catch ( Exception e ) {}
        }
    }

    /**
     * False before initialization, for channels out of range or without a player; otherwise true
     * only while the player's state equals 400.
     */
    static protected boolean isPlaying(int chan) throws Exception
    {
        if ( !initialized )
            return false;

        if ( chan >= channelCount || players[ chan ] == null )
            return false;

        boolean playing = true;

        if ( players[ chan ].getState() != 400 )
            playing = false;

        return playing;
    }

    /**
     * Stops, deallocates and closes the player in that order, then marks the channel empty even
     * when it had no player.
     */
    static void releasePlayer( int index ) throws Exception
    {
        if ( !initialized )
            return;

        if ( players[ index ] != null ) {
            players[ index ].stop();
            players[ index ].deallocate();
            players[ index ].close();
            players[ index ] = null;
        }

        playerState[ index ] = 0;
        loadedSound[ index ] = -1;
    }

    /**
     * Queues a stop for every channel and runs the queue at once rather than waiting for the sound
     * thread; players are stopped, not closed.
     */
    static void shutdownSound()
    {
        for ( int i = 0; i < channelCount; i++ ) {
            requestStop( i );
        }

        updateSound();
    }

    static int getChannelSound( int chan )
    {
        if ( !initialized )
            return -1;

        if ( loadedSound != null )
            return loadedSound[chan];

        return -1;
    }

    static void clearHooks()
    {

    }

    /**
     * Screen and tile geometry: 0 and 1 the view width and height, 2 and 5 the tile width and
     * height; initLayers zeroes 4 and 7.
     */
    static int[] viewport; 

    static int layerCount = 4;

    /**
     * Per-layer state read by index: 0 and 1 must both be 1 to draw; 2 and 3 map columns and rows
     * or buffer cell size; 4 fill colour; 5 and 6 map size or buffer origin; 7 and 8 buffer size;
     * 9 to 12 cached tile range or redraw marks; 13 and 14 scroll; 15 flags; 16 and 17 extra
     * offset; 18 and 19 draw size.
     */
    static int[][] layerAttrs;

    /**
     * Per layer, array 0 holds one tile id per cell and array 1 optional per-cell flags; only
     * allocated when tile sizes are given.
     */
    static byte[][][] layerFrameData;

    /**
     * Offscreen buffer image per layer, always at index 0.
     */
    static GameImage[][] layerImages;

    static Graphics[][] layerGraphics;

    /**
     * Up to 12 dirty rectangles per layer as x, y, width, height in buffer coordinates.
     */
    static int[][][] clipRects;

    /**
     * One count for every layer: adding to one layer's list advances the index used for all of
     * them.
     */
    static int clipCount;

    /**
     * Sprite per layer whose modules or frames draw the tiles.
     */
    static Clock[] layerSprites;

    static int noLayer = -1;

    static int noIndex = -1;

    static boolean layersReady = false;

    /**
     * Allocates state for all layers. Tile sizes are stored only when both are positive; initLayer
     * passes zeros, so tile data and tile sprites stay unallocated and only fill-mode layers can
     * be used.
     */
    static void initLayers( int width, int height, int tileWidth, int tileHeight ) {
        viewport = new int[8]; 
        layerAttrs = new int[layerCount][20]; 
        layerImages = new GameImage[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];

        if ( tileWidth > 0 && tileHeight > 0 ) {
            layerFrameData = new byte[layerCount][2][];  
            layerSprites = new Clock[layerCount]; 

            viewport[2] = tileWidth;
            viewport[4] = 0;
            viewport[5] = tileHeight;
            viewport[7] = 0;
        }

        clipRects = new int[layerCount][12][4];  

        viewport[0] = width;
        viewport[1] = height;

        layersReady = true;
    }

    /**
     * True when any bit of mask is set: 273 is 256 + 16 + 1, so hasFlag(layer, 273) holds if any
     * of those three is on.
     */
    static boolean hasFlag( int layer, int mask )
    {
        return ( layerAttrs[layer][15] & mask ) != 0;
    }

    static void setFlag( int layer, int mask, boolean set )
    {
        if ( set ) {
            layerAttrs[layer][15] = layerAttrs[layer][15] | mask;
        } else {
            layerAttrs[layer][15] = layerAttrs[layer][15] & ( ~mask );
        }
    }

    static void resetLayer( int layer )
    {
        initLayerSlot( layer, true );
    }

    /**
     * Replacing the attribute array clears flags, scroll and sizes in one step; with clearImages
     * false the buffer image and its Graphics survive.
     */
    static void initLayerSlot( int layer, boolean clearImages )
    {
        if ( !layersReady )
            return;

        layerAttrs[layer] = new int[20];

        if ( clearImages ) {
            layerImages[layer] = new GameImage[1];
            layerGraphics[layer] = new Graphics[1];
        }

        if ( layerFrameData != null ) {
            layerFrameData[layer] = new byte[2][];
            layerSprites[layer] = null;
        }
    }

    /**
     * Brings the layer's buffer up to date and, when g is non-null, copies the visible part to g
     * at x, y. Layer -1 draws every layer in turn. Layers without flag 4 skip the buffer and draw
     * their cells straight to g.
     */
    static void drawLayer( Graphics g, int x, int y, int layer )
    {
        if ( !layersReady )
            return;

        int width = viewport[0];
        int height = viewport[1];

        if ( layer == -1 ) {
            for ( int i = 0; i < layerCount; i++ ) {
                drawLayer( g, x, y, i );
            }

            return;
        }

        // Draw size is divided by the scale: 240 at scalePercent 200 gives 120.
        int drawWidth = ( layerAttrs[layer][18] * 100 ) / getScalePercent();
        int drawHeight = ( layerAttrs[layer][19] * 100 ) / getScalePercent();

        // A zero size falls back to the view size and is stored, so later calls skip this default.
        if ( drawWidth == 0 ) {
            layerAttrs[layer][18] = viewport[0];
            drawWidth = layerAttrs[layer][18];
        }

        if ( drawHeight == 0 ) {
            layerAttrs[layer][19] = viewport[1];
            drawHeight = layerAttrs[layer][19];
        }

        int[] attrs = layerAttrs[layer];

        // Attributes 0 and 1 act as switches; setupLayer sets both to 1.
        if ( attrs[0] != 1 || attrs[1] != 1 ) {
            return;
        }

        // Drawing uses the scroll plus the extra offset in attributes 16 and 17; dirty-rect code
        // elsewhere uses the scroll alone.
        int scrollX = attrs[13] + attrs[16];
        int scrollY = attrs[14] + attrs[17];

        if ( hasFlag( layer, 4 ) ) {
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;

            // Without a clip on g all four values stay 0.
            if ( Platform.hasClip( g ) ) {
                clipX = Platform.getClipX( g );
                clipY = Platform.getClipY( g );
                clipWidth = Platform.getClipW( g );
                clipHeight = Platform.getClipH( g );
            }

            // Clearing the shared count here means the dirty list holds only areas redrawn during
            // this call.
            if ( hasFlag( layer, 128 ) ) {
                clipCount = 0;
            }

            if ( hasFlag( layer, 256 ) ) {
                updateScrollBuffer( layer );
            } else {
                int startX = scrollX;
                int startY = scrollY;

                // Moves negative positions one tile further so integer division rounds down: tile
                // 16, scroll -5 gives -21 / 16 = -1, where -5 / 16 would give 0.
                if ( startX < 0 )
                    startX -= getTileWidth();

                if ( startY < 0 )
                    startY -= getTileHeight();

                int newX = startX / getTileWidth();
                int newY = startY / getTileHeight();

                // Last column and row the buffer can hold from the first visible ones: buffer 256
                // wide, tile 16, first column 3 gives 3 + 16 - 1 = 18.
                int srcX1 = newX + ( attrs[7] / getTileWidth() ) - 1;
                int srcY1 = newY + ( attrs[8] / getTileHeight() ) - 1;

                int srcY0_L = 0;
                int srcY1_L = 0;

                int srcX0_L = 0;
                int srcX1_L = 0;

                // rows that came into view
                if ( attrs[10] != newY || attrs[12] != srcY1 ) {
                    // Attributes 10 and 12 hold the first and last rows already in the buffer.
                    // Moving from rows 0..10 to 2..12 leaves rows 11..12 to draw; a jump past
                    // everything draws all rows.
                    if ( attrs[10] < newY || attrs[12] < srcY1 ) {
                        if ( attrs[12] < newY ) {
                            srcX0_L = newY;
                            srcX1_L = srcY1;
                        } else {
                            srcX0_L = attrs[12] + 1;
                            srcX1_L = srcY1;
                        }
                    } else if ( attrs[10] > srcY1 ) {
                        srcX0_L = newY;
                        srcX1_L = srcY1;
                    } else {
                        // Scrolled up partly: only rows above the cached first row are new.
                        srcX0_L = newY;
                        srcX1_L = attrs[10] - 1;
                    }

                }

                // columns that came into view
                if ( attrs[9] != newX || attrs[11] != srcX1 ) {
                    // Columns work the same way with attributes 9 and 11: moving from 5..20 to
                    // 3..18 draws columns 3..4.
                    if ( attrs[9] >= newX && attrs[11] >= srcX1 ) {
                        if ( attrs[9] > srcX1 ) {
                            srcY0_L = newX;
                            srcY1_L = srcX1;
                        } else {
                            srcY0_L = newX;
                            srcY1_L = attrs[9] - 1;
                        }
                    } else if ( attrs[11] < newX ) {
                        srcY0_L = newX;
                        srcY1_L = srcX1;
                    } else {
                        srcY0_L = attrs[11] + 1;
                        srcY1_L = srcX1;
                    }

                    // The column strip is drawn over all visible rows except those the row pass
                    // below redraws anyway, so no cell is drawn twice.
                    int rowCount = srcY1 - newY;
                    int firstRow = newY;

                    // leave out the rows redrawn by the row update below
                    if ( attrs[10] != newY || attrs[12] != srcY1 ) {
                        if ( attrs[10] >= newY && attrs[12] >= srcY1 ) {
                            rowCount -= srcX1_L - srcX0_L + 1;

                            firstRow += srcX1_L - srcX0_L + 1;
                        } else {
                            rowCount -= srcX1_L - srcX0_L + 1;
                        }
                    }

                    if ( rowCount >= 0 ) {
                        // drawCells takes last-minus-first counts and draws count + 1 cells, hence
                        // the differences here.
                        drawCells( layerGraphics[layer][0], layer, srcY0_L, firstRow, srcY1_L - srcY0_L, rowCount, 0, 0 );
                    }

                    // The cache is updated only after drawing, because the row pass still needs
                    // the old values.
                    attrs[9] = newX;
                    attrs[11] = srcX1;
                }

                if ( attrs[10] != newY || attrs[12] != srcY1 ) {
                    // New rows are drawn across the whole visible column range.
                    drawCells( layerGraphics[layer][0], layer, newX, srcX0_L, srcX1 - newX, srcX1_L - srcX0_L, 0, 0 );

                    attrs[10] = newY;
                    attrs[12] = srcY1;
                }
            }

            // A null g, as from drawLayerDefault, only refreshes the buffer.
            if ( g != null ) {
                // Without the wrap flags the view stops at the map edge: scroll -10 becomes 0 and
                // the image moves right by 10 instead.
                if ( !hasFlag( layer, 273 ) ) {
                    if ( scrollX < 0 ) {
                        x -= scrollX;
                        scrollX = 0;
                    } else if ( scrollX > attrs[5] - drawWidth ) {
                        x -= scrollX - ( attrs[5] - drawWidth );
                        scrollX = attrs[5] - drawWidth;
                    }
                } else {
                    // With wrapping, scroll is made non-negative by whole buffer widths so the
                    // remainders below are positive.
                    for ( ; scrollX < 0; scrollX += attrs[7] ) {
                    }
                }

                if ( !hasFlag( layer, 290 ) ) {
                    if ( scrollY < 0 ) {
                        y -= scrollY;
                        scrollY = 0;
                    } else if ( scrollY > attrs[6] - drawHeight ) {
                        y -= scrollY - ( attrs[6] - drawHeight );
                        scrollY = attrs[6] - drawHeight;
                    }

                } else {
                    for ( ; scrollY < 0; scrollY += attrs[8] ) {
                    }

                }

                // Start and end of the view inside the wrapping buffer.
                int startX_l = scrollX % attrs[7];
                int startY_l = scrollY % attrs[8];

                int endX_l = ( scrollX + drawWidth ) % attrs[7];
                int endY_l = ( scrollY + drawHeight ) % attrs[8];

                Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );

                // the buffer wraps around, so up to four pieces are copied
                if ( endX_l > startX_l ) {
                    // End past start means no wrap in that direction. Buffer 256, scroll 300 and
                    // width 240 give start 44 and end 284 % 256 = 28, so the view wraps and is
                    // copied as a right piece and a left piece.
                    if ( endY_l > startY_l ) {
                        drawClippedTile( g, layer, startX_l, startY_l, drawWidth, drawHeight, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight );
                    } else {
                        drawClippedTile( g, layer, startX_l, startY_l, drawWidth, drawHeight - endY_l, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight );

                        // Each piece narrows the clip, so the saved clip is restored before the
                        // next one.
                        Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
                        drawClippedTile( g, layer, startX_l, 0, drawWidth, endY_l, 0 + x, ( drawHeight - endY_l ) + y, clipX, clipY, clipWidth, clipHeight );
                    }
                } else {
                    if ( endY_l > startY_l ) {
                        drawClippedTile( g, layer, startX_l, startY_l, drawWidth - endX_l, drawHeight, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight );

                        Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
                        drawClippedTile( g, layer, 0, startY_l, endX_l, drawHeight, ( drawWidth - endX_l ) + x, 0 + y, clipX, clipY, clipWidth, clipHeight );
                    } else {
                        // Wrapped both ways: four pieces, one per corner of the buffer.
                        drawClippedTile( g, layer, startX_l, startY_l, drawWidth - endX_l, drawHeight - endY_l, 0 + x, 0 + y, clipX, clipY, clipWidth, clipHeight );

                        Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
                        drawClippedTile( g, layer, startX_l, 0, drawWidth - endX_l, endY_l, 0 + x, ( drawHeight - endY_l ) + y, clipX, clipY, clipWidth, clipHeight );

                        Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
                        drawClippedTile( g, layer, 0, startY_l, endX_l, drawHeight - endY_l, ( drawWidth - endX_l ) + x, 0 + y, clipX, clipY, clipWidth, clipHeight );

                        Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
                        drawClippedTile( g, layer, 0, 0, endX_l, endY_l, ( drawWidth - endX_l ) + x, ( drawHeight - endY_l ) + y, clipX, clipY, clipWidth, clipHeight );
                    }
                }

                // Leaves g with the clip it had on entry.
                Platform.setClip( g, clipX, clipY, clipWidth, clipHeight );
            }           
        } else if ( g != null ) {
            // Direct mode: finds the first cell under the scroll and how many cells cover the draw
            // area, then offsets drawing by the part of the first cell scrolled off. Tile 16 and
            // scroll 20 give column 1 and an offset of -4.
            int cellX = scrollX;
            int cellY = scrollY;

            if ( cellX < 0 )
                cellX -= getTileWidth();

            if ( cellY < 0 )
                cellY -= viewport[5];

            int firstCol = cellX / getTileWidth();
            int firstRow = cellY / getTileHeight();
            int drawLen = drawWidth / getTileWidth();

            // Rounds up: 245 / 16 = 15, raised to 16 because 15 * 16 < 245.
            if ( drawLen * getTileWidth() < drawWidth )
                drawLen++;

            int drawRows = drawHeight / getTileHeight();

            if ( drawRows * getTileHeight() < drawHeight )
                drawRows++;

            int offsetX = ( firstCol * getTileWidth() - scrollX ) + x;
            int offsetY = ( firstRow * getTileHeight() - scrollY ) + y;

            drawCells( g, layer, firstCol, firstRow, drawLen, drawRows, offsetX, offsetY );
        }
    }

    /**
     * Copies part of the buffer image: the image is drawn shifted so buffer point srcX, srcY lands
     * on destX, destY, with the clip narrowed to the piece. Pieces entirely outside the captured
     * clip are skipped.
     */
    static void drawClippedTile( Graphics g, int layer, int srcX, int srcY, int width, int height, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight )
    {
        if ( destX > clipX + clipWidth || destY > clipY + clipHeight || destX + width < clipX || destY + height < clipY )
            return;

        Platform.intersectClip( g, destX, destY, width, height );
        Platform.drawImage( g, layerImages[layer][0], destX - srcX, destY - srcY, 20 );
    }

    static final void drawLayerDefault( int layer )
    {
        drawLayer( null, 0, 0, layer );
    }

    /**
     * Draws cells startCol..startCol+cols and startRow..startRow+rows, both inclusive. With flag 4
     * positions are taken modulo the buffer size so cells land in the wrapping buffer; flags 1 and
     * 2 wrap map indices; otherwise the range is clipped to the map unless flags 16 or 32 are set.
     */
    static void drawCells( Graphics g, int layer, int startCol, int startRow, int cols, int rows, int xOff, int yOff )
    {
        boolean hasDirtyScroll = hasFlag( layer, 4 );

        boolean wrapHorizontally = hasFlag( layer, 1 );
        boolean wrapVertically = hasFlag( layer, 2 );
        int totalCols = layerAttrs[layer][2];
        int totalRows = layerAttrs[layer][3];
        int tileWidth = viewport[2];
        int tileHeight = viewport[5];
        int totalTiles = totalCols * totalRows;

        int drawColCount = totalCols;
        int drawRowCount = totalRows;

        int screenX;
        int screenY;

        if ( hasDirtyScroll ) {
            // Buffer position of a map cell: column 20 with tile 16 in a 256-wide buffer lands at
            // 320 % 256 = 64.
            screenX = ( startCol * viewport[2] ) % layerAttrs[layer][7] + xOff;
            screenY = ( startRow * viewport[5] ) % layerAttrs[layer][8] + yOff;

            if ( screenX < 0 )
                screenX += layerAttrs[layer][7];

            if ( screenY < 0 )
                screenY += layerAttrs[layer][8];
        } else {
            screenX = xOff;
            screenY = yOff;
        }

        if ( wrapHorizontally ) {
            while ( startCol < 0 )
                startCol += totalCols;

            while ( startCol >= totalCols )
                startCol -= totalCols;

        } else if ( !hasFlag( layer, 16 ) ) {
            // Columns left of the map are dropped and the start shifted right by their width.
            if ( startCol < 0 ) {
                screenX -= startCol * tileWidth;
                cols += startCol;
                startCol = 0;

                if ( hasDirtyScroll && screenX >= layerAttrs[layer][7] ) {
                    screenX = 0;
                }
            }

            // Counts are last-minus-first, so the last allowed value is totalCols - startCol - 1.
            if ( startCol + cols >= totalCols )
                cols = ( totalCols - startCol ) - 1;

            if ( cols < 0 )
                return;
        }

        if ( wrapVertically ) {
            while ( startRow < 0 )
                startRow += totalRows;

            while ( startRow >= totalRows )
                startRow -= totalRows;

        } else if ( !hasFlag( layer, 32 ) ) {
            if ( startRow < 0 ) {
                screenY -= startRow * tileHeight;
                rows += startRow;
                startRow = 0;

                if ( hasDirtyScroll && screenY >= layerAttrs[layer][8] ) {
                    screenY = 0;
                }
            }

            if ( startRow + rows >= totalRows )
                rows = ( totalRows - startRow ) - 1;

            if ( rows < 0 )
                return;
        }

        int rowStartX = screenX;

        int firstScreenY = screenY;
        int tileMask = ( 1 << layerAttrs[layer][4] ) - 1;

        while ( rows-- >= 0 ) {
            screenX = rowStartX;

            for ( int i = cols, col = startCol; i-- >= 0; ) {
                int cell = col + startRow * totalCols;

                // Cells beyond the map's cell count are skipped, but their space is still stepped
                // over.
                if ( cell < totalTiles ) {
                    int tileId = getLayerByte( layer, 0, cell );

                    // 255 marks an empty cell
                    if ( tileId != 255 ) {
                        int tileFlags;

                        // Without a flags array every cell is drawn with flags 0.
                        if ( getLayerData( layer, 1, cell ) == null ) {
                            tileFlags = 0;
                        } else {
                            tileFlags = getLayerByte( layer, 1, cell );
                        }

                        // Scaling is switched on and off around each cell when the scale is not
                        // 100.
                        if ( getScalePercent() != 100 ) {
                            Platform.beginScale( 13 );
                            Platform.setScale( 13, 1, getScalePercent() );
                            Platform.setScaled( true );
                        }

                        // A sprite without frames is drawn by module at tile size; otherwise by
                        // frame, with bits 1 and 2 moving the point by one tile width or height
                        // and bit 4 by one tile height in x, backward when bit 1 is set.
                        if ( layerSprites[layer].getFrameCount() == 0 ) {
                            layerSprites[layer].paintModule( g, tileId, screenX, screenY, tileFlags, viewport[2], viewport[5] );
                        } else {
                            int drawX = screenX;
                            int drawY = screenY;

                            if ( ( tileFlags & 1 ) != 0 )
                                drawX += tileWidth;

                            if ( ( tileFlags & 2 ) != 0 )
                                drawY += tileHeight;

                            if ( ( tileFlags & 4 ) != 0 ) {
                                if ( ( tileFlags & 1 ) != 0 ) {
                                    drawX -= tileHeight;
                                } else {
                                    drawX += tileHeight;
                                }
                            }

                            layerSprites[layer].paintFrame( g, tileId, drawX, drawY, tileFlags );
                        }

                        if ( getScalePercent() != 100 ) {
                            Platform.setScaled( false );
                            Platform.endScale( 13 );
                        }
                    }
                }

                screenX += tileWidth;

                // Past the last map column the row ends unless wrapping restarts at column 0.
                if ( ++col >= totalCols ) {
                    if ( !wrapHorizontally )
                        break;

                    col = 0;
                }

                // Wrapping inside the buffer keeps all cells within the image.
                if ( hasDirtyScroll && screenX >= layerAttrs[layer][7] ) {
                    screenX = 0;
                }
            }

            screenY += tileHeight;

            if ( ++startRow >= totalRows ) {
                if ( wrapVertically ) {
                    startRow = 0;
                } else {
                    break;
                }
            }

            if ( hasDirtyScroll && screenY >= layerAttrs[layer][8] ) {
                screenY = 0;
            }

        }

        if ( !hasFlag( layer, 128 ) )
            return;

        int areaRight;
        int wrappedWidth;

        // The final x past the start means the last row did not wrap. Starting at 224 in a 256
        // buffer, three 16-pixel cells end at 16, so the area splits into 224..256 and 0..16.
        if ( screenX > rowStartX ) {
            areaRight = screenX;
            wrappedWidth = 0;
        } else {
            areaRight = layerAttrs[layer][7];
            wrappedWidth = screenX;
        }

        int areaBottom;
        int wrappedHeight;

        if ( screenY > firstScreenY ) {
            areaBottom = screenY;
            wrappedHeight = 0;
        } else {
            areaBottom = layerAttrs[layer][8];
            wrappedHeight = screenY;
        }

        // record the redrawn area, split where it wraps around the buffer
        for ( int part = 0; part < 4; part++ ) {
            // Parts 1 and 3 are the wrapped-around columns and parts 2 and 3 the wrapped rows;
            // they exist only when wrapping happened.
            if ( ( part == 1 || part == 3 ) && wrappedWidth == 0 )
                continue;

            if ( ( part == 2 || part == 3 ) && wrappedHeight == 0 )
                continue;

            int rectX = ( part == 0 || part == 2 ) ? rowStartX : 0;
            int rectY = ( part == 0 || part == 1 ) ? firstScreenY : 0;

            int rectWidth = ( part == 0 || part == 2 ) ? areaRight - rowStartX : wrappedWidth;
            int rectHeight = ( part == 0 || part == 1 ) ? areaBottom - firstScreenY : wrappedHeight;

            addClipRect( layer, rectX, rectY, rectWidth, rectHeight );
        }
    }

    /**
     * Appends a rectangle; clipRects holds 12 per layer, and once they are full the last one grows
     * to cover the new one. clipCount is shared by all layers.
     */
    static final void addClipRect( int layer, int x, int y, int width, int height )
    {
        if ( clipCount >= clipRects[layer].length ) {
            int[] last = clipRects[layer][clipRects[layer].length - 1];
            // Right and bottom are taken before left and top move, so the grown last rectangle
            // covers both old and new areas.
            int right = Math.max( last[0] + last[2], x + width );
            int bottom = Math.max( last[1] + last[3], y + height );
            last[0] = Math.min( last[0], x );
            last[1] = Math.min( last[1], y );
            last[2] = right - last[0];
            last[3] = bottom - last[1];
            return;
        }

        int[] rect = clipRects[layer][clipCount];
        rect[0] = x;
        rect[1] = y;

        rect[2] = width;
        rect[3] = height;

        clipCount++;
    }

    /**
     * Turns the dirty rectangles from buffer coordinates back into layer coordinates and writes
     * their bounds to rect as left, top, right, bottom. Leaves rect untouched when nothing is
     * recorded.
     */
    static void computeClip( int layer, int[] rect )
    {
        int count = clipCount;

        if ( count <= 0 )
            return;

        int bufferWidth = layerAttrs[layer][7];
        int bufferHeight = layerAttrs[layer][8];

        int[] attrs = layerAttrs[layer];

        int scrollX = attrs[13];
        int scrollY = attrs[14];

        int cellWidth;
        int cellHeight;

        if ( hasFlag( layer, 256 ) ) {
            cellWidth = attrs[2];
            cellHeight = attrs[3];
        } else {
            cellWidth = viewport[2];
            cellHeight = viewport[5];
        }

        // Snaps the scroll to the cell grid, keeping the remainder non-negative for negative
        // scroll.
        int offsetX = ( scrollX % cellWidth );
        int offsetY = ( scrollY % cellHeight );

        if ( offsetX < 0 )
            offsetX = cellWidth + offsetX;

        if ( offsetY < 0 )
            offsetY = cellHeight + offsetY;

        int alignedX = scrollX - offsetX;
        int alignedY = scrollY - offsetY;

        int wrapX;

        // With wrap flags a negative aligned scroll is brought into the buffer range first.
        if ( hasFlag( layer, 273 ) && alignedX < 0 ) {
            wrapX = ( attrs[7] + alignedX % attrs[7] );
        } else {
            wrapX = ( alignedX % attrs[7] );
        }

        int wrapY;

        if ( hasFlag( layer, 290 ) && alignedY < 0 ) {
            wrapY = ( attrs[8] + alignedY % attrs[8] );
        } else {
            wrapY = ( alignedY % attrs[8] );
        }

        int[][] rects = clipRects[layer];

        int[] first = rects[0];

        // Buffer points before wrapX lie past the buffer's right edge in layer space. Aligned
        // scroll 300 and buffer 256 give wrapX 44: buffer x 50 maps to 306, buffer x 10 to 10 +
        // 256 + 256 = 522.
        rect[0] = first[0] + alignedX - wrapX;

        if ( first[0] < wrapX ) {
            rect[0] += bufferWidth;
        }

        rect[1] = first[1] + alignedY - wrapY;

        if ( first[1] < wrapY ) {
            rect[1] += bufferHeight;
        }

        rect[2] = rect[0] + first[2];
        rect[3] = rect[1] + first[3];

        // Each further rectangle is mapped the same way and handed to Platform.unionRect with
        // rect.
        for ( int i = 1; i < count; i++ ) {
            int[] next = rects[i];

            int left = next[0] + alignedX - wrapX;

            if ( next[0] < wrapX ) {
                left += bufferWidth;
            }

            int top = next[1] + alignedY - wrapY;

            if ( next[1] < wrapY ) {
                top += bufferHeight;
            }

            Platform.unionRect( rect, left, top, left + next[2], top + next[3] );
        }
    }

    /**
     * With flag 8 y runs from the bottom: map height 480, screen 320 and y 40 give 120. getScrollY
     * applies the same formula, so the scroll reads back as set.
     */
    static final int adjustY( int layer, int y )
    {
        if ( hasFlag( layer, 8 ) )
            return ( layerAttrs[layer][6] - viewport[1] - y );

        return y;
    }

    static final int getScalePercent()
    {
        return scalePercent;
    }

    final static int toScreenX( int layer, int x )
    {
        return x - getScrollX( layer );
    }

    final static int toScreenY( int layer, int y )
    {
        return y - getScrollY( layer );
    }

    static final int getTileWidth()
    {
        return viewport[2];
    }

    static final int getTileHeight()
    {
        return viewport[5];
    }

    /**
     * Stores scroll, flipping y for flag 8. Flags 16 and 32 keep the view inside the map: map
     * width 1000, screen 240 and x 900 become 759.
     */
    static final void setScroll( int layer, int x, int y )
    {
        layerAttrs[layer][13] = x;
        layerAttrs[layer][14] = adjustY( layer, y );

        if ( hasFlag( layer, 16 ) ) {
            if ( layerAttrs[layer][13] < 0 ) {
                layerAttrs[layer][13] = 0;
            } else if ( layerAttrs[layer][13] + viewport[0] >= layerAttrs[layer][5] ) {
                layerAttrs[layer][13] = ( layerAttrs[layer][5] - viewport[0] ) - 1;
            }
        }

        if ( hasFlag( layer, 32 ) ) {
            if ( layerAttrs[layer][14] < 0 ) {
                layerAttrs[layer][14] = 0;
            } else if ( layerAttrs[layer][14] + viewport[1] >= layerAttrs[layer][6] ) {
                layerAttrs[layer][14] = ( layerAttrs[layer][6] - viewport[1] ) - 1;
            }
        }

        onScrollChanged( layer, false );
    }

    static void onScrollChanged( int layer, boolean force )
    {
    }

    static final int getScrollX( int layer )
    {
        return layerAttrs[layer][13];
    }

    static final int getScrollY( int layer )
    {
        if ( hasFlag( layer, 8 ) )
            return ( layerAttrs[layer][6] - viewport[1] - layerAttrs[layer][14] );

        return layerAttrs[layer][14];
    }

    static final GameImage getLayerImage( int layer )
    {
        return getLayerImageAt( layer, 0 );
    }

    static final GameImage getLayerImageAt( int layer, int index )
    {
        return layerImages[layer][index] ;
    }

    /**
     * Buffered layers draw the frame into the buffer through the dirty-rect path; others paint
     * straight to the screen at the position minus the scroll.
     */
    static final void drawSprite( int layer, Clock spr, int frame, int x, int y, int flags, boolean force )
    {
        if ( getScalePercent() != 100 ) {
            Platform.beginScale( 13 );
            Platform.setScale( 13, 1, getScalePercent() );
            Platform.setScaled( true );
        }

        if ( hasFlag( layer, 4 ) ) {
            drawSpriteSimple( 0, layer, spr, 0, frame, x, y, 0, 0, flags, force );
        } else {
            spr.paintFrame( Platform.screenGraphics, frame, toScreenX( layer, x ), toScreenY( layer, y ), flags );
        }

        if ( getScalePercent() != 100 ) {
            Platform.setScaled( false );
            Platform.endScale( 13 );
        }
    }

    static void drawSpriteSimple( int type, int layer, Object obj, int option, int frame, int x, int y, int width, int height, int flags, boolean force )
    {
        drawSpriteGrid( type, layer, obj, option, frame, x, y, width, height, 0, 0, 0, 0, 1, 1, flags, force );
    }

    /**
     * Draws a grid of rows by cols copies of an object into the layer's buffer at layer
     * coordinates, only inside recorded dirty rectangles unless force is set. Type 0 is a Clock
     * frame sized by the frame; types 1 to 5 use width and height.
     */
    static void drawSpriteGrid( int type, int layer, Object obj, int option, int frame, int x, int y, int width, int height, int rowStepX, int rowStepY, int colStepX, int colStepY, int rows, int cols, int flags, boolean force )
    {
        if ( !hasFlag( layer, 4 ) )
            return;

        // Nothing was redrawn this frame, so nothing needs repainting unless forced.
        if ( clipCount == 0 && !force )
            return;

        int[] attrs = layerAttrs[layer];

        int offX = 0;
        int offY = 0;
        int objWidth = 0;
        int objHeight = 0;

        if ( type == 0 ) {
            offX = ((Clock) obj).getFrameX( frame );
            offY = ((Clock) obj).getFrameY( frame );
            objWidth = ((Clock) obj).getFrameWidth( frame );
            objHeight = ((Clock) obj).getFrameHeight( frame );
        } else if ( type == 1 || type == 2 || type == 3 || type == 5 || type == 4 ) {
            objWidth = width;
            objHeight = height;
        }

        // Bit 1 mirrors the offset across the object: offset 2 with width 16 becomes -18.
        if ( ( flags & 1 ) != 0 ) {
            offX = -offX - objWidth;
        }

        if ( ( flags & 2 ) != 0 ) {
            offY = -offY - objHeight;
        }

        // Bit 4 swaps the axes and the object's width and height.
        if ( ( flags & 4 ) != 0 ) {
            int oldOffX = offX;
            offX = -offY - objHeight;
            offY = oldOffX;

            int oldWidth = objWidth;
            objWidth = objHeight;
            objHeight = oldWidth;
        }

        int posY = adjustY( layer, y );

        int scrollX = attrs[13];
        int scrollY = attrs[14];

        int cellWidth;
        int cellHeight;

        if ( hasFlag( layer, 256 ) ) {
            cellWidth = attrs[2];
            cellHeight = attrs[3];
        } else {
            cellWidth = viewport[2];
            cellHeight = viewport[5];
        }

        int offsetX = ( scrollX % cellWidth );
        int offsetY = ( scrollY % cellHeight );

        if ( offsetX < 0 )
            offsetX = cellWidth + offsetX;

        if ( offsetY < 0 )
            offsetY = cellHeight + offsetY;

        int alignedX = scrollX - offsetX;
        int alignedY = scrollY - offsetY;
        // Object position relative to the scroll snapped to the cell grid.
        int relX = x - alignedX;
        int relY = posY - alignedY;

        if ( hasFlag( layer, 273 ) && alignedX < 0 )
            alignedX = ( attrs[7] + alignedX % attrs[7] );

        if ( hasFlag( layer, 290 ) && alignedY < 0 )
            alignedY = ( attrs[8] + alignedY % attrs[8] );

        // wrapX and wrapY are where the aligned scroll sits in the buffer; restWidth and
        // restHeight are the space from there to the buffer edge.
        int wrapX = ( alignedX % attrs[7] );
        int wrapY = ( alignedY % attrs[8] );
        int restWidth = attrs[7] - wrapX;
        int restHeight = attrs[8] - wrapY;

        Graphics g = layerGraphics[layer][0];

        int clipX = Platform.getClipX( g );
        int clipY = Platform.getClipY( g );
        int clipW = Platform.getClipW( g );
        int clipH = Platform.getClipH( g );

        // Forced drawing runs once without a rectangle; otherwise once per dirty rectangle.
        int rectCount = 1;

        if ( !force ) {
            rectCount = clipCount;
        }

        if ( rows < 1 ) {
            rows = 1;
        }

        if ( cols < 1 ) {
            cols = 1;
        }

        int bufferWidth = attrs[7];
        int bufferHeight = attrs[8];

        // The Clock clip size is set to the buffer for this call and restored at the end.
        int savedClipWidth = Platform.getClipSizeWidth();
        int savedClipHeight = Platform.getClipSizeHeight();

        Clock.setClipSize( bufferWidth, bufferHeight );

        int rowLeft = relX + offX;
        int rowTop = relY + offY;
        int rowRight = rowLeft + objWidth;
        int rowBottom = rowTop + objHeight;

        for ( int row = 0; row < rows; row++ ) {
            int left = rowLeft;
            int top = rowTop;
            int right = rowRight;
            int bottom = rowBottom;

            // Row steps move the start of each row, column steps each cell within it: 2 rows, 3
            // cols and colStepX 16, rowStepY 16 give a 2 by 3 grid of 16-pixel cells.
            rowLeft += rowStepX;
            rowTop += rowStepY;
            rowRight += rowStepX;
            rowBottom += rowStepY;

            for ( int col = 0; col < cols; col++ ) {
                int cellLeft = left;
                int cellTop = top;
                int cellRight = right;
                int cellBottom = bottom;

                left += colStepX;
                top += colStepY;
                right += colStepX;
                bottom += colStepY;

                // Cells entirely outside the buffer area are skipped.
                if ( cellLeft <= bufferWidth && cellBottom >= 0 && cellRight >= 0 && cellTop <= bufferHeight ) {
                    int rectIndex = rectCount;

                    // Rectangles are tried newest first; a cell overlapping several is drawn once
                    // per rectangle, each time clipped to that rectangle.
                    while ( --rectIndex >= 0 ) {
                        int[] rect = null;

                        // only redraw where a dirty rectangle overlaps
                        if ( !force ) {
                            rect = clipRects[layer][rectIndex];

                            int rectX = rect[0] - wrapX;

                            if ( rect[0] < wrapX ) {
                                rectX += attrs[7];
                            }

                            if ( cellLeft >= rectX + rect[2] || cellRight < rectX ) {
                                continue;
                            }

                            int rectY = rect[1] - wrapY;

                            if ( rect[1] < wrapY ) {
                                rectY += attrs[8];
                            }

                            if ( cellTop >= rectY + rect[3] || cellBottom < rectY ) {
                                continue;
                            }
                        }

                        // Parts before the buffer edge go after wrapX; parts beyond it wrap to the
                        // start of the buffer, giving up to four draws per rectangle.
                        if ( cellLeft < restWidth ) {
                            if ( cellTop < restHeight ) {
                                drawTile( g, obj, frame, flags, wrapX, wrapY, restWidth, restHeight, wrapX + cellLeft - offX, wrapY + cellTop - offY, width, height, type, clipX, clipY, clipW, clipH, rect, force );
                            }

                            if ( cellBottom >= restHeight && wrapY != 0 ) {
                                drawTile( g, obj, frame, flags, wrapX, 0, restWidth, wrapY, wrapX + cellLeft - offX, cellTop - offY - restHeight, width, height, type, clipX, clipY, clipW, clipH, rect, force );
                            }
                        }

                        if ( cellRight >= restWidth && wrapX != 0 ) {
                            if ( cellTop < restHeight ) {
                                drawTile( g, obj, frame, flags, 0, wrapY, wrapX, restHeight, cellLeft - offX - restWidth, wrapY + cellTop - offY, width, height, type, clipX, clipY, clipW, clipH, rect, force );
                            }

                            if ( cellBottom >= restHeight && wrapY != 0 ) {
                                drawTile( g, obj, frame, flags, 0, 0, wrapX, wrapY, cellLeft - offX - restWidth, cellTop - offY - restHeight, width, height, type, clipX, clipY, clipW, clipH, rect, force );
                            }

                        }

                    }

                }

            }

        }

        Platform.setClip( g, clipX, clipY, clipW, clipH );

        Clock.setClipSize( savedClipWidth, savedClipHeight );

    }

    /**
     * Resets the clip, narrows it to the buffer quadrant and, unless forced, to the dirty
     * rectangle, then draws by type: 0 a Clock frame, 5 an int pixel array, 4 an image, 1 a
     * rectangle outline, 2 a filled rectangle, 3 a line taking width and height as its last two
     * values.
     */
    static void drawTile( Graphics g, Object spr, int frame, int flags, int areaX, int areaY, int areaWidth, int areaHeight, int x, int y, int width, int height, int type, int clipX, int clipY, int clipW, int clipH, int[] rect, boolean force )
    {
        Platform.setClip( g, clipX, clipY, clipW, clipH );
        Platform.intersectClip( g, areaX, areaY, areaWidth, areaHeight );

        if ( !force )
            Platform.intersectClip( g, rect[0], rect[1], rect[2], rect[3] );

        if ( type == 0 ) {
            ( (Clock) spr ).paintFrameDirect( g, frame, x, y, flags );
        } else if ( type == 5 ) {
            
            int[] pixels = (int[]) spr;
            Platform.drawIndexed( g, pixels, 0, width, x, y, width, height, true, false, flags, -1 );
        } else if ( type == 4 ) {
            Platform.drawImage( g, (GameImage) spr, x, y, 20 );
        } else if ( type == 1 ) {
            Platform.drawRect( g, x, y, width, height );
        } else if ( type == 2 ) {
            Platform.fillRect( g, x, y, width, height );
        } else if ( type == 3 ) {
            Platform.drawLine( g, x, y, width, height );
        }
    }

    /**
     * Refills a layer-space rectangle. Fill-mode layers (flag 256) go through clampDraw; tile
     * layers redraw the covered cells that lie inside the cached range in attributes 9 to 12.
     */
    static void drawRegion( int layer, int x, int y, int width, int height )
    {
        if ( !hasFlag( layer, 4 ) )
            return;

        if ( hasFlag( layer, 256 ) ) {
            clampDraw( layer, x, y, width, height );

            return;
        }

        int[] attrs = layerAttrs[layer];

        int startCol = attrs[9] * viewport[2];
        int startRow = attrs[10] * viewport[5];
        int endCol = startCol + attrs[7];
        int endRow = startRow + attrs[8];

        // Rectangles outside the cached tile range need no redraw.
        if ( ( y + height <= startRow ) || ( endRow <= y ) || ( x + width <= startCol ) || ( endCol <= x ) ) {
            return;
        }

        int startX = x;
        int startY = y;

        if ( startX < 0 )
            startX -= viewport[2];

        if ( startY < 0 )
            startY -= viewport[5];

        // Negative positions were shifted one tile so these divisions round down.
        int tileX0 = startX / viewport[2];
        int tileY0 = startY / viewport[5];

        int tileX1 = ( startX + width - 1 ) / viewport[2];
        int tileY1 = ( startY + height - 1 ) / viewport[5];

        if ( tileX0 < attrs[9] )
            tileX0 = attrs[9];

        if ( tileY0 < attrs[10] )
            tileY0 = attrs[10];

        if ( tileX1 > attrs[11] )
            tileX1 = attrs[11];

        if ( tileY1 > attrs[12] )
            tileY1 = attrs[12];

        drawCells( layerGraphics[layer][0], layer, tileX0, tileY0, tileX1 - tileX0, tileY1 - tileY0, 0, 0 );
    }

    /**
     * Splits the cell into column and row, but getLayerBytes returns the whole array for dataIndex
     * either way.
     */
    final static byte[] getLayerData( int layer, int dataIndex, int cell )
    {
        int cols = layerAttrs[layer][2];

        return getLayerBytes( layer, dataIndex, cell % cols, cell / cols );
    }

    static byte[] getLayerBytes( int layer, int dataIndex, int col, int row )
    {
        return layerFrameData[layer][dataIndex];
    }

    final static int getLayerByte( int layer, int dataIndex, int cell )
    {
        return readPixel( layer, dataIndex, cell, false );
    }

    /**
     * Bytes are masked to 0..255; wide mode reads two bytes at cell * 2.
     */
    static int readPixel( int layer, int dataIndex, int cell, boolean wide )
    {
        if ( !wide ) {
            return ( layerFrameData[layer][dataIndex][cell] ) & 0xff;
        }

        return ( Platform.readUnsignedShort( layerFrameData[layer][dataIndex], (cell << 1) ) ) & 0xffff;
    }

    /**
     * No tile size: layers set up after this work in fill mode only.
     */
    static void initLayer( int width, int height )
    {
        initLayers( width, height, 0, 0 );
    }

    /**
     * Makes a fill-mode layer whose buffer is the view plus one cell each way, so partial cells
     * fit at both edges: view 240x320 with 16x16 cells gives 256x336. minWidth and minHeight only
     * enlarge the image, not attributes 7 and 8.
     */
    static void setupLayer( int layer, int cellWidth, int cellHeight, int minWidth, int minHeight, int color )
    {
        if ( !layersReady )
            return;

        initLayerSlot( layer, false );

        layerAttrs[layer][2] = cellWidth;
        layerAttrs[layer][3] = cellHeight;
        layerAttrs[layer][4] = color;

        layerAttrs[layer][7] = viewport[0] + cellWidth;
        layerAttrs[layer][8] = viewport[1] + cellHeight;

        int bufferWidth = layerAttrs[layer][7];

        if ( bufferWidth < minWidth )
            bufferWidth = minWidth;

        int bufferHeight = layerAttrs[layer][8];

        if ( bufferHeight < minHeight )
            bufferHeight = minHeight;

        layerImages[layer][0] = GameImage.createBlank( bufferWidth, bufferHeight );
        layerGraphics[layer][0] = layerImages[layer][0].getGraphics();

        // Turns on buffering (4), dirty recording (128) and fill mode (256) along with bit 64.
        setFlag( layer, 64, true );
        setFlag( layer, 128, true );
        setFlag( layer, 4, true );
        setFlag( layer, 256, true );

        // Marks the buffer for a full refill on the first updateScrollBuffer.
        layerAttrs[layer][9] = 1;
        layerAttrs[layer][10] = 0;

        layerAttrs[layer][5] = 0;
        layerAttrs[layer][6] = 0;

        layerAttrs[layer][0] = 1;
        layerAttrs[layer][1] = 1;

        layerAttrs[layer][13] = 0;
        layerAttrs[layer][14] = 0;
    }

    /**
     * Keeps the fill-mode buffer covering the view. Attributes 5 and 6 hold the buffer origin in
     * layer space. A forced refill or a view outside the old area refills everything; otherwise
     * only the strips scrolled into view are filled.
     */
    static void updateScrollBuffer( int layer )
    {
        int[] attrs = layerAttrs[layer];
        int PosX_ = attrs[13];
        int PosY_ = attrs[14];
        int ScreenW = viewport[0];
        int ScreenH = viewport[1];
        int OldPosX = attrs[5];
        int OldPosY = attrs[6];
        int OldEndPointX = OldPosX + attrs[7];
        int OldEndPointY = OldPosY + attrs[8];
        int TileW = attrs[2];
        int TileH = attrs[3];

        int forceRedraw = attrs[9] > 0 ? 1 : 0;

        int X = PosX_;
        int Y = PosY_;

        // Rounds negative positions down to the cell grid: cell 16 and -5 give -20, then -20 / 16
        // * 16 = -16.
        if ( PosX_ < 0 )
            X -= TileW - 1;

        if ( PosY_ < 0 )
            Y -= TileH - 1;

        if ( forceRedraw != 0 || !Platform.rectsOverlap( OldPosX, OldPosY, OldEndPointX - 1, OldEndPointY - 1, PosX_, PosY_, PosX_ + ScreenW - 1, PosY_ + ScreenH - 1 ) ) {
            int StartPixelX = X / TileW * TileW;
            int StartPixelY = Y / TileH * TileH;

            fillVisibleRect( layer, StartPixelX, StartPixelY, attrs[7], attrs[8] );

            attrs[5] = StartPixelX;
            attrs[6] = StartPixelY;

            if ( forceRedraw != 0 ) {
                attrs[9] = 0;
            }

            // Attribute 10 marks whether the last update was a full refill.
            attrs[10] = 1;
        } else {
            int fillX, fillY, fillW, fillH;

            int shiftX = 0;
            int usedWidth = 0;

            // Scrolled left past the origin: fills from the new aligned x to the old origin. Old
            // 64, new 40 and cell 16 fill 32..64; shiftX keeps the vertical strip off those
            // columns.
            if ( PosX_ < OldPosX ) {
                fillX = X / TileW * TileW;
                fillY = Y / TileH * TileH;

                fillW = OldPosX - fillX;
                fillH = attrs[8];

                shiftX = fillW;
                usedWidth = fillW;

                attrs[5] = fillX;

                fillVisibleRect( layer, fillX, fillY, fillW, fillH );
            } else if ( PosX_ + ScreenW >= OldEndPointX ) {
                fillX = OldEndPointX;
                fillY = Y / TileH * TileH;

                // Fills whole cells from the old right end: end 320, view right 330 and cell 16
                // give (10 / 16 + 1) * 16 = 16.
                fillW = ( ( ( ( PosX_ + ScreenW ) - OldEndPointX ) / TileW ) + 1 ) * TileW;
                fillH = attrs[8];

                usedWidth = fillW;

                attrs[5] = X / TileW * TileW;

                fillVisibleRect( layer, fillX, fillY, fillW, fillH );
            }

            if ( PosY_ < OldPosY ) {
                fillX = ( X / TileW * TileW ) + shiftX;
                fillY = Y / TileH * TileH;

                // The vertical strip skips the width already filled by the horizontal step.
                fillW = attrs[7] - usedWidth;
                fillH = OldPosY - fillY;

                attrs[6] = fillY;

                fillVisibleRect( layer, fillX, fillY, fillW, fillH );
            } else if ( PosY_ + ScreenH >= OldEndPointY ) {
                fillX = ( X / TileW * TileW ) + shiftX;
                fillY = OldEndPointY;

                fillW = attrs[7] - usedWidth;
                fillH = ( ( ( ( PosY_ + ScreenH ) - OldEndPointY ) / TileH ) + 1 ) * TileH;

                attrs[6] = Y / TileH * TileH;

                fillVisibleRect( layer, fillX, fillY, fillW, fillH );
            }

            attrs[10] = 0;
        }
    }

    /**
     * Fills a layer-space rectangle with the layer colour into the wrapping buffer and records
     * each piece as dirty. In a 256-wide buffer, x 240 with width 32 becomes a 16-wide piece at 0
     * and a 16-wide piece at 240.
     */
    static void fillVisibleRect( int layer, int x, int y, int width, int height )
    {
        int startX;
        int startY;
        int bufferWidth;
        int bufferHeight;

        Graphics g = layerGraphics[layer][0];

        g.setColor( layerAttrs[layer][4] );

        bufferWidth = layerAttrs[layer][7];
        bufferHeight = layerAttrs[layer][8];

        // Java's remainder keeps the sign, so negative positions are moved up by one buffer size.
        startX = x % bufferWidth;

        if ( startX < 0 )
            startX += bufferWidth;

        startY = y % bufferHeight;

        if ( startY < 0 )
            startY += bufferHeight;

        // the buffer wraps around, so the area may be split into up to four rectangles
        if ( startX + width > bufferWidth ) {
            int stripHeight = height;

            if ( startY + height > bufferHeight ) {
                Platform.fillRect( g, 0, 0, ( ( startX + width ) - bufferWidth ), ( ( startY + height ) - bufferHeight ) );
                addClipRect( layer, 0, 0, ( ( startX + width ) - bufferWidth ), ( ( startY + height ) - bufferHeight ) );

                stripHeight = bufferHeight - startY;
            }

            Platform.fillRect( g, 0, startY, ( ( startX + width ) - bufferWidth ), stripHeight );
            addClipRect( layer, 0, startY, ( ( startX + width ) - bufferWidth ), stripHeight );

            // What remains is the part from startX to the right edge.
            width = bufferWidth - startX;
        }

        if ( startY + height > bufferHeight ) {
            Platform.fillRect( g, startX, 0, width, ( ( startY + height ) - bufferHeight ) );
            addClipRect( layer, startX, 0, width, ( ( startY + height ) - bufferHeight ) );

            height = bufferHeight - startY;
        }

        Platform.fillRect( g, startX, startY, width, height );
        addClipRect( layer, startX, startY, width, height );
    }

    /**
     * Clips the rectangle to the area the buffer currently covers and fills that part; a buffer at
     * 64..320 turns x 40 with width 50 into x 64 with width 26.
     */
    static void clampDraw( int layer, int x, int y, int width, int height )
    {
        int[] attrs = layerAttrs[layer];

        int bufX = attrs[5];
        int bufY = attrs[6];
        int bufRight = bufX + attrs[7];
        int bufBottom = bufY + attrs[8];
        int right = x + width;
        int bottom = y + height;

        if ( bottom <= bufY || bufBottom <= y || right <= bufX || bufRight <= x )
            return;

        if ( x < bufX ) {
            width -= bufX - x;
            x = bufX;
        }

        if ( y < bufY ) {
            height -= bufY - y;
            y = bufY;
        }

        if ( right > bufRight ) {
            width = bufRight - x;
        }

        if ( bottom > bufBottom ) {
            height = bufBottom - y;
        }

        fillVisibleRect( layer, x, y, width, height );
    }

    static boolean player_clipReady = false;

    /**
     * Draw sizes and tiles are scaled by this percentage; 100 disables scaling.
     */
    static int scalePercent = 100;

    // ---- other names the callers use ----

    final Clock getAnimation() {
        return getSprite();
    }

    final Clock getSpriteSet() {
        return getSprite();
    }

    final int getAnimationId() {
        return getAnimIndex();
    }

    /**
     * Returns the animation index, like getAnimIndex.
     */
    final int getFrame() {
        return getAnimIndex();
    }

    final int getCurrentFrame() {
        // Returns the frame position within the animation.
        return getFrameIndex();
    }

    boolean isFinished() {
        return isAnimDone();
    }

    boolean isIdle() {
        return isAnimDone();
    }

    final void setAnimation( int anim, int nbLoop, boolean restart ) {
        setAnimFrame( anim, nbLoop, restart );
    }

    /** Palette the current frame is drawn with; -1 = the sprite's own. */
    final void setVariant( int palette ) {
        paletteIndex = palette;
    }

    void tick( int ms ) {
        advanceFrame( ms );
    }

    /** Draws the current frame at the player's position. */
    void update() {
        drawCurrentFrame();
    }

    static void initBuffer( int width, int height ) {
        initLayer( width, height );
    }

    /**
     * Only prepares the layer; the buffer is filled by updateScrollBuffer on the next draw because
     * setupLayer marks it for a full refill.
     */
    static void fillBuffer( int layer, int cellWidth, int cellHeight, int minWidth, int minHeight, int color ) {
        setupLayer( layer, cellWidth, cellHeight, minWidth, minHeight, color );
    }

    static GameImage getBuffer( int layer ) {
        return getLayerImage( layer );
    }

    /** Refills a rectangle of the layer (layer coordinates) and records it as dirty. */
    static void addDirtyRect( int layer, int x, int y, int width, int height ) {
        drawRegion( layer, x, y, width, height );
    }

    static void resetDirtyRects( int layer ) {
        // The count is shared, so this empties the dirty list of every layer, whatever layer is
        // passed.
        clipCount = 0;
    }

    /** Bounds {left, top, right, bottom} of the dirty rectangles; rect is untouched when none. */
    static void getDirtyBounds( int layer, int[] rect ) {
        computeClip( layer, rect );
    }

    static void setLayerOffset( int layer, int x, int y ) {
        setScroll( layer, x, y );
    }

    static void updateLayer( int layer ) {
        // Refreshes the layer buffer only; nothing is drawn to the screen.
        drawLayerDefault( layer );
    }
}
