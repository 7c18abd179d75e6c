/*
 * Starts the program by creating the Mandelbrot window and making it visible.
 */
package code;

public class Main {

    public static void main(String[] args) {

        Mandelbrot mand = new Mandelbrot();
        mand.setVisible(true);
    }
}
