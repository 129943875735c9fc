package ma.snrt.live.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, as its layouts inflate it.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Only the two-argument constructor exists, the one that layout inflation calls.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
