/*
 * Tests the Mandelbrot viewer frame by driving its key handling and reading back what it paints.
 * Most tests work on a fresh, never-shown frame: keystrokes go straight to its first key listener,
 * and pictures come from painting into an offscreen image. Each picture is compared pixel by pixel
 * against an earlier one, or checked at spots where the colour of a known point can be worked out.
 * Ending the program is checked on a separately started JVM, watched and driven through a Robot on
 * the real screen.
 */
package code;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the viewer: keys go to the frame's own key listener, and the picture is read
 * through the frame's paint method. Escape and the right double-click run on a child JVM.
 */
class MandelbrotTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts from the
     * viewer's first view and sees none of another test's key presses.
     */
    private final Mandelbrot m = new Mandelbrot();
    private final int w = m.getWidth();
    private final int h = m.getHeight();

    @AfterEach
    void dispose() {
        m.dispose();
    }

    private void key(int code, char ch) {
        // Calls the listener directly rather than posting to the event queue, so the state has
        // already changed when this returns.
        m.getKeyListeners()[0].keyPressed(new KeyEvent(m, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
    }

    private void key(int code) {
        key(code, KeyEvent.CHAR_UNDEFINED);
    }

    private int[] picture() {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Paints into an RGB image of the frame's size rather than onto the screen, so this works
        // for a frame that is never shown.
        m.paint(out.getGraphics());
        return out.getRGB(0, 0, w, h, null, 0, w);
    }

    private int at(int[] picture, int x, int y) {
        // Rows are stored one after another, so pixel (3, 2) sits at index 2 * w + 3; the mask
        // drops the alpha byte.
        return picture[y * w + x] & 0xFFFFFF;
    }

    private Object image() throws Exception {
        // Reads the private field through reflection, so tests can tell whether a key rebuilt it
        // or left the same object in place.
        Field f = Mandelbrot.class.getDeclaredField("image");
        f.setAccessible(true);
        return f.get(m);
    }

    @Test
    void startShowsScreenSizedSetWithFirstView() throws Exception {
        // Starts the real program, then picks out the Mandelbrot frame that is on screen among all
        // the frames in this JVM.
        Main.main(new String[0]);
        Mandelbrot shown = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof Mandelbrot && f.isShowing()) {
                shown = (Mandelbrot) f;
            }
        }
        assertNotNull(shown);
        assertTrue(shown.isUndecorated());
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), shown.getSize());
        shown.dispose();
        int[] p = picture();
        // In the first view the origin sits 100 px right of the centre, which the zoom test's 240
        // px offset for c = 0.4 also assumes.
        int ox = w / 2 + 100;
        // the cusp c = 0.25 ends the main cardioid between 87 and 88 px right of the origin
        assertEquals(0, at(p, ox + 87, h / 2));
        assertNotEquals(0, at(p, ox + 88, h / 2));
        // c = 0.5 escapes after 5 steps: 795 of 800 left, shifted by 10
        assertEquals(795 << 10, at(p, ox + 175, h / 2));
    }

    @Test
    void arrowsMoveOriginBy150() {
        int[] first = picture();
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_UP);
        int[] moved = picture();
        for (int y = 0; y < h - 150; y++) {
            for (int x = 0; x < w - 150; x++) {
                // Pressing left and then up moves every point 150 px right and 150 px down, so
                // only the overlapping region can be compared.
                assertEquals(at(first, x, y), at(moved, x + 150, y + 150));
            }
        }
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_DOWN);
        assertArrayEquals(first, picture());
    }

    @Test
    void plusAndMinusZoomAboutOrigin() {
        int[] first = picture();
        key(KeyEvent.VK_ADD, '+');
        // c = 0.4 lies 140 px right of the origin at zoom 350 and 200 px at zoom 500
        assertEquals(at(first, w / 2 + 240, h / 2), at(picture(), w / 2 + 300, h / 2));
        key(KeyEvent.VK_SUBTRACT, '-');
        assertArrayEquals(first, picture());
    }

    @Test
    void homeAndHCentreTheOriginAtZoom320() {
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_HOME);
        int[] home = picture();
        assertEquals(0, at(home, w / 2, h / 2));
        assertEquals(795 << 10, at(home, w / 2 + 160, h / 2));
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_ADD, '+');
        key(KeyEvent.VK_H, 'h');
        assertArrayEquals(home, picture());
    }

    @Test
    void wAndSChangeIterationsBy50() {
        int[] first = picture();
        key(KeyEvent.VK_W, 'w');
        // At zoom 350 the point c = 0.5 lies 175 px right of the origin; 50 more iterations give
        // 850 - 5 = 845 steps left.
        assertEquals(845 << 10, at(picture(), w / 2 + 275, h / 2));
        key(KeyEvent.VK_S, 's');
        assertArrayEquals(first, picture());
    }

    @Test
    void starAndSlashShiftTheColour() {
        int[] first = picture();
        key(KeyEvent.VK_MULTIPLY, '*');
        int[] shifted = picture();
        for (int i = 0; i < first.length; i++) {
            // Star doubles each colour value, so a pixel at 795 << 10 becomes 1590 << 10.
            assertEquals((first[i] & 0xFFFFFF) * 2, shifted[i] & 0xFFFFFF);
        }
        key(KeyEvent.VK_DIVIDE, '/');
        assertArrayEquals(first, picture());
    }

    @Test
    void functionKeysSetPresetViews() {
        int[] first = picture();
        int[] last = first;
        // The function-key codes F2 to F8 are consecutive, so the loop visits each one in turn;
        // each preset must differ from the view before it.
        for (int code = KeyEvent.VK_F2; code <= KeyEvent.VK_F8; code++) {
            key(code);
            int[] view = picture();
            assertFalse(Arrays.equals(last, view), KeyEvent.getKeyText(code));
            last = view;
        }
        key(KeyEvent.VK_F1);
        assertArrayEquals(first, picture());
    }

    @Test
    void pSavesThePictureWithoutRedrawAndPrintsFailures(@TempDir Path dir) throws Exception {
        String userDir = System.getProperty("user.dir");
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int[] first = picture();
        try {
            System.setProperty("user.dir", dir.toString());
            Object before = image();
            key(KeyEvent.VK_P, 'p');
            // The same object proves that saving wrote the current image without computing a new
            // one.
            assertSame(before, image());
            File[] saved = dir.toFile().listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.png"));
            assertArrayEquals(first, ImageIO.read(saved[0]).getRGB(0, 0, w, h, null, 0, w));

            // Pointing user.dir at a folder that does not exist makes the save fail; the failure
            // must show up on System.out, while System.err is muted.
            System.setProperty("user.dir", dir.resolve("missing").toString());
            System.setOut(new PrintStream(printed));
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            key(KeyEvent.VK_P, 'p');
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setProperty("user.dir", userDir);
        }
        assertFalse(printed.toString().isBlank());
        // After a failed save, the viewer must still respond to keys and redraw.
        key(KeyEvent.VK_F2);
        assertFalse(Arrays.equals(first, picture()));
    }

    @Test
    void otherKeysChangeNothing() throws Exception {
        Object before = image();
        key(KeyEvent.VK_A, 'a');
        key(KeyEvent.VK_SPACE, ' ');
        assertSame(before, image());
    }

    /** Starts the program in a child JVM, waits for its picture on screen, then acts on it. */
    private void assertEnds(Consumer<Robot> act) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "code.Main").inheritIO().start();
        try {
            Robot robot = new Robot();
            int x = w / 2 + 275;
            long end = System.currentTimeMillis() + 60_000;
            // Waits until the pixel at c = 0.5 on screen shows the known colour, with full alpha,
            // before acting; it gives up after 60 seconds.
            while (robot.getPixelColor(x, h / 2).getRGB() != (0xFF000000 | 795 << 10)) {
                assertTrue(System.currentTimeMillis() < end, "no picture on screen");
                Thread.sleep(200);
            }
            // Puts the pointer on the picture so the key press or clicks that follow reach the
            // child's frame.
            robot.mouseMove(x, h / 2);
            robot.waitForIdle();
            act.accept(robot);
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "still running");
        } finally {
            // Kills the child if it is still running, so a failed test leaves no window on screen.
            p.destroyForcibly();
        }
    }

    @Test
    void escapeEndsTheProgram() throws Exception {
        assertEnds(r -> {
            r.keyPress(KeyEvent.VK_ESCAPE);
            r.keyRelease(KeyEvent.VK_ESCAPE);
        });
    }

    @Test
    void rightDoubleClickEndsTheProgram() throws Exception {
        assertEnds(r -> {
            for (int i = 0; i < 2; i++) {
                r.mousePress(InputEvent.BUTTON3_DOWN_MASK);
                r.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            }
        });
    }
}
