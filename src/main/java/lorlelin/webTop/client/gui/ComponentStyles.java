package lorlelin.webTop.client.gui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;

public class ComponentStyles {

    static Font titleFont = null;

    public static void setTitleStyle(Label label){
      label.setFont(getTitleFont());
      label.setForeground(getTitleColor());
    }

    public static Color getTitleColor(){
      return new Color(0, 0, 128);
    }

    public static Font getTitleFont(){
      // The lazy caching is unsynchronized, so two threads racing here may each build a Font and
      // the last write wins; the fonts are equal, so callers get the same style either way.
      if(titleFont != null) return titleFont;
      titleFont = new Font("Helvetica", Font.PLAIN, 20);
      return titleFont;
    }

    static Font headerFont = null;

    public static void setHeaderStyle(Label label){
      label.setFont(getHeaderFont());
      label.setForeground(getHeaderColor());
    }

    public static Color getHeaderColor(){
      return new Color(0, 0, 0);
    }

    public static Font getHeaderFont(){
      if(headerFont != null) return headerFont;
      headerFont = new Font("Helvetica", Font.BOLD, 12);
      return headerFont;
    }

    static Font boldButtonFont = null;

    public static void setBoldButtonStyle(Button button){
        button.setFont(getBoldButtonFont());
        button.setForeground(getBoldButtonColor());
    }

    public static Color getBoldButtonColor(){
      return new Color(0, 0, 192);
    }

    public static Font getBoldButtonFont(){
      if(boldButtonFont != null) return boldButtonFont;
      boldButtonFont = new Font("Helvetica", Font.BOLD, 16);
      return boldButtonFont;
    }

    public static void centerFrame(Window frame){
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();

        // The size is clamped only for the position calculation, which keeps the location at or
        // above zero for oversized windows; the window itself is not resized. Example: on a
        // 1024x768 screen, a 400x300 window is placed at (312, 234).
        if (frameSize.height > screenSize.height) {
          frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
          frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    public static void bottomRightFrame(Window frame){
       int bottomMargin = 100;
       int rightMargin = 40;
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Shrinking the usable screen by the margins keeps the window 40 pixels from the right
        // edge and 100 from the bottom. Example: a 300x200 window on a 1024x768 screen lands at
        // (684, 468).
        screenSize.height -= bottomMargin;
        screenSize.width -= rightMargin;
        Dimension frameSize = frame.getSize();
        if (frameSize.height > screenSize.height) {
          frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
          frameSize.width = screenSize.width;
        }
        frame.setLocation((screenSize.width - frameSize.width), (screenSize.height - frameSize.height));
    }
}
