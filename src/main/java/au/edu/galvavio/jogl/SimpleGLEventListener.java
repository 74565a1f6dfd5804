package au.edu.galvavio.jogl;

import javax.media.opengl.GLAutoDrawable;

/** This is the single OpenGL callback you must implement.
 * <p>
 * In your implementation, spend most of your time in the display method.
 */
public interface SimpleGLEventListener {
    // Methods defined by the listener
    public abstract void _init(GLAutoDrawable d);
    /**
     * Called for every frame the panel renders; _init runs first, after the world projection is
     * set.
     */
    public abstract void display(GLAutoDrawable d);

}
