package ind.fem.black.rayyan.blendicons;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The flat button of the app's screens.
 */
public class FButton extends Button {

    public FButton(Context context) {
        this(context, null);
    }

    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.fbutton);
        setTextColor(Color.WHITE);
    }
}
