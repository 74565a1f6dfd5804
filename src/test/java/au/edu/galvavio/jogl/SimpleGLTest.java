/*
 * Runs SimpleGLFrame and SimpleGLPanel against a real JOGL canvas on screen. Each test builds a
 * frame or panel, starts it, then attaches a Reader as an extra GLEventListener that copies the
 * framebuffer each frame. The test waits on Reader's frame count before checking pixels. Counter
 * records key and mouse events dispatched straight to the canvas, to check that listeners added
 * before or after startJOGL are routed and can be removed. Every test closes its window in
 * finally, so a failed assertion still hides the panel and disposes the window.
 */
package au.edu.galvavio.jogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

/** Runs SimpleGL through real JOGL; the waits are long because some machines emulate the JVM. */
public class SimpleGLTest {
    /**
     * Two minutes, shared by every polling loop, so a stalled animation fails the test instead of
     * hanging it.
     */
    private static final long WAIT_MILLIS = 120000;

    /** Added to the canvas after the panel: counts frames and reads back the latest one. */
    static class Reader implements GLEventListener {
        /**
         * display runs on the GL drawing thread while awaitFrames polls from the test thread, so
         * the count is atomic and rgb is volatile.
         */
        final AtomicInteger frames = new AtomicInteger();
        volatile ByteBuffer rgb;
        int width;

        static Reader on(SimpleGLPanel panel) {
            Reader reader = new Reader();
            panel.getGLCanvas().addGLEventListener(reader);
            return reader;
        }

        public void display(GLAutoDrawable d) {
            width = d.getWidth();
            // Three bytes per pixel, with no alpha; a 200 by 100 canvas needs 60000 bytes.
            ByteBuffer b = ByteBuffer.allocate(width * d.getHeight() * 3);
            // With the default alignment of 4, a row whose byte length is not a multiple of 4 is
            // padded (width 201 gives 603 bytes, stored as 604), and pixel's index would drift row
            // by row.
            d.getGL().glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
            d.getGL().glReadPixels(0, 0, width, d.getHeight(), GL.GL_RGB, GL.GL_UNSIGNED_BYTE, b);
            // A fresh buffer is published whole before the count rises, so a waiter that sees
            // count n also sees a complete frame.
            rgb = b;
            frames.incrementAndGet();
        }

        /** @return 0xRRGGBB at (x, y), counted from the bottom-left */
        int pixel(int x, int y) {
            // Needs at least one frame read, or rgb is null; for width 200, (50, 25) gives (25 *
            // 200 + 50) * 3 = 15150.
            int i = (y * width + x) * 3;
            // Masking with 255 drops the sign extension Java applies to bytes above 127.
            return (rgb.get(i) & 255) << 16 | (rgb.get(i + 1) & 255) << 8 | (rgb.get(i + 2) & 255);
        }

        /**
         * n is an absolute frame count, not a number of further frames; the loop checks every 50
         * ms and fails by assertion once the deadline passes.
         */
        void awaitFrames(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (frames.get() < n) {
                assertTrue("only " + frames.get() + " of " + n + " frames", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }

        /**
         * The reader only reads back pixels, so it needs no setup or reaction to resizing.
         */
        public void init(GLAutoDrawable d) {
        }

        public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {
        }

        public void displayChanged(GLAutoDrawable d, boolean modeChanged, boolean deviceChanged) {
        }
    }

    /** Counts what reaches it, by kind of event. */
    static class Counter extends MouseAdapter implements KeyListener {
        /**
         * Plain ints, read only after the tests' own dispatchEvent calls have returned.
         */
        int keys, presses, moves;

        public void keyPressed(KeyEvent e) {
            keys++;
        }

        public void mousePressed(MouseEvent e) {
            presses++;
        }

        public void mouseMoved(MouseEvent e) {
            moves++;
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        @Override
        public String toString() {
            // One string lets a single assertEquals check all three counts and show them all when
            // it fails.
            return keys + " keys, " + presses + " presses, " + moves + " moves";
        }
    }

    /**
     * Runs on the event dispatch thread and blocks until the change is done.
     */
    private static void setVisible(SimpleGLPanel panel, boolean visible) throws Exception {
        EventQueue.invokeAndWait(() -> panel.setVisible(visible));
    }

    /**
     * Hides the panel first, which the pause test shows stops drawing, and only then disposes the
     * window.
     */
    private static void close(JFrame window, SimpleGLPanel panel) throws Exception {
        setVisible(panel, false);
        window.dispose();
    }

    @Test
    public void frameAnimatesTheListenerInWorldCoordinates() throws Exception {
        // Atomic because the listener's callbacks run on the GL thread, not the test thread.
        final AtomicInteger inits = new AtomicInteger(), displays = new AtomicInteger();
        // Filled in _init, so it records the projection already in place when _init runs; OpenGL
        // returns it column-major, so entries 0 and 5 are the x and y scales.
        final double[] projection = new double[16];
        // The window is 200 by 100 pixels and the world is 10 by 20 units.
        SimpleGLFrame frame = new SimpleGLFrame("World", 200, 100, 10, 20);
        frame.setListener(new SimpleGLEventListener() {
            @Override
            public void _init(GLAutoDrawable d) {
                inits.incrementAndGet();
                d.getGL().glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
            }

            @Override
            public void display(GLAutoDrawable d) {
                d.getGL().glClear(GL.GL_COLOR_BUFFER_BIT);
                d.getGL().glColor3f(1, 0, 0);
                d.getGL().glRectd(0, 0, 5, 10);
                displays.incrementAndGet();
            }
        });
        try {
            frame.startJOGL();
            Reader reader = Reader.on(frame.getSimpleGLPanel());
            reader.awaitFrames(2);
            assertTrue(frame.isShowing());
            assertTrue(displays.get() >= 2);
            assertEquals(1, inits.get());
            // glOrtho scales x by 2 / (right - left), so 0.2 means the world spans 10 units
            // across.
            assertEquals(2 / 10.0, projection[0], 1e-6);
            assertEquals(2 / 20.0, projection[5], 1e-6);
            // The rectangle fills the lower left quarter of the world.
            assertEquals(0xFF0000, reader.pixel(50, 25));
            // This listener never sets a clear colour, so the white comes from the library's own
            // setup.
            assertEquals(0xFFFFFF, reader.pixel(150, 25));
            assertEquals(0xFFFFFF, reader.pixel(50, 75));
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void frameWithoutListenerShowsThePlaceholderText() throws Exception {
        SimpleGLFrame frame = new SimpleGLFrame();
        try {
            frame.startJOGL();
            Reader reader = Reader.on(frame.getSimpleGLPanel());
            reader.awaitFrames(2);
            int black = 0;
            // Scans the whole 300 by 300 canvas; indices below 300 * 25 = 7500 are rows 0 to 24
            // from the bottom. There the text must make over 100 pixels black, and everything else
            // must stay white.
            for (int i = 0; i < 300 * 300; i++) {
                int pixel = reader.pixel(i % 300, i / 300);
                if (i < 300 * 25) {
                    black += pixel == 0 ? 1 : 0;
                } else {
                    assertEquals(0xFFFFFF, pixel);
                }
            }
            assertTrue(black > 100);
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void keyListenersHearTheCanvasUntilRemoved() throws Exception {
        SimpleGLFrame frame = new SimpleGLFrame();
        // before is added before startJOGL and after is added after it, while removedBefore is
        // removed before the start and must hear nothing.
        Counter before = new Counter(), after = new Counter(), removedBefore = new Counter();
        frame.addSimpleGLKeyListener(before);
        frame.addSimpleGLKeyListener(removedBefore);
        frame.removeSimpleGLKeyListener(removedBefore);
        try {
            frame.startJOGL();
            frame.addSimpleGLKeyListener(after);
            GLCanvas canvas = frame.getSimpleGLPanel().getGLCanvas();
            // The first round's event reaches both listeners and then both are removed. The second
            // event reaches neither, so each count is exactly 1, and removing an absent listener
            // must not throw.
            for (int round = 0; round < 2; round++) {
                canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
                frame.removeSimpleGLKeyListener(before);
                frame.removeSimpleGLKeyListener(after);
            }
            assertEquals("1 keys, 0 presses, 0 moves", before.toString());
            assertEquals("1 keys, 0 presses, 0 moves", after.toString());
            assertEquals("0 keys, 0 presses, 0 moves", removedBefore.toString());
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void mouseListenersHearTheCanvasUntilRemoved() throws Exception {
        SimpleGLFrame frame = new SimpleGLFrame();
        Counter before = new Counter(), after = new Counter(), removedBefore = new Counter();
        frame.addSimpleGLMouseListener(before);
        frame.addSimpleGLMouseMotionListener(before);
        frame.addSimpleGLMouseListener(removedBefore);
        frame.addSimpleGLMouseMotionListener(removedBefore);
        frame.removeSimpleGLMouseListener(removedBefore);
        frame.removeSimpleGLMouseMotionListener(removedBefore);
        try {
            frame.startJOGL();
            frame.addSimpleGLMouseListener(after);
            frame.addSimpleGLMouseMotionListener(after);
            GLCanvas canvas = frame.getSimpleGLPanel().getGLCanvas();
            // Same two rounds as the key test, but with a press at (5, 5) and a move to (6, 6), so
            // both the mouse and the motion registrations are checked.
            for (int round = 0; round < 2; round++) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 6, 6, 0, false));
                frame.removeSimpleGLMouseListener(before);
                frame.removeSimpleGLMouseMotionListener(before);
                frame.removeSimpleGLMouseListener(after);
                frame.removeSimpleGLMouseMotionListener(after);
            }
            assertEquals("0 keys, 1 presses, 1 moves", before.toString());
            assertEquals("0 keys, 1 presses, 1 moves", after.toString());
            assertEquals("0 keys, 0 presses, 0 moves", removedBefore.toString());
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void panelShowsInTheProgramsOwnWindow() throws Exception {
        // Used without SimpleGLFrame, inside the program's own window: 200 by 100 pixels, with a
        // 10 by 10 unit world.
        SimpleGLPanel panel = new SimpleGLPanel(200, 100, 10, 10);
        JFrame window = new JFrame("Program");
        window.add(panel);
        window.setSize(200, 100);
        try {
            window.setVisible(true);
            BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
            // Paints before startJOGL into an offscreen image on the event thread; unlike Reader,
            // image rows count from the top.
            EventQueue.invokeAndWait(() -> panel.paint(image.getGraphics()));
            int dark = 0;
            // The first 200 * 16 = 3200 indices are the top 16 rows, where the text must darken
            // over 100 pixels.
            for (int i = 0; i < 200 * 16; i++) {
                dark += (image.getRGB(i % 200, i / 200) & 0xFFFFFF) < 0x808080 ? 1 : 0;
            }
            assertTrue("the text near the top left", dark > 100);
            try {
                panel.add(new JButton());
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Cannot add components to a SimpleGLPanel.", e.getMessage());
            }
            panel.startJOGL();
            // A second start must not add a second canvas, so the component count stays 1.
            panel.startJOGL();
            assertEquals(1, panel.getComponentCount());
            Reader.on(panel).awaitFrames(2);
        } finally {
            close(window, panel);
        }
    }

    @Test
    public void hidingThePanelPausesTheAnimation() throws Exception {
        SimpleGLFrame frame = new SimpleGLFrame();
        try {
            frame.startJOGL();
            Reader reader = Reader.on(frame.getSimpleGLPanel());
            reader.awaitFrames(2);
            setVisible(frame.getSimpleGLPanel(), false);
            // Samples the count, waits 2 s and compares, repeating until a whole 2 s window passes
            // with no new frame, within the usual deadline.
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            int paused;
            do {
                assertTrue("still animating", System.currentTimeMillis() < end);
                paused = reader.frames.get();
                Thread.sleep(2000);
            } while (reader.frames.get() != paused);
            setVisible(frame.getSimpleGLPanel(), true);
            // Showing the panel again must resume drawing beyond the paused count.
            reader.awaitFrames(paused + 2);
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }
}
