/*
 * Runs the offrandeMains sketch in present mode through PApplet.runSketch and checks its drawing
 * from inside its own animation thread. A Sketch subclass records each drawing call made during a
 * frame. Its pre and post hooks run a test's before and after checks around that frame and store
 * any thrown failure. watch arms those checks for a number of frames, blocks the JUnit thread
 * until they are done, then rethrows the failure there. All tests share one running sketch,
 * started once before any of them.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import processing.core.*;
import processing.opengl.PGraphicsOpenGL;

/** Starts the sketch with main()'s arguments and checks it around its frames, on its own thread. */
public class offrandeMainsTest {

  /** The sketch, noting what each frame draws. */
  public static class Sketch extends offrandeMains {
    /**
     * Cleared in pre, so it holds only the current frame's calls; each entry is the call name plus
     * its size or its fill as hex.
     */
    final List<String> drawn = new ArrayList<>();
    int[] seeded;
    volatile Runnable before, after;
    /**
     * Counted down in post after each frame; start waits on the initial three.
     */
    volatile CountDownLatch frames = new CountDownLatch(3);
    volatile Throwable failure;
    Runnable post;

    public void background(int rgb) { drawn.add("background " + rgb); super.background(rgb); }
    public void rotateX(float a) { drawn.add("rotateX " + a); super.rotateX(a); }
    public void image(PImage i, float x, float y, float w, float h) { drawn.add("image " + w + "x" + h); super.image(i, x, y, w, h); }
    public void text(String s, float x, float y, float z) { drawn.add("text " + s + " " + hex(g.fillColor)); super.text(s, x, y, z); }
    public void line(float a, float b, float c, float d) { drawn.add("line"); super.line(a, b, c, d); }
    public void ellipse(float a, float b, float c, float d) { drawn.add("ellipse " + hex(g.fillColor)); super.ellipse(a, b, c, d); }

    public void pre() {
      // Sizes at the first frame, before any draw has changed them.
      if (frameCount == 1) seeded = new int[] { Points.size(), PointsCreux.size() };
      drawn.clear();
      // Latching after here keeps before and after paired in one frame: if after is set mid-frame,
      // post stays null and that frame's before is skipped too.
      post = after;
      check(post == null ? null : before);
    }
    public void post() { if (post != null) check(post); frames.countDown(); }
    /**
     * Once a failure is stored, later checks are skipped, so the first one survives until watch
     * rethrows it.
     */
    void check(Runnable r) { try { if (r != null && failure == null) r.run(); } catch (Throwable t) { failure = t; } }
  }

  static Sketch sketch = new Sketch();

  static void watch(int n, Runnable before, Runnable after) throws Throwable {
    sketch.failure = null;
    sketch.before = before;
    // One extra count because the frame in progress when after is set counts down without a check,
    // so n frames still get checked; the latch is replaced before after so those frames count on
    // it.
    sketch.frames = new CountDownLatch(n + 1);
    sketch.after = after;
    assertTrue(sketch.frames.await(120, TimeUnit.SECONDS), "frames drawn");
    // Cleared so later frames run no checks.
    sketch.after = null;
    if (sketch.failure != null) throw sketch.failure;
  }

  @BeforeAll static void start() throws Exception {
    sketch.registerMethod("pre", sketch);
    sketch.registerMethod("post", sketch);
    // Arguments as main() would pass them; the last names the sketch class.
    PApplet.runSketch(new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "offrandeMains" }, sketch);
    // Blocks until three frames have finished, so setup has run.
    assertTrue(sketch.frames.await(120, TimeUnit.SECONDS), "started");
  }

  @AfterAll static void stop() { sketch.noLoop(); }

  @Test void startsPresentedWithImageAndSeeds() throws Exception {
    assertEquals(1024, sketch.width);
    assertEquals(768, sketch.height);
    assertTrue(sketch.g instanceof PGraphicsOpenGL);
    assertEquals(1200, sketch.img.width);
    assertEquals(800, sketch.img.height);
    assertArrayEquals(new int[] { 1000, 2000 }, sketch.seeded);
    BufferedImage screen = new Robot().createScreenCapture(new Rectangle(0, 0, 200, 1024));
    Set<Integer> colours = new HashSet<>();
    // Collects every colour in the captured strip, with alpha masked off.
    for (int y = 0; y < 1024; y++) for (int x = 0; x < 200; x++) colours.add(screen.getRGB(x, y) & 0xFFFFFF);
    assertEquals(0x666666, screen.getRGB(0, 0) & 0xFFFFFF, "window");
    assertTrue(colours.contains(0xCCCCCC), "stop button");
  }

  @Test void drawsTiltedImageTitleAndClearsEvenFrames() throws Throwable {
    watch(4, null, () -> {
      assertTrue(sketch.inc >= 15.5f && sketch.inc <= 16.5f, "tilt " + sketch.inc);
      assertTrue(sketch.drawn.contains("rotateX " + PApplet.radians(sketch.inc)));
      assertTrue(sketch.drawn.contains("image 1200.0x800.0"));
      assertTrue(sketch.drawn.contains("text PIERCING FFFFFFFF"));
      // Background 127 is drawn only on even frames, so odd frames draw over the previous one.
      assertEquals(sketch.frameCount % 2 == 0, sketch.drawn.contains("background 127"), "frame " + sketch.frameCount);
    });
  }

  /**
   * Keyed by identity so each point object keeps its own entry; filled in pre and read in post of
   * the same frame.
   */
  final Map<Object, float[]> was = new IdentityHashMap<>();

  void snapshot() {
    was.clear();
    for (var p : sketch.Points) was.put(p, new float[] { p.y, p.yspeed });
    for (var c : sketch.PointsCreux) was.put(c, new float[] { c.y, c.yspeed });
  }

  int drawn(String what) { return Collections.frequency(sketch.drawn, what); }

  @Test void rainFallsLettersAndLeavesBelowTheWindow() throws Throwable {
    while (sketch.frameCount < 60) Thread.sleep(100); // the first drops reach the bottom
    int[] removed = { 0 };
    Set<String> seen = new HashSet<>();
    watch(6, this::snapshot, () -> {
      // was holds the old drops plus 2000 hollow points, so with 24 new drops this is the number
      // removed: 3000 entries and 990 drops left give 3000-2000-990+24 = 34. Each removed drop
      // still owes one letter.
      int blue = 0, letters = was.size() - 2000 - sketch.Points.size() + 24;
      removed[0] += letters;
      for (var p : sketch.Points) {
        float[] before = was.get(p);
        if (before == null) continue;
        assertTrue(p.y > before[0], "every drop moved");
        assertTrue(p.y <= sketch.height, "drops below the window are removed");
        if (p.y < 120) blue++;
        if (p.y >= 240) letters++;
      }
      // Exactly 24 drops appear each frame.
      assertEquals(24, sketch.Points.stream().filter(p -> !was.containsKey(p)).count(), "new drops");
      assertEquals(blue, drawn("line"), "blue streaks above 120");
      for (String l : new String[] { "p", "o", "\u00e8", "m", "e" }) {
        int n = drawn("text " + l + " FFFFFFFF");
        letters -= n;
        if (n > 0) seen.add(l);
      }
      // Each drop at or below 240, and each removed one, draws exactly one letter of the word.
      assertEquals(0, letters, "a letter of po\u00e8me for each drop below 240");
    });
    assertTrue(removed[0] > 0, "frames with removals");
    assertEquals(5, seen.size(), "letters of po\u00e8me");
  }

  @Test void hollowFallsAsBlueDotsThenHidesHeld() throws Throwable {
    int[] held = { 0 };
    watch(6, this::snapshot, () -> {
      assertEquals(2000, sketch.PointsCreux.size());
      int blue = 0, hidden = 0;
      for (var c : sketch.PointsCreux) {
        float[] before = was.get(c);
        // Only points strictly between 3 and 115 advance. From 110 at speed 6 a point must land
        // exactly on 116. From 114 at speed 8 it would reach 122, so it must be held in [120,125).
        // A point at 118 stays put.
        float fell = before[0] > 3 && before[0] < 115 ? before[0] + before[1] : before[0];
        if (fell > 120) assertTrue(c.y >= 120 && c.y < 125, "held at " + c.y);
        else assertEquals(fell, c.y, "falls by its speed");
        if (c.y < 120) blue++; else hidden++;
      }
      // Ellipses in this fill, less one per line drawn, are the hollow points above 120.
      assertEquals(blue, drawn("ellipse 4B3280F8") - drawn("line"), "blue dots");
      // Points at 120 or lower down are drawn in a fill with zero alpha.
      assertEquals(hidden, drawn("ellipse 00FFFFFF"), "hidden dots");
      held[0] += hidden;
    });
    // At least one frame must have held a point.
    assertTrue(held[0] > 0);
  }
}
