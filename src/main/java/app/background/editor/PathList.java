/*
 * Holds the activity and an initially empty, growable list of path strings; Listener lets a caller
 * receive progress as a percentage.
 */
package app.background.editor;

import com.dranolio.backgroundreplacer.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class PathList {

    public MainActivity activity;
    public final List<String> paths;

    public interface Listener {
        void onProgress(int percent);
    }

    public PathList(MainActivity activity) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }
        this.activity = activity;
        paths = new ArrayList<>();
    }
}
