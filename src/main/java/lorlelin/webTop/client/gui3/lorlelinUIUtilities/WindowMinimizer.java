package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.Border;

import lorlelin.util.ThreadUtil;

public class WindowMinimizer {

    private static JFrame createMinimizeFrame(Window window) {
	JFrame frame = new JFrame();

	// create a buffered image with that of the window
	// paint the captured image in a label and add the label to the frame
	Rectangle bounds = window.getBounds();
	// The snapshot is taken while the window is still shown and at its current size. Hiding it
	// happens only after the animation frame is up.
	Image image = window.createImage(bounds.width, bounds.height);
	window.paint(image.getGraphics());

	// the animation frame has no decorations
	frame.setUndecorated(true);

	ImageIcon imageIcon = new ImageIcon(image);
	JComponent comp = new JLabel(imageIcon);

	// Set a compound bevel border.
	Border raisedbevel = BorderFactory.createRaisedBevelBorder();
	Border loweredbevel = BorderFactory.createLoweredBevelBorder();
	Border compound = BorderFactory.createCompoundBorder(raisedbevel,
		loweredbevel);

	comp.setBorder(compound);

	// add the label to the content pane of the frame
	frame.getContentPane().setLayout(new BorderLayout());
	frame.getContentPane().add(comp, BorderLayout.NORTH);
	frame.setBounds(window.getBounds());

	return frame;
    }

    // The minimizing animation can be customized with the frameCount and
    // delay parameters. The dest point is the point on the screen where
    // the window shall be minimized finally
    public static void minimize(Window oldWindow, Point dest, int frameCount,
	    int delay) {
	Frame frame = createMinimizeFrame(oldWindow);
	frame.show();

	// the image of the source window has been captured, so it can be hidden
	oldWindow.hide();

	// the animation frame starts with the bounds of the old window
	Rectangle rect = frame.getBounds();

	// denominator -- to avoid repeated calculation
	int denominator = frameCount - 1;
	// frameCount must be at least 2. With 1, denominator is 0 and the first division throws
	// ArithmeticException.
	for (int i = 0; i < frameCount; i++) {
	    int remaining = (frameCount - 1) - i;
	    if (i != 0) // first frame never draw super-imposed
		ThreadUtil.snore(delay);

	    // Each step moves linearly from the window's corner to dest while the size shrinks to
	    // zero. With 20 frames, x 100 and dest.x 1000, step 10 gives (100*9 + 1000*10)/19 = 573.
	    // The last step reaches dest with size 0.
	    int newX = (rect.x * remaining + dest.x * i) / denominator;
	    int newY = (rect.y * remaining + dest.y * i) / denominator;
	    int newWidth = (rect.width * remaining) / denominator;
	    int newHeight = (rect.height * remaining) / denominator;

	    frame.setBounds(newX, newY, newWidth, newHeight);
	    // Painting happens directly on the calling thread. The caller is blocked for about
	    // (frameCount - 1) * delay ms.
	    frame.paint(frame.getGraphics());
	}

	// the animation is over, destroy it
	frame.dispose();
    }

    // wrapper method - minimizes window in 20 parts with 10 ms sleeping gap
    public static void minimize(Window oldWindow, Point dest) {
	// With these values the animation takes about 19 * 10 = 190 ms.
	minimize(oldWindow, dest, 20, 10);
    }

    // minimizes the window into the system tray at the bottom right corner
    // of the screen
    public static void minimizeToTray(Window oldWindow) {
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	// approximate position of the system tray
	int x = screenSize.width - 30;
	int y = screenSize.height - 20;

	Point dest = new Point(x, y);
	minimize(oldWindow, dest);
    }

}
