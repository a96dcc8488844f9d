/*
 * Draws one circle per page, filling the circle of the selected page with a different colour.
 * setupWithViewPager listens for page changes to update selectPosition and redraw, and sizes the
 * view from the item count. A count set through setCount before setup replaces the adapter's
 * count; a count of 0 means the adapter's count is used. The view must already have layout params
 * when setup runs, because it resizes them.
 */
package com.zalvorio.carposmobile.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.zalvorio.carposmobile.R;
import com.pm10.library.IndicatorBase;
import com.pm10.library.IndicatorType;
import com.pm10.library.utils.PixelUtils;

/**
 * ViewPager 의 인디케이터
 */

public class ViewPagerIndicator extends IndicatorBase {

    /**
     * A 6dp radius converted to pixels.
     */
    private int indicatorRadius = PixelUtils.dpToPx(context,6);
    private int count = 0;

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int _count){
        count = _count;
    }

    @Override
    protected IndicatorType getType() {
        return IndicatorType.CIRCLE;
    }

    @Override
    public void setupWithViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPosition = position;
                // Only the selected index changes, so a redraw is enough and no new layout is
                // needed.
                invalidate();
            }
        });

        if(count == 0) {
            itemCount = viewPager.getAdapter().getCount();
        }else{
            itemCount = count;
        }
        // getLayoutParams is null until the view has been given parameters, which would make the
        // width assignments below throw.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        switch (type) {
            case LINE:
                layoutParams.width = itemCount * lineWidth + gap * (itemCount - 1) + strokeWidth * 2;
                layoutParams.height = lineHeight;
                break;

            case CIRCLE:
                // Example with radius 12, gap 8 and stroke width 1 for 3 items: width 3*24 + 8*2 +
                // 2 = 90 and height 24 + 2 = 26.
                layoutParams.width = itemCount * indicatorRadius * 2 + gap * (itemCount - 1) + strokeWidth * 2;
                layoutParams.height = indicatorRadius * 2 + strokeWidth * 2;
                break;

            default:
                break;

        }
        setLayoutParams(layoutParams);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paints are rebuilt on every draw from the colour resources.
        final Paint fillPaint = getFillPaint(context.getResources().getColor(R.color.colorIndicatorNotSelected));
        final Paint selectPaint = getFillPaint(context.getResources().getColor(R.color.colorIndicatorSelected));
        final Paint strokePaint = getStrokePaint(context.getResources().getColor(R.color.colorIndicatorStroke));

        if (itemCount <= 0) {
            return;
        }

        float currentX;

        //기준 y값
        final float y = canvas.getClipBounds().centerY();
        // The first centre is one radius plus one stroke width from the left, so the stroke fits
        // inside the view. With radius 12, stroke 1 and gap 8, the centres are 13, 45 and 77, and
        // the last circle ends at 90, the width computed in setup.
        currentX = indicatorRadius + strokeWidth;
        for (int i = 0; i < itemCount; i++) {
            //아이템 그리기
            canvas.drawCircle(currentX, y, indicatorRadius, (i == selectPosition) ? selectPaint : fillPaint);
            // The outline is drawn over each filled circle, selected or not.
            canvas.drawCircle(currentX, y, indicatorRadius, strokePaint);

            //다음 아이템 위치 잡기
            currentX += (2 * indicatorRadius + gap);

        }
    }
}
