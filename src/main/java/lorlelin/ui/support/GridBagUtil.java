/*
 * Static helpers that cut down repeated GridBagLayout setup work. getDefaultConstraints and
 * getInsetConstraints hand out fresh constraint objects whose insets come from the shared
 * defaultInset value. The row and column setters grow the layout's columnWidths, rowHeights,
 * columnWeights and rowWeights arrays on demand. addComponent places a component at a grid cell
 * using a caller-owned GridBagConstraints that is reused across calls. Each Container overload
 * casts the container's layout to GridBagLayout, so it needs that layout to be installed first.
 */
package lorlelin.ui.support;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * GridBagLayout 在使用过程中需要一些规律性的处理。这个类对这些工作进行了抽象，以便
 * 能重复使用。同时还提供了一系列的静态方法，以便与GridBagConstraints协同工作。
 * 从而可以减少应用开发的工作量。
 */
public class GridBagUtil {



    /**
     * 默认的组件间隔
     */
    public static int defaultInset = 4;

    /**
     * 获取基本的约束条件。注意返回的是一个新的实例。
     *
     */
    public static GridBagConstraints getDefaultConstraints() {
        // A new instance on each call, so callers may change it freely; insets read defaultInset
        // now, so later changes to that static only affect later calls.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(defaultInset, defaultInset, defaultInset, defaultInset);
        gbc.weighty = 0;
        gbc.weightx = 0;
        return gbc;
    }

    /**
     * 获取带指定insets边界的约束条件。负值表示取默认值。
     *
     */
    public static GridBagConstraints getInsetConstraints(int top, int left,
        int bottom, int right) {
        // A negative side falls back to defaultInset: getInsetConstraints(0, -1, 8, -1) with the
        // default 4 gives insets (0, 4, 8, 4).
        if (top < 0)
            top = defaultInset;
        if (left < 0)
            left = defaultInset;
        if (bottom < 0)
            bottom = defaultInset;
        if (right < 0)
            right = defaultInset;

        GridBagConstraints gbc = getDefaultConstraints();
        gbc.insets = new Insets(top, left, bottom, right);
        return gbc;
    }

    /**
     * 设置容器内指定列的最小列宽
     *
     */
    public static void setColumnMinWidth(Container c,
        int column, int width) {
        // Throws ClassCastException if the container does not use a GridBagLayout.
        setColumnMinWidth((GridBagLayout)c.getLayout(), column, width);
    }

    /**
     * 设置指定列的最小列宽
     *
     */
    public static void setColumnMinWidth(GridBagLayout gbl,
        int column, int width) {
        // The array is only replaced when it is too short; old entries are copied and new slots
        // are 0. Example: widths {50, 60}, column 4 gives {50, 60, 0, 0, width}.
        int[] widths = gbl.columnWidths;
        if (widths == null) {
            widths = new int[column+1];
        } else if (widths.length < column+1) {
            widths = new int[column+1];
            System.arraycopy(gbl.columnWidths, 0, widths, 0,
                gbl.columnWidths.length);
        }
        // A negative column throws ArrayIndexOutOfBoundsException.
        widths[column] = width;
        gbl.columnWidths = widths;
    }

    /**
     * 设置容器内指定行的最小行高
     *
     */
    public static void setRowMinHeight(Container c,
        int row, int height) {
        setRowMinHeight((GridBagLayout)c.getLayout(), row, height);
    }

    /**
     * Same grow-and-copy rule as setColumnMinWidth, applied to rowHeights.
     */
    public static void setRowMinHeight(GridBagLayout gbl,
        int row, int height) {
        int[] heights = gbl.rowHeights;
        if (heights == null) {
            heights = new int[row+1];
        } else if (heights.length < row+1) {
            heights = new int[row+1];
            System.arraycopy(gbl.rowHeights, 0, heights, 0,
                gbl.rowHeights.length);
        }
        heights[row] = height;
        gbl.rowHeights = heights;
    }

    /**
     * 确保指定的列在容器内有设定的权值。
     *
     */
    public static void setColumnWeight(Container c,
        int column, double weight) {
        setColumnWeight((GridBagLayout)c.getLayout(), column, weight);
    }

    public static void setColumnWeight(GridBagLayout gbl,
        int column, double weight) {
        // Grows columnWeights like the width arrays; filler columns get weight 0.0.
        double[] weights = gbl.columnWeights;
        if (weights == null) {
            weights = new double[column+1];
        } else if (weights.length < column+1) {
            weights = new double[column+1];
            System.arraycopy(gbl.columnWeights, 0, weights, 0,
                gbl.columnWeights.length);
        }
        weights[column] = weight;
        gbl.columnWeights = weights;
    }

    /**
     * 确保指定的行在容器内规定的权值。
     *
     */
    public static void setRowWeight(Container c,
        int row, double weight) {
        setRowWeight((GridBagLayout)c.getLayout(), row, weight);
    }

    public static void setRowWeight(GridBagLayout gbl,
        int row, double weight) {
        // Same grow-and-copy rule, applied to rowWeights.
        double[] weights = gbl.rowWeights;
        if (weights == null) {
            weights = new double[row+1];
        } else if (weights.length < row+1) {
            weights = new double[row+1];
            System.arraycopy(gbl.rowWeights, 0, weights, 0,
                gbl.rowWeights.length);
        }
        weights[row] = weight;
        gbl.rowWeights = weights;
    }

    /**
     * 将组件作为容器的子元素添加进去，并采用特定的位置与方式。
     * 这个操作会修改GridBagConstraints，应该直接调用
     * addComponent而不是container.add
     *
     */
    public static void addComponent(Component c,
        Container container,
        GridBagConstraints gbc, int x,
        int y, int w, int h) {
        // Passes the current anchor and fill, so the restore step in the full overload leaves them
        // unchanged.
        addComponent(c, container, gbc, x, y, w, h,
            gbc.anchor, gbc.fill);
    }

    /**
     * 将组件作为容器的子元素添加进去，并采用特定的位置与方式。
     * 这个操作会修改GridBagConstraints的位置与大小，anchor与fill
     * 在添加后恢复原值。
     *
     */
    public static void addComponent(Component c,
        Container container,
        GridBagConstraints gbc,
        int x, int y, int w, int h,
        int anchor, int fill) {
        LayoutManager lm = container.getLayout();
        // Saved so the per-call anchor and fill do not leak into later components built from the
        // same gbc.
        int oldAnchor = gbc.anchor;
        int oldFill = gbc.fill;

        gbc.anchor = anchor;
        gbc.fill = fill;

        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        ( (GridBagLayout) lm).setConstraints(c, gbc);
        // The constraints are registered before add; GridBagLayout.setConstraints stores its own
        // copy, so gbc can be changed and reused afterwards.
        container.add(c);

        // Only anchor and fill are restored; gridx, gridy, gridwidth and gridheight keep the
        // values from this call.
        gbc.anchor = oldAnchor;
        gbc.fill = oldFill;

    }
}
