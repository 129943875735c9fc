package ma.snrt.live.libs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning wheel shown while a stream loads.
 */
public class ProgressWheel extends ProgressBar {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indeterminate, since a loading stream has no known progress to show.
        setIndeterminate(true);
    }
}
