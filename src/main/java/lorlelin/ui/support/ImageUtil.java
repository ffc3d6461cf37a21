package lorlelin.ui.support;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;

public class ImageUtil {
    private static Component displayableComponent = null;

    /**
     * Draw an image in a tiled format to cover the area from (0, 0)
     * with the given width and height; the offsets shift the tile pattern.
     * The tracker id is not used.
     */
    public static void
    drawTiledImage(Graphics g, Image image,
                   int trackerID,
                   int imageOffsetX, int imageOffsetY,
                   int width, int height,
                   Component obs) {

        // Draw the image as repeating tiles
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        // AWT reports -1 while the size is not yet known, so nothing is drawn until the image has
        // loaded.
        if (imageWidth < 0 ||
            imageHeight < 0) {
            return;
        }

        // Reduce offsets to within one tile so the first tile starts just left of or above the
        // origin; offset 70 with width 32 starts at x = -6.
        imageOffsetX = imageOffsetX % imageWidth;
        imageOffsetY = imageOffsetY % imageHeight;

        for (int cx = -(imageOffsetX); cx < width; cx += imageWidth) {
            for (int cy = -(imageOffsetY); cy < height; cy += imageHeight) {
                g.drawImage(image, cx, cy, obs);
            }
        }
    }

    /**
     * 接受文件名构建图像。具有一些探测机制。
     * @param obs 用于查找Applet的组件
     * @param imageFileName 图像的文件名
     * @return 创建的图像
     */
    public static Image getImage(Component obs, String imageFileName) {
        Applet appletToUse = null;
        if (obs != null) {
            if (obs instanceof Applet) {
                appletToUse = (Applet)obs;
            }
            // A parent applet takes precedence over the component itself when both are applets.
            if (obs.getParent() instanceof Applet) {
                appletToUse = (Applet)(obs.getParent());
            }
        }
        // Without an applet the name goes to the default toolkit; with one it is resolved against
        // the applet's code base.
        if (appletToUse == null) {
            return Toolkit.getDefaultToolkit().getImage(imageFileName);
        } else {
            return
                appletToUse.getImage(appletToUse.
                                     getCodeBase(),
                                     imageFileName);
        }
    }

    /**
     * Creates an image from the producer, using the applet of the
     * component when there is one, otherwise the default toolkit.
     */
    public static Image createImage(Component obs,
                                    ImageProducer imageProducer) {
        Applet appletToUse = null;
        // obs must not be null here, since getParent is called on it unconditionally.
        if (obs instanceof Applet) {
            appletToUse = (Applet)obs;
        }
        if (obs.getParent() instanceof Applet) {
            appletToUse = (Applet)(obs.getParent());
        }
        if (appletToUse == null) {
            return Toolkit.getDefaultToolkit().
                createImage(imageProducer);
        }
        return appletToUse.createImage(imageProducer);

    }

    public static void setDisplayableComponent(Component comp) {
        displayableComponent = comp;
    }

    public static Image createImage(int width, int height) {
        // Returns null until setDisplayableComponent has been called; the component's own
        // createImage also gives null while it is not displayable.
        if (displayableComponent == null ) {
            return null;
        }
        return displayableComponent.createImage(width, height);
    }


}
