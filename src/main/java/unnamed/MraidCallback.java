/*
 * Actions an MRAID ad view can ask of its host: close, open a URL, set orientation and toggle
 * custom close.
 */
package unnamed;

import com.gemius.sdk.adocean.internal.mraid.MraidController;

public interface MraidCallback
{
    void closeWidget();

    void openUrl(String url);

    void setOrientationProperties(MraidController.OrientationProperties properties);

    void useCustomClose(boolean customClose);
}
