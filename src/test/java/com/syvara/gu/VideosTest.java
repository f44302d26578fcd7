/*
 * Checks Videos2: opening a video by URI, reporting its track properties, reading interleaved PCM,
 * decoding requested frames into GL textures through SurfaceTextures, and exporting
 * engine-rendered frames and audio to an MP4. Extractor supplies a fixed two-track video,
 * Compositor delivers frame-available events with a chosen timestamp, and Encoder ends output once
 * its input has ended. setUp registers an AVC decoder and a pass-through raw-audio decoder before
 * launch. Decoding happens off the test thread, so the tests poll Videos2.Asset fields and await
 * engine calls.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;

import com.syvara.picmix.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

/** Open a video, frames, audio, export. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideosTest.Extractor.class, VideosTest.Compositor.class, VideosTest.Encoder.class})
public class VideosTest {
    /**
     * The device's extractor for the picked video: a 25 fps 320x240 video track of 10 frames
     * (a sync sample every 4) and a 48 kHz stereo track of 1024-frame samples, timed in whole
     * microseconds, whose 16-bit values count the frames, so each value tells its place. With
     * "audiofirst" in the path the audio track comes first.
     */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        /**
         * Audio frames per sample; with two channels, each sample is 4096 bytes.
         */
        static final int AUDIO_FRAMES = 1024;
        /**
         * The internal kind of the selected track (0 video, 1 audio), or -1 when none is selected;
         * only one track is read at a time.
         */
        int track = -1;
        int index = 0;
        boolean audioFirst;

        /**
         * Maps a track index to its internal kind; with audioFirst the two are swapped, so index 0
         * is audio.
         */
        int kind(int i) {
            return audioFirst ? 1 - i : i;
        }

        static MediaFormat format(int track) {
            if (track == 0) {
                MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
                video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                // 400000 µs is 10 frames of 40000 µs each at 25 fps.
                video.setLong(MediaFormat.KEY_DURATION, 400000);
                return video;
            }
            return MediaFormat.createAudioFormat("audio/raw", 48000, 2);
        }

        static long time(int track, int index) {
            // Audio times truncate to whole microseconds: sample 1 starts at 1024 * 1000000 /
            // 48000 = 21333.
            return track == 0 ? index * 40000L : index * AUDIO_FRAMES * 1000000L / 48000;
        }

        static int count(int track) {
            // 20 audio samples of 1024 frames make 20480 frames, the end of the stream that the
            // audio test reads past.
            return track == 0 ? 10 : 20;
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            // A path ending in "unreadable" fails to open, which the test uses to check the
            // zero-valued fallbacks.
            if (uri.getPath().endsWith("unreadable")) throw new IOException("unreadable");
            audioFirst = uri.getPath().contains("audiofirst");
        }
        @Implementation protected int getTrackCount() { return 2; }
        @Implementation protected MediaFormat getTrackFormat(int i) { return format(kind(i)); }
        @Implementation protected void selectTrack(int i) { track = kind(i); index = 0; }
        /**
         * Unselecting leaves the selection alone unless it is this track.
         */
        @Implementation protected void unselectTrack(int i) { if (track == kind(i)) track = -1; }
        @Implementation protected long getSampleTime() { return track < 0 || index >= count(track) ? -1 : time(track, index); }
        /**
         * Every fourth sample is a sync sample, whatever the track.
         */
        @Implementation protected int getSampleFlags() { return index % 4 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }
        /**
         * At the end, index runs past count, so later time and data reads return -1.
         */
        @Implementation protected boolean advance() { return ++index < count(track); }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            index = 0;
            while (index + 1 < count(track) && time(track, index + 1) <= timeUs) index++;
            if (track == 0) index -= index % 4;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Video writes one byte, its index, so a decoded frame shows where it came from. Audio
            // writes 2048 shorts that continue a running count, so the value for frame f on
            // channel c is 2f + c.
            if (track < 0 || index >= count(track)) return -1;
            buffer.position(offset);
            if (track == 0) {
                buffer.put((byte) index);
                return 1;
            }
            for (int i = 0; i < AUDIO_FRAMES * 2; i++) buffer.putShort((short) (index * AUDIO_FRAMES * 2 + i));
            return AUDIO_FRAMES * 4;
        }
    }

    /** The device's compositor: a frame released to a decoder surface reaches its SurfaceTexture. */
    @Implements(SurfaceTexture.class)
    public static class Compositor extends ShadowSurfaceTexture {
        /**
         * Volatile because the test thread sets it while another thread reads it through
         * getTimestamp.
         */
        static volatile long frameTimeNs;

        @Implementation protected long getTimestamp() { return frameTimeNs; }

        static void deliver(SurfaceTexture texture, long timeUs) throws Exception {
            // Converts µs to the ns that getTimestamp returns, then calls SurfaceTexture's private
            // static dispatcher, which notifies the texture's frame-available listener.
            frameTimeNs = timeUs * 1000;
            Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new WeakReference<>(texture));
        }
    }

    /** The device's encoder ends its output once its input surface has ended. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject MediaCodec codec;

        @Implementation
        protected void signalEndOfInputStream() {
            // Queues an empty input buffer flagged end of stream, so the codec reports end of
            // stream on its output.
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    static Videos2.Asset asset(int id) throws Exception {
        // The asset map is private, so it is read by reflection.
        Field assets = Videos2.class.getDeclaredField("assetsById");
        assets.setAccessible(true);
        return ((Map<Integer, Videos2.Asset>) assets.get(null)).get(id);
    }

    /** Waits until the decoder has released a frame to its surface, then shows it. */
    static void showRenderedFrame(Videos2.Asset asset, long timeUs) throws Exception {
        // Polls for up to 400 x 10 ms, four seconds, for the decoder to start rendering.
        for (int i = 0; i < 400 && !asset.attachedSurfaceIsBeingRenderedTo; i++) Thread.sleep(10);
        assertTrue(asset.attachedSurfaceIsBeingRenderedTo);
        Compositor.deliver(asset.currentRenderSurface.surfaceTexture, timeUs);
    }

    MainActivity activity;

    @Before
    public void setUp() throws InterruptedException {
        // The device's video decoder, as its codec list names it.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[0]).build()).build());
        // The device's audio decoder gives out the PCM it is given.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        activity = Engine.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
    }

    @Test
    public void openedVideoReportsItsTracksAndAudio() throws Exception {
        // The audiofirst path checks that the tracks are found by kind, not by position.
        int id = Videos2.openVideoByURL("content://gallery/audiofirst/7");
        assertEquals(400000, Videos2.getDurationOfVideo(id));
        assertEquals(25, Videos2.getFrameRateOfVideo(id));
        assertEquals(320, Videos2.getFrameWidthOfVideo(id));
        assertEquals(240, Videos2.getFrameHeightOfVideo(id));
        assertEquals(48000, Videos2.getAudioSampleRateOfVideo(id));
        assertEquals(2, Videos2.getAudioChannelCountOfVideo(id));
        // One frame entry per video sample.
        assertEquals(10, asset(id).frameInfos.size());

        // Interleaved values from sample 1020 on, across a buffer's edge, then zeros past the end
        // of the stream (20480).
        short[] pcm = Videos2.getAudioFromAsset(id, 1020, 10);
        // Frame 1020 spans samples 0 (frames 0 to 1023) and 1, and its left channel starts at 2 x
        // 1020 = 2040.
        for (int i = 0; i < 20; i++) assertEquals(2040 + i, pcm[i]);
        pcm = Videos2.getAudioFromAsset(id, 20470, 20);
        // Frames 20470 to 20479 give 20 values starting at 40940; casting to short wraps them the
        // same way the extractor's values wrap. The 10 frames past the end read as zeros.
        for (int i = 0; i < 40; i++) assertEquals(i < 20 ? (short) (40940 + i) : 0, pcm[i]);

        int unreadable = Videos2.openVideoByURL("content://gallery/unreadable");
        // A failed open still uses up the next ID and reports zeros instead of failing.
        assertEquals(unreadable, id + 1);
        assertEquals(0, Videos2.getAudioSampleRateOfVideo(unreadable));
        assertEquals(0, Videos2.getAudioChannelCountOfVideo(unreadable));
    }

    @Test
    public void requestsSnapToFramesAndCancelledOnesAreDropped() throws Exception {
        int id = Videos2.openVideoByURL("content://gallery/video/7");
        Videos2.Asset asset = asset(id);
        // Held, the queue keeps what is asked until the decoder threads may take it.
        synchronized (asset.codecFrameRequestsQueue) {
            // Times snap to the nearest frame, with ties going up: 19999 gives 0, 20000 gives
            // 40000, 999999 is capped at the last frame (360000), and -5 becomes 0.
            Videos2.requestFrameFromVideo(id, 19999, 1);
            Videos2.requestFrameFromVideo(id, 20000, 2);
            Videos2.requestFrameFromVideo(id, 999999, 1);
            Videos2.requestFrameFromVideo(id, -5, 3);
            assertEquals("1@0 2@40000 1@360000 3@0", queue(asset));
            // Cancelling removes every queued request with that ID, here both requests with ID 1.
            Videos2.cancelFrameRequest(id, 1, 0);
            assertEquals("2@40000 3@0", queue(asset));
            Videos2.cancelFrameRequest(id, 3, 0);
            Videos2.cancelFrameRequest(id, 2, 0);
            assertEquals("", queue(asset));
        }
    }

    static String queue(Videos2.Asset asset) {
        StringBuilder sb = new StringBuilder();
        for (Videos2.Asset.FrameRequest r : asset.codecFrameRequestsQueue)
            sb.append(sb.length() == 0 ? "" : " ").append(r.frameReqID).append('@').append(r.availableSampleTime_us);
        return sb.toString();
    }

    @Test
    public void requestedFramesArePassedAndTheirTexturesReused() throws Exception {
        int id = Videos2.openVideoByURL("content://gallery/video/7");
        Videos2.Asset asset = asset(id);
        Videos2.FrameRenderSurface first = asset.currentRenderSurface;
        // The call returns the request ID, and 10000 snaps to frame 0.
        assertEquals(5, Videos2.requestFrameFromVideo(id, 10000, 5));
        showRenderedFrame(asset, 0);
        // passFrame carries the request ID, the asset ID, the frame time and the texture.
        assertEquals("passFrame 5 " + id + " 0 " + first.glTexID, Engine.await("passFrame 5"));

        // The passed texture stays held, so the decoder moved to a new surface.
        Videos2.FrameRenderSurface second = asset.currentRenderSurface;
        assertNotSame(first, second);
        assertEquals(1, first.useCount);
        Videos2.releaseTex(first.glTexID);
        // Releasing the texture drops its use count to 0 and clears its timestamp to -1, which
        // frees the surface for reuse.
        assertEquals(0, first.useCount);
        assertEquals(-1, first.timestamp);

        Videos2.requestFrameFromVideo(id, 40000, 6);
        showRenderedFrame(asset, 40000);
        assertEquals("passFrame 6 " + id + " 40000 " + second.glTexID, Engine.await("passFrame 6"));
        // While the second surface is held, the decoder returns to the freed first one.
        assertSame(first, asset.currentRenderSurface);

        // A second video open beside it takes no surface of the first, and gets its frames.
        Videos2.releaseTex(second.glTexID);
        int other = Videos2.openVideoByURL("content://gallery/video/8");
        Videos2.Asset otherAsset = asset(other);
        Videos2.requestFrameFromVideo(other, 0, 7);
        showRenderedFrame(otherAsset, 0);
        Engine.await("passFrame 7");
        Videos2.requestFrameFromVideo(other, 40000, 8);
        showRenderedFrame(otherAsset, 40000);
        // Frames of the second video arrive with its own asset ID; the texture is not checked.
        assertTrue(Engine.await("passFrame 8").startsWith("passFrame 8 " + other + " 40000 "));

        // Frame 80000 reaches the first video's surface with no request waiting. One asked for
        // then is passed at once and keeps its texture, for the decoder moves to a free surface.
        Compositor.deliver(first.surfaceTexture, 80000);
        // The frame-available event is delivered on the main looper, so it is idled first.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Videos2.requestFrameFromVideo(id, 80000, 9);
        assertEquals("passFrame 9 " + id + " 80000 " + first.glTexID, Engine.await("passFrame 9"));
        for (int i = 0; i < 400 && asset.currentRenderSurface == first; i++) Thread.sleep(10);
        // Polls for up to four seconds until the decoder leaves the held first surface for the
        // second one, which was released earlier.
        assertSame(second, asset.currentRenderSurface);
        Videos2.releaseTex(first.glTexID);
        assertEquals(-1, first.timestamp);
    }

    @Test
    public void exportRendersEachFrameAndReports() throws Exception {
        // Without the storage permission, writeVideo still returns 1, but it only asks for the
        // permission and starts no encoder thread.
        assertEquals(1, Videos2.writeVideo(64, 48, 25, 3));
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(Videos2.encoderThread);

        // The device's encoders: AVC, and an AAC one by name.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the AAC encoder is registered here.
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        assertEquals(1, Videos2.writeVideo(64, 48, 25, 3));
        // Final progress 1.0 with fields 1 0; a cancel reports 0 1.
        assertEquals("renderProgressReport 1.0 1 0", Engine.await("renderProgressReport"));
        assertEquals("[renderFrame 0, renderFrame 1, renderFrame 2]", Engine.calls("renderFrame").toString());
        // The first audio request starts at 0; only its prefix is compared, because its other
        // fields vary.
        assertEquals("renderGetAudioSamples 0", Engine.calls("renderGetAudioSamples").get(0).substring(0, 23));
        File out = new File(Videos2.encoderThread.outputFileName);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicMix"), out.getParentFile());
        // The output goes into the app-named folder under public Pictures as "out" plus digits,
        // and the media scanner is told its file URI.
        assertTrue(out.getName().matches("out\\d+\\.mp4"));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Uri.fromFile(out), scan.getData());
        // The file holds all the engine's audio, 4 bytes a frame.
        Videos2.encoderThread.join(5000);
        long frames = 0;
        // The third field of each audio request is its frame count; summed and multiplied by 4
        // bytes, it gives the file length.
        for (String call : Engine.calls("renderGetAudioSamples")) frames += Long.parseLong(call.split(" ")[2]);
        assertEquals(frames * 4, out.length());

        // renderFrame 1 cancels: the frame is finished, the file deleted.
        Engine.calls.clear();
        // Setting Engine.renderFrame to 1 makes the engine cancel from inside renderFrame.
        Engine.renderFrame = 1;
        Videos2.writeVideo(64, 48, 25, 3);
        assertEquals("renderProgressReport 1.0 0 1", Engine.await("renderProgressReport"));
        assertEquals("[renderFrame 0]", Engine.calls("renderFrame").toString());
        Videos2.encoderThread.join(5000);
        // After the encoder thread ends, the cancelled file is gone.
        assertFalse(new File(Videos2.encoderThread.outputFileName).exists());

        // An export of no frames ends before the muxer has started, and still releases it.
        Engine.calls.clear();
        Videos2.writeVideo(64, 48, 25, 0);
        Engine.await("renderProgressReport");
        Videos2.encoderThread.join(5000);
        // Zero frames end the export before the muxer starts, and the muxer field is cleared all
        // the same.
        assertNull(Videos2.encoderThread.muxer);

        // A failure, here a folder name taken by a file, is reported as cancelled at progress 0.
        Engine.calls.clear();
        // Resetting renderFrame rules out a cancel from the engine, so only the folder failure is
        // left.
        Engine.renderFrame = 0;
        AppInfo.AppName = "taken";
        // AppInfo.AppName names the output folder, and a plain file at that path keeps the folder
        // from being created.
        assertTrue(new File(out.getParentFile().getParentFile(), "taken").createNewFile());
        Videos2.writeVideo(64, 48, 25, 3);
        assertEquals("renderProgressReport 0.0 0 1", Engine.await("renderProgressReport"));
        // The failure comes before any frame is rendered.
        assertTrue(Engine.calls("renderFrame").isEmpty());
    }
}
