/*
 * Opens a window whose listener draws, every frame, a shape at a time-driven position, clearing
 * first to a colour chosen once in _init. Key presses and mouse clicks on the canvas are printed.
 * Everything is registered on the frame before startJOGL shows it.
 */
package example;

import au.edu.galvavio.jogl.SimpleGLEventListener;
import au.edu.galvavio.jogl.SimpleGLFrame;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;

/**
 * A square that slides across a world 40 units wide and 30 high, shown in a 400 by 300 window.
 * Keys and mouse clicks are printed.
 */
public class Example {

    public static void main(String[] args) {
        SimpleGLFrame frame = new SimpleGLFrame("SimpleGL example", 400, 300, 40, 30);
        frame.setListener(new SimpleGLEventListener() {
            public void _init(GLAutoDrawable d) {
                d.getGL().glClearColor(0.9f, 0.9f, 1, 0);
            }

            public void display(GLAutoDrawable d) {
                GL gl = d.getGL();
                // Cycles from 0 to just under 40 units every 4 seconds; at 2500 ms into a cycle x
                // is 25.0.
                double x = (System.currentTimeMillis() % 4000) / 100.0;
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                gl.glColor3f(0.8f, 0.1f, 0.1f);
                // 5 units wide by 10 high, which at 10 pixels per unit on both axes is 50 by 100
                // pixels; its right edge is at x, so it slides in from the left edge and wraps.
                gl.glRectd(x - 5, 10, x, 20);
            }
        });
        frame.addSimpleGLKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                System.out.println("key pressed: " + KeyEvent.getKeyText(e.getKeyCode()));
            }
        });
        frame.addSimpleGLMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                System.out.println("mouse clicked at " + e.getX() + ", " + e.getY());
            }
        });
        frame.startJOGL();
    }
}
