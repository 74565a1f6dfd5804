/*
 * Hosts a JOGL GLCanvas inside a Swing panel and draws a 2D scene through a replaceable
 * SimpleGLEventListener. Until startJOGL runs there is no canvas, so key, mouse and mouse-motion
 * listeners wait in lists. startJOGL builds a double-buffered canvas, moves the waiting listeners
 * onto it, adds it as the panel's child and starts an Animator that keeps calling display. The
 * panel is the canvas's own GLEventListener: init sets an orthographic projection from the world
 * size, then calls the listener's _init, and display hands each frame to the listener. Hiding the
 * panel stops the animator and showing it starts it again.
 */
package au.edu.galvavio.jogl;

import com.sun.opengl.util.Animator;
import com.sun.opengl.util.GLUT;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * This panel is where an OpenGL animation is displayed.
 * Allows you to set an event listener for additional functionality.
 */
public class SimpleGLPanel extends JPanel implements GLEventListener, ComponentListener {
    private static final long serialVersionUID = 1L;
    private boolean started = false;
    /**
     * True only while startJOGL adds the canvas; addImpl rejects every other child.
     */
    private boolean allowed = false;
    /**
     * World size in drawing units, used as the right and top edges of the projection set in init.
     */
    private double worldWidth, worldHeight;
    private GLCanvas canvas;
    private SimpleGLEventListener listener;
    private Animator animator = null;
    private GLU glu = new GLU();
    private GLUT glut = new GLUT();
    /**
     * These lists hold listeners registered before the canvas exists. startJOGL empties them once
     * their contents are on the canvas.
     */
    private ArrayList<KeyListener> keyListeners;
    private ArrayList<MouseListener> mouseListeners;
    private ArrayList<MouseMotionListener> mouseMotionListeners;

    /**
     * This and the next two constructors ignore their arguments and build the default 300 by 300
     * panel with a 300 by 300 world.
     */
    public SimpleGLPanel(LayoutManager layout, boolean isDoubleBuffered) {
        this();
    }

    public SimpleGLPanel(LayoutManager layout) {
        this();
    }

    public SimpleGLPanel(boolean isDoubleBuffered) {
        this();
    }

    public SimpleGLPanel() {
        this(300, 300, 300, 300);
    }

    public SimpleGLPanel(int width, int height, double worldWidth, double worldHeight) {
        // Heavyweight tooltips and popup menus are drawn over the heavyweight GLCanvas instead of
        // being hidden behind it.
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        setLayout(new BorderLayout());
        setSize(new Dimension(width, height));
        this.listener = new SimpleGLEventListener() {

            @Override
            public void _init(GLAutoDrawable d) {
            }

            @Override
            public void display(GLAutoDrawable d) {
                final GL gl = d.getGL();
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                gl.glColor3f(0.0f, 0.0f, 0.0f);
                // With the projection from init, the origin is bottom-left, so 10,10 places the
                // text near the bottom-left corner.
                gl.glRasterPos2i(10, 10);
                glut.glutBitmapString(GLUT.BITMAP_HELVETICA_12,
                        "SimpleGL version " + SimpleGL.getVersion()
                        + " - please give me a better SimpleGLEventListener!");
                gl.glFlush();

            }

        };
        this.addComponentListener(this);
        this.keyListeners = new ArrayList<KeyListener>();
        this.mouseListeners = new ArrayList<MouseListener>();
        this.mouseMotionListeners = new ArrayList<MouseMotionListener>();
    }

    public void startJOGL() {
        // A second call does nothing, so the canvas and animator are created at most once.
        if (!started) {
            GLCapabilities caps = new GLCapabilities();
            caps.setDoubleBuffered(true);
            caps.setHardwareAccelerated(true);
            canvas = new GLCanvas(caps);
            canvas.addGLEventListener(this);
            for (KeyListener k : this.keyListeners) {
                canvas.addKeyListener(k);
            }
            // After this point canvas is non-null, so the add and remove methods below act on the
            // canvas directly.
            this.keyListeners = new ArrayList<KeyListener>();
            for (MouseListener m : this.mouseListeners) {
                canvas.addMouseListener(m);
            }
            this.mouseListeners = new ArrayList<MouseListener>();
            for (MouseMotionListener m : this.mouseMotionListeners) {
                canvas.addMouseMotionListener(m);
            }
            this.mouseMotionListeners = new ArrayList<MouseMotionListener>();

            // addImpl only accepts components while allowed is set
            synchronized (this) {
                allowed = true;
                add(canvas, BorderLayout.CENTER);
                allowed = false;
            }
            // Lays out the newly added canvas so it fills the panel.
            validate();
            started = true;
            if (animator == null) {
                animator = new Animator(canvas);
                animator.start();
            }
        }
    }

    /**
     * Set the event listener for this object.
     * @param listener The new listener
     */
    public void setListener(SimpleGLEventListener listener) {
        // The new listener is used from the next display call on. _init is only called from init,
        // so a listener set after the canvas has initialised does not get _init for that context.
        this.listener = listener;
    }

    public GLCanvas getGLCanvas() {
        // Null until startJOGL has run.
        return canvas;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The canvas covers the panel once started, so this text only shows before then.
        if (!started) {
            g.drawString("simpleGLPanel - not started yet", 10, 10);
        }
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) throws IllegalArgumentException {
        synchronized (this) {
            // Every add overload goes through addImpl. Holding the same lock as startJOGL stops
            // another thread's add from getting in while allowed is true.
            if (allowed) {
                super.addImpl(comp, constraints, index);
            } else {
                throw new IllegalArgumentException("Cannot add components to a SimpleGLPanel.");
            }
        }
    }

    @Override
    public void init(GLAutoDrawable d) {
        final GL gl = d.getGL();
        gl.glClearColor(1, 1, 1, 0);
        // Init the drawing matrix
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Maps world units onto the canvas: with worldWidth 300 and worldHeight 300, the point
        // 150,150 is the centre whatever the pixel size. reshape is empty, so this mapping is not
        // set again after a resize.
        glu.gluOrtho2D(0, this.worldWidth, 0, this.worldHeight);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        // Runs after the projection is set, so the listener's _init can replace it.
        listener._init(d);
    }

    @Override
    public void display(GLAutoDrawable d) {
        listener.display(d);

    }

    @Override
    public void reshape(GLAutoDrawable d, int x, int y, int width, int height) {

    }

    @Override
    public void displayChanged(GLAutoDrawable d, boolean modeChanged, boolean deviceChanged) {

    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // animator is null before startJOGL, so show and hide events have no effect until then.
        if (animator != null) {
            animator.start();
        }
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        if (animator != null) {
            animator.stop();
        }
    }

    @Override
    public void addMouseListener(MouseListener m) {
        // Without a canvas the listener is queued, and startJOGL attaches it later.
        if (canvas == null) {
            mouseListeners.add(m);
        } else {
            canvas.addMouseListener(m);
        }
    }

    @Override
    public void removeMouseListener(MouseListener m) {
        if (canvas == null) {
            mouseListeners.remove(m);
        } else {
            canvas.removeMouseListener(m);
        }
    }

    @Override
    public void addKeyListener(KeyListener k) {
        if (canvas == null) {
            keyListeners.add(k);
        } else {
            // After start, key listeners go on both the panel and the canvas, so key events are
            // delivered whichever of the two has focus.
            super.addKeyListener(k);
            canvas.addKeyListener(k);
        }
    }
    
    @Override
    public void removeKeyListener(KeyListener k) {
        if (canvas == null) {
            keyListeners.remove(k);
        } else {
            super.removeKeyListener(k);
            canvas.removeKeyListener(k);
        }
    }
    
    @Override
    public void addMouseMotionListener(MouseMotionListener m) {
        if (canvas == null) {
            mouseMotionListeners.add(m);
        } else {
            canvas.addMouseMotionListener(m);
        }
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener m) {
        if (canvas == null) {
            mouseMotionListeners.remove(m);
        } else {
            canvas.removeMouseMotionListener(m);
        }
    }

}
