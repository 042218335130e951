// Stand-in for the support library's PreferenceManager (the names its callers use): inflates the
// app's preference XML, its one preference resource, and gives the default SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.mivorio.dev137436.app248515.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Inflates only R.xml.podcast_preferences, and only the root's direct children, each as a
 * ListPreference or a plain Preference; the support library inflates any given resource's whole
 * tree with every tag type.
 */
public class PreferenceManager {
    /** The screen shown. */
    public PreferenceScreen c_3;

    /** Adds the preferences of R.xml.podcast_preferences to root, or to a new screen if null. */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.podcast_preferences)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    screen.add("ListPreference".equals(parser.getName())
                            ? new ListPreference(context, attrs) : new Preference(context, attrs));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        }
        return screen;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
