package graphics.color;

/**
 * One channel of a colour, as a fraction from 0.0 to 1.0.
 */
public class ColorComponent {
    private final double value;

    public ColorComponent(double value) {
        this.value = value;
    }
}
