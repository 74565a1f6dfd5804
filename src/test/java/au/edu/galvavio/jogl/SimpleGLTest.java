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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
    private static final long WAIT_MILLIS = 120000;

    /** Added to the canvas after the panel: counts frames and reads back the latest one. */
    static class Reader implements GLEventListener {
        final AtomicInteger frames = new AtomicInteger();
        volatile int width;
        volatile ByteBuffer rgb;

        static Reader on(SimpleGLPanel panel) {
            Reader reader = new Reader();
            panel.getGLCanvas().addGLEventListener(reader);
            return reader;
        }

        public void display(GLAutoDrawable d) {
            ByteBuffer b = ByteBuffer.allocate(d.getWidth() * d.getHeight() * 3);
            d.getGL().glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
            d.getGL().glReadPixels(0, 0, d.getWidth(), d.getHeight(), GL.GL_RGB, GL.GL_UNSIGNED_BYTE, b);
            width = d.getWidth();
            rgb = b;
            frames.incrementAndGet();
        }

        /** @return 0xRRGGBB at (x, y), counted from the bottom-left */
        int pixel(int x, int y) {
            int i = (y * width + x) * 3;
            return (rgb.get(i) & 255) << 16 | (rgb.get(i + 1) & 255) << 8 | (rgb.get(i + 2) & 255);
        }

        void awaitFrames(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            while (frames.get() < n) {
                assertTrue("only " + frames.get() + " of " + n + " frames", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }

        public void init(GLAutoDrawable d) {
        }

        public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {
        }

        public void displayChanged(GLAutoDrawable d, boolean modeChanged, boolean deviceChanged) {
        }
    }

    /** Counts what reaches it, by kind of event. */
    static class Counter extends MouseAdapter implements KeyListener {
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
    }

    private static void close(JFrame window, SimpleGLPanel panel) throws Exception {
        setVisible(panel, false);
        window.dispose();
    }

    private static void setVisible(final SimpleGLPanel panel, final boolean visible) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                panel.setVisible(visible);
            }
        });
    }

    @Test
    public void frameAnimatesTheListenerInWorldCoordinates() throws Exception {
        final CountDownLatch displays = new CountDownLatch(3);
        final AtomicInteger inits = new AtomicInteger();
        final double[] projection = new double[16];
        SimpleGLFrame frame = new SimpleGLFrame("World", 200, 100, 10, 20);
        frame.setListener(new SimpleGLEventListener() {
            public void _init(GLAutoDrawable d) {
                inits.incrementAndGet();
                d.getGL().glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
            }

            public void display(GLAutoDrawable d) {
                GL gl = d.getGL();
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                gl.glColor3f(1, 0, 0);
                gl.glRectd(0, 0, 5, 10);
                displays.countDown();
            }
        });
        try {
            frame.startJOGL();
            Reader reader = Reader.on(frame.getSimpleGLPanel());
            assertTrue(displays.await(WAIT_MILLIS, TimeUnit.MILLISECONDS));
            reader.awaitFrames(1);
            assertTrue(frame.isShowing());
            assertEquals(1, inits.get());
            assertEquals(2 / 10.0, projection[0], 1e-6);
            assertEquals(2 / 20.0, projection[5], 1e-6);
            // The rectangle fills the lower left quarter of the world.
            assertEquals(0xFF0000, reader.pixel(50, 25));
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
            int dark = 0, notWhiteAbove = 0;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (y < 25) {
                        dark += reader.pixel(x, y) < 0x404040 ? 1 : 0;
                    } else {
                        notWhiteAbove += reader.pixel(x, y) != 0xFFFFFF ? 1 : 0;
                    }
                }
            }
            assertEquals(0, notWhiteAbove);
            assertTrue(dark > 100);
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void keyListenersHearTheCanvasUntilRemoved() throws Exception {
        SimpleGLFrame frame = new SimpleGLFrame();
        Counter before = new Counter(), after = new Counter(), removedBefore = new Counter();
        frame.addSimpleGLKeyListener(before);
        frame.addSimpleGLKeyListener(removedBefore);
        frame.removeSimpleGLKeyListener(removedBefore);
        try {
            frame.startJOGL();
            frame.addSimpleGLKeyListener(after);
            GLCanvas canvas = frame.getSimpleGLPanel().getGLCanvas();
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
            frame.removeSimpleGLKeyListener(before);
            frame.removeSimpleGLKeyListener(after);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b'));
            assertEquals(1, before.keys);
            assertEquals(1, after.keys);
            assertEquals(0, removedBefore.keys);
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
            for (int round = 0; round < 2; round++) {
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, 6, 6, 0, false));
                frame.removeSimpleGLMouseListener(before);
                frame.removeSimpleGLMouseMotionListener(before);
                frame.removeSimpleGLMouseListener(after);
                frame.removeSimpleGLMouseMotionListener(after);
            }
            assertEquals(1, before.presses);
            assertEquals(1, before.moves);
            assertEquals(1, after.presses);
            assertEquals(1, after.moves);
            assertEquals(0, removedBefore.presses + removedBefore.moves);
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }

    @Test
    public void panelShowsInTheProgramsOwnWindow() throws Exception {
        final SimpleGLPanel panel = new SimpleGLPanel(200, 100, 10, 10);
        JFrame window = new JFrame("Program");
        window.add(panel);
        window.setSize(200, 100);
        try {
            window.setVisible(true);
            final BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    panel.paint(image.getGraphics());
                }
            });
            int dark = 0, darkBelow = 0;
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 100; y++) {
                    boolean isDark = (image.getRGB(x, y) & 0xFFFFFF) < 0x808080;
                    dark += isDark && y < 16 ? 1 : 0;
                    darkBelow += isDark && y >= 16 ? 1 : 0;
                }
            }
            assertEquals(0, darkBelow);
            assertTrue(dark > 100);
            try {
                panel.add(new JButton());
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Cannot add components to a SimpleGLPanel.", e.getMessage());
            }
            panel.startJOGL();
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
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            int paused;
            do {
                assertTrue("still animating", System.currentTimeMillis() < end);
                paused = reader.frames.get();
                Thread.sleep(2000);
            } while (reader.frames.get() != paused);
            setVisible(frame.getSimpleGLPanel(), true);
            reader.awaitFrames(paused + 2);
        } finally {
            close(frame, frame.getSimpleGLPanel());
        }
    }
}
