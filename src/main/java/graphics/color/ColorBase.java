package graphics.color;

import java.util.ArrayList;
import java.util.List;

/**
 * A colour as an ordered list of its channel components (e.g. red, green, blue).
 */
public class ColorBase {
    private final List<ColorComponent> components = new ArrayList<>();

    public ColorBase(ColorComponent first) {
        components.add(first);
    }

    public void addComponent(ColorComponent component) {
        components.add(component);
    }
}
