package graphics.color;

import graphics.Color2;

/**
 * Each channel keeps only its low 8 bits before scaling, so -1 becomes 255 (1.0) and 256 wraps to
 * 0.
 */
public class RgbColor extends ColorBase {

    //uses unsigned byte representations of red, green, blue
    public RgbColor(int r, int g, int b) {
        //create red component
        super(new ColorComponent((r & 0xFF) / 255.0));
        //create green component
        ColorComponent cG = new ColorComponent((g & 0xFF) / 255.0);
        addComponent(cG);
        //create blue component
        ColorComponent cB = new ColorComponent((b & 0xFF) / 255.0);
        addComponent(cB);
    }

    /**
     * A null color throws NullPointerException.
     */
    public RgbColor(Color2 color) {
        this(color.getRed(), color.getGreen(), color.getBlue());
    }
}
