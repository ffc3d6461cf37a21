/*
 * Dims its parent with a translucent black label that also catches mouse presses while it is
 * shown. Swing timers step the background alpha between 0 and 100 every 100 ms, while instantIn
 * and instantOut jump straight to the shown or hidden state. The active flag, the two timer fields
 * and the attached mouse listener together record whether the shade is up. The fade methods and
 * instant methods stop the opposite timer before acting. The shade must have a parent, because its
 * state changes repaint the parent.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.swing.JLabel;
import javax.swing.Timer;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SVScreenShade extends JLabel implements ActionListener, MouseListener {
  Timer fadeInTimer;
  Timer fadeOutTimer;
  int alpha;
  boolean active;

  public SVScreenShade() {
    super();
    setVisible(false);
    // An all-zero colour with alpha enabled is fully transparent black.
    setBackground(new Color(0x000000,true));
    setOpaque(true);

    fadeInTimer = null;
    fadeOutTimer = null;
    active = false;
  }

  public void instantOut() {
    if(fadeInTimer!=null) {
      fadeInTimer.stop();
      fadeInTimer = null;
    }

    if(fadeOutTimer!=null) {
      fadeOutTimer.stop();
      fadeOutTimer = null;
    }

    active = false;

    // Removes every mouse listener on the label, not only this one, so the label stops catching
    // presses.
    EventListener l[] = this.getListeners(MouseListener.class);
    for(int i=0;i<l.length;++i)
      this.removeMouseListener((MouseListener)l[i]);

    setBackground(new Color(0x000000,true));
    getParent().repaint();
    setVisible(false);
  }

  public void instantIn() {
    if(fadeInTimer!=null) {
      fadeInTimer.stop();
      fadeInTimer = null;
    }

    if(fadeOutTimer!=null) {
      fadeOutTimer.stop();
      fadeOutTimer = null;
    }

    active = true;
    addMouseListener(this);
    setVisible(true);
    setBackground(new Color(0, 0, 0, 100));
    getParent().repaint();
  }

  public void fadeIn() {
    // Only one fade-in may run, and a shade that is already active is not faded in again.
    if(fadeInTimer!=null)
      return;

    if(active)
      return;

    this.setVisible(true);
    active = true;
    addMouseListener(this);
    alpha = 0;

    if(fadeOutTimer!=null) {
      fadeOutTimer.stop();
      fadeOutTimer = null;
    }

    fadeInTimer = new Timer(100, this);
    fadeInTimer.start();
  }

  public void fadeOut() {
    if(fadeOutTimer!=null)
      return;

    // Fade-out always restarts from full strength, even when a fade-in was cut short.
    alpha = 100;

    if(fadeInTimer!=null) {
      fadeInTimer.stop();
      fadeInTimer = null;
    }

    fadeOutTimer = new Timer(100, this);
    fadeOutTimer.start();

  }

  public void mousePressed(MouseEvent e) {
    // While active, presses on the shade show a notice instead of reaching the component
    // underneath, and consuming marks the event as handled.
    SVOptionPane.showMessageDialog(this, UIStrings.STRING_OFFLINE_SHADE_NOTICE);
    e.consume();
  }
  public void mouseClicked(MouseEvent e) {
  }
  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}
  public void mouseReleased(MouseEvent e) {}

  public void actionPerformed(ActionEvent e) {
    if(e.getSource()==fadeInTimer) {
      // Steps of 4 per 100 ms tick take alpha from 0 to 100 after 25 ticks; the 26th tick reaches
      // 104, which is clamped to 100 and stops the timer.
      alpha+=4;
      if(alpha>100) {
        alpha = 100;
        fadeInTimer.stop();
        fadeInTimer = null;
      }

      // The parent is repainted so the area behind the translucent label is redrawn with the new
      // alpha.
      getParent().repaint();
      setBackground(new Color(0, 0, 0, alpha));
    }
    else if(e.getSource()==fadeOutTimer) {
      // From 100 the alpha reaches 0 on the 25th tick, after which the shade is deactivated, its
      // listeners are dropped and the label is hidden.
      alpha-=4;
      if(alpha<1) {
        alpha = 0;
        fadeOutTimer.stop();
        fadeOutTimer = null;
        active = false;
        EventListener l[] = this.getListeners(MouseListener.class);
        for(int i=0;i<l.length;++i)
          this.removeMouseListener((MouseListener)l[i]);
        setVisible(false);
      }

      getParent().repaint();
      setBackground(new Color(0, 0, 0, alpha));
    }
  }
}
