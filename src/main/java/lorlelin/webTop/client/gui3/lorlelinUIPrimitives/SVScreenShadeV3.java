/*
 * Dims its parent with a translucent black layer that the label paints itself. The label is
 * non-opaque, and paint fills its whole area with black at the current alpha, so the alpha field
 * alone decides how dark the shade is; background colours set here do not affect drawing. Fade
 * timers step alpha every 100 ms and repaint the label, while the instant methods repaint the
 * parent. A press on the active shade shows a notice dialog.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.swing.JLabel;
import javax.swing.Timer;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SVScreenShadeV3 extends JLabel implements ActionListener, MouseListener
{
    /**
     * At most one of these is non-null at a time, since starting either fade stops the other; a
     * null field means that fade is not running.
     */
    private Timer fadeInTimer;
    private Timer fadeOutTimer;
    /**
     * Shade strength from 0 to 100 on the 0 to 255 colour scale, read by paint on every repaint.
     */
    private int alpha;
    /**
     * True from the start of a fade-in or instantIn until a fade-out finishes or instantOut runs,
     * and it blocks repeated fade-ins.
     */
    private boolean active;

    public SVScreenShadeV3()
    {
        super();
        setVisible(false);
        setBackground(new Color(0x000000, true));
        // Non-opaque makes Swing paint whatever lies behind the label first, so the partly
        // transparent fill blends over it.
        setOpaque(false);

        fadeInTimer = null;
        fadeOutTimer = null;
        active = false;
    }

    public void instantOut()
    {
        if(fadeInTimer != null)
        {
            fadeInTimer.stop();
            fadeInTimer = null;
        }

        if(fadeOutTimer != null)
        {
            fadeOutTimer.stop();
            fadeOutTimer = null;
        }

        active = false;

        EventListener l[] = this.getListeners(MouseListener.class);
        for(int i = 0; i < l.length; ++i)
            this.removeMouseListener((MouseListener) l[i]);

        setBackground(new Color(0x000000, true));
        // The parent is repainted because the label is about to hide and the area it covered must
        // be redrawn.
        getParent().repaint();

        setVisible(false);
    }
    public void instantIn()
    {
        if(fadeInTimer != null)
        {
            fadeInTimer.stop();
            fadeInTimer = null;
        }

        if(fadeOutTimer != null)
        {
            fadeOutTimer.stop();
            fadeOutTimer = null;
        }

        active = true;
        addMouseListener(this);

        setVisible(true);
        // paint reads alpha rather than the background, so alpha must be set here for the shade to
        // appear at full strength.
        alpha = 100;
        setBackground(new Color(0, 0, 0, 100));
        getParent().repaint();
    }
    public void fadeIn()
    {
        if(fadeInTimer != null)
            return;

        if(active)
            return;

        this.setVisible(true);
        active = true;
        addMouseListener(this);
        alpha = 0;

        if(fadeOutTimer != null)
        {
            fadeOutTimer.stop();
            fadeOutTimer = null;
        }

        fadeInTimer = new Timer(100, this);
        fadeInTimer.start();
    }

    public void fadeOut()
    {
        if(fadeOutTimer != null)
            return;

        // Starts from full strength whatever the current alpha, so a fade-out during a fade-in
        // jumps to 100 first.
        alpha = 100;

        if(fadeInTimer != null)
        {
            fadeInTimer.stop();
            fadeInTimer = null;
        }

        fadeOutTimer = new Timer(100, this);
        fadeOutTimer.start();

    }

    public void mousePressed(MouseEvent e)
    {
        SVOptionPane.showMessageDialog(this, UIStrings.STRING_OFFLINE_SHADE_NOTICE);
        e.consume();
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == fadeInTimer)
        {
            // 25 ticks of 4 take alpha from 0 to 100; the 26th overshoots to 104, is clamped to
            // 100 and stops the timer.
            alpha += 4;
            if(alpha > 100)
            {
                alpha = 100;
                fadeInTimer.stop();
                fadeInTimer = null;
            }

            repaint();
        } else if(e.getSource() == fadeOutTimer)
        {
            // From 100 the alpha reaches 0 on the 25th tick, which hides the label and removes
            // every mouse listener on it.
            alpha -= 4;
            if(alpha < 1)
            {
                alpha = 0;
                fadeOutTimer.stop();
                fadeOutTimer = null;
                active = false;
                EventListener l[] = this.getListeners(MouseListener.class);
                for(int i = 0; i < l.length; ++i)
                    this.removeMouseListener((MouseListener) l[i]);
                setVisible(false);
            }

            repaint();
        }
    }

    // Paints only the translucent black shade at the current alpha.
    public void paint(Graphics g)
    {
        Graphics2D g2D = (Graphics2D) g;
        g2D.setColor(new Color(0, 0, 0, alpha));
        // Fills only when the graphics has a clip; super.paint is not called, so no label text or
        // border is drawn.
        if(g.getClip() != null)
        {
            g2D.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
