/*
 * Stand-in for the outside indicator library com.pm10.library, which no registry serves: a small
 * replacement written for this app, with only what ui.view.ViewPagerIndicator uses.
 */
package com.pm10.library;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.pm10.library.utils.PixelUtils;

/**
 * A page indicator view: the subclass draws itemCount marks and highlights selectPosition.
 */
public abstract class IndicatorBase extends View {
    protected Context context;
    protected IndicatorType type;
    protected int itemCount;
    protected int selectPosition;
    protected int lineWidth;
    protected int lineHeight;
    protected int gap;
    protected int strokeWidth;

    public IndicatorBase(Context context) {
        this(context, null);
    }

    public IndicatorBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        type = getType();
        lineWidth = PixelUtils.dpToPx(context, 16);
        lineHeight = PixelUtils.dpToPx(context, 4);
        gap = PixelUtils.dpToPx(context, 8);
        strokeWidth = PixelUtils.dpToPx(context, 1);
    }

    protected abstract IndicatorType getType();

    public void setupWithViewPager(ViewPager viewPager) {
        itemCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        selectPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPosition = position;
                invalidate();
            }
        });
        invalidate();
    }

    protected Paint getFillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    protected Paint getStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }
}
