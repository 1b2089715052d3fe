/*
 * Exercises the engine's GIF decoding, font loading, audio playback, resource downloads and HTTP
 * requests under Robolectric, against a local HttpServer that serves test resources from /engine
 * on the classpath. Each test queues work as the app would, on an engine object or a GlobalData
 * list. It then calls frame() or framesUntil(), which call MyRender.onDrawFrame and idle the main
 * looper until the expected state appears. ShadowGLUtils replaces texture upload so the pixels of
 * each uploaded bitmap can be compared. setUp points GlobalData.resPath at a fresh temporary
 * folder and brings the render surface up, and tearDown resets the GlobalData settings that tests
 * change.
 */
package com.engine.openglesengine.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLUtils;
import android.os.Looper;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.font.FontBitmap;
import com.engine.openglesengine.font.FontData;
import com.engine.openglesengine.font.FontFreeType;
import com.engine.openglesengine.main.MyRender;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.network.DownloadTask;
import com.engine.openglesengine.network.HttpRequest;
import com.engine.openglesengine.tool.FileUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** GIF sprites, fonts, audio, downloads and HTTP requests, driven frame by frame through MyRender. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineMediaNetworkTest.ShadowGLUtils.class)
public class EngineMediaNetworkTest {
    /**
     * A fresh folder per test; setUp makes it GlobalData.resPath, and the download test takes
     * further subfolders from it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every test in the class: started once before them all and stopped after, so hits
     * keeps counting across tests.
     */
    private static HttpServer server;
    private static String base;
    /**
     * Counts every request the handler sees; the HTTP test compares it before and after a request
     * to show that no request reached the server.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    /**
     * JUnit builds a new instance for each test, so each test gets its own renderer, built with a
     * lambda that calls FileUtil's initMap.
     */
    private final MyRender render = new MyRender(() -> FileUtil.getInstance().initMap());

    /** Keeps the pixels of every bitmap uploaded as a texture (GL itself is a no-op here). */
    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        /**
         * Static and filled in upload order; setUp clears it, so index 0 is the first upload of
         * the current test.
         */
        static final List<int[]> uploads = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Filled row by row with the stride equal to the width, so a 2x2 bitmap gives
            // top-left, top-right, bottom-left, bottom-right, the order the GIF assertions use.
            int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            uploads.add(px);
        }
    }

    /**
     * Returns null for a name with no resource, which the server turns into a 404 instead of an
     * error.
     */
    private static byte[] resource(String name) throws Exception {
        try (InputStream in = EngineMediaNetworkTest.class.getResourceAsStream("/engine/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** /echo answers a GET with its query and a POST with its body; other paths serve test data, ?cut only its first 13 bytes, ?chunked with no length. */
    @BeforeClass public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            // Dropping the leading slash turns the path into a resource name; query is null when
            // the URL has none.
            String path = ex.getRequestURI().getPath().substring(1), query = ex.getRequestURI().getQuery();
            byte[] body;
            try {
                // A GET to echo without a query fails on the null query, lands in the catch and is
                // answered with 404.
                body = path.equals("echo") ? (ex.getRequestMethod().equals("GET") ? query.getBytes() : ex.getRequestBody().readAllBytes())
                        : resource(path);
            } catch (Exception e) {
                body = null;
            }
            // copyOf shortens a longer body to 13 bytes and would pad a shorter one with zeros.
            if (body != null && "cut".equals(query)) body = Arrays.copyOf(body, 13);
            // For this server a length of -1 means no body, and 0 sends the body chunked with no
            // length header; any other value must match the bytes written.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : "chunked".equals(query) ? 0 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        // Without an executor every exchange runs on the server's one dispatcher thread; the pool
        // lets the multi-thread download run serve requests side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass public static void stopServer() {
        server.stop(0);
    }

    @Before public void setUp() {
        // Needs the trailing slash, because file paths are built by appending names to it, as with
        // network.txt and res below.
        GlobalData.resPath = tmp.getRoot().getPath() + "/";
        GlobalData.enableMultiThread = false;
        GlobalData.commonFromAssets = false;   // the app's start sets it
        ShadowGLUtils.uploads.clear();
        // The surface is created and sized to 720 by 1280 before any test draws a frame through
        // frame().
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 720, 1280);
    }

    @After public void tearDown() {
        // Resets what the tests here change, so the next test in the same JVM starts from these
        // values whatever the last one left.
        GlobalData.FPS = 60;
        GlobalData.enableMultiThread = false;
        GlobalData.MAX_DOWN_BYTE_SIZE = 1024 * 1024;
        GlobalData.UNIT_DOWN_STREAM_SIZE = 64 * 1024;
    }

    private void frame() {
        // The tests rely on this draw call to finish queued downloads and font loads and to
        // deliver audio callbacks.
        render.onDrawFrame(null);
    }

    private void framesUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of at least 10 ms, so 10 s or more; each round draws a frame, runs
        // the due main-looper tasks, then sleeps so the server and download threads progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            frame();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void gifDecodesEveryFrameAndStepsByItsDelays() throws Exception {
        // gif gets the whole file, bad only the first 13 bytes served for ?cut.
        GifObject gif = new GifObject(), bad = new GifObject();
        // Slots 0 and 1 count gif's first and second callbacks, slots 2 and 3 bad's; {1, 0, 0, 1}
        // means gif called its first once and bad its second once.
        int[] calls = new int[4];
        gif.setCallback(d -> calls[0]++, d -> calls[1]++);
        bad.setCallback(d -> calls[2]++, d -> calls[3]++);
        gif.load(base + "anim.gif");
        bad.load(base + "anim.gif?cut");
        gif.update();   // no frames yet: nothing to step
        framesUntil(() -> calls[0] + calls[1] > 0 && calls[2] + calls[3] > 0);
        assertArrayEquals(new int[]{1, 0, 0, 1}, calls);
        assertNull(bad.texture);
        // Frame 1 red green / blue white; frame 2 blue (white is transparent: green stays) / red green.
        assertEquals(2, ShadowGLUtils.uploads.size());
        assertArrayEquals(new int[]{0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff}, ShadowGLUtils.uploads.get(0));
        assertArrayEquals(new int[]{0xff0000ff, 0xff00ff00, 0xffff0000, 0xff00ff00}, ShadowGLUtils.uploads.get(1));
        assertEquals(2, gif.width);
        // At 10 FPS: frame 1 shows 100 ms, frame 2 300 ms twice (the 1-pixel image that follows holds it once more).
        GlobalData.FPS = 10;
        // At FPS 10 each update() stands for 100 ms: one 'a' is frame 1's 100 ms and six 'b' are
        // 600 ms of frame 2, so 15 updates read a, six b, a, six b, a.
        int first = gif.texture.ID;
        StringBuilder seq = new StringBuilder();
        for (int i = 0; i < 15; i++) {
            seq.append(gif.texture.ID == first ? 'a' : 'b');
            gif.update();
        }
        assertEquals("abbbbbbabbbbbba", seq.toString());
        // Another GIF replaces the frames and starts from its own first one.
        gif.load(base + "anim.gif?again");
        framesUntil(() -> calls[0] == 2);
        // Two entries, not four, show that the new load replaced the earlier frames instead of
        // adding to them.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(gif, "frameInfo")).size());
        assertNotEquals(first, gif.texture.ID);
    }

    /** A 1 x h screen (colours black, white) holding one 1 x ih image at top; b0 b1 its 3-bit LZW codes. */
    private static byte[] gif(int h, int top, int ih, int flags, int b0, int b1) {
        // h, top and ih are each cast to a single byte, so only values up to 255 pass through
        // unchanged.
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, (byte) h, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1,
                0x2c, 0, 0, (byte) top, 0, 1, 0, (byte) ih, 0, (byte) flags, 2, 2, (byte) b0, (byte) b1, 0, 0x3b};
    }

    @Test public void gifKeepsAOnePixelFirstImageAndPutsInterlacedRowsBelowItsTop() {
        GifObject dot = new GifObject(), lace = new GifObject();
        // parseGifData is called directly, with no download or frame loop, and uploads at once.
        dot.parseGifData(gif(1, 0, 1, 0, 0x44, 0x01));   // codes clear, 0 (black), end
        assertNotNull(dot.texture);
        lace.parseGifData(gif(3, 1, 2, 0x40, 0x4c, 0x0a));   // interlaced, codes clear, 1, 1 (white)
        // Index 1 is lace's upload, dot's being index 0; row 0 lies above the image's top and is
        // black, rows 1 and 2 hold the image's white pixels.
        assertArrayEquals(new int[]{0xff000000, -1, -1}, ShadowGLUtils.uploads.get(1));
    }

    @Test public void fontsLoadThroughDownloadsAndFinishOnTheFrameLoop() throws Exception {
        HashMap<String, FontData> glyphs = new HashMap<>();
        glyphs.put("A", new FontData((byte) 0, (short) 4, (short) 0, (byte) 6, (byte) 8));
        glyphs.put("B", new FontData((byte) 0, (short) 10, (short) 2, (byte) 5, (byte) 6));
        FontBitmap bitmapFont = new FontBitmap(glyphs);
        FontFreeType ttf = new FontFreeType();
        int[] calls = new int[2];
        bitmapFont.setCallBack(d -> calls[0]++);
        ttf.setCallBack(d -> calls[1]++);
        bitmapFont.load(new String[]{base + "page.png"});
        ttf.load(new String[]{base + "font.ttf"});
        // The frame loop takes each font off fontList once its load finishes, which framesUntil
        // waits for.
        GlobalData.fontList.add(bitmapFont);
        GlobalData.fontList.add(ttf);
        // Before the frame loop runs, neither font measures anything and the bitmap font's page
        // texture reads -1.
        assertEquals(0, bitmapFont.getStringWidth("AB?"));
        assertEquals(0, ttf.getStringWidth("AB?"));
        assertEquals(-1, bitmapFont.getPageTexture((byte) 0));
        framesUntil(() -> GlobalData.fontList.isEmpty());
        frame();
        assertArrayEquals(new int[]{1, 1}, calls);
        // 11 is A's width 6 plus B's 5; '?', with no glyph in the map, adds nothing, and the
        // height 8 is A's, the taller glyph.
        assertEquals(11, bitmapFont.getStringWidth("AB?"));
        assertEquals(8, bitmapFont.getFontCharHeight());
        assertTrue(bitmapFont.getPageTexture((byte) 0) > 0);
        // The 16x8 page: A spans x 4..10 and the full height.
        assertArrayEquals(new float[]{0.25f, 0, 0.625f, 0, 0.25f, 1, 0.625f, 1}, bitmapFont.getCharInfo('A').coordinate, 0);
        assertTrue(FileUtil.getInstance().checkFontDownloaded(base + "font.ttf"));
        // The stored font file is exactly as long as the served resource.
        assertEquals(resource("font.ttf").length, new File(FileUtil.getInstance().getFontPath(base + "font.ttf")).length());
        assertNotNull(ttf.getPaint().getTypeface());
        assertEquals(3, ttf.getStringWidth("AB?"));
        // Loading again waits for its own download, then builds the page afresh.
        int page = bitmapFont.getPageTexture((byte) 0);
        // load and update alone leave the count at 1; the second callback comes only once the font
        // is back on fontList and the frame loop finishes it.
        bitmapFont.load(new String[]{base + "page.png"});
        bitmapFont.update();
        assertEquals(1, calls[0]);
        GlobalData.fontList.add(bitmapFont);
        framesUntil(() -> GlobalData.fontList.isEmpty());
        assertEquals(2, calls[0]);
        assertNotEquals(page, bitmapFont.getPageTexture((byte) 0));
    }

    @Test public void audioPlaysADownloadedFileAndCallsBackOnceOnTheFrameLoop() throws Exception {
        // Each data source reports 500 ms of media with no preparation delay, so the 600 ms idle
        // below runs past the end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Audio audio = new Audio();
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        ShadowMediaPlayer shadow = shadowOf(player);
        int[] done = {0};
        audio.setCompleteCallback(d -> done[0]++);
        // On audioCBList, the completion callback is delivered by the frame loop, not at the
        // moment playback ends.
        GlobalData.audioCBList.add(audio);
        audio.play(base + "beep.wav", 1.5f, false);
        framesUntil(player::isPlaying);
        // 1.5 was asked for and 1 applied; the next check shows -0.2 becoming 0, so the volume is
        // held between 0 and 1.
        assertEquals(1f, (float) ReflectionHelpers.getField(shadow, "leftVolume"), 0);
        audio.setVolume(-0.2f);
        assertEquals(0f, (float) ReflectionHelpers.getField(shadow, "leftVolume"), 0);
        audio.pause();
        assertFalse(player.isPlaying());
        audio.resume();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(audio.isFinish());
        audio.resume();   // the pause was resumed already: the finished sound stays finished
        assertFalse(player.isPlaying());
        // Playback has ended but the callback waits for the frame loop; after two frames it has
        // run exactly once.
        assertEquals(0, done[0]);
        frame();
        frame();
        assertEquals(1, done[0]);
        // Already stored: plays at once; stop ends it.
        audio.play(base + "beep.wav", 0.5f, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        audio.stop();
        assertFalse(player.isPlaying());
        // Stopping is not reported as finishing.
        assertFalse(audio.isFinish());
    }

    @Test public void downloadTaskStoresEveryUrlSingleAndMultiThread() throws Exception {
        // Nothing in this test listens on port 1, so this URL is expected to fail.
        String dead = "http://127.0.0.1:1/gone.png";
        // Small limits: the GIF is read in chunks, the 74-byte PNG in one call, the WAV comes with no length.
        GlobalData.MAX_DOWN_BYTE_SIZE = 100;
        GlobalData.UNIT_DOWN_STREAM_SIZE = 16;
        for (boolean multi : new boolean[]{false, true}) {
            // The multi-thread run stores encrypted, in a store of its own.
            GlobalData.resPath = tmp.newFolder().getPath() + "/";
            FileUtil.getInstance().initMap();
            GlobalData.enableMultiThread = multi;
            String[] urls = {base + "anim.gif", dead, base + "page.png", base + "beep.wav?chunked"};
            List<Double> progress = new ArrayList<>();
            GlobalData.networkList.add(new DownloadTask(urls, d -> progress.add(d.optDouble("process")), multi, 1));
            framesUntil(() -> GlobalData.networkList.isEmpty());
            // The last report is 1.0 and each is strictly above the one before, so no value
            // repeats.
            assertEquals(1.0, progress.get(progress.size() - 1), 0);
            for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
            for (String url : urls) {
                // == works because urls holds this same dead string object; ?chunked is dropped to
                // get the resource name, and the dead URL expects neither a stored flag nor data.
                byte[] data = url == dead ? null : resource(url.substring(base.length()).replace("?chunked", ""));
                assertEquals(data != null, FileUtil.getInstance().checkResDownloaded(url));
                assertArrayEquals(data, FileUtil.getInstance().getData(url));
            }
            // The failed URL is written to network.txt under resPath.
            String log = new String(Files.readAllBytes(new File(GlobalData.resPath + "network.txt").toPath()));
            assertTrue(log.contains(dead));
            // Counts stored files whose bytes equal a served resource: the single-thread pass
            // gives all three, the multi-thread pass none.
            int plain = 0;
            for (File f : new File(GlobalData.resPath + "res").listFiles()) {
                for (String name : new String[]{"anim.gif", "page.png", "beep.wav"}) {
                    if (Arrays.equals(Files.readAllBytes(f.toPath()), resource(name))) plain++;
                }
            }
            assertEquals(multi ? 0 : 3, plain);
        }
    }

    @Test public void httpRequestsAnswerTextAndJsonAndReplaySavedAnswers() throws Exception {
        HashMap<String, String> query = new HashMap<>(), json = new HashMap<>();
        query.put("k", "v w");
        json.put("Content-Type", "application/json");
        JSONObject[] got = new JSONObject[3];
        // echo answers with the query, so this request, made with 0 and a map, arrived as a GET.
        GlobalData.networkList.add(new HttpRequest(base + "echo", 0, 1, d -> got[0] = d, query, null, false));
        // echo returns the POSTed body, which comes back parsed as a JSON object under data.
        GlobalData.networkList.add(new HttpRequest(base + "echo", 1, 2, d -> got[1] = d, "{\"a\":1}", json, true));
        framesUntil(() -> got[0] != null && got[1] != null);
        assertEquals(200, got[0].getInt("status"));
        // The server's getQuery decodes, so the space shows whether or not the request encoded it.
        assertEquals("k=v w", got[0].getString("data"));
        assertEquals(200, got[1].getInt("status"));
        assertEquals(1, got[1].getJSONObject("data").getInt("a"));
        int served = hits.get();
        // Same URL and the same 1 and 2 as the request before but another body, yet one frame
        // yields a = 1 and no new hit, so the saved answer is replayed.
        GlobalData.networkList.add(new HttpRequest(base + "echo", 1, 2, d -> got[2] = d, "{\"a\":2}", json, true));
        frame();
        assertEquals(1, got[2].getJSONObject("data").getInt("a"));
        assertEquals(served, hits.get());
    }
}
