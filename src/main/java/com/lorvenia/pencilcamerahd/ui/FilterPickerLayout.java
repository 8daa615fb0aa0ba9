/*
 * Shows a horizontally scrolling strip with one framed, slightly tilted image button per filter
 * from FilterManager, each showing that filter's sample image. createControls makes the scroll
 * view, its inner row and the caption; initLayout then places them and fills the row. Each
 * button's tag is its filter index, so a listener attached through getButtons can map a tap back
 * to fm.get(i).
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.RotateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.core.FilterManager;
import com.lorvenia.pencilcamerahd.lib.R;

import java.util.ArrayList;
import java.util.Random;

public class FilterPickerLayout extends LayoutBase
{

    public FilterPickerLayout(Context context)
    {
        super(context);
    }
    HorizontalScrollView scrollView;
    LinearLayout container;
    TextView caption;
    ArrayList<ImageButton> buttons;

    @Override
    public void createControls()
    {
        scrollView = new HorizontalScrollView(getContext());
        container = new LinearLayout(getContext());
        caption = createTextView(Color.BLACK, 0.6f, resizeV(1.4f));
        caption.setGravity(Gravity.CENTER);
    }

    @Override
    public void initLayout()
    {
        super.initLayout();

        addChildAndLayout(scrollView, 0, 4, 32, 14);
        addChildAndLayout(caption, 8, 0.9f, 16, 3);

        caption.setText("pick a filter...");
        caption.setBackgroundResource(R.drawable.picker_background);
        // HorizontalScrollView takes a single child, so the buttons go into this row rather than
        // into the scroll view.
        scrollView.addView(container);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
        container.setOrientation(LinearLayout.HORIZONTAL);

        FilterManager fm = new FilterManager();
        buttons = new ArrayList<ImageButton>();
        Drawable d = getContext().getResources().getDrawable(R.drawable.frame);
        for (int i = 0; i < fm.size(); i++)
        {
            ImageButton b = new ImageButton(getContext());
            b.setBackgroundDrawable(d);
            // Added before its params are read: the row supplies LinearLayout.LayoutParams, which
            // the gravity cast below needs.
            container.addView(b);
            // A 14 by 10.5 unit box; at 1280x720 that is 560 by 420 pixels.
            b.getLayoutParams().width = (int) resizeH(14);
            b.getLayoutParams().height = (int) resizeV(10.5f);
            b.setImageResource(fm.get(i).getSampleImageResourceId());
            b.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b.setPadding((int) resizeH(0.5f), (int) resizeH(0.5f), (int) resizeH(0.5f), (int) resizeH(0.5f));
            ((LinearLayout.LayoutParams) b.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

            //animation
            RotateAnimation ra = new RotateAnimation(0, (int) (-20 + new Random().nextFloat() * 40),
                    (int) resizeH(7), (int) resizeV(5.25f));
            // The rotation set up above ends at a random whole angle from -20 up to 19 degrees,
            // pivoting on the button center, which is half of the 14 by 10.5 box.
            ra.setDuration(5000);
            ra.setFillAfter(true);

            b.setAnimation(ra);

            b.setTag(i);

            buttons.add(b);
        }
        // Wrapping content lets the row grow wider than the screen, which is what makes it scroll.
        container.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        container.getLayoutParams().height = (int) resizeV(14);

        setBackgroundResource(R.drawable.background);
    }

    public ArrayList<ImageButton> getButtons()
    {
        return buttons;
    }
}
