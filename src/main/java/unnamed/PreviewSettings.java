/*
 * Keeps preview settings in static fields shared by every caller: a request URL, width and height
 * as strings, and an int orientation. Values stay null, or 0 for orientation, until set, and only
 * the URL setter alters its input.
 */
package unnamed;

public class PreviewSettings
{
    private static String previewRequestUrl = null;
    private static String previewWidth = null;
    private static String previewHeight = null;
    private static int previewOrientation;

    public static String getPreviewHeight()
    {
        return previewHeight;
    }

    public static int getPreviewOrientation()
    {
        return previewOrientation;
    }

    public static String getPreviewRequestUrl()
    {
        return previewRequestUrl;
    }

    public static String getPreviewWidth()
    {
        return previewWidth;
    }

    public static void setPreviewHeight(String s)
    {
        previewHeight = s;
    }

    public static void setPreviewOrientation(int i)
    {
        previewOrientation = i;
    }

    public static void setPreviewRequestUrl(String url)
    {
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        previewRequestUrl = url;
    }

    public static void setPreviewWidth(String s)
    {
        previewWidth = s;
    }
}
