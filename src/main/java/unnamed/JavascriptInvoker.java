/*
 * Single-method callback that takes a JavaScript string to invoke.
 */
package unnamed;

public interface JavascriptInvoker
{
    void invokeJavascript(String js);
}
