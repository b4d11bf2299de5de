/*
 * Declares a public class in the color package with no fields, constructors or methods of its own.
 */
package graphics.color;

public class Builder {
}
