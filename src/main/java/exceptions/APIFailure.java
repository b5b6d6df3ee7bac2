/*
 * Checked exception with no data of its own; the fixed serialVersionUID keeps its serialized form
 * stable.
 */
package exceptions;

public class APIFailure extends Exception {
    private static final long serialVersionUID = 1L;

}
