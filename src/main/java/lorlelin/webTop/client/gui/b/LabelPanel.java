package lorlelin.webTop.client.gui.b;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;

import lorlelin.ui.support.GridBagUtil;

/**
 * A LabelPanel is a wrapper around a label: it adds constraints.
 */
public class LabelPanel extends Panel {
  /**
   * Creates a {@code LabelPanel} holding a single label showing {@code text}.
   *
   * @param text The String form of the text to appear on our single-label panel.
   */
  public LabelPanel(final String text) {
    final GridBagLayout mainPanelLayout = new GridBagLayout();
    setLayout(mainPanelLayout);
    final GridBagConstraints consPnL2 = GridBagUtil.getInsetConstraints(0, 0, 0, 0);
    final Label contentsLabel = new Label(text);
    GridBagUtil.addComponent(contentsLabel, this, consPnL2, 0, 0, 1, 1);
    // Giving the only column and row weight 1.0 lets the label's cell take all spare space in the
    // panel.
    GridBagUtil.setColumnWeight(this, 0, 1.0);
    GridBagUtil.setRowWeight(this, 0, 1.0);
  }
}
