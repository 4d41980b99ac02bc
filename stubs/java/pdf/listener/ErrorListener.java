/*
 * Stand-in for the PDF viewer library's error listener (not served by any registry).
 */
package pdf.listener;

public interface ErrorListener {
    void onError(Throwable t);
}
