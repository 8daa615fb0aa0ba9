/*
 * Base for screens laid out absolutely on a 32 by 18 design grid that is scaled to the display's
 * pixel size. Each constructor reads the display size in init, then calls the subclass's
 * createControls to build views and initLayout to place them, so subclass fields are set before
 * the subclass's own constructor body runs. The helpers build buttons, text fields and seek bars
 * sized through resizeH and resizeV, and addChildAndLayout adds a view and converts its grid box
 * to pixels.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.lib.R;

public abstract class LayoutBase extends AbsoluteLayout
{

    public LayoutBase(Context context)
    {
        super(context);
        // init must run first because createControls and initLayout scale through currentWidth
        // and currentHeight.
        init();
        createControls();
        initLayout();
    }

    public LayoutBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
        createControls();
        initLayout();
    }

    public LayoutBase(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
        createControls();
        initLayout();
    }
    float density = 1.0f;

    public void init()
    {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Pixel size of the default display; every resizeH and resizeV call scales against these
        // two values.
        currentWidth = display.getWidth();
        currentHeight = display.getHeight();

        density = outMetrics.density;
    }

    final static float designWidth = 32.0f;	//32x18
    final static float designHeight = 18.0f;
    float currentWidth;
    float currentHeight;

    public void initLayout()
    {
    }

    public void addChildAndLayout(View v, float x, float y, float w, float h)
    {
        // addView runs first so the parent gives the view its default AbsoluteLayout.LayoutParams,
        // which the cast below depends on; the params are then changed in place.
        addView(v);
        AbsoluteLayout.LayoutParams p = (LayoutParams) v.getLayoutParams();
        p.x = (int) resizeH(x);
        p.y = (int) resizeV(y);
        p.width = (int) resizeH(w);
        p.height = (int) resizeV(h);
    }

    protected float resizeH(float v)
    {
        return resize(v, designWidth, currentWidth);
    }

    protected float resizeV(float v)
    {
        return resize(v, designHeight, currentHeight);
    }

    /**
     * Scales a design value linearly: on a 1280 pixel wide display, resizeH(8) is 8/32*1280 = 320.
     */
    protected float resize(float v, float design, float current)
    {
        return (v / design) * current;
    }

    protected CustomSliderView createCustomSeekBar(int backgroundResourceId, int thumbResourceId)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout's root must be a CustomSliderView, or this cast fails.
        CustomSliderView seekBar = (CustomSliderView) inflater.inflate(R.layout.custom_seekbar, null);
        seekBar.setResourceIds(thumbResourceId, backgroundResourceId);
        seekBar.setRange(1, 100);
        return seekBar;
    }

    protected SeekBar createSeekBar(int backgroundResourceId, int thumbResourceId)
    {
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setBackgroundResource(backgroundResourceId);
        Drawable thumb = getContext().getResources().getDrawable(thumbResourceId);
        // The thumb is one design unit square.
        thumb.setBounds(new Rect(0, 0, (int) (resizeH(1)), (int) (resizeV(1))));
        seekBar.setThumb(thumb);
        // An empty ColorDrawable as the progress drawable means no filled track is drawn over the
        // background.
        seekBar.setProgressDrawable(new ColorDrawable());
        seekBar.setThumbOffset(-5);
        seekBar.setMax(100);
        return seekBar;
    }

    public StateListDrawable createStateListDrawablesForButton(int normalResourceId, int pressedResourceId)
    {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so the empty set, which
        // matches anything, must stay last; pressed, focused and disabled buttons all show the
        // pressed image.
        states.addState(new int[]
                {
                    android.R.attr.state_pressed
                }, getResources().getDrawable(pressedResourceId));
        states.addState(new int[]
                {
                    android.R.attr.state_focused
                }, getResources().getDrawable(pressedResourceId));
        states.addState(new int[]
                {
                    -android.R.attr.state_enabled
                }, getResources().getDrawable(pressedResourceId));
        states.addState(new int[]
                {
                }, getResources().getDrawable(normalResourceId));
        return states;
    }

    protected EditText createEditText(int color, float size)
    {
        EditText editText = new EditText(getContext());
        // Size is taken in raw pixels, not scaled sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        editText.setTextColor(color);
        editText.setBackgroundResource(R.drawable.edittext_bg);
        // Each call loads the font from the asset file again.
        editText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Font.ttf"));

        return editText;
    }

    public ImageButton createImageButton(int normalResourceId, int pressedResourceId)
    {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setBackgroundResource(normalResourceId);
        imageButton.setBackgroundDrawable(createStateListDrawablesForButton(normalResourceId, pressedResourceId));
        return imageButton;
    }

    protected TextView createTextView(int color, float alpha, float size)
    {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // A zero-length fade with fillAfter leaves the view drawn at the given alpha from then on,
        // which is how the text gets its translucency.
        AlphaAnimation aa = new AlphaAnimation(0, alpha);
        aa.setFillAfter(true);
        aa.setDuration(0);
        textView.setAnimation(aa);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Font.ttf"));
        return textView;
    }

    public abstract void createControls();
}
