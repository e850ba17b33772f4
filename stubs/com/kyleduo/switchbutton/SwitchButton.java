// Stand-in for kyleduo SwitchButton (com.kyleduo.switchbutton:library, not served by any registry):
// a small toggle drawn as a track and a thumb; setChecked slides the thumb, setCheckedImmediately
// jumps.
package com.kyleduo.switchbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float thumbPosition;
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        thumbPosition = isChecked() ? 1f : 0f;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(thumbPosition, checked ? 1f : 0f);
        animator.setDuration(250);
        animator.addUpdateListener(a -> {
            thumbPosition = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setCheckedImmediately(boolean checked) {
        super.setChecked(checked);
        if (animator != null) {
            animator.cancel();
        }
        thumbPosition = checked ? 1f : 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        // The track colours are fixed in this stub, while the library takes them from its tint and
        // colour attributes.
        paint.setColor(isChecked() ? 0xFF2E7D32 : 0xFF9E9E9E);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(r + (w - 2 * r) * thumbPosition, r, r * 0.8f, paint);
    }
}
