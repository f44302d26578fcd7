/*
 * Decodes video files into OpenGL textures on request and encodes natively rendered frames and
 * audio into an MP4, with static entry points for native code. openVideoByURL records every video
 * sample timestamp, sets up a shared GL thread and a SurfaceTexture-backed decoder surface, then
 * starts one thread that feeds and seeks the decoder and one that renders only output buffers
 * matching pending frame requests. requestFrameFromVideo queues a FrameRequest. When the matching
 * frame reaches the SurfaceTexture, the GL thread latches it and hands its texture to native code
 * through passFrame, moving the decoder to a free surface while the texture is still referenced;
 * releaseTex drops those references. getAudioFromAsset decodes PCM synchronously, and writeVideo
 * starts an EncoderThread that drives native render callbacks into video and audio encoders
 * feeding a MediaMuxer. Shared queues are guarded by locking on the collections themselves, and
 * every GL call runs on the single VideoGLThread.
 */
package com.syvara.gu;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;


/**
 * Static facade; every asset method takes an ID returned by openVideoByURL, and an unknown ID
 * makes assetsById.get return null, so the method throws NullPointerException on first use.
 */
public class Videos2
{
    //--------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------
    // =====  requestFrameFromVideo =====
    //      Queues a frame to be given to opengl when decoded
    //------------------------------------------------------------------------------------------
    public static long requestFrameFromVideo(int assetID, long pts_us, long frameReqID)
    {
        System.out.println("requestFrameFromVideo " + Long.toString(pts_us));
        Asset asset = assetsById.get(assetID);

        Asset.FrameRequest newFrameReq = new Asset.FrameRequest();

        newFrameReq.frameReqID = frameReqID;
        newFrameReq.requestedSampleTime_us = pts_us;
        // Snaps the request to the nearest timestamp recorded in frameInfos: with frames at 33366
        // and 66733, a request for 40000 compares against the midpoint 50049 and resolves to
        // 33366. The result is -1 only while frameInfos is empty.
        newFrameReq.availableSampleTime_us = asset.getBestAvailableTimestampForRequested(newFrameReq.requestedSampleTime_us);

        // A -1 request is still queued below; the output thread resolves it again once a buffer
        // has been decoded.
        if (newFrameReq.availableSampleTime_us == -1)
            System.out.println("wtf");

        boolean addToQueue = true;

        // The output thread moves requests between queues under this same lock, so the
        // surface-timestamp check and the enqueue below are atomic with respect to it.
        synchronized (asset.codecFrameRequestsQueue)
        {
            // If the frame already latched on the current surface is the one wanted, no decoding
            // is needed: the request is parked in currentSurfacesLateFrameRequests and served from
            // that texture on the GL thread.
            if (asset.currentRenderSurface.timestamp == newFrameReq.availableSampleTime_us)
            {
                // direct pass
                synchronized (asset.currentSurfacesLateFrameRequests)
                {
                    asset.currentSurfacesLateFrameRequests.add(newFrameReq);
                }
                addToQueue = false;

                // runInQueue does not wait, so this method can return the request ID before
                // passFrame has been called for it.
                theVideoGLThread.runInQueue(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The onFrameAvailable handler flushes and clears the same late list on this
                        // thread, under this lock, so each parked request is passed exactly once by
                        // whichever runs first. The list itself is locked as requests are added.
                        synchronized (asset.videoCodec)
                        {
                            synchronized (asset.currentSurfacesLateFrameRequests)
                            {
                                for (int i = 0; i < asset.currentSurfacesLateFrameRequests.size(); i++)
                                {
                                    // SurfaceTexture timestamps are in nanoseconds; dividing by 1000
                                    // gives the microsecond time native code receives.
                                    passFrame(asset.currentSurfacesLateFrameRequests.get(i).frameReqID, asset.assetID,
                                            asset.currentRenderSurface.surfaceTexture.getTimestamp() / 1000,
                                            asset.currentRenderSurface.glTexID);
                                    // Each passed request holds the texture until its releaseTex.
                                    asset.currentRenderSurface.useCount++;
                                }
                                asset.currentSurfacesLateFrameRequests.clear();
                            }

                            // As in the onFrameAvailable handler, a held surface is kept for its
                            // requests, and the decoder moves on before it draws its next frame.
                            asset.moveDecoderOffHeldSurface();
                        }
                    }
                });
            }

            if (addToQueue)
            {
                // Re-entering the monitor already held is allowed; notifyAll wakes both the input
                // and output threads, which wait on this queue for work.
                synchronized (asset.codecFrameRequestsQueue)
                {
                    asset.codecFrameRequestsQueue.add(newFrameReq);
                    asset.codecFrameRequestsQueue.notifyAll();
                }
            }
        }

        // The caller's ID is returned unchanged, so the caller can later pass it to
        // cancelFrameRequest.
        return newFrameReq.frameReqID;
    }

    /**
     * Removes every request with frameReqID from codecFrameRequestsQueue, scanning from index i.
     * Requests already moved to beingRenderedFrameRequestsQueue or the late list are not affected.
     * The return value is always 1.
     */
    public static int cancelFrameRequest(int assetID, final long frameReqID, int i)
    {
        final Asset asset = assetsById.get(assetID);
        synchronized (asset.codecFrameRequestsQueue)
        {
            // The index advances only when nothing was removed, because remove shifts the
            // following entries down into slot i.
            while(i<asset.codecFrameRequestsQueue.size())
            {
                if (asset.codecFrameRequestsQueue.get(i).frameReqID == frameReqID)
                {
                    asset.codecFrameRequestsQueue.remove(i);
                }
                else
                    i++;
            }
        }

        return(1);
    }

    /**
     * Surfaces handed to requests are registered in frameSurfaceForGlTexIDs under their GL texture
     * ID. Each match loses one user. At zero its timestamp becomes -1, so it can no longer match a
     * request and can be reused by the onFrameAvailable handler as the decoder's next output.
     */
    public static int releaseTex(int glTexID)
    {
        // Decrease number of usings
        // If 0 makes it available to be used by a decoder

        System.out.println("releaseTex " + Integer.toString(glTexID));

        int numTexFound = 0;
        synchronized (Asset.frameSurfaceForGlTexIDs)
        {
            for (Integer texID : Asset.frameSurfaceForGlTexIDs.keySet())
            {
                if (Asset.frameSurfaceForGlTexIDs.get(texID).glTexID == glTexID)
                {
                    Asset.frameSurfaceForGlTexIDs.get(texID).useCount--;
                    if (Asset.frameSurfaceForGlTexIDs.get(texID).useCount == 0)
                    {
                        Asset.frameSurfaceForGlTexIDs.get(texID).timestamp = -1;
                    }

                    numTexFound++;
                }
            }

            if (numTexFound == 0)
                System.out.println("couldn't find tex to release: " +Integer.toString(glTexID));

            System.out.println("frameSurfaces: " + Integer.toString(Asset.frameSurfaceForGlTexIDs.size()));

            // Returns 1 whether or not a matching texture was found.
            return (1);
        }
    }

    /**
     * Returns sampleCnt frames of interleaved 16-bit PCM (sampleCnt * channelCnt shorts) beginning
     * at per-channel sample index sampleIndex. It decodes from the preceding sync sample and
     * discards output before the target.
     */
    public static short[] getAudioFromAsset(int assetID, long sampleIndex, long sampleCnt)
    {
        // This will grab the audio from the video at the given sample index.

        Asset asset = assetsById.get(assetID);
        // Both values come from audioFormat, so an asset without an audio track fails here;
        // callers can check getAudioSampleRateOfVideo for 0 first.
        long sampleRate = asset.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        long channelCnt = asset.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // Converts the sample index to microseconds: sampleIndex 96000 at 48000 Hz seeks to
        // 2,000,000 us, landing on the sync sample at or before it.
        asset.audioMediaExtractor.seekTo((long)(1000000.0 * sampleIndex / sampleRate), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Flushing discards whatever the codec held from the previous call, so the output below
        // comes only from the new seek position.
        asset.audioCodec.flush();

        boolean end = false;
        // Java zero-fills the array, so slots the decoder never reaches stay silent.
        short[] ret = new short[(int)(sampleCnt * channelCnt)];
        boolean endOfCodecInput = false;

        // Both dequeue calls use a zero timeout, so this loop polls without blocking until the
        // array is covered or end of stream is output.
        while (!end)
        {
            if (!endOfCodecInput)
            {
                // At most one input buffer is fed per iteration. When the extractor runs out, one
                // empty buffer carrying the end-of-stream flag is queued, and input stops after
                // that.
                int dequeueInputBufferReturnValue = asset.audioCodec.dequeueInputBuffer(0);
                if (dequeueInputBufferReturnValue >= 0)
                {
                    ByteBuffer inputBuffer = asset.audioCodec.getInputBuffer(dequeueInputBufferReturnValue);

                    int sampleSize = asset.audioMediaExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize != -1)
                    {
                        long pts = asset.audioMediaExtractor.getSampleTime();
                        int flags = asset.audioMediaExtractor.getSampleFlags();
                        asset.audioCodec.queueInputBuffer(dequeueInputBufferReturnValue, 0, sampleSize, pts, flags);
                        asset.audioMediaExtractor.advance();
                    }
                    else
                    {
                        asset.audioCodec.queueInputBuffer(dequeueInputBufferReturnValue, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endOfCodecInput = true;
                    }
                }
            }


            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int dequeueOutputBufferReturnValue = asset.audioCodec.dequeueOutputBuffer(info, 0);

            if (dequeueOutputBufferReturnValue >= 0)
            {
                ByteBuffer outputBuffer = asset.audioCodec.getOutputBuffer(dequeueOutputBufferReturnValue);

                // Converts the buffer's presentation time to the nearest sample index: 2,010,000 us
                // at 48000 Hz gives 96480, and 63,916 us gives 3068.
                long bufferBaseSampleIndex = (info.presentationTimeUs * sampleRate + 500000L) / 1000000L;

                outputBuffer.position(info.offset);

                // index into the interleaved output array
                long outputValueIndex = (bufferBaseSampleIndex - sampleIndex) * channelCnt;

                // Each short is 2 bytes, so a buffer of info.size bytes yields info.size / 2
                // interleaved values.
                for (int i = 0; i < info.size; i += 2)
                {
                    // Values outside the requested window are skipped, but the index still
                    // advances so later values stay aligned.
                    if (outputValueIndex >= 0 && outputValueIndex < sampleCnt * channelCnt)
                    {
                        // read at the value's own position so skipped values keep the indices aligned
                        ret[(int) outputValueIndex] = outputBuffer.getShort(info.offset + i);
                    }

                    // Reaching the last slot ends the loop after this buffer; any remaining
                    // decoded values are discarded.
                    if (outputValueIndex >= sampleCnt * channelCnt - 1)
                        end = true;

                    outputValueIndex++;
                }

                // End of stream stops early, leaving the remaining slots zero.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    end = true;

                // Audio buffers go back to the codec without rendering; their data has already
                // been copied.
                asset.audioCodec.releaseOutputBuffer(dequeueOutputBufferReturnValue, false);

                System.out.println("got audio samples from " + Long.toString(bufferBaseSampleIndex));
            }
        }

        return (ret);
    }

    public static int getAudioSampleRateOfVideo(int assetID)
    {
        Asset asset = assetsById.get(assetID);
        // 0 means no audio track was found when the video was opened.
        if (asset.audioFormat == null)
            return (0);
        return (asset.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    public static int getAudioChannelCountOfVideo(int assetID)
    {
        Asset asset = assetsById.get(assetID);
        // 0 means no audio track was found when the video was opened.
        if (asset.audioFormat == null)
            return (0);
        return (asset.audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
    }

    // =====  getDurationOfVideo =====
    //      Returns the duration of the video in microseconds
    //------------------------------------------------------------------------------------------
    public static long getDurationOfVideo(int assetID)
    {
        // Taken from the video track's KEY_DURATION; 0 when the format lacks it or no video track
        // was opened.
        return (assetsById.get(assetID).duration_us);
    }

    // =====  getFrameRateOfVideo =====
    //------------------------------------------------------------------------------------------
    public static int getFrameRateOfVideo(int assetID)
    {
        // Read from KEY_FRAME_RATE at open; stays 0 if no video track was opened.
        return (assetsById.get(assetID).frameRate);
    }

    // =====  getFrameWidthOfVideo =====
    //------------------------------------------------------------------------------------------
    public static int getFrameWidthOfVideo(int assetID)
    {
        return (assetsById.get(assetID).frameWidth);
    }

    // =====  getFrameHeightOfVideo =====
    //------------------------------------------------------------------------------------------
    public static int getFrameHeightOfVideo(int assetID)
    {
        return (assetsById.get(assetID).frameHeight);
    }

    // =====  writeVideo =====
    //      Launches the encoder thread which will proceed to render the video frames
    //------------------------------------------------------------------------------------------
    public static int writeVideo( final int wWidth, final int wHeight, final int wFrameRate, final int wNumberOfFrames )
    {
        // When permission is missing, the permission dialog is requested and 1 is returned without
        // starting an encode, the same value as a started encode.
        if (ContextCompat.checkSelfPermission(AppInfo.mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(AppInfo.mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
            return 1;
        }

        // Output goes to an app-named folder under the public Pictures directory, which is created
        // if absent.
        File extPicturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppInfo.AppName);
        if (!extPicturesDir.exists())
            extPicturesDir.mkdirs();

        encoderThread = new EncoderThread();
        // The name uses whole seconds since the epoch, so two encodes started in the same second
        // get the same path.
        encoderThread.outputFileName = extPicturesDir.getAbsolutePath()+"/out" + Integer.toString((int)(System.currentTimeMillis() / 1000)) + ".mp4";
        encoderThread.frameWidth = wWidth;
        encoderThread.frameHeight = wHeight;
        encoderThread.frameRate = wFrameRate;
        encoderThread.numberOfFrames = wNumberOfFrames;

        // All encoding happens on the new thread; this returns immediately, and completion is
        // reported through renderProgressReport.
        encoderThread.start();
        return(1);
    }

    /**
     * Lets native code bind a context on the calling thread, using the same surface for draw and
     * read. The result of eglMakeCurrent is ignored and 0 is always returned.
     */
    public static int makeCurrent(EGLDisplay mNewDisplay, EGLSurface mNewSurface, EGLContext mNewContext)
    {
        EGL14.eglMakeCurrent(mNewDisplay, mNewSurface, mNewSurface, mNewContext);
        return (0);
    }

    public static native int passVideoByURL(String url);

    /**
     * Implemented in the native library loaded below; hands native code the texture holding the
     * frame for frameReqID and that frame's time in microseconds.
     */
    public static native int passFrame(long frameReqID, int assetID, long timestamp_us, int destinationTexID);

    public static int renderGetAudioSampleRate(int renderJobID)
    {
        // Fixed regardless of renderJobID; EncoderThread uses it to configure the AAC encoder and
        // to pace audio against video.
        return (44100);
    }

    public static int renderGetAudioChannelCnt(int renderJobID)
    {
        // Fixed regardless of renderJobID; a value above 0 makes EncoderThread try to set up an
        // audio encoder.
        return (2);
    }

    /**
     * Fills audioFrames from firstSampleIndex with frameLength per-channel samples; EncoderThread
     * sizes frameLength assuming interleaved 16-bit samples.
     */
    public static native int renderGetAudioSamples(int renderJobID, ByteBuffer audioFrames, long firstSampleIndex, long frameLength);

    /**
     * EncoderThread treats a return value of 1 as a request to cancel the job.
     */
    public static native int renderFrame(int renderJobID, int frameID, EGLDisplay mDisplay, EGLSurface mSurface, EGLContext mContext);

    /**
     * The calls in this class pass progress 0 or 1 together with success and canceled flags.
     */
    public static native int renderProgressReport(int renderJobID, float progress, int success, int canceled);

    static
    {
        // Runs when the class is first used, so the native methods above are bound before any of
        // them is called.
        System.loadLibrary("glndkwrapper");
    }
    

    /**
     * One GL thread, created by the first video opened, shared by all assets; every
     * FrameRenderSurface is created and latched on it.
     */
    private static VideoGLThread theVideoGLThread = null;
    /**
     * Shares objects with GUSurfaceView.primaryGLContext, so textures generated here can be
     * sampled by the primary renderer.
     */
    private static EGLContext videoGLCtx = null;
    private static EGLSurface videoGLSurface = null;
    /**
     * Private and only added to in this class, so an asset ID stays valid for the life of the
     * process.
     */
    private static Map<Integer, Asset> assetsById = Collections.synchronizedMap(new TreeMap<Integer, Asset>());
    static EncoderThread encoderThread;

    /**
     * Request code passed with the permission request so the activity's result callback can
     * identify it.
     */
    public final static int PERMISSIONS_REQUEST_WRITE_STORAGE = 4412382;

    // =====  openVideoByURL =====
    //      First will extract the framelist
    //      Will create
    //      a new render surface
    //------------------------------------------------------------------------------------------
    static public int openVideoByURL(String wPath)
    {
        Uri videoUri = Uri.parse(wPath);
        final Asset asset = new Asset();

        // IDs start at 1 because of the pre-increment from 0.
        asset.assetID = ++Asset.nextAssetId;

        asset.mediaExtractor = new MediaExtractor();

        // Registered before the file is opened, so the ID is valid even if setDataSource throws;
        // the IOException is only logged and the ID is still returned.
        assetsById.put(asset.assetID, asset);

        try
        {
            asset.mediaExtractor.setDataSource(Pictures.mainActivity, videoUri, null);

            int numTracks = asset.mediaExtractor.getTrackCount();
            System.out.println("number of tracks found: " + Integer.toString(numTracks));

            // Starts with no track selected; only the video track is selected on this extractor
            // later, so advance() visits only video samples.
            for (int i = 0; i < numTracks; i++) { asset.mediaExtractor.unselectTrack(i); }

            for (int trackIdx = 0; trackIdx < numTracks; ++trackIdx)
            {
                final MediaFormat format = asset.mediaExtractor.getTrackFormat(trackIdx);

                // Audio gets its own extractor, so seeks made by getAudioFromAsset never move the
                // video read position used by the input thread.
                if (format.getString(MediaFormat.KEY_MIME).contains("audio/"))
                {
                    asset.audioMediaExtractor = new MediaExtractor();
                    asset.audioMediaExtractor.setDataSource(Pictures.mainActivity, videoUri, null);
                    int numAudioTracks = asset.audioMediaExtractor.getTrackCount();
                    for (int i = 0; i < numAudioTracks; i++)
                    {
                        final MediaFormat trackFormat = asset.audioMediaExtractor.getTrackFormat(i);

                        // Only an audio track's format is kept.
                        if (trackFormat.getString(MediaFormat.KEY_MIME).contains("audio/"))
                        {
                            asset.audioFormat = trackFormat;
                            // The codec is started here with no output surface, so
                            // getAudioFromAsset reads PCM from ByteBuffers.
                            asset.audioMediaExtractor.selectTrack(i);
                            asset.audioCodec = MediaCodec.createDecoderByType(asset.audioFormat.getString(MediaFormat.KEY_MIME));
                            asset.audioCodec.configure(asset.audioFormat, null, null, 0);
                            asset.audioCodec.start();
                        }
                        else
                            asset.audioMediaExtractor.unselectTrack(i);

                    }
                }

                if (format.getString(MediaFormat.KEY_MIME).contains("video/"))
                {
                    // Selecting only this track makes the sample walk below, and the input thread,
                    // see video samples only.
                    asset.mediaExtractor.selectTrack(trackIdx);
                    asset.videoCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

                    // frameRate later divides 1000000 in the input thread, so this track must
                    // report a nonzero frame rate.
                    asset.frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    asset.frameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    asset.frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

                    long timeStart = System.currentTimeMillis();

                    // Get framelist for video
                    boolean sampleAdvanceFailed = false;
                    // Walks every video sample once, recording its timestamp as a key in
                    // frameInfos. These keys are the only times a request can snap to, and this
                    // walk takes time proportional to the length of the file.
                    while (!sampleAdvanceFailed)
                    {
                        // getSampleTime is -1 once the extractor is past the last sample.
                        if (asset.mediaExtractor.getSampleTime() != -1)
                            asset.frameInfos.put(asset.mediaExtractor.getSampleTime(), new Asset.FrameInfo());

                        sampleAdvanceFailed = !asset.mediaExtractor.advance();
                    }

                    // Rewinds so decoding starts at the beginning after the index walk.
                    asset.mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    System.out.println("framelist time: " + Long.toString(System.currentTimeMillis() - timeStart) + "ms");

                    if (theVideoGLThread == null)
                    {
                        theVideoGLThread = new VideoGLThread();
                        theVideoGLThread.start();

                        // Blocks until the context is current on the GL thread, because the
                        // FrameRenderSurface created next calls glGenTextures and needs a current
                        // context.
                        theVideoGLThread.runInQueueAndWait(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (videoGLCtx == null)
                                {
                                    EGLDisplay mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

                                    // The config comes from GUGLHelper.SimpleEGLConfigChooser and
                                    // is also used for the pbuffer below.
                                    EGLConfig mEGLConfig = (new GUGLHelper.SimpleEGLConfigChooser(true)).chooseConfig(mEGLDisplay);

                                    // The shared primary context must already exist; sharing it
                                    // lets textures generated here appear in the main renderer.
                                    videoGLCtx = EGL14.eglCreateContext(
                                            mEGLDisplay,
                                            mEGLConfig,
                                            GUSurfaceView.primaryGLContext,
                                            new int[]
                                                    {
                                                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                                            EGL14.EGL_NONE
                                                    }, 0);

                                    // Null and EGL_NO_CONTEXT both mean creation failed; the field
                                    // is reset so it is not treated as initialized.
                                    if ((videoGLCtx == null || videoGLCtx == EGL14.EGL_NO_CONTEXT))
                                    {
                                        videoGLCtx = null;
                                        Log.d("gl", "createVideoContext failed!");
                                        throw new RuntimeException("createContext");
                                    }

                                    // A small offscreen pbuffer exists only so the context can be
                                    // made current without a window.
                                    videoGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, new int[] {EGL14.EGL_WIDTH, 128, EGL14.EGL_HEIGHT, 128, EGL14.EGL_NONE}, 0);
                                }

                                // eglGetDisplay returns the same default display handle, so this
                                // binds the context created above.
                                if (!EGL14.eglMakeCurrent(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), videoGLSurface, videoGLSurface, videoGLCtx))
                                {
                                    Log.d("gl", "eglMakeCurrent failed");
                                }

                                System.out.println("videoglctx init finished");
                            }
                        });

                        System.out.println("video open continuing after gl init");
                    }

                    // The surface is created on the GL thread because its constructor generates a
                    // texture. Waiting ensures currentRenderSurface is set before configure reads
                    // its Surface.
                    theVideoGLThread.runInQueueAndWait(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            asset.currentRenderSurface = new FrameRenderSurface(asset.assetID);
                        }
                    });

                    asset.duration_us = 0;
                    if (format.containsKey(MediaFormat.KEY_DURATION))
                        asset.duration_us = format.getLong(MediaFormat.KEY_DURATION);

                    // Decoded frames go to this Surface, and therefore to its SurfaceTexture's
                    // texture, rather than to ByteBuffers.
                    asset.videoCodec.configure(format, asset.currentRenderSurface.surface, null, 0);

                    // These inner-class threads share this asset's queues and codec; the input
                    // thread calls videoCodec.start, so configure must come before this.
                    asset.mediaCodecInputThread = asset.new MediaCodecInputThread();
                    asset.mediaCodecInputThread.start();

                    asset.mediaCodecOutputThread = asset.new MediaCodecOutputThread();
                    asset.mediaCodecOutputThread.start();

                    // Only logs whether the decoder supports adaptive playback.
                    System.out.println("adaptive? " +
                            Boolean.toString(asset.videoCodec.getCodecInfo().getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME)).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)));
                }
            }
        }
        catch (IOException e)
        {
            System.out.println(e.getLocalizedMessage());
        }

        // Returned even when opening failed, in which case the asset has no codecs.
        return (asset.assetID);
    }

    /**
     * One decoder output target: a GL texture wrapped by a SurfaceTexture and Surface, plus the
     * microsecond timestamp of the frame latched in it and a count of its holders. It must be
     * constructed on the GL thread with a context current.
     */
    static class FrameRenderSurface
    {
        /**
         * -1 means no frame is latched or the frame was released; it is compared with
         * FrameRequest.availableSampleTime_us.
         */
        long timestamp = -1;
        /**
         * Set to 1 when a frame is latched (the decoder's own hold), incremented for each request
         * passed the texture, and decremented by releaseTex.
         */
        int useCount = 0;

        int assetID;
        SurfaceTexture surfaceTexture;
        Surface surface;
        int glTexID;

        FrameRenderSurface(int wAssetID)
        {
            assetID = wAssetID;
            int[] textures = new int[1];
            // Generated in whatever context is current on the calling thread; in this class that
            // is always the video context on the GL thread.
            GLES20.glGenTextures(1, textures, 0);
            glTexID = textures[0];

            surfaceTexture = new SurfaceTexture(glTexID);
            surface = new Surface(surfaceTexture);

            System.out.println("new surface with glTexID: " + Integer.toString(glTexID));

            // The listener can fire on another thread, so the work is forwarded to the GL thread,
            // where the texture's context is current for updateTexImage. runInQueueAndWait blocks
            // the callback until that work finishes.
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
            {
                @Override
                public void onFrameAvailable(SurfaceTexture st)
                {
                    System.out.println("onFrameAvailable");
                    theVideoGLThread.runInQueueAndWait(new Runnable()
                    {
                        // The anonymous Runnable cannot read the non-final parameter st, so init
                        // stores it in a field and returns this.
                        SurfaceTexture capturedSurfaceTexture;

                        Runnable init(SurfaceTexture st_)
                        {
                            capturedSurfaceTexture = st_;
                            return (this);
                        }

                        @Override
                        public void run()
                        {
                            Asset asset = assetsById.get(assetID);
                            // The asset lookup can fail only if the ID was never registered; then
                            // the frame is ignored.
                            if (asset != null)
                            {
                                // Holding the videoCodec lock serializes this handler with the
                                // late-request flush in requestFrameFromVideo.
                                synchronized (asset.videoCodec)
                                {
                                    // PASS TO CURRENT SURFACE IF LATE REQUESTS EXIST
                                    synchronized (asset.currentSurfacesLateFrameRequests)
                                    {
                                        for (int i = 0; i < asset.currentSurfacesLateFrameRequests.size(); i++)
                                        {
                                            // Late requests want the frame already in the texture, so
                                            // they are served before updateTexImage overwrites it with
                                            // the new frame.
                                            passFrame(asset.currentSurfacesLateFrameRequests.get(i).frameReqID, asset.assetID,
                                                    // use current surface
                                                    asset.currentRenderSurface.surfaceTexture.getTimestamp() / 1000,
                                                    asset.currentRenderSurface.glTexID);
                                        }
                                        asset.currentSurfacesLateFrameRequests.clear();
                                    }

                                    // Latches the newest decoded frame into the texture; the
                                    // SurfaceTexture timestamp then reports this frame's time in
                                    // nanoseconds.
                                    capturedSurfaceTexture.updateTexImage();

                                    // Converts to microseconds to match sample timestamps:
                                    // 33366000 ns becomes 33366.
                                    asset.currentRenderSurface.timestamp = capturedSurfaceTexture.getTimestamp() / 1000;
                                    // The decoder's own hold; requests passed below add to it.
                                    asset.currentRenderSurface.useCount = 1;

                                    synchronized (Asset.frameSurfaceForGlTexIDs)
                                    {
                                        // Registered under its texture ID so releaseTex can find
                                        // it.
                                        Asset.frameSurfaceForGlTexIDs.put(asset.currentRenderSurface.glTexID, asset.currentRenderSurface);
                                    }

                                    // first pass frames requiring this frame to be passed
                                    synchronized (asset.beingRenderedFrameRequestsQueue)
                                    {
                                        // Every request waiting for exactly this timestamp takes a
                                        // reference, is passed the texture, and is removed; i--
                                        // keeps the index on the entry that shifted into slot i.
                                        for (int i = 0; i < asset.beingRenderedFrameRequestsQueue.size(); i++)
                                        {
                                            Asset.FrameRequest frmReq = asset.beingRenderedFrameRequestsQueue.get(i);
                                            if (frmReq.availableSampleTime_us == asset.currentRenderSurface.timestamp)
                                            {
                                                frmReq.renderSurface = asset.currentRenderSurface;
                                                frmReq.renderSurface.useCount++;
                                                passFrame(frmReq.frameReqID, asset.assetID, asset.currentRenderSurface.surfaceTexture.getTimestamp() / 1000, asset.currentRenderSurface.glTexID);
                                                asset.beingRenderedFrameRequestsQueue.remove(i);
                                                i--;
                                            }
                                        }
                                    }

                                    // if the current surface is still used by passed frames, switch the decoder
                                    // to a surface with no users, or to a new one if none is free
                                    asset.moveDecoderOffHeldSurface();

                                    synchronized (asset.attachedSurfaceIsBeingRenderedMutex)
                                    {
                                        // Wakes the output thread, which waits after each rendered
                                        // buffer until the frame has been latched, keeping at most
                                        // one rendered frame in flight to the surface.
                                        asset.attachedSurfaceIsBeingRenderedTo = false;
                                        asset.attachedSurfaceIsBeingRenderedMutex.notifyAll();
                                    }
                                }
                            }
                        }
                    }.init(st));
                }
            });
        }
    }

    /**
     * Per-video state. A request starts in codecFrameRequestsQueue, moves to
     * beingRenderedFrameRequestsQueue when a decoded buffer with its timestamp is rendered, and is
     * passed and removed when that frame is latched. Requests for the already-latched frame go to
     * currentSurfacesLateFrameRequests instead. Each list is locked on itself.
     */
    public static class Asset
    {
        //--------------------------------------------------------------------
        // Variables
        //------------------------------------------------------------------------------------------
        static int nextAssetId = 0;
        /**
         * Shared by all assets and keyed by GL texture ID; it is locked on itself.
         */
        static final TreeMap<Integer, FrameRenderSurface> frameSurfaceForGlTexIDs = new TreeMap<>();
        int assetID = -1;
        long duration_us = 0;
        int frameRate = 0;
        int frameWidth = 0;
        int frameHeight = 0;

        private MediaFormat audioFormat = null;
        private MediaExtractor audioMediaExtractor = null;
        private MediaCodec audioCodec = null;

        static class FrameRequest
        {
            static long nextID = 0;

            FrameRequest()
            {
            }

            long frameReqID;
            long requestedSampleTime_us;
            /**
             * -1 until the request has been resolved against frameInfos.
             */
            long availableSampleTime_us = -1;
            FrameRenderSurface renderSurface = null;
            /**
             * Set when the input thread seeks for this request, so the request triggers at most
             * one seek. After end of stream, only requests without a seek are picked up.
             */
            boolean hasAlreadySeeked = false;
        }

        FrameRenderSurface currentRenderSurface;
        final ArrayList<FrameRequest> codecFrameRequestsQueue = new ArrayList<>();
        final ArrayList<FrameRequest> beingRenderedFrameRequestsQueue = new ArrayList<>();
        final ArrayList<FrameRequest> currentSurfacesLateFrameRequests = new ArrayList<>();
        /**
         * In this code it is cleared on flush and otherwise serves as the lock around decoder
         * dequeue, flush and output-surface changes.
         */
        final ArrayList<Integer> availableOutputBuffers = new ArrayList<>();

        /**
         * Returns the recorded timestamp nearest to reqTimestamp, -1 if none exist, or the only
         * neighbour at either end. With neighbours 0 and 33366, the midpoint is 16683: a request
         * for 16682 gets 0, while 16683 itself gets 33366, so ties go forward.
         */
        private long getBestAvailableTimestampForRequested(Long reqTimestamp)
        {
            synchronized (frameInfos)
            {
                Long prevTimestamp = frameInfos.floorKey(reqTimestamp);
                Long nextTimestamp = frameInfos.ceilingKey(reqTimestamp);

                if (nextTimestamp == null && prevTimestamp == null)
                    return (-1);
                else if (prevTimestamp == null)
                    return (nextTimestamp);
                else if (nextTimestamp == null)
                    return (prevTimestamp);
                else
                {
                    // The midpoint uses integer division of the summed neighbours.
                    if (reqTimestamp < (nextTimestamp + prevTimestamp) / 2)
                        return (prevTimestamp);
                    else
                        return (nextTimestamp);
                }
            }
        }

        /**
         * If requests still use the decoder's current surface, switches the decoder to a surface
         * of this video with no users, or to a new one if none is free. Runs on the GL thread,
         * after the surface's frame has been passed.
         */
        void moveDecoderOffHeldSurface()
        {
            synchronized (frameSurfaceForGlTexIDs)
            {
                // Registered under its texture ID so releaseTex finds it while requests hold it;
                // the frame handler has already done so before passing, a direct pass has not.
                frameSurfaceForGlTexIDs.put(currentRenderSurface.glTexID, currentRenderSurface);
                boolean alteredSurface = false;
                // More than one user means a passed request still holds
                // this texture, so the decoder must not draw into it
                // again. For example, one passed request makes the count
                // 2, the decrement leaves 1 for that request, and the
                // decoder moves to another surface.
                if (currentRenderSurface.useCount > 1)
                {
                    // fork to a new one and change the surface
                    currentRenderSurface.useCount--;
                    // Found in a local, so the decoder's surface, read by
                    // other threads, is never null meanwhile.
                    FrameRenderSurface freeSurface = null;

                    //find an available surface with 0 useCount
                    for (Integer key : frameSurfaceForGlTexIDs.keySet())
                    {
                        FrameRenderSurface frs = frameSurfaceForGlTexIDs.get(key);
                        // Takes the first zero-use surface made for this
                        // video, in ascending texture-ID order; later
                        // matches are ignored because freeSurface is no
                        // longer null.
                        if (frs.useCount == 0 && frs.assetID == assetID && freeSurface == null)
                            freeSurface = frs;
                    }

                    if (freeSurface == null)
                    {
                        // No free surface exists, so a new one is made; this
                        // runs on the GL thread, so its glGenTextures has a
                        // current context.
                        freeSurface = new FrameRenderSurface(assetID);
                    }
                    currentRenderSurface = freeSurface;

                    alteredSurface = true;
                }

                if (alteredSurface)
                {
                    // The output thread holds this lock around dequeue and
                    // release, and the input thread holds it around flush,
                    // so the output surface never changes during those
                    // codec calls.
                    synchronized (availableOutputBuffers)
                    {
                        videoCodec.setOutputSurface(currentRenderSurface.surface);
                    }
                }

                // Whether or not it changed, the decoder's current surface
                // is taken out of the map, so releaseTex and the
                // free-surface search only see surfaces held by requests.
                frameSurfaceForGlTexIDs.remove(currentRenderSurface.glTexID);
            }
        }

        private MediaExtractor mediaExtractor = null;
        private MediaCodec videoCodec = null;

        MediaCodecInputThread mediaCodecInputThread = null;
        MediaCodecOutputThread mediaCodecOutputThread = null;

        /**
         * True from the moment a buffer is released to the surface until the onFrameAvailable
         * handler has latched it; the output thread waits on it.
         */
        Boolean attachedSurfaceIsBeingRenderedTo = false;
        final Object attachedSurfaceIsBeingRenderedMutex = new Object();

        /**
         * Starting at -9999 makes a first request for time 0 trigger a seek: at 30 fps, 0 lies
         * below -9999 + 16666.
         */
        long lastProcessedOutputBufferTimestamp = -9999;

        /**
         * Static counters used only to number log lines, shared by all assets.
         */
        static int codecInFrameCnt = 0;
        static int codecOutFrameCnt = 0;

        /**
         * Keys are every known video sample time. The input thread adds any time it meets and
         * records, for each, the time of the following sample.
         */
        final TreeMap<Long, FrameInfo> frameInfos = new TreeMap<>();

        /**
         * Feeds the decoder on behalf of the request at the head of codecFrameRequestsQueue,
         * seeking first when the target is not a short step ahead of the last decoded frame. It
         * never removes requests; the output thread does that when a matching buffer appears.
         */
        class MediaCodecInputThread extends Thread
        {
            public void run()
            {
                setName("MediaCodecInputThread " + Long.toString(getId()));

                // Frame length in microseconds: 30 fps gives 33333.
                long frameDuration = 1000000 / frameRate;

                // The codec is started on this thread after openVideoByURL has configured it.
                videoCodec.start();

                boolean endOfStream = false;

                while (true)
                {
                    boolean needsSeek;

                    long lastTimestamp;

                    FrameRequest nextFrameRequest = null;

                    synchronized (codecFrameRequestsQueue)
                    {
                        while (nextFrameRequest == null)
                        {
                            // The head is read without being removed. After end of stream only a
                            // head request without a seek counts as work, so the thread waits
                            // instead of feeding an exhausted extractor.
                            if (codecFrameRequestsQueue.size() > 0 && (!endOfStream || codecFrameRequestsQueue.get(0).hasAlreadySeeked == false))
                                nextFrameRequest = codecFrameRequestsQueue.get(0);

                            if (nextFrameRequest == null)
                            {
                                try
                                {
                                    codecFrameRequestsQueue.wait();
                                }
                                catch (InterruptedException iex)
                                {

                                }
                            }
                        }

                        // The last decoded timestamp is read under the queue lock, which is also
                        // where the output thread writes it.
                        lastTimestamp = lastProcessedOutputBufferTimestamp;

                        // seek when the request lies behind the last decoded frame or too far ahead of it
                        needsSeek = !nextFrameRequest.hasAlreadySeeked &&
                                (nextFrameRequest.requestedSampleTime_us < lastProcessedOutputBufferTimestamp+frameDuration/2 ||
                                nextFrameRequest.requestedSampleTime_us > lastProcessedOutputBufferTimestamp+300000);
                    }

                    if (nextFrameRequest.availableSampleTime_us == currentRenderSurface.timestamp)
                    {
                        System.out.println("repeated frame for request!");
                    }

                    if (nextFrameRequest != null)
                    {
                        // needsSeek, computed above, is true for a request not yet seeked that
                        // lies at or behind the last decoded frame or too far ahead of it. With
                        // the last frame at 1,000,000 us and frameDuration 33333, targets below
                        // 1,016,666 or above 1,300,000 seek; anything between is reached by
                        // decoding forward.
                        if (needsSeek)
                        {
                            // seek to frame before the one requested and do nothing, wait for onOutputBuffer
                            // to load and remove frames until this actual frame is used

                            System.out.println("seek from "+ Long.toString(mediaExtractor.getSampleTime())+"/"+
                                    Long.toString(lastTimestamp) + " to " + Long.toString(nextFrameRequest.requestedSampleTime_us)+" (reqID:"+
                                    Long.toString(nextFrameRequest.frameReqID)+")" );

                            // Negative targets are clamped to 0. Seeking to the previous sync
                            // sample means decoding restarts from a keyframe at or before the
                            // target.
                            mediaExtractor.seekTo(nextFrameRequest.requestedSampleTime_us < 0 ? 0 : nextFrameRequest.requestedSampleTime_us,
                                    MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                            System.out.println("ts after seek: " + Long.toString(mediaExtractor.getSampleTime()));

                            nextFrameRequest.hasAlreadySeeked = true;
                            // If the extractor lands after the target, for example when the target
                            // precedes the first sample, the request is retargeted to the sample
                            // it landed on.
                            if (mediaExtractor.getSampleTime() > nextFrameRequest.requestedSampleTime_us)
                            {
                                nextFrameRequest.availableSampleTime_us = mediaExtractor.getSampleTime();
                            }

                            synchronized (availableOutputBuffers)
                            {
                                // Flushing drops frames decoded from the old position; the lock
                                // keeps the output thread from dequeuing during the flush.
                                // endOfStream is reset because the extractor has moved back.
                                videoCodec.flush();
                                availableOutputBuffers.clear();
                                System.out.println("flush");
                                endOfStream = false;
                            }
                        }

                        // The 1 ms timeout keeps the loop returning to the queue to pick up new or
                        // cancelled requests.
                        int dequeueInputBufferReturnValue = videoCodec.dequeueInputBuffer(1000);
                        if (dequeueInputBufferReturnValue >= 0)
                        {
                            System.out.println("dequeueInputBuffer: " + Integer.toString(dequeueInputBufferReturnValue));
                            ByteBuffer inputBuffer = videoCodec.getInputBuffer(dequeueInputBufferReturnValue);

                            // Reading the sample time before and after advance() gives this
                            // sample's time and the following sample's time; the latter is -1
                            // after the last sample.
                            long bufferbasetimestamp = mediaExtractor.getSampleTime();

                            int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                            long pts = mediaExtractor.getSampleTime();
                            int flags = mediaExtractor.getSampleFlags();
                            mediaExtractor.advance();

                            long destinationtimestamp = mediaExtractor.getSampleTime();

                            synchronized (frameInfos)
                            {
                                // -1 means the extractor was already past the end, so there is no
                                // sample to record.
                                if (bufferbasetimestamp != -1)
                                {
                                    if (!frameInfos.containsKey(bufferbasetimestamp))
                                        frameInfos.put(bufferbasetimestamp, new FrameInfo());

                                    frameInfos.get(bufferbasetimestamp).nextFrameTimestamp = destinationtimestamp;
                                }
                            }

                            // readSampleData returns -1 past the last sample; then the buffer goes
                            // back empty with the end-of-stream flag, stamped with the video's end,
                            // so the decoder gives out the frames it still holds. It takes that flag
                            // once until a flush, and endOfStream makes the wait loop idle until a
                            // request needing a seek arrives.
                            if (sampleSize != -1)
                            {
                                videoCodec.queueInputBuffer(dequeueInputBufferReturnValue, 0, sampleSize, pts, flags);
                                System.out.println("(" + Integer.toString(codecInFrameCnt++) + ") sent to codec: " + Long.toString(pts) + " in buffer: " + Integer.toString(dequeueInputBufferReturnValue) + "  (req: " + Long.toString(nextFrameRequest.frameReqID) + ") flags: " + Integer.toString(flags));
                            }
                            else
                            {
                                System.out.println("end of stream reached!");
                                if (!endOfStream)
                                    videoCodec.queueInputBuffer(dequeueInputBufferReturnValue, 0, 0, duration_us, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                endOfStream = true;
                            }
                        }
                    }

                }
            }
        }

        /**
         * Pulls decoded buffers and renders only those whose timestamp a pending request resolves
         * to; every other buffer is dropped, which is how decoding moves from a keyframe to the
         * target after a seek.
         */
        class MediaCodecOutputThread extends Thread
        {
            public void run()
            {
                setName("MediaCodecOutputThread " + Long.toString(getId()));

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                while (true)
                {
                    // No buffers are dequeued while no request is pending, so frames are not
                    // decoded and dropped with nothing to match them.
                    synchronized (codecFrameRequestsQueue)
                    {
                        while (codecFrameRequestsQueue.size() == 0)
                            try
                            {
                                codecFrameRequestsQueue.wait();
                            }
                            catch (InterruptedException iex)
                            {

                            }
                    }

                    // Waits until the previously rendered frame has been latched, so a new render
                    // cannot replace it on the surface first.
                    synchronized (attachedSurfaceIsBeingRenderedMutex)
                    {
                        while (attachedSurfaceIsBeingRenderedTo)
                            try
                            {
                                attachedSurfaceIsBeingRenderedMutex.wait();
                            }
                            catch (InterruptedException iex)
                            {

                            }
                    }

                    boolean renderToSurface = false;

                    synchronized (availableOutputBuffers)
                    {
                        // Dequeued under the availableOutputBuffers lock, so this call cannot
                        // overlap a flush or an output-surface change.
                        int dequeueOutputBufferReturnValue = videoCodec.dequeueOutputBuffer(bufferInfo, 1000);

                        if (dequeueOutputBufferReturnValue != MediaCodec.INFO_TRY_AGAIN_LATER)
                            System.out.println("dequeueOutputBuffer: " + Integer.toString(dequeueOutputBufferReturnValue) + " " + Long.toString(bufferInfo.presentationTimeUs) + " " + Long.toString(bufferInfo.offset) + " " + Long.toString(bufferInfo.flags) + " " + Long.toString(bufferInfo.size));

                        if (dequeueOutputBufferReturnValue >= 0)
                        {
                            long ts = bufferInfo.presentationTimeUs;
                            FrameRequest firstReq = null;


                            synchronized (beingRenderedFrameRequestsQueue)
                            {
                                if (beingRenderedFrameRequestsQueue.size() != 0)
                                    System.out.println("wtf");

                                synchronized (codecFrameRequestsQueue)
                                {
                                    // Published under the queue lock for the input thread's seek
                                    // decision.
                                    lastProcessedOutputBufferTimestamp = ts;

                                    if (codecFrameRequestsQueue.size() > 0)
                                        firstReq = codecFrameRequestsQueue.get(0);

                                    for (int i = 0; i < codecFrameRequestsQueue.size(); i++)
                                    {
                                        FrameRequest frmReq = codecFrameRequestsQueue.get(i);

                                        // Resolves requests queued while frameInfos was still
                                        // empty.
                                        if (frmReq.availableSampleTime_us == -1)
                                            frmReq.availableSampleTime_us =
                                                    getBestAvailableTimestampForRequested(frmReq.requestedSampleTime_us);

                                        // Only exact timestamp matches render; several requests
                                        // for the same frame all move in one pass. notifyAll wakes
                                        // the input thread so it can move on to the next head.
                                        if (frmReq.availableSampleTime_us == ts)
                                        {
                                            renderToSurface = true;
                                            beingRenderedFrameRequestsQueue.add(frmReq);
                                            codecFrameRequestsQueue.remove(i);
                                            i--;
                                            codecFrameRequestsQueue.notifyAll();
                                        }
                                    }
                                }

                                // Requests still awaiting a latch also force this buffer to be
                                // rendered.
                                if (beingRenderedFrameRequestsQueue.size() != 0)
                                    renderToSurface = true;
                            }

                            if (!renderToSurface)
                            {
                                synchronized (codecFrameRequestsQueue)
                                {
                                    if (firstReq != null)
                                        System.out.println("(" + Integer.toString(codecOutFrameCnt++) + ") onoutputbuffer releaseOutputBuffer " + Integer.toString(dequeueOutputBufferReturnValue) + " ts: " + Long.toString(ts) + "  waiting for: " + Long.toString(firstReq.requestedSampleTime_us) + " (" + Long.toString(firstReq.availableSampleTime_us) + "), pass");
                                    else
                                        System.out.println("(" + Integer.toString(codecOutFrameCnt++) + ") onoutputbuffer releaseOutputBuffer " + Integer.toString(dequeueOutputBufferReturnValue) + " ts: " + Long.toString(ts) + "  waiting for: X ( X ), pass");
                                }
                                // An unmatched frame is released without rendering, so its texture
                                // is never touched.
                                videoCodec.releaseOutputBuffer(dequeueOutputBufferReturnValue, false);
                            }
                            else
                            {
                                synchronized (codecFrameRequestsQueue)
                                {
                                    System.out.println("(" + Integer.toString(codecOutFrameCnt++) + ") onoutputbuffer releaseOutputBuffer " + Integer.toString(dequeueOutputBufferReturnValue) + " ts: " + Long.toString(ts) + "  waiting for: " + Long.toString(firstReq.requestedSampleTime_us) + " (" + Long.toString(firstReq.availableSampleTime_us) + "), render");
                                }

                                // Set before the release so the next loop iteration blocks until
                                // the onFrameAvailable handler clears it.
                                synchronized (attachedSurfaceIsBeingRenderedMutex)
                                {
                                    attachedSurfaceIsBeingRenderedTo = true;
                                }

                                // Rendering sends the frame to the decoder's current surface,
                                // which triggers onFrameAvailable on that SurfaceTexture.
                                videoCodec.releaseOutputBuffer(dequeueOutputBufferReturnValue, true);

                                System.out.println("OutputBuffer handler finished");
                            }
                        }
                    }
                }
            }
        }

        /**
         * nextFrameTimestamp holds the time of the sample following this one, or -1 if this sample
         * was the last.
         */
        private static class FrameInfo
        {
            FrameInfo()
            {
            }

            long nextFrameTimestamp;
        }
    }
    
    /**
     * Single-consumer FIFO of GL work. A runnable stays at the head of the queue while it runs and
     * is removed only afterwards, so runInQueueAndWait sees it as pending until it completes.
     */
    static class VideoGLThread extends Thread
    {
        private ArrayList<Runnable> queue = new ArrayList<>();

        /**
         * Queues work and returns without waiting for it to run.
         */
        void runInQueue(Runnable runnable)
        {
            synchronized (this)
            {
                queue.add(runnable);
                notifyAll();
            }
        }

        /**
         * Blocks the caller until the runnable has run and been removed. Calling it from the GL
         * thread itself would wait forever, and an interrupt ends the wait silently.
         */
        private void runInQueueAndWait(Runnable runnable)
        {
            try
            {
                synchronized (this)
                {
                    queue.add(runnable);
                    notifyAll();
                    // contains uses equals, which for these anonymous runnables is identity, so
                    // the wait ends only when this exact runnable has been removed.
                    while (queue.contains(runnable))
                        wait();
                }
            }
            catch (InterruptedException iex)
            {
            }
        }

        @Override
        public void run()
        {
            setName("VideoGLThread " + Long.toString(getId()));
            try
            {
                while (true)
                {
                    Runnable toRun = null;

                    synchronized (this)
                    {
                        // The head is only peeked at; it is removed after running so waiters keep
                        // seeing it until then.
                        if (!queue.isEmpty())
                            toRun = queue.get(0);
                        else
                            wait();
                    }

                    if (toRun != null)
                    {
                        toRun.run();

                        synchronized (this)
                        {
                            // This thread is the only one that removes entries, so the head is the
                            // runnable that just ran.
                            if (queue.size() > 0)
                                queue.remove(0);
                            notifyAll();
                        }
                    }
                }
            }
            catch (InterruptedException iex)
            {
                // An interrupt ends the thread; a runnable that throws any other exception ends it
                // as well.
                System.out.println(iex.getLocalizedMessage());
            }
        }
    }

    /**
     * Fields are set by writeVideo before start(). run builds the encoders and muxer, has native
     * renderFrame draw numberOfFrames frames onto the encoder's input surface, feeds audio from
     * renderGetAudioSamples to keep pace with video time, then finishes the file and reports the
     * outcome.
     */
    static class EncoderThread extends Thread
    {
        String outputFileName;
        int frameWidth;
        int frameHeight;
        int frameRate;
        int numberOfFrames;
        int audioChannelCnt;
        int audioChannelSampleRate;

        MediaMuxer muxer;
        MediaCodec videoEncoderCodec;
        MediaCodec audioEncoderCodec;
        Surface inputSurface;
        boolean muxerStarted = false;
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;

        private void generateSurfaceFrame(int frameIndex)
        {
            // Draws a test pattern: a quarter-width, half-height block over a flat background,
            // moving through 8 positions, left to right across the top half and then right to left
            // across the bottom. Frame 5 places it at startX 2 * (frameWidth / 4), startY 0.
            frameIndex %= 8;

            int startX, startY;
            if (frameIndex < 4)
            {
                // (0,0) is bottom-left in GL
                startX = frameIndex * (frameWidth / 4);
                startY = frameHeight / 2;
            }
            else
            {
                startX = (7 - frameIndex) * (frameWidth / 4);
                startY = 0;
            }

            GLES20.glClearColor(128f / 255.0f, 128f / 255.0f, 192f / 255.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // The scissor limits the second clear to the block's rectangle.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(startX, startY, frameWidth / 4, frameHeight / 2);
            GLES20.glClearColor(192f / 255.0f, 64f / 255.0f, 128f / 255.0f, 1.0f);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }

        /**
         * Moves all ready encoder output into the muxer. With endOfStream false it returns as soon
         * as no output is ready; with true it keeps polling until the end-of-stream buffer
         * arrives, signalling the video encoder's end of input first. A format change adds the
         * muxer track and returns at once.
         */
        private void drainEncoder(boolean endOfStream, MediaCodec encoderCodec, int trackIndex)
        {
            final int TIMEOUT_USEC = 1000;

            if (endOfStream && encoderCodec == videoEncoderCodec)
            {
                // signalEndOfInputStream applies to encoders fed through an input surface, as the
                // video encoder is.
                encoderCodec.signalEndOfInputStream();
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Uses the buffer-array API, so the array must be refreshed whenever
            // INFO_OUTPUT_BUFFERS_CHANGED is returned.
            ByteBuffer[] encoderOutputBuffers = encoderCodec.getOutputBuffers();
            while (true)
            {
                int encoderOutputBufferIndex = encoderCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    // no output available yet
                    if (!endOfStream)
                    {
                        break;
                    }
                    else
                    {
                        // will wait for EOS
                    }
                }
                else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    encoderOutputBuffers = encoderCodec.getOutputBuffers();
                }
                else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    MediaFormat newFormat = encoderCodec.getOutputFormat();
                    // should happen before receiving buffers, and should only happen once

                    int addedTrackIndex = muxer.addTrack(newFormat);
                    // The track index is stored by mime type, so the same method serves both
                    // encoders.
                    if (newFormat.getString(MediaFormat.KEY_MIME).contains("video"))
                        videoTrackIndex = addedTrackIndex;
                    if (newFormat.getString(MediaFormat.KEY_MIME).contains("audio"))
                        audioTrackIndex = addedTrackIndex;

                    // Returns right after adding the track, so no sample is written before the run
                    // loop has started the muxer, which MediaMuxer requires.
                    return;
                }
                else if (encoderOutputBufferIndex < 0)
                {
                    // let's ignore it
                }
                else
                {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderOutputBufferIndex];
                    if (encodedData == null)
                    {
                        throw new RuntimeException("encoderOutputBuffer " + encoderOutputBufferIndex + " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0)
                    {
                        // Limits the buffer to this sample's bytes before handing it to the muxer.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    }

                    encoderCodec.releaseOutputBuffer(encoderOutputBufferIndex, false);

                    // The end-of-stream buffer ends draining.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    {
                        break;
                    }
                }
            }
        }

        @Override
        public void run()
        {
            setName("Encoder " + Long.toString(getId()));
            try
            {
                muxer = new MediaMuxer(outputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // renderGetAudioChannelCnt returns 2 in this class, so the audio encoder is always
                // attempted.
                audioChannelCnt = renderGetAudioChannelCnt(0);
                if (audioChannelCnt > 0)
                {
                    audioChannelSampleRate = renderGetAudioSampleRate(0);

                    String selectedCodecName = null;

                    // Scans for an encoder whose name starts with "OMX." and that supports AAC
                    // ("audio/mp4a-latm"); if several match, the last one wins.
                    for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
                    {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                        if (codecInfo.isEncoder() && codecInfo.getName().startsWith("OMX."))
                        {
                            System.out.println(codecInfo.getName());
                            String[] supportedTypes = codecInfo.getSupportedTypes();
                            for (int s = 0; s < supportedTypes.length; s++)
                            {
                                System.out.println(codecInfo.getName() + " " + supportedTypes[s]);

                                if (supportedTypes[s].equalsIgnoreCase("audio/mp4a-latm"))
                                    selectedCodecName = codecInfo.getName();
                            }
                        }
                    }

                    // Without such an encoder, audioChannelCnt becomes 0, which turns off every
                    // audio step below.
                    if (selectedCodecName != null)
                    {
                        MediaFormat outputAudioForMuxerFormat = new MediaFormat();
                        outputAudioForMuxerFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                        outputAudioForMuxerFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, renderGetAudioSampleRate(0));
                        outputAudioForMuxerFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audioChannelCnt);
                        outputAudioForMuxerFormat.setInteger(MediaFormat.KEY_BIT_RATE, 262144);
                        outputAudioForMuxerFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                        audioEncoderCodec = MediaCodec.createByCodecName(selectedCodecName);
                        audioEncoderCodec.configure(outputAudioForMuxerFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    }
                    else
                        audioChannelCnt = 0;
                }

                // AVC encoder fed from a Surface, with a bit rate of width * height * 8 (7,372,800
                // for 1280x720). KEY_I_FRAME_INTERVAL is in seconds, so passing frameRate at 30
                // fps asks for a keyframe every 30 seconds.
                MediaFormat outputVideoForMuxerFormat = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
                outputVideoForMuxerFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                outputVideoForMuxerFormat.setInteger(MediaFormat.KEY_BIT_RATE, frameWidth * frameHeight * 8);
                outputVideoForMuxerFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                outputVideoForMuxerFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameRate);

                videoEncoderCodec = MediaCodec.createEncoderByType("video/avc");
                videoEncoderCodec.configure(outputVideoForMuxerFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The input surface must be created after configure and before start.
                inputSurface = videoEncoderCodec.createInputSurface();

                EGLDisplay mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

                final int EGL_OPENGL_ES2_BIT = 4;
                final int EGL_RECORDABLE_ANDROID = 0x3142;
                // Asks for an 8-bit RGBA, ES2-renderable config carrying the recordable attribute,
                // so its window surface can target the encoder's input Surface.
                final int[] attribList =
                        {
                                EGL14.EGL_RED_SIZE, 8,
                                EGL14.EGL_GREEN_SIZE, 8,
                                EGL14.EGL_BLUE_SIZE, 8,
                                EGL14.EGL_ALPHA_SIZE, 8,
                                EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                                EGL_RECORDABLE_ANDROID, 1,
                                EGL14.EGL_NONE
                        };

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // Only the first matching config is requested and used.
                EGL14.eglChooseConfig(mEGLDisplay, attribList, 0,
                        configs, 0, configs.length, numConfigs, 0);

                // Shares the primary context so native renderFrame can use textures created there.
                EGLContext context = EGL14.eglCreateContext(
                        mEGLDisplay,
                        configs[0],
                        GUSurfaceView.primaryGLContext,
                        new int[]
                                {
                                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                        EGL14.EGL_NONE
                                }, 0);

                if (context == null || context == EGL14.EGL_NO_CONTEXT)
                {
                    Log.d("gl", "createEncoderContext failed!");
                    throw new RuntimeException("createContext");
                }

                EGLSurface mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
                // The context stays current on this thread for every renderFrame call in the loop.
                EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, context);

                videoEncoderCodec.start();
                if (audioChannelCnt > 0)
                    audioEncoderCodec.start();

                boolean quitJob = false;
                long numberOfAudioSamplesSentToEncoder = 0;
                for (int frameIdx = 0; frameIdx < numberOfFrames && quitJob == false; frameIdx++)
                {
                    // drain the encoder buffers
                    if (videoTrackIndex == -1 || muxerStarted)
                        drainEncoder(false, videoEncoderCodec, videoTrackIndex);

                    // An encoder is drained only before its track is known, to catch the format
                    // change, or after the muxer has started; in between, its output waits inside
                    // the codec.
                    if (audioChannelCnt > 0 && (audioTrackIndex == -1 || muxerStarted))
                        drainEncoder(false, audioEncoderCodec, audioTrackIndex);

                    // MediaMuxer needs every track added before start, so it starts only once
                    // video, and audio if enabled, have both reported their formats.
                    if (!muxerStarted && videoTrackIndex != -1 && (audioTrackIndex != -1 || audioChannelCnt == 0))
                    {
                        muxer.start();
                        muxerStarted = true;
                        System.out.println("start muxer");
                    }

                    // A return value of 1 cancels the job; this frame is still timestamped and
                    // swapped before the loop ends.
                    if (renderFrame(0,frameIdx, mEGLDisplay, mEGLSurface, context) == 1)
                        quitJob = true;

                    // Presentation time in nanoseconds: frame 45 at 30 fps is 1,500,000,000. The
                    // long cast keeps the multiplication from overflowing an int.
                    EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, (long)frameIdx * 1000000000 / frameRate);
                    // Swapping submits the drawn frame to the encoder.
                    EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);

                    // Send audio data
                    // get input buffer

                    double videoTime = (double)frameIdx/frameRate;
                    // Audio position in seconds of per-channel samples already sent to the
                    // encoder.
                    double audioTime = (double)numberOfAudioSamplesSentToEncoder/audioChannelSampleRate;

                    // Audio is fed until it passes the current video time. At frame 30 and 30 fps,
                    // videoTime is 1.0, so with 44100 Hz audio buffers keep going in while fewer
                    // than 44101 samples have been sent.
                    while (audioChannelCnt > 0 && videoTime >= audioTime)
                    {
                        int inputBufferIndex = audioEncoderCodec.dequeueInputBuffer(0);
                        if (inputBufferIndex >= 0)
                        {
                            ByteBuffer buffer = audioEncoderCodec.getInputBuffer(inputBufferIndex);
                            buffer.clear();
                            buffer.position(0);

                            // Per-channel samples that fit as interleaved 16-bit values: a
                            // 8192-byte buffer with 2 channels holds 2048.
                            long numberOfSamples = buffer.capacity()/(audioChannelCnt * 2);

                            renderGetAudioSamples(0,buffer, numberOfAudioSamplesSentToEncoder, numberOfSamples);

                            long time = (long)(audioTime * 1000000);

                            // The full capacity is queued, stamped with the audio position in
                            // microseconds.
                            audioEncoderCodec.queueInputBuffer(inputBufferIndex,0,buffer.capacity(),time, 0);

                            System.out.println("audio in sample: +" + Long.toString(numberOfSamples) + " =" + Long.toString(numberOfAudioSamplesSentToEncoder) + "  t: " + Double.toString(audioTime)  + "  bcap: " + Integer.toString(buffer.capacity()));

                            numberOfAudioSamplesSentToEncoder += numberOfSamples;

                            audioTime = (double)numberOfAudioSamplesSentToEncoder/audioChannelSampleRate;
                        }
                        else
                        {
                            // With no free input buffer, feeding stops for this frame and resumes
                            // after the next one.
                            break;
                        }
                    }
                }

                // Both encoders are drained to end of stream, writing their last frames before
                // the muxer is stopped in finally. The audio encoder's input ends with an empty
                // end-of-stream buffer, queued once one is free.
                drainEncoder(true, videoEncoderCodec, videoTrackIndex);
                if (audioChannelCnt > 0)
                {
                    int inputBufferIndex;
                    while ((inputBufferIndex = audioEncoderCodec.dequeueInputBuffer(1000)) < 0)
                        drainEncoder(false, audioEncoderCodec, audioTrackIndex);
                    audioEncoderCodec.queueInputBuffer(inputBufferIndex, 0, 0, numberOfAudioSamplesSentToEncoder * 1000000 / audioChannelSampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drainEncoder(true, audioEncoderCodec, audioTrackIndex);
                }

                // The last frame is drawn, so this job's context and window surface go.
                EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
                EGL14.eglDestroyContext(mEGLDisplay, context);

                if (quitJob == false)
                {
                    // A media scan broadcast makes the new file visible to gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(outputFileName));
                    mediaScanIntent.setData(contentUri);
                    AppInfo.mainActivity.sendBroadcast(mediaScanIntent);

                    // Reports progress 1 with success set.
                    renderProgressReport(0,1, 1, 0);
                }
                else
                {
                    (new File(outputFileName)).delete();
                    // A cancelled job's partial file is deleted and the job is reported as
                    // cancelled.
                    renderProgressReport(0, 1, 0, 1);
                }

            }
            catch (Exception exc)
            {
                System.out.println(exc.getLocalizedMessage());
                // Any failure is reported with the cancelled flag, and the partial file is
                // deleted.
                renderProgressReport(0, 0, 0, 1);
                (new File(outputFileName)).delete();
            }
            finally
            {
                // Releases run even after failure, in order: encoders, input surface, then muxer;
                // each is skipped if it was never created, and the muxer is stopped only if started.
                if (videoEncoderCodec != null)
                {
                    videoEncoderCodec.stop();
                    videoEncoderCodec.release();
                }

                if (audioEncoderCodec != null)
                {
                    audioEncoderCodec.stop();
                    audioEncoderCodec.release();
                }

                if (inputSurface != null)
                {
                    inputSurface.release();
                }

                if (muxer != null)
                {
                    // A muxer that never started can only be released.
                    if (muxerStarted)
                        muxer.stop();
                    muxer.release();
                    muxer = null;
                }
            }
        }
    }
}
