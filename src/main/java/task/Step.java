/*
 * One-method interface for a step that can be advanced.
 */
package task;

public interface Step {
    void advance();

}
