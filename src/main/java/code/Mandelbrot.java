/*
 * Renders the Mandelbrot set into a full-screen, borderless window and lets the user explore it
 * from the keyboard. The constructor sizes the frame to the screen, renders the first image and
 * registers the listeners. Each handled key changes the shared view state (origin pixel, zoom,
 * colour shift, iteration limit), then draw() rebuilds the whole image and repaint() shows it
 * through paint(). The image field is the only link between rendering, painting and saving, so
 * draw() must run before the frame is first painted or saved.
 */
package code;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Mandelbrot extends JFrame {

    // rozlišení a posunutí
    private static final int posun = 150;
    /**
     * Screen size in pixels, read once in the constructor; it fixes both the frame bounds and the
     * size of every rendered image.
     */
    private int horizontal;
    private int vertical;
    /**
     * These two fields hold the screen pixel where the complex origin lies. Zoom is pixels per
     * unit, so at zoom 350 the pixel 350 to the right of the origin maps to real part 1.
     */
    private double horizontalPos;
    private double verticalPos;
    /**
     * Pixels per unit of the complex plane; larger values magnify the view.
     */
    private double zoom = 350;
    
    // barva a maximální iterace
    private int barva = 10;
    /**
     * Upper bound of escape-time steps per pixel; raising it sharpens detail near the set boundary
     * at the cost of render time, since every pixel inside the set runs all of them.
     */
    private int maxIter = 800;
    
    // obraz Mandelbrotovy množiny
    private BufferedImage image;

    /**
     * Konstruktor
     */
    public Mandelbrot() {
        // parametry okna aplikace
        this.setTitle("Mandelbrotova množina");
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setType(Window.Type.UTILITY);
        this.setResizable(false);
        this.setAlwaysOnTop(true);
        // Without decorations there is no title bar to close the window, so the Escape key and a
        // right double-click are the ways out.
        this.setUndecorated(true);

        // automatické získání rozlišení monitoru 
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        horizontal = (int) screenSize.getWidth();
        vertical = (int) screenSize.getHeight();
        this.setBounds(0, 0, horizontal, vertical);

        // Integer halving happens before widening to double. On a 1920x1080 screen the origin sits
        // at pixel (1060, 540), so the view spans real parts from about -3.03 to 2.46 and
        // imaginary parts of about ±1.54.
        horizontalPos = horizontal / 2 + 100;
        verticalPos = vertical / 2;

        // vykreslení obrazu Mandelbrotovy množiny
        draw();

        // obslužná metoda události stisku klávesy
        this.addKeyListener(new KeyAdapter() {

            // Each branch either exits, saves without rerendering, ignores the key, or updates the
            // view state and reaches the redraw at the end.
            @Override
            public void keyPressed(KeyEvent evt) {
                // ovládání klávesnice
                switch (evt.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        System.exit(0);
                        break;
                    // Home and H put the origin exactly on the screen centre, with a slightly
                    // lower zoom than the start view.
                    case KeyEvent.VK_HOME:
                    case KeyEvent.VK_H:
                        zoom = 320;
                        horizontalPos = horizontal / 2;
                        verticalPos = vertical / 2;
                        break;
                    // Arrow keys move the origin pixel, not the camera, so Left shifts the picture
                    // right by posun pixels and reveals more of the plane to the left.
                    case KeyEvent.VK_LEFT:
                        horizontalPos = horizontalPos + posun;
                        break;
                    case KeyEvent.VK_UP:
                        verticalPos = verticalPos + posun;
                        break;
                    case KeyEvent.VK_RIGHT:
                        horizontalPos = horizontalPos - posun;
                        break;
                    case KeyEvent.VK_DOWN:
                        verticalPos = verticalPos - posun;
                        break;
                    case KeyEvent.VK_P:
                        // uložení obrazu bez nového vykreslení
                        screenShot();
                        return;
                    case KeyEvent.VK_S:
                        // the limit stays positive, so the set does not vanish
                        if (maxIter > 50) {
                            maxIter = maxIter - 50;
                        }
                        break;
                    case KeyEvent.VK_W:
                        maxIter = maxIter + 50;
                        break;
                    // ovládání klávesy F
                    case KeyEvent.VK_F1:
                        // F1 restores the start view; F2 to F8 jump to fixed views by moving the
                        // origin far off screen at high zoom.
                        horizontalPos = horizontal / 2 + 100;
                        verticalPos = vertical / 2;
                        zoom = 350;
                        barva = 10;
                        maxIter = 800;
                        break;
                    case KeyEvent.VK_F2:
                        // Worked example on 1920x1080: the origin lands at (-2340, -5460), so the
                        // centre pixel (960, 540) maps to c = 0.33 + 0.6i.
                        horizontalPos = horizontal / 2 - 3300;
                        verticalPos = vertical / 2 - 6000;
                        zoom = 10000;
                        barva = 19;
                        maxIter = 1000;
                        break;
                    case KeyEvent.VK_F3:
                        horizontalPos = horizontal / 2 - 15500;
                        verticalPos = vertical / 2 - 29000;
                        zoom = 50000;
                        barva = 3;
                        maxIter = 1000;
                        break;
                    case KeyEvent.VK_F4:
                        horizontalPos = horizontal / 2 + 0;
                        verticalPos = vertical / 2 + 15010;
                        zoom = 20000;
                        barva = 13;
                        maxIter = 800;
                        break;
                    case KeyEvent.VK_F5:
                        horizontalPos = horizontal / 2 + 500;
                        verticalPos = vertical / 2 + 39800;
                        zoom = 50000;
                        barva = 12;
                        maxIter = 800;
                        break;
                    case KeyEvent.VK_F6:
                        horizontalPos = horizontal / 2 - 700;
                        verticalPos = vertical / 2 + 170400;
                        zoom = 200000;
                        barva = 19;
                        maxIter = 800;
                        break;
                    case KeyEvent.VK_F7:
                        horizontalPos = horizontal / 2 - 700;
                        verticalPos = vertical / 2 + 170400 - 2000;
                        zoom = 200000;
                        barva = 20;
                        maxIter = 800;
                        break;
                    case KeyEvent.VK_F8:
                        horizontalPos = horizontal / 2 - 700;
                        verticalPos = vertical / 2 + 170400 - 2000;
                        zoom = 200000;
                        barva = 14;
                        maxIter = 2100;
                        break;
                    // Keys without a dedicated key code are matched by the character they type, so
                    // any key producing + or - changes the zoom.
                    default:
                        // ovládání některých ASCII znaků
                        switch (evt.getKeyChar()) {
                            case '+':
                                zoom = zoom + posun;
                                break;
                            case '-':
                                // zoom stays positive, so the picture is not mirrored
                                if (zoom > posun) {
                                    zoom = zoom - posun;
                                }
                                break;
                            case '/':
                                // A change of one in barva shifts the iteration count by one bit,
                                // moving the colours between channels.
                                barva = barva - 1;
                                break;
                            case '*':
                                barva = barva + 1;
                                break;
                            default:
                                // ostatní klávesy obraz nemění
                                return;
                        }
                        break;
                }
                
                // nově vykreslení obrazu
                draw();
                // draw() has already replaced the image synchronously on the event thread, so
                // repaint() only has to schedule painting of the new one.
                repaint();
            }
        });
        
        // obslužná metoda události kliknutí myší
        this.addMouseListener(new MouseAdapter() {
            // dvojité kliknutí pravým tlačítkem - ukončení programu
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only a double click of the third button exits; single clicks and other buttons
                // do nothing.
                if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON3) {
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Vykreslení obrazu Mandelbrotovy množiny
     */
    private void draw() {
        // Each call allocates a fresh screen-sized image and fills every pixel, row by row.
        image = new BufferedImage(horizontal, vertical, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y < vertical; ++y) {
            for (int x = 0; x < horizontal; ++x) {

                double zy = 0;
                double zx = 0;
                // Pixel-to-complex mapping: subtract the origin pixel, then divide by zoom.
                // Because y grows downward, the imaginary axis is flipped relative to the usual
                // plot.
                double cX = (x - horizontalPos) / zoom;
                double cY = (y - verticalPos) / zoom;
                // iter counts down, so it ends at the number of unused steps: 0 for points that
                // never escape, larger for points that escape quickly.
                int iter = maxIter;
                double tmp;

                // The test |z|² < 4 means |z| < 2; once |z| passes 2 the orbit diverges.
                while (zx * zx + zy * zy < 4 && iter > 0) {
                    // tmp holds the new real part so that the imaginary update still uses the old
                    // zx.
                    tmp = zx * zx - zy * zy + cX;
                    zy = 2 * zx * zy + cY;
                    zx = tmp;
                    iter--;
                }
                // The shift places the remaining count into the packed 0xRRGGBB value, so barva
                // decides which channels it colours, and points in the set stay black. Example:
                // with maxIter 800 and barva 10, c = 3 escapes after one step, iter = 799, and 799
                // << 10 = 0x0C7C00.
                image.setRGB(x, y, iter << barva);
            }
        }
    }

    /**
     * Uložení obrazu
     */
    public void screenShot() {
        try {
            Locale locale = new Locale("cs", "CZ");
            // The timestamp contains only digits, spaces and hyphens, so the file name holds no
            // colons; two saves within the same second get the same name.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", locale);
            String datum = formatter.format(new Date());

            // user.dir is the working directory the program was started from.
            File file = new File(System.getProperty("user.dir"), datum + ".png");
            ImageIO.write(image, "png", file);
        } catch (Exception e) {
            // Write failures are only printed; the window stays open and the view is unchanged.
            System.out.println(e);
        }
    }

    /**
     * Metoda paint
     * 
     * @param g grafický kontext
     */
    @Override
    public void paint(Graphics g) {
        // Draws the last rendered image at the frame origin; it covers the whole frame because
        // both are screen-sized.
        g.drawImage(image, 0, 0, this);
    }
}
