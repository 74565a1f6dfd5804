package au.edu.galvavio.jogl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;

/**
 * This JFrame contains a {@link SimpleGLPanel} which displays an OpenGL animation.
 * You can set the event listener to a custom {@link SimpleGLEventListener} and
 * you can register a KeyListener, MouseListener or a MouseMotionListener.
 */
public class SimpleGLFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private SimpleGLPanel panel;

    public SimpleGLFrame() {
        // Window and world are both 300 by 300, so one world unit starts out as one pixel.
        this("SimpleGLFrame", 300, 300, 300, 300);
    }

    /**
     * worldWidth and worldHeight set the OpenGL coordinate range drawn across the panel,
     * independent of the pixel size given by width and height.
     */
    public SimpleGLFrame(String title, int width, int height, double worldWidth, double worldHeight) {
        super(title);
        setLayout(new BorderLayout());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setLocation(100, 100);
        setSize(new Dimension(width, height));
        this.panel = new SimpleGLPanel(width, height, worldWidth, worldHeight);
        add(this.panel, BorderLayout.CENTER);
    }

    /**
     * Get the panel that the OpenGL animation shows on.
     * @return JPanel containing the OpenGL animation
     */
    public SimpleGLPanel getSimpleGLPanel() {
        return this.panel;
    }

    /**
     * Register the SimpleGLEventListener.
     * @param listener The event listener to register. 
     */
    public void setListener(SimpleGLEventListener listener) {
        this.panel.setListener(listener);

    }

    public void startJOGL() {
        this.setVisible(true);
        this.panel.startJOGL();
    }

    public void addSimpleGLKeyListener(KeyListener k) {
        // Key listeners go on both the frame and the panel, so they receive key events whichever
        // of the two has focus.
        this.addKeyListener(k);
        this.panel.addKeyListener(k);
    }

    public void removeSimpleGLKeyListener(KeyListener k) {
        this.removeKeyListener(k);
        this.panel.removeKeyListener(k);
    }

    public void addSimpleGLMouseListener(MouseListener m) {
        // Mouse listeners go only to the panel, which passes them on to the GL canvas.
        this.panel.addMouseListener(m);
    }

    public void removeSimpleGLMouseListener(MouseListener m) {
        this.panel.removeMouseListener(m);
    }

    public void addSimpleGLMouseMotionListener(MouseMotionListener m) {
        this.panel.addMouseMotionListener(m);
    }

    public void removeSimpleGLMouseMotionListener(MouseMotionListener m) {
        this.panel.removeMouseMotionListener(m);
    }

}
