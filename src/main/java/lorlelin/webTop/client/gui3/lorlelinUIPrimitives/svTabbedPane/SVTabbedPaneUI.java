/*
 * Paints a Swing tabbed pane in its own style. Tab backgrounds get vertical gradients from SVStyle
 * colors, or one of the drawGradient looks chosen by tabLook. Labels are laid out left-aligned
 * with small parity-based nudges, and the content border adds a gradient strip to the right of the
 * last tab plus highlight lines that leave a gap under the selected tab. BasicTabbedPaneUI drives
 * the calls: it builds the tab rects using the fixed height from calculateMaxTabHeight, then calls
 * layoutLabel, paintTabBackground, paintIcon, paintText and paintContentBorder. Look and colors
 * are instance state set by the constructor through setDefaults; the setters only store values and
 * request no repaint.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svTabbedPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/** SVTabbedPaneUI
  * Tabbed pane UI that paints gradient tabs and the content border using SVStyle colors.
  */
 public class SVTabbedPaneUI extends BasicTabbedPaneUI {
   /** Flat tabs painted with the SVStyle gradients. */
   public static final int TAB_LOOK_FLAT = 0;
   /** Tabs with a gradient running from the top left to the bottom right. */
   public static final int TAB_LOOK_TOPLEFT_TO_BOTTOMRIGHT = 1;
   /** Tabs with a vertical gradient. */
   public static final int TAB_LOOK_METAL = 2;
   /**
    * Paints two drawGradient passes with opposite start and end anchors, each at full
    * magnification.
    */
   public static final int TAB_LOOK_WEBSITE = 3;

   /** Anchor positions used by drawGradient. */
   private static final int CHISEL_GRADIENT_MIDDLE = 0;
   /**
    * convertConstantToPoint maps each anchor to a point on the box: TOP is the middle of the top
    * edge, TOPRIGHT the corner, and so on clockwise; any other value falls back to the centre, as
    * MIDDLE does.
    */
   private static final int CHISEL_GRADIENT_TOP = 1;
   private static final int CHISEL_GRADIENT_TOPRIGHT = 2;
   private static final int CHISEL_GRADIENT_RIGHT = 3;
   private static final int CHISEL_GRADIENT_BOTTOMRIGHT = 4;
   private static final int CHISEL_GRADIENT_BOTTOM = 5;
   private static final int CHISEL_GRADIENT_BOTTOMLEFT = 6;
   private static final int CHISEL_GRADIENT_LEFT = 7;
   private static final int CHISEL_GRADIENT_TOPLEFT = 8;

   /**
    * A selected flat tab is inset by this much on its left and top and narrowed by one pixel more.
    * paintContentBorder subtracts it again so its edge lines meet the tab bevels.
    */
   private static final int SELECTED_TAB_OFFSET = 2;

   /** Defines the inter-tab spacing in pixels. **/
   private static final int INTER_TAB_SPACING = 2;

   /** Defines the offset between the tabs and the left hand side of the window in pixels. **/
   private static final int TAB_OFFSET_HORIZONTAL = -1;
   /** Offset between the tabs and the top of the window in pixels. **/
   private static final int TAB_OFFSET_VERTICAL = 6;


   /**
    * An unknown look value reaches the default branch of the switch in paintTabBackground, so it
    * paints the same as this one.
    */
   private static final int DEFAULT_TAB_LOOK = TAB_LOOK_FLAT;

   private static final int DEFAULT_CORNER_SIZE = 40;
   /**
    * calculateMaxTabHeight returns this, so every tab is 35 px tall whatever its font or icon.
    * paintContentBorder also shifts the TOP content area down by it, and the bevel lines run to
    * it.
    */
   private static final int DEFAULT_TAB_HEIGHT = 35;

   /** Amount of horizontal space between the text for a tab and the end of the tab. */
   private static final int DEFAULT_TAB_END_TEXT_WIDTH = 20;

   /** Amount of horizontal space between start part of tab and the actual icon portion itself. **/
   private static final int DEFAULT_TAB_START_ICON_WIDTH = 10;
   /** Amount of horizontal space between end of the icon portion and the start of the text. **/
   private static final int DEFAULT_TAB_ICON_TEXT_WIDTH = 1;
   /** Amount of horizontal width space to devote to the actual tab icon. **/
   private static final int DEFAULT_TAB_ICON_WIDTH = 50;
   /** Amount of vertical height space to devote to the actual tab icon. **/
   private static final int DEFAULT_TAB_ICON_HEIGHT = 35;

   /** Defines the color that selected tabs should be rendered in by default */
   private static final Color DEFAULT_SELECTED_TAB_COLOR = new Color(227, 233, 255); ;

   /** Defines the default color for non selected tabs.*/
    private static final Color DEFAULT_NON_SELECTED_TAB_COLOR = new Color(93, 129, 243);
   /** Represents the color that normal tab borders should be rendered in*/
   private static final Color DEFAULT_BORDER_COLOR = Color.gray;


   private JTabbedPane parent;

    private Insets currentPadInsets = new Insets(0,0,0,0);
  /* Color definitions */
  private int tabLook;
  private Color selectedTabColor;
  /**
   * The drawGradient looks take both gradient ends from this color (brighter and darker) for every
   * tab, selected or not.
   */
  private Color nonSelectedTabColor;
  private int cornerSize;
  private Color borderColor;

   /**
    * Fields are filled before BasicTabbedPaneUI installs the UI, so the painting methods find a
    * look and colors in place.
    */
   public SVTabbedPaneUI(JTabbedPane parentIn) {
     parent = parentIn;
     setDefaults();
   }

    /**
     * Runs after super.installDefaults has loaded the UIManager values, so the 1 px gap replaces
     * the look-and-feel default; layoutLabel passes it to layoutCompoundLabel as the space between
     * icon and text.
     */
    protected void installDefaults() {
        super.installDefaults();
        textIconGap = DEFAULT_TAB_ICON_TEXT_WIDTH;
    }

   private void setDefaults() {
      setTabLook(DEFAULT_TAB_LOOK);
      setSelectedTabColor(DEFAULT_SELECTED_TAB_COLOR);
      // This second call replaces the value set just above, so the effective default selected
      // color is SVStyle.SV_CHANGED_WINDOW_COLOR.
      setSelectedTabColor(SVStyle.SV_CHANGED_WINDOW_COLOR);

      setNonSelectedTabColor(DEFAULT_NON_SELECTED_TAB_COLOR);
      setCornerSize(DEFAULT_CORNER_SIZE);
      setBorderColor(DEFAULT_BORDER_COLOR);
      selectedTabPadInsets = UIManager.getInsets( "TabbedPane.tabInsets");
   }

   /**
    * Sets the look of tabs.
    * TAB_LOOK_FLAT is the default.
    */
   public void setTabLook(int tabLookIn) {
      tabLook = tabLookIn;
   }

   /**
    * Sets the color to paint the selected tab with.
    */
   public void setSelectedTabColor(Color selectedTabColorIn) {
      selectedTabColor = selectedTabColorIn;
   }

   public void setNonSelectedTabColor(Color nonSelectedTabColorIn) {
      nonSelectedTabColor = nonSelectedTabColorIn;
   }

   public void setCornerSize(int cornerSizeIn) {
      cornerSize = cornerSizeIn;
   }

   public void setBorderColor(Color borderColorIn) {
      borderColor = borderColorIn;
   }

    /**
     * Turns shape and text antialiasing on, then paints the title in one of two ways. An HTML
     * title goes through its View, drawn 5 px above textRect to match the 5 px lift in paintIcon.
     * A plain title uses the tab's foreground when enabled, and an embossed double draw when
     * disabled.
     */
    protected void paintText(Graphics g, int tabPlacement,
                                    Font font, FontMetrics metrics,
                                    int tabIndex, String title,
                                    Rectangle textRect, boolean isSelected) {
        Graphics2D g2D = (Graphics2D) g;
        Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object textAntialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);

        g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


        // BasicTabbedPaneUI keeps a View only for titles that are HTML, so null here means plain
        // text.
        View v = getTextViewForTab(tabIndex);

        if (v != null) {
            // html
            if (isSelected) {
                // The selected tab paints a copy of its HTML view, made from its current title with
                // the selected text color added by createSelectedHTMLView.
                v =  createSelectedHTMLView(tabIndex);
            }

            // Works on a copy so the shared textRect is not shifted; only y changes, by minus 5.
            Rectangle newRect = new Rectangle();
            newRect.x = textRect.x;
            newRect.y = textRect.y -5;
            newRect.width = textRect.width;
            newRect.height = textRect.height;

            v.paint(g, newRect);
        }
        else {
            // plain text
            int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);

            // Both the whole pane and this tab must be enabled; otherwise the disabled branch
            // runs.
            if ( tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex) ) {
                g.setColor(tabPane.getForegroundAt(tabIndex));
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title,
                                                             mnemIndex,
                                                             textRect.x, textRect.y + metrics.getAscent());
            } else { // tab disabled
                // Draws the title brighter at the text position, then darker one pixel up and
                // left, giving an engraved look from the tab's background color.
                g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,
                                                             textRect.x, textRect.y + metrics.getAscent());
                g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title, mnemIndex,
                                                             textRect.x - 1, textRect.y + metrics.getAscent() - 1);
            }
            // Puts back the hints saved at the start, so painting that follows on the same
            // Graphics keeps its earlier settings.
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasingPreviousState);
        }

    }

  /**
   * Gives LEFT placement +1, RIGHT -1, and TOP or BOTTOM width % 2. A 101 px wide tab moves right
   * by 1 and a 100 px one by 0. Selection does not change the result.
   */
  protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
      Rectangle tabRect = rects[tabIndex];
      int nudge = 0;
      switch(tabPlacement) {
          case LEFT:
              nudge = 1;
              break;
          case RIGHT:
                  nudge = -1;
                  break;
          case BOTTOM:
          case TOP:
          default:
                  nudge = tabRect.width %2;
              break;
      }
      return nudge;
  }

  /**
   * Gives TOP +1, BOTTOM -1, and LEFT or RIGHT height % 2. With the fixed 35 px height that last
   * case is always 1.
   */
  protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
      Rectangle tabRect = rects[tabIndex];
      int nudge = 0;
      switch(tabPlacement) {
          case LEFT:
          case RIGHT:
              nudge = tabRect.height % 2;
              break;
          case BOTTOM:
              nudge = -1;
              break;
          case TOP:
          default:
              nudge = 1;
              break;
      }
      return nudge;
  }

  protected void paintIcon(Graphics g, int tabPlacement,
                                   int tabIndex, Icon icon, Rectangle iconRect,
                                  boolean isSelected) {
      // Clones so the caller's iconRect stays unchanged, then lifts the icon 5 px, the same lift
      // paintText applies to HTML text.
      Rectangle modifiedIconRect = (Rectangle)iconRect.clone();
      modifiedIconRect.translate(0, -5);
      super.paintIcon(g, tabPlacement, tabIndex,icon, modifiedIconRect,
                                   isSelected);
  }

  /**
   * Lays out icon and text so the label starts at the tab's left edge, vertically centred (0 is
   * SwingConstants.CENTER), with text trailing the icon by textIconGap. Both rects are then moved
   * by the placement nudges.
   */
  protected void layoutLabel(int tabPlacement,
                                 FontMetrics metrics, int tabIndex,
                                 String title, Icon icon,
                                 Rectangle tabRect, Rectangle iconRect,
                                 Rectangle textRect, boolean isSelected ) {

      // layoutCompoundLabel writes the positions, so both rects start from zero.
      iconRect.y = 0;
      iconRect.x = 0;
      textRect.y = 0;
      textRect.x = 0;

      View v = getTextViewForTab(tabIndex);
      if (v != null) {
          // layoutCompoundLabel reads the component's "html" client property to measure an HTML
          // title with its View instead of as plain text.
          tabPane.putClientProperty("html", v);
      }

      SwingUtilities.layoutCompoundLabel(
                                         tabPane, metrics, title, icon,
                                         0,
                                         SwingConstants.LEFT,
                                         SwingConstants.CENTER,
                                         SwingConstants.TRAILING,
                                         tabRect,
                                         iconRect,
                                         textRect,
                                         textIconGap);

      // Cleared right away so the View set for this tab doesn't affect the next tab's layout or
      // other users of the property.
      tabPane.putClientProperty("html", null);

      int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
      int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
      iconRect.x += xNudge;
      iconRect.y += yNudge;
      textRect.x += xNudge;
      textRect.y += yNudge;
  }


   /**
    * Left empty, so no focus outline is drawn on any tab.
    */
   protected void paintFocusIndicator(Graphics g,
                                      int tabPlacement,
                                      Rectangle[] rects,
                                      int tabIndex,
                                      Rectangle iconRect,
                                      Rectangle textRect,
                                      boolean isSelected) {
   }


  protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
      Graphics2D g2D = (Graphics2D) g;
          Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      int offsetHorizontal = x - 1 + tabIndex * 2;
      int adjustedHeight = h;
      Area originalClip = new Area(g.getClip());
      Area noDrawClip = new Area(originalClip);
      noDrawClip.subtract(new Area(new Rectangle(offsetHorizontal+1, y + adjustedHeight/2-2, w-1, adjustedHeight)));
      g.setClip(noDrawClip);
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
     					RenderingHints.VALUE_ANTIALIAS_ON);

      g.setColor(borderColor);
      g.setClip(originalClip);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
   }

  /**
   * Moves the tab 2 px left and 6 px up. For the flat look it fills a vertical SVStyle gradient,
   * the selected colors when isSelected, then draws bevel lines. Example, selected with x=100,
   * y=10, w=80, h=35: left becomes 100, top 4+2=6, width 77. The fill is (100, 6, 77, 38), and the
   * right bevel at x=176 runs from 0 to 42.
   */
  protected void paintTabBackground(Graphics g, int tabPlacement,
                                     int tabIndex,
                                     int x, int y, int w, int h,
                                    boolean isSelected ) {
    int offsetHorizontal = x - 2;
    int adjustedHeight = h;
    Area originalClip = new Area(g.getClip());

    // Lifts the tab by 6 px; both GradientPaints below are built from this lifted y, so they span
    // y-2 to y+h-2 of the new y.
    y = y - TAB_OFFSET_VERTICAL;
    GradientPaint grPaintSelected = new GradientPaint(
    offsetHorizontal, y - TAB_OFFSET_VERTICAL + 4,
    SVStyle.getColor(SVStyle.COLOR_35_TAB_SELECTOR_GRADIENT_TOP),
    offsetHorizontal, y - TAB_OFFSET_VERTICAL + h + 4,
    SVStyle.getColor(SVStyle.COLOR_35_TAB_SELECTOR_GRADIENT_BOTTOM));
    GradientPaint grPaint = new GradientPaint(
    offsetHorizontal, y - TAB_OFFSET_VERTICAL + 4,
    SVStyle.getColor(SVStyle.COLOR_35_TAB_GRADIENT_TOP),
    offsetHorizontal, y - TAB_OFFSET_VERTICAL + h + 4,
    SVStyle.getColor(SVStyle.COLOR_35_TAB_GRADIENT_BOTTOM));

    // The gradient looks use this single color for every tab, so they show no selected state.
    Color color = nonSelectedTabColor;
    int temporaryTabLook = tabLook;
    switch (tabLook) {
        case TAB_LOOK_TOPLEFT_TO_BOTTOMRIGHT:
            drawGradient(g, 0.0, CHISEL_GRADIENT_TOPLEFT, CHISEL_GRADIENT_BOTTOMRIGHT, color.brighter(), color, offsetHorizontal, y, w, adjustedHeight);
            break;
        case TAB_LOOK_METAL:
            // At 0.4 the anchors come from a box 40% of the tab's size. For w=80 and h=35 the
            // start (brighter) is (x+16, y+14) and the end (darker) is (x+16, y). The shade
            // changes over the top 14 px and holds below.
            drawGradient(g, 0.4, CHISEL_GRADIENT_BOTTOM, CHISEL_GRADIENT_TOP, color.brighter(), color.darker(), offsetHorizontal, y, w, adjustedHeight);
            break;
        case TAB_LOOK_WEBSITE:
            drawGradient(g, 1.0, CHISEL_GRADIENT_BOTTOM, CHISEL_GRADIENT_TOP, color.brighter(), color.darker(), offsetHorizontal, y, w, adjustedHeight/2);
            drawGradient(g, 1.0, CHISEL_GRADIENT_TOP, CHISEL_GRADIENT_BOTTOM, color.brighter(), color.darker(), offsetHorizontal, adjustedHeight/2, w, adjustedHeight);
            break;
        case TAB_LOOK_FLAT:
        default:
            int offsetVertical = y;
            Graphics2D g2d = (Graphics2D) g;
            if (isSelected) {
                offsetVertical += SELECTED_TAB_OFFSET;
                offsetHorizontal += SELECTED_TAB_OFFSET;
                w -= (SELECTED_TAB_OFFSET + 1 );
                g2d.setPaint(grPaintSelected);
            }
            else {
                g2d.setPaint(grPaint);
            }

            g2d.fill(new Rectangle2D.Double(offsetHorizontal, offsetVertical ,
                                           w  , h + TAB_OFFSET_VERTICAL - 3 ));

            // The first tab has no left bevel, so the run starts flush.
            if (tabIndex!=0) {//draw left bevel line unless it's the first tab
              g.setColor(SVStyle.SV_BLUE_LEFT_BEVEL);
              // Bevel lines start at y=0, the top of the pane, not at the tab's lifted top.
              g.drawLine(offsetHorizontal, 0, offsetHorizontal, offsetVertical + DEFAULT_TAB_HEIGHT + 1);
            }
            //draw right bevel line
            g.setColor(SVStyle.SV_BLUE_RIGHT_BEVEL);
            g.drawLine(offsetHorizontal + w - 1, 0, offsetHorizontal + w - 1, offsetVertical + DEFAULT_TAB_HEIGHT + 1);

            break;
    }
    tabLook = temporaryTabLook;
    g.setClip(originalClip);
  }
  /** When this method is called Graphics2D should already be set up with a particular clip path along with correct antialiasing hints. */
  private void drawGradient(Graphics g, double magnification,
                            int gradientStart, int gradientEnd,
                            Color gradientStartColor, Color gradientEndColor,
                            int x, int y, int width, int height) {

      // Anchors are placed in a box scaled by magnification, but the fill below covers the full
      // box. GradientPaint is acyclic, so pixels past either anchor keep that end's color.
      Point gradientStartPoint = convertConstantToPoint(gradientStart, x, y, (int)(width*magnification), (int)(height*magnification));
      Point gradientEndPoint = convertConstantToPoint(gradientEnd, x, y, (int)(width*magnification), (int)(height*magnification));
      GradientPaint gp = new GradientPaint(gradientStartPoint, gradientStartColor, gradientEndPoint, gradientEndColor );
      ((Graphics2D)g).setPaint(gp);
      g.fillRect(x, y, width, height);
  }

  /**
   * Uses integer division for the half positions: width 35 gives x + 17.
   */
  private Point convertConstantToPoint(int constant, int x, int y, int width, int height) {
      Point pointToReturn;

      switch(constant) {
          case CHISEL_GRADIENT_MIDDLE:
            pointToReturn = new Point(x + width/2, y + height/2);
            break;
          case CHISEL_GRADIENT_TOP:
            pointToReturn = new Point(x + width/2, y);
            break;
          case CHISEL_GRADIENT_TOPRIGHT:
             pointToReturn = new Point(x + width, y);
             break;
          case CHISEL_GRADIENT_RIGHT:
             pointToReturn = new Point(x + width, y + height/2);
             break;
          case CHISEL_GRADIENT_BOTTOMRIGHT:
             pointToReturn = new Point(x + width, y + height);
             break;
          case CHISEL_GRADIENT_BOTTOM:
             pointToReturn = new Point(x + width/2, y + height);
             break;
          case CHISEL_GRADIENT_BOTTOMLEFT:
             pointToReturn = new Point(x, y + height);
             break;
          case CHISEL_GRADIENT_LEFT:
             pointToReturn = new Point(x, y + height/2);
             break;
          case CHISEL_GRADIENT_TOPLEFT:
             pointToReturn = new Point(x, y);
             break;
          default:
            pointToReturn = new Point(x + width/2, y + height/2);
            break;
      }
      return pointToReturn;
   }


  /**
   * Works out the content area from the pane size and insets, moving it past the tab area for the
   * given placement. It then paints the strip right of the last tab and the top highlight lines.
   * The gradient runs from above the tab area down to just inside the content top.
   */
  protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
      Area originalClip = new Area(g.getClip());
    int width = tabPane.getWidth();
    int height = tabPane.getHeight();
    Insets insets = tabPane.getInsets();

    int x = 0;
    int y = insets.top;
    int w = width - insets.right - insets.left;
    int h = height - insets.top - insets.bottom;
    switch(tabPlacement) {
      case LEFT:
        x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        w -= (x - insets.left);
        break;
      case BOTTOM:
        h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        break;
      case RIGHT:
        w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        break;
      case TOP:
      default:
        // For TOP the content starts DEFAULT_TAB_HEIGHT below the top inset, not below the
        // computed tab-area height.
        y += (DEFAULT_TAB_HEIGHT);
        h -= (y - insets.top);
    }

      // create top and front edges for tabs
      // gradient paint the blue bottom area
      GradientPaint grPaint = new GradientPaint(x, y - maxTabHeight - TAB_OFFSET_VERTICAL, SVStyle.getColor(SVStyle.COLOR_35_TAB_GRADIENT_TOP), x , y + INTER_TAB_SPACING/2, SVStyle.getColor(SVStyle.COLOR_35_TAB_GRADIENT_BOTTOM));

      // The strip fill further down uses this paint.
      Graphics2D g2d = (Graphics2D) g;
      g2d.setPaint(grPaint);

      // draw edge to the right of the rightmost tab
      int size = rects.length;
      // With no tabs nothing is drawn; this also prevents reading rects[-1] below.
      if (size == 0) {
          return;
      }
      // The right edge of the last tab in layout order is where the filler strip begins.
      double xLastTab = rects[size - 1].getMaxX();
      rects[size - 1].getMinY();

      // With y=35 the strip covers rows -1 to 33, starting 3 px left of the last tab's edge so it
      // meets that tab's right bevel. Its width w reaches past the pane and is cut off by the
      // clip.
      g2d.fill(new Rectangle2D.Double(xLastTab - SELECTED_TAB_OFFSET - 1, y - DEFAULT_TAB_HEIGHT - 1, w,  DEFAULT_TAB_HEIGHT ));
          g.setColor(SVStyle.SV_BLUE_LEFT_BEVEL);
          // A left bevel on the strip mirrors the bevels drawn between tabs in paintTabBackground.
          g.drawLine((int)xLastTab - SELECTED_TAB_OFFSET, y - DEFAULT_TAB_HEIGHT - 1, (int)xLastTab - SELECTED_TAB_OFFSET,  y - 1);

      // draw top border lines
      g.setColor(SVStyle.getColor(SVStyle.COLOR_35_TAB_HORIZONTAL_TOP));
      // Grows the clip 2 px above and 8 px below its bounds, so the line at y = -1 is not removed
      // when the clip starts at row 0; originalClip is put back at the end.
      Rectangle rect = g.getClipBounds();
      g.setClip(rect.x, rect.y - 2, rect.width, rect.height + 10);
      g.drawLine(x , -1, x + w, -1);

      //draw second parallel containing-layer under the selected tab on the top border
      int xSelectedTab = rects[tabPane.getSelectedIndex()].x;
      int selectedWidth = rects[tabPane.getSelectedIndex()].width;
      g.setColor(SVStyle.getColor(SVStyle.COLOR_35_TAB_HORIZONTAL_BOTTOM_1));
      //draw lighter 2 pixels as third line of top gradient, only do this on the left and right of the selected tab
      g.drawLine(x - 1, y - INTER_TAB_SPACING, xSelectedTab - 1, y - INTER_TAB_SPACING);
      g.drawLine(xSelectedTab + selectedWidth - SELECTED_TAB_OFFSET-2, y - INTER_TAB_SPACING, x +w , y - INTER_TAB_SPACING);
      g.setColor(SVStyle.getColor(SVStyle.COLOR_35_TAB_HORIZONTAL_BOTTOM_2));
      g.drawLine(x - 1, y - INTER_TAB_SPACING +1, xSelectedTab - 1, y - INTER_TAB_SPACING + 1);
      g.drawLine(xSelectedTab + selectedWidth - SELECTED_TAB_OFFSET-2, y - INTER_TAB_SPACING + 1, x +w , y - INTER_TAB_SPACING + 1);
      g.setClip(originalClip);
  }

  /**
   * The run layout sees every tab as 35 px tall, whatever its placement or content.
   */
  protected int calculateMaxTabHeight(int tabPlacement) {
      return DEFAULT_TAB_HEIGHT;
  }

  /**
   * Adds the maximum tab width per run, takes off the overlap between each pair of neighbouring
   * runs, then adds the left and right tab-area insets. Zero runs give 0. Example: 2 runs of 100
   * px, overlay 2, insets 2 and 3: 200 - 2 + 5 = 203.
   */
  protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
      Insets tabAreaInsets = getTabAreaInsets(tabPlacement);
      int tabRunOverlay = getTabRunOverlay(tabPlacement);
      return (vertRunCount > 0 ?
          (maxTabWidth * vertRunCount) - (tabRunOverlay * (vertRunCount - 1)) +
              tabAreaInsets.left + tabAreaInsets.right : 0);

  }



    /**
     * Builds a new View from the tab's current title on each call. The selected text color is
     * spliced in as "color: #hex;" just before the first "font-family", so it falls inside the
     * same style declaration. A title without "font-family" stays unchanged and looks like an
     * unselected tab.
     */
    private View createSelectedHTMLView(int tabIndex) {
        String        title = tabPane.getTitleAt(tabIndex);
        int iStart = title.indexOf("font-family");
        // insert the selected text color in front of the font-family style
        if (iStart >= 0) {
            String beg = title.substring(0, iStart);
            beg = new StringBuffer().append(beg).append("color: #").append(SVStyle.getColorAsHexString(SVStyle.COLOR_35_TAB_SELECTED_TEXT)).append(";").toString();
            String newTitle = new StringBuffer().append(beg).append(title.substring(iStart)).toString();
            title = newTitle;
        }
        return BasicHTML.createHTMLView(tabPane, title);
    }

 }
