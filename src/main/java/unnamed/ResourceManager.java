/*
 * Loads the close-button image packaged on the classpath and turns it into a Drawable sized in
 * density-independent pixels. loadDrawable decodes the stream, scales the bitmap by the screen
 * density and closes the stream in every case. It returns null rather than throwing when the image
 * is missing or cannot be decoded or scaled.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;

public class ResourceManager
{
    ResourceManager() {}

    public static Drawable loadCloseButton(Context context)
    {
        return loadDrawable(context, "/res/drawable/adoceansdk_close_interstitial_button.png");
    }

    private static Drawable loadDrawable(Context context, String resourcePath)
    {
        InputStream input = null;

        try {
            input = ResourceManager.class.getResourceAsStream(resourcePath);
            Bitmap bitmap = BitmapFactory.decodeStream(input);

            if(bitmap != null) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                // Treating each pixel as one dp multiplies by the display density and truncates: a
                // 30 px wide image becomes 60 px at density 2.0 and 45 px at 1.5.
                int scaledWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageWidth, metrics);
                int scaledHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageHeight, metrics);

                Bitmap scaledBitmap;
                // At density 1.0 the sizes match and the decoded bitmap is used without a copy.
                if(scaledWidth == imageWidth && scaledHeight == imageHeight)
                { scaledBitmap = bitmap; }
                else
                { scaledBitmap =  Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);  }

                return new BitmapDrawable(context.getResources(), scaledBitmap);
            } else {
                return null;
            }
        }
        catch (Exception e) {
            // Any Exception is logged without its stack trace and yields null; other throwables
            // fall to the next handler, which logs them in full.
            Logger.i("ResourceManager cannot find resource " + resourcePath);
            return null;
        }
        catch (Throwable e) {
            Logger.i("Cannot load resource " + resourcePath, e);
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Exception e) {}
            }
        }
    }
}
