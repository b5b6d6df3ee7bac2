/*
 * Checked exception with no message or data; callers must catch or declare it.
 */
package exceptions;

public class LicenseRequiredException extends Exception {

}
