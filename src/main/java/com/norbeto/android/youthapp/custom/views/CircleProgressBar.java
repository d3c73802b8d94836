package com.norbeto.android.youthapp.custom.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.res.ResourceIds;

import mv.com.dhiraagu.youth.R;

/**
 * Ring progress view: a background circle stroked in one color and an arc from the top painted
 * with a sweep gradient. onMeasure always makes it square.
 */
public class CircleProgressBar extends View {

    //Bounds of the progress arc
    private RectF progressBounds;
    //Bounds of the background circle
    private RectF backgroundBounds;

    //Progress paint -> draw the progress
    private Paint progressPaint;
    //Background paint -> draw the background circle
    private Paint backgroundPaint;

    //Custom attributes with initial values
    private float progressStrokeWidth = 4;
    private float backgroundStrokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int animationDuration = 1000;
    private int startAngle = -90;

    //Color attributes
    private int backgroundColor = Color.DKGRAY;
    private int gradientStartColor = Color.DKGRAY;
    private int gradientMiddleColor = Color.DKGRAY;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    /**
     * Initialize the control attributes from the styled attributes
     * @param context
     * @param attrs
     */
    private void initFromAttributes(Context context, AttributeSet attrs)
    {
        progressBounds = new RectF();
        backgroundBounds = new RectF();

        /** Reading values from the XML layout
         * Obtain a typed array of attributes
         */
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.circleProgressBarAttrs, 0, 0);

        try
        {
            //Extract custom attributes into member variables
            progressStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_cpb_progressStrokeWidth, progressStrokeWidth);
            backgroundStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_cpb_backgroundStrokeWidth, backgroundStrokeWidth);
            progress = typedArray.getFloat(R.styleable.CircleProgressBar_cpb_progress, progress);
            min = typedArray.getInt(R.styleable.CircleProgressBar_cpb_min, min);
            max = typedArray.getInt(R.styleable.CircleProgressBar_cpb_max, max);

            //Extract the colors
            backgroundColor = typedArray.getInt(R.styleable.CircleProgressBar_cpb_backgroundColor, backgroundColor);
            gradientStartColor = typedArray.getInt(R.styleable.CircleProgressBar_cpb_gradientStartColor, gradientStartColor);
            gradientMiddleColor = typedArray.getInt(R.styleable.CircleProgressBar_cpb_gradientMiddleColor, gradientMiddleColor);
        }
        finally {
            //Release the TypedArray so that its can be reused
            typedArray.recycle();
        }

        //Set up the background paint
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);

        //Set up the progress paint
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        // Round caps extend each end of the arc by half the stroke width past the sweep.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * ObjectAnimator updating the progress on the UI.NOTE: the progress is a custom property usedby the object animator.In order for this to work, we need to appropriately define get and set methods (using the correct nomenclature) for progress.
     */
    public void animateProgress(float progressTo)
    {
        //Create animator
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "progress", progressTo);
        //Set animator duration
        progressAnimator.setDuration(animationDuration);
        //Set the interpolator
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        //Start animation
        progressAnimator.start();

    }

    //Getters and setters
    public int getAnimationDuration() {
        return animationDuration;
    }

    public float getBackgroundStrokeWidth() {
        return backgroundStrokeWidth;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    /**
     * animateProgress reads its start value here and writes through setProgress, so both names
     * must stay as they are.
     */
    public float getProgress() {
        return progress;
    }

    public float getProgressStrokeWidth() {
        return progressStrokeWidth;
    }

    /**
     * animateProgress reads this when it builds its animator, so a new value affects only later
     * calls.
     */
    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * Overrides View's method: only the ring color changes, and the view's own background is left
     * as is.
     */
    @Override
    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;

        backgroundPaint.setColor(backgroundColor);
        invalidate();
        requestLayout();
    }

    /**
     * Stroke widths feed the bounds computed in onMeasure, so a new layout pass is requested as
     * well as a redraw.
     */
    public void setBackgroundStrokeWidth(float backgroundStrokeWidth) {
        this.backgroundStrokeWidth = backgroundStrokeWidth;

        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);
        invalidate();
        requestLayout();
    }

    /**
     * The bounds do not depend on max, so a redraw is enough.
     */
    public void setMax(int max)
    {
        //Update the max value
        this.max = max;

        invalidate();
    }

    public void setMin(int min) {
        this.min = min;

        invalidate();
    }

    /**
     * Set the progress where progress is a value in the range min...max
     * @param progress
     */
    public void setProgress(float progress)
    {
        // Values are stored as given. drawArc draws at most a full circle for sweeps of 360
        // degrees or more.
        this.progress = progress;

        invalidate();
    }

    public void setProgressStrokeWidth(float progressStrokeWidth)
    {
        this.progressStrokeWidth = progressStrokeWidth;

        progressPaint.setStrokeWidth(progressStrokeWidth);
        invalidate();
        requestLayout();
    }

    /**
     * The sweep is progress/max of a full turn from startAngle, measured from zero rather than
     * min: progress 25 with max 100 gives 90 degrees clockwise from the top. max must not be 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Draw background circle
        //Note: drawOval will draw a square if width == height
        canvas.drawOval(backgroundBounds, backgroundPaint);

        //Calculate sweep angle proportional to the total circle circumference
        float sweepAngle = (progress * 360) / max;

        //Draw progress
        canvas.drawArc(progressBounds, startAngle, sweepAngle, false, progressPaint);
    }

    /**
     * Measures square at the smaller offered size and rebuilds the arc bounds and the gradient
     * shader, so all drawing geometry is set here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Get a measurement of the control
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        //Get the smaller dimension
        int minSize = Math.min(width, height);

        //Set the dimensions
        setMeasuredDimension(minSize, minSize);
        // Bounds are laid out from the top-left corner, and both rectangles come to an inset of
        // progressStrokeWidth/2. With size 200, progress stroke 10 and background stroke 4, each
        // spans 5 to 195. The circles share a centerline and the wider stroke stays inside the
        // view.
        float centerX = 0;
        float centerY = 0;

        //Define bounding rectangle for background circle
        backgroundBounds.set(centerX + (progressStrokeWidth - backgroundStrokeWidth) / 2
                + backgroundStrokeWidth / 2, centerY + (progressStrokeWidth - backgroundStrokeWidth) / 2
                + backgroundStrokeWidth / 2, minSize - backgroundStrokeWidth / 2 - (progressStrokeWidth - backgroundStrokeWidth) / 2,
                minSize - backgroundStrokeWidth / 2 - (progressStrokeWidth - backgroundStrokeWidth) / 2);

        //Define bounding rectangle for the arc to be drawn
        progressBounds.set(centerX + progressStrokeWidth / 2,
                centerY + progressStrokeWidth / 2,
                minSize - progressStrokeWidth / 2, minSize - progressStrokeWidth / 2);
        centerX = minSize / 2f;
        centerY = minSize / 2f;

        //Set up a gradient for the progress bar
        //gradients are used to decorate a view with a color gradient
        //SweepGradient - draws a sweep gradient such as the fade colors rotate around the center point
        /**
         * @param cx The x-coordinate of the center
         * @param cy The y-coordinate of the center
         * @param colors The colors to be distributed between around the center. There must be at least 2 colors in the array.
         * @param positions May be NULL. The relative position of each corresponding color in the colors array
         * */
        Shader gradient = new SweepGradient(centerX, centerY
                , new int[] { gradientStartColor, gradientMiddleColor, gradientStartColor }
                , new float[] { 0.0F, 0.9F, 1.0F });

        // The colors close on gradientStartColor at 1.0, so there is no seam where the sweep
        // wraps. A sweep gradient starts at 3 o'clock, and rotating by -90 moves that start to 12
        // o'clock to match startAngle.
        Matrix shaderMatrix = new Matrix();
        gradient.getLocalMatrix(shaderMatrix);
        shaderMatrix.preRotate(-90.0F, centerX, centerY);
        gradient.setLocalMatrix(shaderMatrix);

        // The shader is rebuilt on every measure pass, with the colors as they stand then.
        progressPaint.setShader(gradient);
    }
}
